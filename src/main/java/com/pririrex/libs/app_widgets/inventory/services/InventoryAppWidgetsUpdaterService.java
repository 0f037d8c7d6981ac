/*
 * Redraws inventory widgets, each a set of slots holding app icons that launch their activities
 * when tapped. scheduleAppWidgetsUpdater hands the widget ids and an action to a shared job
 * scheduler, and onStartJob reads them back and runs an AppWidgetsUpdater synchronously. The
 * updater chooses the widgets by action. For each one it applies the saved theme and reads that
 * widget's activity rows from a content provider. It fills the slot named by each row's order,
 * clears the rest and pushes the views.
 */
package com.pririrex.libs.app_widgets.inventory.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.services.JobSchedulerService;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.utils.Strings;
import haibison.android.wls.IntentExecutorService;

import java.io.InputStream;

public class InventoryAppWidgetsUpdaterService extends JobService {

    private static final String CLASSNAME = InventoryAppWidgetsUpdaterService.class.getName();
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /**
     * Actions passed through the job: UPDATE draws only the given ids, and UPDATE_ALL draws every
     * widget of InventoryAppWidgetProvider.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";
    public static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";

    /**
     * The ids may be null, which suits ACTION_UPDATE_ALL_APP_WIDGETS because run() then ignores
     * them.
     */
    public static void scheduleAppWidgetsUpdater(Context context, @Nullable int[] appWidgetIds,
                                                 @NonNull String action) {
        new JobSchedulerService.Builder(context, InventoryAppWidgetsUpdaterService.class)
                .appWidgetIds(appWidgetIds)
                .action(action)
                .schedule();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int[] appWidgetIds = params.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        String action = params.getExtras().getString(JobSchedulerService.EXTRA_ACTION);
        new AppWidgetsUpdater(this, appWidgetIds, action).run();
        // All work is done before returning, so false tells the dispatcher that nothing is left
        // running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to retry the job if it is stopped.
        return true;
    }

    /**
     * Draws once per run() call; the fields hold the request and the widget manager, which run()
     * fetches first.
     */
    protected class AppWidgetsUpdater implements Runnable {

        private final Context mContext;
        private int[] mAppWidgetIds;
        private AppWidgetManager mAppWidgetManager;
        private String mAction;

        public AppWidgetsUpdater(@NonNull Context context,
                                 @NonNull int[] appWidgetIds,
                                 @NonNull String action) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mAction = action;
        }

        /**
         * The id set depends on the action: UPDATE_ALL ignores mAppWidgetIds and asks the manager
         * for all ids, while an unknown action yields null and nothing is drawn.
         */
        @Override
        public void run() {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
            final int[] appWidgetIds;
            if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(mAction))
                appWidgetIds = mAppWidgetManager
                        .getAppWidgetIds(new ComponentName(mContext, InventoryAppWidgetProvider.class));
            else if (ACTION_UPDATE_APP_WIDGETS.equals(mAction))
                appWidgetIds = mAppWidgetIds;
            else
                appWidgetIds = null;

            if (appWidgetIds == null)
                return;

            // Loaded once and shared by all widgets drawn in this run.
            final InventoryAppWidgetTheme[] themes = InventoryAppWidgetTheme.getThemes(mContext);

            final Uri activitiesUri = SimpleContract.getContentUri(mContext, InventoryAppWidgetActivitiesProvider.class,
                    InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class);

            for (int appWidgetId : appWidgetIds) {
                // Ids equal to INVALID_APPWIDGET_ID are skipped, and so are ids with no provider
                // info.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    final AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    if (info == null)
                        continue;

                    // A stored index outside the array falls back to the first theme: with three
                    // themes, index 5 or -1 becomes 0.
                    int themeIndex = LibSettings.InventoryAppWidgets.getThemeIndex(mContext, appWidgetId);
                    if (themeIndex < 0 || themeIndex >= themes.length)
                        themeIndex = 0;
                    RemoteViews views = new RemoteViews(getPackageName(), themes[themeIndex].appWidgetLayoutRes);

                    // Backgrounds are set by calling setBackgroundResource through RemoteViews,
                    // once on the content view and once on each slot container.
                    views.setInt(themes[themeIndex].contentViewId,
                            "setBackgroundResource", themes[themeIndex].backgroundRes);
                    for (InventoryAppWidgetTheme.Slot slot : themes[themeIndex].slots) {
                        views.setInt(slot.containerId,
                                "setBackgroundResource", slot.backgroundRes);
                    }
                    // Marks which slots a row filled, so the loop after the query can clear the
                    // others.
                    final boolean[] slotTaken = new boolean[themes[themeIndex].slots.length];

                    // The selection is built from the app_widget_id column and this widget's id,
                    // so only its rows return, in no set order; the columns are looked up by name
                    // below.
                    final Cursor actCursor = getContentResolver()
                            .query(
                                    activitiesUri, new String[]{
                                            "icon_uri",
                                            "item_order",
                                            "package",
                                            "class",
                                    },
                                    Strings.join("app_widget_id",
                                            '=', appWidgetId),
                                    /* No selection args */null, /* No sort order */null);
                    // Holds the most recently decoded icon, which is recycled in the finally block
                    // after the views have been sent.
                    Bitmap bmp = null;
                    try {
                        String iconUri, pkg, cls;
                        if (actCursor != null && actCursor.moveToFirst()) {
                            do {
                                int order = actCursor.getInt(actCursor
                                        .getColumnIndex("item_order"));
                                // Rows whose order does not fit the theme are skipped: with four
                                // slots, order 2 fills the third slot and order 6 is ignored.
                                if (order < themes[themeIndex].slots.length) {
                                    slotTaken[order] = true;
                                    iconUri = actCursor.getString(
                                            actCursor.getColumnIndex("icon_uri"));
                                    pkg = actCursor.getString(
                                            actCursor.getColumnIndex("package"));
                                    cls = actCursor.getString(
                                            actCursor.getColumnIndex("class"));

                                    // Reset for each row so that a missing or failed icon leaves
                                    // this slot blank instead of reusing the previous row's
                                    // bitmap.
                                    bmp = null;
                                    if (!TextUtils.isEmpty(iconUri)) {
                                        // Any failure while opening or decoding the icon is only
                                        // logged and leaves bmp null.
                                        try {
                                            InputStream in = getContentResolver().openInputStream(Uri.parse(iconUri));
                                            try {
                                                bmp = BitmapFactory.decodeStream(in);
                                            } finally {
                                                if (in != null)
                                                    in.close();
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                    views.setImageViewBitmap(themes[themeIndex].slots[order].slotId, bmp);

                                    // A tap launches the stored activity as a launcher would,
                                    // through IntentExecutorService, and NEW_TASK is required to
                                    // start an activity from outside an activity. The tag joins
                                    // the class name, widget id and component, giving one
                                    // PendingIntent per widget and activity, and
                                    // FLAG_UPDATE_CURRENT refreshes an existing one.
                                    if (!TextUtils.isEmpty(pkg)
                                            && !TextUtils.isEmpty(cls)) {
                                        ComponentName componentName = new ComponentName(pkg, cls);
                                        PendingIntent pendingIntent = new IntentExecutorService
                                                .IntentBuilder(mContext,
                                                Strings.join(CLASSNAME, appWidgetId, componentName))
                                                .setTargetIntent(new Intent(Intent.ACTION_MAIN)
                                                                .setComponent(componentName)
                                                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                                        IntentExecutorService.IntentType.ACTIVITY)
                                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                                        views.setOnClickPendingIntent(themes[themeIndex].slots[order].containerId,
                                                pendingIntent);
                                    } else {
                                        // Without both a package and a class, the slot gets no
                                        // click action.
                                        views.setOnClickPendingIntent(themes[themeIndex].slots[order].containerId,
                                                null);
                                    }
                                }
                            } while (actCursor.moveToNext());
                        }

                        // Clears slots which have no activity
                        for (int i = 0; i < slotTaken.length; i++) {
                            // A slot that no row filled gets no image and no click action.
                            if (!slotTaken[i]) {
                                views.setImageViewBitmap(themes[themeIndex].slots[i].slotId, null);
                                views.setOnClickPendingIntent(themes[themeIndex].slots[i].containerId,
                                        null);
                            }
                        }

                        // Sent only after every slot is set, so the host receives the whole layout
                        // in one update.
                        mAppWidgetManager.updateAppWidget(appWidgetId, views);

                    } finally {
                        // The cursor is closed even if reading rows or drawing throws.
                        if (actCursor != null)
                            actCursor.close();
                        if (bmp != null)
                            bmp.recycle();
                    }
                }
            }
        }
    }

}
