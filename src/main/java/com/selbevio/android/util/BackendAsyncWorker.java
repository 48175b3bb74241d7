package com.selbevio.android.util;

import com.selbevio.android.data.RunnableArg;

/**
 * Runs one piece of backend work on the thread that runs it, then its finish callback. The work
 * gets this worker as argument 0 and checks isTaskCancelled between its steps; the finish
 * callback gets the work as argument 0 and this worker as argument 1, even when the work threw.
 */
public class BackendAsyncWorker implements Runnable {
    private final RunnableArg work;
    private final RunnableArg onFinish;
    private volatile boolean cancelled = false;

    public BackendAsyncWorker(RunnableArg work, RunnableArg onFinish) {
        this.work = work;
        this.onFinish = onFinish;
    }

    /** Asks the work to stop at its next check; nothing is interrupted. */
    public void softcancel() {
        cancelled = true;
    }

    public boolean isTaskCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        try {
            work.run(this);
        } finally {
            onFinish.run(work, this);
        }
    }
}
