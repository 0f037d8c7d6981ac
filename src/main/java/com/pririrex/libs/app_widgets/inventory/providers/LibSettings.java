package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.Context;

public class LibSettings {

    public static class InventoryAppWidgets {

        /**
         * The index of the widget's theme in InventoryAppWidgetTheme.getThemes(), 0 by default.
         */
        public static int getThemeIndex(Context context, int appWidgetId) {
            return context.getSharedPreferences(LibSettings.class.getName(), Context.MODE_PRIVATE)
                    .getInt("theme_index_" + appWidgetId, 0);
        }
    }
}
