/*
 * Runs blocking work on one shared background thread and posts its outcome to the main looper.
 */
package common.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskRunner {
    /** One background thread, so tasks and their callbacks keep the order they were run in. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Runs getter.get() off the main thread, then hands its value or its exception to the
     * callback on the main thread.
     */
    public static <T> void run(Context context, ValueGetter<T> getter, ResultCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                // Any Exception from get() goes to onError instead; an Error isn't caught here,
                // and no callback runs for it.
                T value = getter.get();
                // The posted lambda captures value, so the callback still gets it after the worker
                // thread has moved on to the next task.
                main.post(() -> callback.onSuccess(context, value));
            } catch (Exception e) {
                main.post(() -> callback.onError(context, e));
            }
        });
    }
}
