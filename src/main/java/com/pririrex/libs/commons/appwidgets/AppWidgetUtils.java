/*
 * Makes app widgets redraw by sending ACTION_APPWIDGET_UPDATE broadcasts to their provider
 * classes. Widget IDs are read from AppWidgetManager for each provider component. When the caller
 * knows only an ID and a list of candidate classes, getWidgetClass first finds the provider that
 * owns that ID. The broadcast then goes to that one class.
 */
package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidgetUtils {

    public static boolean updateAllAppWidgets(Context context, Class<? extends AppWidgetProvider> widgetClass) {
        final int[] ids = getAppWidgetIdsAsArray(context, widgetClass);
        // Returns false when no widget of this provider is placed, and sends no broadcast.
        if (ids.length == 0) return false;

        updateWidgets(context, widgetClass, ids);
        return true;
    }

    public static int[] getAppWidgetIdsAsArray(Context context, Class<? extends AppWidgetProvider> widgetClass) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
    }

    public static void updateWidget(Context context, Class<? extends AppWidgetProvider> widgetClass, int appWidgetId) {
        updateWidgets(context, widgetClass, new int[] { appWidgetId });
    }

    public static void updateWidget(Context context, Class<?>[] widgetsClass, int appWidgetId) {
        Class<? extends AppWidgetProvider> widgetClass = getWidgetClass(context, widgetsClass, appWidgetId);
        // An ID owned by none of the given classes is skipped without error.
        if (widgetClass != null) updateWidget(context, widgetClass, appWidgetId);
    }

    public static void updateWidgets(Context context, Class<?>[] widgetsClass, int[] appWidgetIds) {
        // Each ID is resolved and broadcast on its own, so three IDs of one provider cause three
        // broadcasts.
        for (int id : appWidgetIds) updateWidget(context, widgetsClass, id);
    }

    private static void updateWidgets(Context context, Class<? extends AppWidgetProvider> widgetClass, int[] appWidgetIds) {
        // The explicit intent reaches only this provider. EXTRA_APPWIDGET_IDS limits the update to
        // the listed IDs, so {5, 9} updates just those two widgets.
        final Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        context.sendBroadcast(intent);
    }

    public static Class<? extends AppWidgetProvider> getWidgetClass(Context context,
            Class<?>[] widgetsClass, int appWidgetId) {
        // Classes are checked in array order, and the first provider that lists the ID is
        // returned. An empty array or an unmatched ID gives null.
        for (Class<?> _widgetClass : widgetsClass) {
            final ComponentName provider = new ComponentName(context, _widgetClass);
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final int[] ids = mgr.getAppWidgetIds(provider);
            for (int id : ids) if (id == appWidgetId) return (Class<? extends AppWidgetProvider>) _widgetClass;
        }
        return null;
    }

}
