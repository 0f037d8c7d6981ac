package com.pririrex.libs.app_widgets.inventory.providers;

import android.database.sqlite.SQLiteDatabase;

import haibison.android.simpleprovider.SimpleProvider;

/**
 * The activities that inventory widgets launch, a row per slot of a widget.
 */
public class InventoryAppWidgetActivitiesProvider extends SimpleProvider {

    /**
     * The table: app_widget_id, item_order (the slot), icon_uri, package and class.
     */
    public static class InventoryAppWidgetActivities {
    }

    @Override
    protected void onCreateDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE InventoryAppWidgetActivities (_id INTEGER PRIMARY KEY, app_widget_id INTEGER NOT NULL,"
                + " item_order INTEGER NOT NULL, icon_uri TEXT, package TEXT, class TEXT)");
    }
}
