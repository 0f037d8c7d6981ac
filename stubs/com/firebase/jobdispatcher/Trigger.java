/*
 * Stand-in for Firebase JobDispatcher's Trigger (a client of Google Play services' scheduler, which no
 * registry serves): when a job runs, in seconds from its scheduling.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    public static final Trigger NOW = executionWindow(0, 0);

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
