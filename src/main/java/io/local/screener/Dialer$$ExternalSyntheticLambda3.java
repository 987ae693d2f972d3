package io.local.screener;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import java.util.regex.Pattern;

/**
 * Each case only reads a static field, which at most makes sure Dialer, the receiver or
 * MainActivity is initialized. None of the cases does anything else.
 */
public final /* synthetic */ class Dialer$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Dialer$$ExternalSyntheticLambda3(int i) {
        this.$r8$classId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                java.util.regex.Pattern pattern = Dialer.CODE;
                return;
            case 1:
                int i = AlarmManagerSchedulerBroadcastReceiver.$r8$clinit;
                return;
            default:
                int[] iArr = MainActivity.TAB_LABELS;
                return;
        }
    }
}
