// Stand-in for Firebase's EnhancedIntentService$$ExternalSyntheticLambda0: an executor that runs each task at once.
package com.google.firebase.messaging;

import java.util.concurrent.Executor;

public final class EnhancedIntentService$$ExternalSyntheticLambda0 implements Executor {
    public EnhancedIntentService$$ExternalSyntheticLambda0() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
