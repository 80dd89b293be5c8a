/*
 * Lets a screen stop a lookup without knowing the task's concrete type.
 */
package com.pelvemex.JWEs;

/**
 * A running track-info or stream-status lookup, as the list screens hold it so that they can stop
 * it. The lookups are AsyncTasks, whose cancel(boolean) this is.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
