/*
 * Handles the system's update broadcast for flashlight widgets without drawing anything itself.
 * For the given widget ids it schedules the widgets updater service and a flashlight check job
 * tied to this provider class.
 */
package com.pririrex.libs.app_widgets.flashlight.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.flashlight.jobs.CheckFlashlightJob;
import com.pririrex.libs.app_widgets.flashlight.services.AppWidgetsUpdaterService;

public class FlashlightAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds);
        CheckFlashlightJob.schedule(context, FlashlightAppWidgetProvider.class, appWidgetIds);
    }

}
