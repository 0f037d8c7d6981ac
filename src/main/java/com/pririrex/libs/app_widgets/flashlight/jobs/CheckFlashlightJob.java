/*
 * Keeps flashlight app widgets refreshed through a job that runs once on demand or repeats every
 * 30 seconds. The static methods build jobs through JobSchedulerService.Builder. Each job is
 * tagged with the widget provider's class name, plus "now" for the one-shot variant, so stop and
 * stopAll can cancel it by the same tag. When a job starts, onStartJob resolves the provider class
 * from the job extras and hands the work to UpdateThread. That thread binds to
 * FlashlightSwitcherService, waits for a flash state to arrive through a registered event
 * listener, and then refreshes the provider's widgets before reporting back through finishJob or
 * cancelJob.
 */
package com.pririrex.libs.app_widgets.flashlight.jobs;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.flashlight.services.FlashlightSwitcherService;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.JobSchedulerService;

import haibison.android.wls.IWakeLockService;
import haibison.android.wls.IWakeLockServiceEventListener;

public class CheckFlashlightJob extends JobService {
    private static final String CLASSNAME = CheckFlashlightJob.class.getName();
    private static final String TAG = CheckFlashlightJob.class.getSimpleName();
    private static final String EXTRA_CLASS_NAME = CLASSNAME + ".CLASS_NAME";

    //  30 seconds
    private static final long JOB_INTERVAL_MS = 30 * 1000;

    //******************************************************************************************************************
    public static void startNow(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Schedules the one-shot variant, whose tag ends in "now", so it never shares a tag with
        // the recurring job of the same provider.
        schedule(context, appWidgetProviderClass, appWidgetIds, false);
    }

    public static void schedule(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Recurring variant, repeated with the 30 second delay set in the private overload below.
        schedule(context, appWidgetProviderClass, appWidgetIds, true);
    }

    //**********************************************************************************************************************
    private static void schedule(
            Context context,
            Class<? extends AppWidgetProvider> appWidgetProviderClass,
            int[] appWidgetIds,
            boolean recurring) {
        Log.i(TAG, String.format("Job for updating %s scheduled.", appWidgetProviderClass.getName()));

        // The tag must be built exactly as in stop so the two agree: for a provider class named X
        // it is "X" for the recurring job and "Xnow" for the one-shot job. The class-name extra is
        // how onStartJob later learns which provider to refresh.
        JobSchedulerService.Builder builder = new JobSchedulerService.Builder(context, CheckFlashlightJob.class)
                .tagExtra(String.format("%s%s", appWidgetProviderClass.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .addExtra(EXTRA_CLASS_NAME, appWidgetProviderClass.getName());
        // Only the recurring job gets a delay; the one-shot job is scheduled with the builder's
        // defaults.
        if (recurring)
            builder.recurring().delay(Math.round(JOB_INTERVAL_MS / 1000f));

        builder.schedule();
    }

    //**********************************************************************************************************************
    public static void stopAll(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds) {
        // Each variant lives under its own tag, so both cancels are needed to stop all work for
        // the provider.
        stop(context, appWidgetProviderClass, appWidgetIds, false);
        stop(context, appWidgetProviderClass, appWidgetIds, true);
    }

    //**********************************************************************************************************************
    public static void stop(Context context, Class<? extends AppWidgetProvider> appWidgetProviderClass, int[]
            appWidgetIds, boolean recurring) {
        Log.i(TAG, String.format("Job for updating %s stopped.", appWidgetProviderClass.getName()));

        // No class-name extra is added here; only the tag and widget ids are given before
        // cancelling.
        new JobSchedulerService.Builder(context, CheckFlashlightJob.class)
                .tagExtra(String.format("%s%s", appWidgetProviderClass.getName(), recurring ? "" : "now"))
                .appWidgetIds(appWidgetIds)
                .cancel();
    }

    //**********************************************************************************************************************
    private Boolean mFlashOn;
    /**
     * Both fields are shared between UpdateThread and the binder callbacks. mFlashOn stays null
     * until the service reports a state, and the polling loop in run waits until both fields are
     * set.
     */
    private IWakeLockService mFlashlightSwitcherService;

    //**********************************************************************************************************************
    @Override
    public boolean onStartJob(JobParameters params) {
        startJob(params);

        // Without a class name nothing can be refreshed, so the job ends at once; returning false
        // tells the dispatcher that no work is still running.
        String className = params.getExtras().getString(EXTRA_CLASS_NAME);
        if (className == null) {
            Log.e(TAG, "No widget's class provided for update.");

            return false;
        }

        Class<? extends AppWidgetProvider> appWidgetProviderClass;
        try {
            // The name normally comes from the extra written in schedule; a name that cannot be
            // loaded ends the job the same way as a missing one.
            appWidgetProviderClass = (Class<? extends AppWidgetProvider>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);

            return false;
        }

        int[] appWidgetIds = params.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        // Binding and waiting can take up to 30 seconds, so they run on a separate thread.
        // Returning true keeps the job open until that thread calls finishJob or cancelJob.
        new UpdateThread(this, params, appWidgetProviderClass, appWidgetIds).start();

        return true;
    }

    //**********************************************************************************************************************
    private void startJob(JobParameters params) {
        Log.i(TAG, String.format("Job (%s) started.", params.getTag()));
    }

    //**********************************************************************************************************************
    private void finishJob(JobParameters params, boolean success) {
        Log.i(TAG, String.format("Job (%s) finished, success=%s.", params.getTag(), success ? "true" : "false"));

        // The second argument of jobFinished is the needs-reschedule flag. A run where no flash
        // state arrived therefore asks for a retry, and a successful run does not.
        jobFinished(params, !success);
    }

    //**********************************************************************************************************************
    private void cancelJob(JobParameters params) {
        Log.i(TAG, String.format("Job (%s) cancelled.", params.getTag()));

        // Ends the job without a retry; used when the widgets could not be refreshed.
        jobFinished(params, false);
    }

    //**********************************************************************************************************************
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to retry the job when it is stopped early; the
        // running UpdateThread is not interrupted here.
        return true;
    }

    //**********************************************************************************************************************
    //**********************************************************************************************************************
    //**********************************************************************************************************************
    private class UpdateThread extends Thread implements ServiceConnection {
        /**
         * The Context passed in is the enclosing job, the same object whose bindService call in
         * run creates the connection that mContext.unbindService later releases.
         */
        private Context mContext;
        private JobParameters mJob;
        private Class<? extends AppWidgetProvider> mClazz;
        private int[] mAppWidgetIds;

        //**************************************************************************************************************************
        UpdateThread(Context context, JobParameters job, Class<? extends AppWidgetProvider> clazz, int[]
                appWidgetIds) {
            super();

            mContext = context;
            mJob = job;
            mClazz = clazz;
            mAppWidgetIds = appWidgetIds;
        }

        //**************************************************************************************************************************
        @Override
        public void run() {
            try {
                // The unqualified bindService call goes to the enclosing job, with this thread as
                // the ServiceConnection. BIND_AUTO_CREATE starts the service if it is not running.
                bindService(new Intent(mContext, FlashlightSwitcherService.class), this, BIND_AUTO_CREATE);

                //  wait for the service and the flash state, at most 30 seconds
                final long timeStarted = System.currentTimeMillis();
                // The loop exits normally once both the binder and the flash state are set.
                // Otherwise each 50 ms pass continues until 30000 ms have passed and then falls
                // through to the break. For example, after about 600 polls the wait gives up, and
                // mFlashOn may still be null.
                while (mFlashlightSwitcherService == null || mFlashOn == null) {
                    try {
                        Thread.sleep(50);
                        if (Thread.currentThread().isInterrupted())
                            return;

                        final long currentTime = System.currentTimeMillis();
                        final long timePassed = currentTime - timeStarted;

                        if (timePassed < JOB_INTERVAL_MS)
                            continue;
                    } catch (InterruptedException e) {
                        // The caught exception clears the interrupt flag, then falls through to
                        // the break and stops waiting.
                        e.printStackTrace();
                    }

                    break;
                }

                // Widgets are refreshed whether or not a state arrived. If the refresh reports
                // failure, both jobs for this provider are stopped and this one ends without a
                // retry.
                if (!AppWidgetUtils.updateAllAppWidgets(mContext, mClazz)) {
                    stopAll(mContext, mClazz, mAppWidgetIds);

                    cancelJob(mJob);

                    return;
                }
            } finally {
                try {
                    // Runs on every exit from the try, including the early returns; any failure
                    // while unbinding is only printed.
                    mContext.unbindService(this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Success means a flash state arrived before the wait ended; otherwise finishJob
            // requests a retry.
            finishJob(mJob, mFlashOn != null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Clears any earlier value so that only a state reported after this connection counts.
            mFlashOn = null;

            //  listen for the service's events
            mFlashlightSwitcherService = IWakeLockService.Stub.asInterface(service);
            try {
                // Only the listener's callbacks set mFlashOn. If registration fails, the state
                // stays null and the wait in run times out after 30 seconds.
                mFlashlightSwitcherService.registerEventListener(mFlashlightSwitcherServiceEventListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder gone, both values return to unknown, so run treats the state as
            // missing.
            mFlashlightSwitcherService = null;
            mFlashOn = null;
        }

        //**************************************************************************************************************************
        private final IWakeLockServiceEventListener mFlashlightSwitcherServiceEventListener = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                try {
                    // The int state argument is not used; the flag is read back from the service
                    // instead.
                    mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(Message msg) {
                // Only the state-changed message triggers a re-read; other messages are ignored.
                if (msg.what == FlashlightSwitcherService.MSG_FLASHLIGHT_STATE_CHANGED) {
                    try {
                        // Reads the same flag as onStateChanged, so either callback can end the
                        // wait in run.
                        mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
}
