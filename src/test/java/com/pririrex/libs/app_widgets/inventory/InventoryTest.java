/*
 * Drives the inventory widget under Robolectric. Each test places widgets through the Android
 * device helper and stores launcher rows through the activities content provider. It then fires
 * due alarms so the widgets redraw, and inspects the rendered slot views. Every row uses the one
 * small PNG written in setUp as its icon.
 */
package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.pririrex.libs.Android;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;

import haibison.android.simpleprovider.SimpleContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * Slot image views by slot number, so slotShows(id, 2) reads the view that a row with
     * item_order 2 is expected to fill.
     */
    private static final int[] SLOTS = {R.id.nw__inventory_appwidget__slot_0, R.id.nw__inventory_appwidget__slot_1,
            R.id.nw__inventory_appwidget__slot_2, R.id.nw__inventory_appwidget__slot_3};

    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Android device = new Android(InventoryAppWidgetProvider.class);
    private Uri activities;
    private String icon;

    @Before
    public void setUp() throws Exception {
        activities = SimpleContract.getContentUri(device.context, InventoryAppWidgetActivitiesProvider.class,
                InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class);
        // Writes a real 8×8 PNG so icon_uri points at a file that decodes to a bitmap;
        // TemporaryFolder deletes it after each test.
        final File file = temporaryFolder.newFile("icon.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        icon = Uri.fromFile(file).toString();
    }

    /**
     * Inserts one row for the widget and returns its content URI, which a test can later pass to
     * delete to remove just that row.
     */
    private Uri addRow(int appWidgetId, int order, String activity) {
        final ContentValues values = new ContentValues();
        values.put("app_widget_id", appWidgetId);
        values.put("item_order", order);
        values.put("icon_uri", icon);
        values.put("package", "com.example");
        values.put("class", activity);
        return device.context.getContentResolver().insert(activities, values);
    }

    private int placeWidget() {
        return device.placeWidget(InventoryAppWidgetProvider.class, R.layout.nw__inventory_appwidget);
    }

    /**
     * True only when the slot's BitmapDrawable holds a bitmap; a slot with no drawable, or with a
     * drawable of another type, makes this throw rather than return false.
     */
    private boolean slotShows(int appWidgetId, int slot) {
        return ((BitmapDrawable) ((ImageView) device.widgets.getViewFor(appWidgetId).findViewById(SLOTS[slot]))
                .getDrawable()).getBitmap() != null;
    }

    /**
     * Fires due alarms right after scheduling, so the scheduled update has run before the caller
     * checks the views.
     */
    private void updateAll() {
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(device.context, null,
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_ALL_APP_WIDGETS);
        device.fireDueAlarms();
    }

    @Test
    public void placedWidgetShowsItsRowsIconsAndASlotTapLaunchesThatRowsActivity() {
        final int appWidgetId = placeWidget();
        addRow(appWidgetId, 0, "com.example.Mail");
        addRow(appWidgetId, 2, "com.example.Maps");
        // Fires due alarms after the inserts so any redraw they scheduled has run before the slots
        // are checked.
        device.fireDueAlarms();

        assertTrue(slotShows(appWidgetId, 0));
        // Rows exist only for orders 0 and 2, so slots 1 and 3 must stay empty.
        assertTrue(!slotShows(appWidgetId, 1) && slotShows(appWidgetId, 2) && !slotShows(appWidgetId, 3));

        device.widgets.getViewFor(appWidgetId).findViewById(R.id.nw__inventory_appwidget__slot_container_2).performClick();
        // Started services are run before the launch is read, so an activity started from a
        // service is seen too.
        device.startServices();
        final Intent launched = shadowOf(device.context).getNextStartedActivity();
        assertEquals(new ComponentName("com.example", "com.example.Maps"), launched.getComponent());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void updateAllRedrawsEveryPlacedWidgetAndClearsSlotsWithoutARow() {
        final int first = placeWidget();
        final int second = placeWidget();
        device.fireDueAlarms();
        final Uri firstRow = addRow(first, 0, "com.example.Mail");
        addRow(second, 1, "com.example.Maps");

        updateAll();
        assertTrue(slotShows(first, 0) && slotShows(second, 1));

        // Deleting the first widget's only row leaves no row for its slot 0, so the next update
        // must clear that slot while the second widget keeps its icon.
        device.context.getContentResolver().delete(firstRow, null, null);
        updateAll();
        assertTrue(!slotShows(first, 0) && slotShows(second, 1));
    }

    @Test
    public void storedThemeIndexOutOfRangeDrawsTheFirstTheme() {
        final int appWidgetId = placeWidget();
        // Stores theme index 5 under the widget's key in the settings file; the test expects this
        // to be out of range, so the background must fall back to the first theme's.
        device.context.getSharedPreferences(
                LibSettings.class.getName(), 0)
                .edit().putInt("theme_index_" + appWidgetId, 5).commit();
        device.fireDueAlarms();

        assertNotNull(device.widgets.getViewFor(appWidgetId));
        assertEquals(R.drawable.nw__inventory_appwidget__background, shadowOf(device.widgets.getViewFor(appWidgetId)
                .findViewById(R.id.nw__inventory_appwidget__content).getBackground()).getCreatedFromResId());
    }
}
