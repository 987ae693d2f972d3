/*
 * Small static helpers for building the Account screens and encoder maps. Every caller of the two
 * layout helpers passes the same activity as both activity and target, so strings and views come
 * from one context. addHeadingThenString returns its second string so callers can pass it straight
 * into the next widget call.
 */
package io.local.screener;

import android.widget.LinearLayout;

import com.google.firebase.encoders.proto.AtProtobuf$ProtobufImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Helpers {
    // Adds a heading and returns the text of a second string.
    public static String addHeadingThenString(MainActivity activity, int headingId, MainActivity target,
            LinearLayout layout, int textId) {
        layout.addView(Ui.heading(target, activity.getString(headingId)));
        return activity.getString(textId);
    }

    /**
     * Appends both parts to the given builder and returns its whole text, so anything already in
     * the builder comes first.
     */
    public static String concatParts(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Maps one class to one protobuf encoder implementation. unmodifiableCopy freezes a copy, so
     * later edits to the source map do not show through.
     */
    public static HashMap singleEntryMap(Class type, AtProtobuf$ProtobufImpl impl) {
        HashMap map = new HashMap<>();
        map.put(type, impl);
        return map;
    }

    public static Map unmodifiableCopy(HashMap map) {
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    public static void addMuted(MainActivity activity, int textId, MainActivity target, LinearLayout layout,
            float margin) {
        Ui.add(layout, Ui.mute(target, activity.getString(textId)), margin);
    }

    /**
     * Returns normally only for null and throws ClassCastException for any other value.
     */
    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
