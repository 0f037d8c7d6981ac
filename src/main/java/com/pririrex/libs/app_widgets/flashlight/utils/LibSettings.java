/*
 * Reads a flashlight widget's theme from private shared preferences, keyed by widget id.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.Context;

public class LibSettings {

    public static class AppWidgets {

        /**
         * The widget's stored theme, else the default one.
         */
        public static AppWidgetTheme getTheme(Context context, int appWidgetId) {
            final String theme = context.getSharedPreferences(LibSettings.class.getName(), Context.MODE_PRIVATE)
                    .getString("app_widget_theme_" + appWidgetId, null);
            // Matches the stored name against each constant. A missing key gives null, which
            // matches none, so it and any unknown name fall back to DEFAULT.
            for (AppWidgetTheme t : AppWidgetTheme.values())
                if (t.name().equals(theme))
                    return t;
            return AppWidgetTheme.DEFAULT;
        }
    }
}
