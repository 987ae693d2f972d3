// Stand-in for Play services' executor zzt: runs each task at once on the calling thread.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class zzt implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
