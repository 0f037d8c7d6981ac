/*
 * Builds the list of inventory widget themes. Each theme names the widget layout, the view that
 * holds its content, a background drawable and an ordered array of slots, where each slot pairs a
 * container view, the view for its activity and the slot's background. Code holding a stored theme
 * index reads getThemes(context)[index] to find which views to fill.
 */
package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;

import com.pririrex.libs.app_widgets.inventory.R;

/**
 * The looks of an inventory widget: its layout, its content view and the slots that hold activities.
 */
public class InventoryAppWidgetTheme {

    /**
     * Builds new objects on every call and returns one theme with four slots, so only index 0
     * exists. The context is not read.
     */
    public static InventoryAppWidgetTheme[] getThemes(Context context) {
        return new InventoryAppWidgetTheme[]{
                new InventoryAppWidgetTheme(R.layout.nw__inventory_appwidget, R.id.nw__inventory_appwidget__content,
                        R.drawable.nw__inventory_appwidget__background, new Slot[]{
                        new Slot(R.id.nw__inventory_appwidget__slot_container_0, R.id.nw__inventory_appwidget__slot_0,
                                R.drawable.nw__inventory_appwidget__slot_background),
                        new Slot(R.id.nw__inventory_appwidget__slot_container_1, R.id.nw__inventory_appwidget__slot_1,
                                R.drawable.nw__inventory_appwidget__slot_background),
                        new Slot(R.id.nw__inventory_appwidget__slot_container_2, R.id.nw__inventory_appwidget__slot_2,
                                R.drawable.nw__inventory_appwidget__slot_background),
                        new Slot(R.id.nw__inventory_appwidget__slot_container_3, R.id.nw__inventory_appwidget__slot_3,
                                R.drawable.nw__inventory_appwidget__slot_background),
                }),
        };
    }

    public final int appWidgetLayoutRes;
    public final int contentViewId;
    public final int backgroundRes;
    public final Slot[] slots;

    InventoryAppWidgetTheme(int appWidgetLayoutRes, int contentViewId, int backgroundRes, Slot[] slots) {
        this.appWidgetLayoutRes = appWidgetLayoutRes;
        this.contentViewId = contentViewId;
        this.backgroundRes = backgroundRes;
        this.slots = slots;
    }

    /**
     * One place in the layout for an activity: containerId is the view wrapping it, slotId the
     * view inside it, and backgroundRes its drawable.
     */
    public static class Slot {

        public final int containerId;
        public final int slotId;
        public final int backgroundRes;

        Slot(int containerId, int slotId, int backgroundRes) {
            this.containerId = containerId;
            this.slotId = slotId;
            this.backgroundRes = backgroundRes;
        }
    }
}
