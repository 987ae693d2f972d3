// Stand-in for the transport library's AlarmManagerSchedulerBroadcastReceiver: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static int $r8$clinit;
}
