/*
 * Stand-in for Firebase JobDispatcher's JobService (a client of Google Play services' scheduler, which no
 * registry serves): a service that GooglePlayDriver's alarms start to run a job.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /**
     * Returns true while the job goes on in the background; it then ends with jobFinished().
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final JobParameters job = new JobParameters(intent, startId);
        if (!onStartJob(job))
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule)
            new GooglePlayDriver(this).retry(job.intent);
        stopSelf(job.startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
