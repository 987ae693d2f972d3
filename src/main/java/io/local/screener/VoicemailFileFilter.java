package io.local.screener;

import java.io.File;
import java.io.FilenameFilter;

// Picks voicemail files by name.
final class VoicemailFileFilter implements FilenameFilter {
    @Override public final boolean accept(File dir, String n) {
        // Matches on the name prefix only, so directories with that prefix pass too.
        return n.startsWith("voicemail-");
    }
}
