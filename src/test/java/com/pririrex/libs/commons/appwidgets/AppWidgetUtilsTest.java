/*
 * Checks the update broadcasts AppWidgetUtils sends, capturing only those sent during each call.
 * updateAllAppWidgets must report whether any widget of the provider class is placed, and must
 * send one ACTION_APPWIDGET_UPDATE carrying all their ids. updateWidget, given a list of provider
 * classes and one id, must send to only the class that owns that id.
 */
package com.pririrex.libs.commons.appwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;

import com.pririrex.libs.Android;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetUtilsTest {

    private final Android device = new Android(AppWidgetProvider.class);

    /**
     * Clears earlier broadcasts first, so the list holds only those sent while the action ran,
     * which may be none.
     */
    private List<Intent> sentAfter(Runnable action) {
        shadowOf(device.context).clearBroadcastIntents();
        action.run();
        return shadowOf(device.context).getBroadcastIntents();
    }

    @Test
    public void updateAllSendsOneUpdateForThePlacedIdsAndAnswersFalseWithNonePlaced() {
        // With no flashlight widget placed, the call must return false and send nothing.
        assertTrue(sentAfter(() -> assertFalse(
                AppWidgetUtils.updateAllAppWidgets(device.context, FlashlightAppWidgetProvider.class))).isEmpty());

        final int[] appWidgetIds = {
                device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget),
                device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget)};
        final List<Intent> sent = sentAfter(() -> assertTrue(
                AppWidgetUtils.updateAllAppWidgets(device.context, FlashlightAppWidgetProvider.class)));
        assertEquals(1, sent.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertEquals(new ComponentName(device.context, FlashlightAppWidgetProvider.class), sent.get(0).getComponent());
        // Both ids travel in the one broadcast, in the order the widgets were placed.
        assertArrayEquals(appWidgetIds, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void updateOneWidgetByAListOfClassesReachesTheClassThatOwnsIt() {
        // A flashlight widget is placed too, so the owner must be picked out among more than one
        // placed class.
        device.placeWidget(FlashlightAppWidgetProvider.class, R.layout.nw__flashlight_appwidget);
        final int inventory = device.placeWidget(InventoryAppWidgetProvider.class, R.layout.nw__inventory_appwidget);
        final Class<?>[] classes = {FlashlightAppWidgetProvider.class, InventoryAppWidgetProvider.class};

        final List<Intent> sent = sentAfter(() -> AppWidgetUtils.updateWidget(device.context, classes, inventory));
        assertEquals(1, sent.size());
        assertEquals(new ComponentName(device.context, InventoryAppWidgetProvider.class), sent.get(0).getComponent());
        assertArrayEquals(new int[]{inventory}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // An id one above the inventory widget's, which the test expects no listed class to own,
        // must send no broadcast.
        assertTrue(sentAfter(() -> AppWidgetUtils.updateWidget(device.context, classes, inventory + 1)).isEmpty());
    }
}
