/*
 * Stand-in for Firebase JobDispatcher's RetryStrategy (a client of Google Play services' scheduler, which
 * no registry serves): a failed run is retried after a delay that grows linearly with each attempt.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(30, 3600);

    final int initialBackoff;
    final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }
}
