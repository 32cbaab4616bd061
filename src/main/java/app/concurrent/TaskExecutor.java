/*
 * A process-wide singleton that adapts the androidx arch TaskExecutor by forwarding main-thread
 * checks, main-thread posts and disk I/O work to a DefaultTaskExecutor. The static executors look
 * up the singleton each time they execute, so handing one out does not create the instance until
 * work is submitted.
 */
package app.concurrent;

import java.util.concurrent.Executor;

import androidx.arch.core.executor.DefaultTaskExecutor;

public class TaskExecutor extends androidx.arch.core.executor.TaskExecutor {

    private final androidx.arch.core.executor.TaskExecutor defaultDelegate = new DefaultTaskExecutor();
    private androidx.arch.core.executor.TaskExecutor delegate;

    private static final Executor mainExecutor = runnable -> {
        getInstance().postToMainThread(runnable);
    };

    private static final Executor ioExecutor = runnable -> {
        getInstance().executeOnDiskIO(runnable);
    };

    private static volatile TaskExecutor instance;

    public static Executor getIoExecutor() {
        return ioExecutor;
    }

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static TaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
        }
        return instance;
    }

    private TaskExecutor() {
        delegate = defaultDelegate;
    }

    @Override
    public boolean isMainThread() {
        return delegate.isMainThread();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        delegate.postToMainThread(runnable);
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        delegate.executeOnDiskIO(runnable);
    }

}
