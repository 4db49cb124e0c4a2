/*
 * One unit of blocking work whose result or thrown exception TaskRunner forwards to a
 * ResultCallback.
 */
package common.task;

/**
 * Work that TaskRunner runs off the main thread.
 */
public interface ValueGetter<T> {
    T get() throws Exception;
}
