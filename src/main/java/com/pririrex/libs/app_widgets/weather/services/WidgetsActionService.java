/*
 * Handles the widget list-click action by opening the settings activity for the clicked widget,
 * and hands every other intent to the WakeLockService base class. Any pending self-stop is
 * cancelled before the click is handled. A new stop is scheduled only when getServiceState()
 * returns -1.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;

import haibison.android.wls.WakeLockService;

public class WidgetsActionService extends WakeLockService {

    private static final String CLASSNAME = WidgetsActionService.class.getName();

    public static final String ACTION_APP_WIDGET_LIST_CLICK = CLASSNAME + ".APP_WIDGET_LIST_CLICK";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the base class, so the action check below never
        // dereferences it.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_APP_WIDGET_LIST_CLICK.equals(action)) {
            // Cancel any pending self-stop first so the service is not stopped while this click is
            // handled.
            cancelScheduleToStopSelf();

            // Without the extra, the ID is INVALID_APPWIDGET_ID and no activity opens, but the
            // stop check below still runs.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                final Intent intentSettings = ActivityAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId);
                // A service has no task of its own, so the activity must be started in a new task.
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intentSettings);
            }

            // Stop later if the service has nothing else to do
            if (getServiceState() == -1) scheduleToStopSelf();
            // Not sticky, so the system will not recreate the service to redeliver this click.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
