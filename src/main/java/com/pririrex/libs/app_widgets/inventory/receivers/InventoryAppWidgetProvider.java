/*
 * Handles the system's update broadcast for inventory widgets by scheduling the inventory widgets
 * updater service for the given ids, with the action that asks it to update them.
 */
package com.pririrex.libs.app_widgets.inventory.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;

public class InventoryAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds,
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
    }

}
