/*
 * When run, reads one static field chosen by kind and discards it. For the Pattern and the array,
 * the first such read makes the owning class initialize.
 */
package io.local.screener;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import java.util.regex.Pattern;

public final class ClassInitRunnable implements Runnable {
    public final int kind;

    public ClassInitRunnable(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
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
