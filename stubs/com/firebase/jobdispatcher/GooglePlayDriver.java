/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (a client of Google Play services' scheduler,
 * which no registry serves). It hands the work to Android: a job is an alarm whose pending intent starts
 * the job's service with the tag (as the intent's data) and the extras; a failed run is retried by a
 * second alarm.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

public final class GooglePlayDriver {

    private static final String EXTRA_ATTEMPT = "com.firebase.jobdispatcher.ATTEMPT";
    private static final String EXTRA_INITIAL_BACKOFF = "com.firebase.jobdispatcher.INITIAL_BACKOFF";
    private static final String EXTRA_MAXIMUM_BACKOFF = "com.firebase.jobdispatcher.MAXIMUM_BACKOFF";
    private static final int REQUEST_RUN = 0;
    private static final int REQUEST_RETRY = 1;

    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    void schedule(Job job) {
        final Intent intent = newJobIntent(job.service.getName(), job.tag)
                .putExtras(job.extras)
                .putExtra(EXTRA_INITIAL_BACKOFF, job.retryStrategy.initialBackoff)
                .putExtra(EXTRA_MAXIMUM_BACKOFF, job.retryStrategy.maximumBackoff);
        if (!job.replaceCurrent && PendingIntent.getService(mContext, REQUEST_RUN, intent,
                PendingIntent.FLAG_NO_CREATE) != null)
            return;

        // The tag alone must find the job again when it is cancelled.
        tags().edit().putString(job.tag, job.service.getName()).apply();
        final PendingIntent operation = PendingIntent.getService(mContext, REQUEST_RUN, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final long triggerAt = SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L;
        if (job.recurring)
            alarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt,
                    Math.max(job.trigger.windowStart, 1) * 1000L, operation);
        else
            alarmManager().setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt,
                    (job.trigger.windowEnd - job.trigger.windowStart) * 1000L, operation);
    }

    void retry(Intent run) {
        final int attempt = run.getIntExtra(EXTRA_ATTEMPT, 0) + 1;
        final Intent intent = new Intent(run).putExtra(EXTRA_ATTEMPT, attempt);
        final long backoff = Math.min(run.getIntExtra(EXTRA_INITIAL_BACKOFF, 0) * (long) attempt,
                run.getIntExtra(EXTRA_MAXIMUM_BACKOFF, 0));
        alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + backoff * 1000,
                PendingIntent.getService(mContext, REQUEST_RETRY, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    void cancel(String tag) {
        final String service = tags().getString(tag, null);
        if (service == null)
            return;
        tags().edit().remove(tag).apply();
        final Intent intent = newJobIntent(service, tag);
        for (int requestCode : new int[]{REQUEST_RUN, REQUEST_RETRY}) {
            final PendingIntent operation = PendingIntent.getService(mContext, requestCode, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                alarmManager().cancel(operation);
                operation.cancel();
            }
        }
    }

    /**
     * The intent that starts a job's service; schedule and cancel find the same alarm by it.
     */
    private Intent newJobIntent(String service, String tag) {
        return new Intent().setClassName(mContext, service).setData(Uri.fromParts("job", tag, null));
    }

    private SharedPreferences tags() {
        return mContext.getSharedPreferences(GooglePlayDriver.class.getName(), Context.MODE_PRIVATE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
}
