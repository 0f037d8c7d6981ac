/*
 * Redraws flashlight home-screen widgets as a scheduled job, painting each with an on or off image
 * for the flashlight's current state. scheduleAppWidgetsUpdater queues a job carrying the widget
 * ids, and onStartJob hands them to an AppWidgetsUpdater, which binds to
 * FlashlightSwitcherService. Once connected it registers an event listener, and the listener's
 * state callback reads the flash flag and calls run(). run() draws every listed widget, unbinds
 * and ends the job, so the job stays open across the asynchronous bind. The listener, the drawing
 * code and the disconnect callback all share the nullable flash flag.
 */
package com.pririrex.libs.app_widgets.flashlight.services;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.commons.utils.JobUtils;

import haibison.android.wls.IWakeLockService;
import haibison.android.wls.IWakeLockServiceEventListener;

/**
 * Updates app widgets. This service does <em>not</em> call any
 * methods of Camera API, it only gets the theme from {@link LibSettings}
 * and the flashlight's state from {@link FlashlightSwitcherService}, which it binds to.
 */
public class AppWidgetsUpdaterService extends JobService {

    /**
     * Prefix for the action, the extra key and the job tag, which keeps them distinct from other
     * components' names.
     */
    private static final String CLASSNAME = AppWidgetsUpdaterService.class.getName();

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Queues a job that runs at once and carries the ids in its extras. The tag comes from the
     * class name and the ids, and setReplaceCurrent(true) lets a new request with the same tag
     * replace one still pending, so repeated requests for the same widgets collapse into one run.
     * mustSchedule throws instead of returning a failure code when the dispatcher cannot schedule.
     */
    public static void scheduleAppWidgetsUpdater(Context context, @NonNull int[] appWidgetIds) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle extras = new Bundle();
        extras.putIntArray(EXTRA_APP_WIDGET_IDS, appWidgetIds);

        Job job = dispatcher.newJobBuilder()
                .setService(AppWidgetsUpdaterService.class)
                .setTag(JobUtils.createTag(CLASSNAME, appWidgetIds))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(extras)
                .build();
        dispatcher.mustSchedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The extras may lack the id array; run() treats null or empty as nothing to draw. It runs
        // once the flashlight's state has arrived.
        new AppWidgetsUpdater(this, params, params.getExtras().getIntArray(EXTRA_APP_WIDGET_IDS));
        // Returning true tells the dispatcher that work for this job is still in progress, until
        // run() calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to retry the job when it is stopped before run() has
        // called jobFinished.
        return true;
    }

    /**
     * Holds one job's state from bind to jobFinished: the ids to draw, the bound service and the
     * last flash flag it reported.
     */
    private class AppWidgetsUpdater implements Runnable, ServiceConnection {

        private final Context mContext;
        private final JobParameters mJobParameters;
        private int[] mAppWidgetIds;
        private final AppWidgetManager mAppWidgetManager;
        private IWakeLockService mFlashlightSwitcherService;
        private final IWakeLockServiceEventListener
                mFlashlightSwitcherServiceEventListener = new IWakeLockServiceEventListener.Stub() {
            // The state argument is not used; the flag is read back from the service by its id,
            // and a failed call keeps the previous value, which is null at first and draws as off.
            @Override
            public void onStateChanged(int state) {
                try {
                    mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The service tells a new listener its state at once, so the widgets are drawn
                // with the state and not before it.
                AppWidgetsUpdater.this.run();
            }

            @Override
            public void onMessage(Message msg) {
                // Only the state-changed message refreshes the state; other messages are ignored.
                if (msg.what == FlashlightSwitcherService.MSG_FLASHLIGHT_STATE_CHANGED) {
                    try {
                        mFlashOn = mFlashlightSwitcherService.getBooleanValue(FlashlightSwitcherService.ID_FLASH_ON);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        /**
         * Three states: null until the service reports and again after a disconnect, then true or
         * false; null and false both draw the off image.
         */
        private Boolean mFlashOn;

        /**
         * Keeps the running job's parameters so that run() can end that same job later.
         */
        public AppWidgetsUpdater(@NonNull Context context, @NonNull JobParameters jobParameters,
                                 int[] appWidgetIds) {
            mContext = context;
            mJobParameters = jobParameters;
            mAppWidgetIds = appWidgetIds;

            mAppWidgetManager = AppWidgetManager.getInstance(mContext);

            // Binding starts FlashlightSwitcherService if needed. The state arrives only through
            // the listener registered on connection, which then draws.
            bindService(new Intent(mContext, FlashlightSwitcherService.class), this, Context.BIND_AUTO_CREATE);
        }

        /**
         * Drawing is the last step of the job: the finally block unbinds and calls jobFinished
         * with no reschedule, even when there are no ids or drawing throws.
         */
        @Override
        public void run() {
            try {
                if (mAppWidgetIds == null || mAppWidgetIds.length == 0)
                    return;
                for (int appWidgetId : mAppWidgetIds) {
                    // Stops early if the thread was interrupted; the remaining widgets are not
                    // drawn, but the job still ends.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Null for an id that no longer belongs to a placed widget, and such ids are
                    // skipped.
                    AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    if (info != null) {
                        RemoteViews views = new RemoteViews(getPackageName(), info.initialLayout);
                        updateAppWidget(mContext, appWidgetId, views);
                    }
                }
            } finally {
                // Any failure while unbinding is only logged, so jobFinished below still runs.
                try {
                    unbindService(this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                jobFinished(mJobParameters, false);
            }
        }

        /**
         * Wraps the binder in the service interface and registers the listener; drawing waits for
         * the listener's callback instead of happening here.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFlashlightSwitcherService = IWakeLockService.Stub.asInterface(service);
            try {
                mFlashlightSwitcherService.registerEventListener(mFlashlightSwitcherServiceEventListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes any later draw fall back to the off image.
            mFlashlightSwitcherService = null;
            mFlashOn = null;
        }

        /**
         * Fills one widget's views from its per-widget theme. The image gets the theme's flash-on
         * or flash-off background, and a tap sends the flashlight switcher's intent. The progress
         * bar is hidden in favour of the image before the views are pushed to the widget host.
         */
        private void updateAppWidget(Context context, int appWidgetId,
                                     @NonNull RemoteViews views) {
            AppWidgetTheme.ThemeData themeData = LibSettings.AppWidgets.getTheme(context, appWidgetId)
                    .parseThemeData(context);

            // Local copy, the field can be reset by the service connection at any time
            Boolean flashOn = mFlashOn;
            views.setImageViewResource(R.id.nw__flashlight_appwidget__image,
                    flashOn != null && flashOn
                            ? themeData.resAppWidgetBackgroundFlashOn
                            : themeData.resAppWidgetBackgroundFlashOff
            );
            views.setOnClickPendingIntent(R.id.nw__flashlight_appwidget__image,
                    FlashlightSwitcherService.IntentBuilder.newFlashlightSwitcher(context).buildPendingIntent());

            views.setViewVisibility(R.id.nw__flashlight_appwidget__progress_bar, View.GONE);
            views.setViewVisibility(R.id.nw__flashlight_appwidget__image, View.VISIBLE);

            mAppWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
