/*
 * Stand-in for Firebase JobDispatcher's Job (a client of Google Play services' scheduler, which no
 * registry serves): what to run, when, and how to retry it.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;
    final boolean recurring;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.mService;
        tag = builder.mTag;
        trigger = builder.mTrigger;
        recurring = builder.mRecurring;
        replaceCurrent = builder.mReplaceCurrent;
        retryStrategy = builder.mRetryStrategy;
        extras = builder.mExtras;
    }

    public static final class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        private Trigger mTrigger = Trigger.NOW;
        private boolean mRecurring;
        private boolean mReplaceCurrent;
        /**
         * Defaults to linear backoff in this stub, where the library's builder defaults to
         * exponential backoff.
         */
        private RetryStrategy mRetryStrategy = RetryStrategy.DEFAULT_LINEAR;
        private Bundle mExtras = new Bundle();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * Builds without validating service or tag, unlike the library, which throws on an invalid
         * job.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
