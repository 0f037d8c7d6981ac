/*
 * Wraps FirebaseJobDispatcher in a builder. Callers name a JobService class and may add widget
 * ids, an action string, other string extras, a tag suffix, recurrence and a delay, then call
 * schedule() or cancel(). Both build the tag the same way, so a job is cancelled by a builder made
 * with the same class and tag extra. The extras keys are public so the job service can read the
 * ids and action back.
 */
package com.pririrex.libs.commons.services;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

/**
 * Schedules and cancels jobs through {@link FirebaseJobDispatcher}.
 */
public class JobSchedulerService {

    private static final String CLASSNAME = JobSchedulerService.class.getName();

    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";
    public static final String EXTRA_ACTION = CLASSNAME + ".ACTION";

    public static class Builder {

        private final Context mContext;
        private final Class<? extends JobService> mJobClass;
        private final Bundle mExtras = new Bundle();
        /**
         * Empty by default, so the tag is then just the job class name.
         */
        private String mTagExtra = "";
        private boolean mRecurring;
        /**
         * Zero unless delay() is called, which asks for a run as soon as possible.
         */
        private int mDelay;

        public Builder(Context context, Class<? extends JobService> jobClass) {
            mContext = context;
            mJobClass = jobClass;
        }

        /**
         * The job's tag is the job class name followed by this, so cancel() with the tag extra of
         * schedule() cancels that job.
         */
        public Builder tagExtra(String tagExtra) {
            mTagExtra = tagExtra;
            return this;
        }

        public Builder appWidgetIds(int[] appWidgetIds) {
            mExtras.putIntArray(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return this;
        }

        public Builder addExtra(String key, String value) {
            mExtras.putString(key, value);
            return this;
        }

        public Builder action(String action) {
            mExtras.putString(EXTRA_ACTION, action);
            return this;
        }

        public Builder recurring() {
            mRecurring = true;
            return this;
        }

        /**
         * Seconds before the job runs, and between runs when it is recurring.
         */
        public Builder delay(int seconds) {
            mDelay = seconds;
            return this;
        }

        public void schedule() {
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
            // mustSchedule throws instead of returning an error code when scheduling fails.
            // setReplaceCurrent(true) makes a new schedule with an existing tag replace that job
            // rather than keep the old one. The window's start and end are equal, so a delay of 30
            // asks for a run at 30 s.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(mJobClass)
                    .setTag(getTag())
                    .setTrigger(Trigger.executionWindow(mDelay, mDelay))
                    .setRecurring(mRecurring)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                    .setExtras(mExtras)
                    .build());
        }

        public void cancel() {
            new FirebaseJobDispatcher(new GooglePlayDriver(mContext)).cancel(getTag());
        }

        private String getTag() {
            return mJobClass.getName() + mTagExtra;
        }
    }

}
