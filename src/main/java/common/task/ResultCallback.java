/*
 * The two outcomes of one task; TaskRunner calls exactly one of them, on the main thread.
 */
package common.task;

import android.content.Context;

/**
 * Receives a ValueGetter's value or exception on the main thread.
 */
public interface ResultCallback<T> {
    void onSuccess(Context context, T value);

    void onError(Context context, Exception e);
}
