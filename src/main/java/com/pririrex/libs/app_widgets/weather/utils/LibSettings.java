/*
 * Stores each weather widget's city id and auto-find flag in private shared preferences, with keys
 * that end in the widget id. It also builds OpenWeatherMap request URIs whose base and API key
 * come from system properties, with built-in defaults.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class LibSettings {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(LibSettings.class.getName(), Context.MODE_PRIVATE);
    }

    public static class AppWidgets {

        /**
         * -1 when the widget has no city.
         */
        public static long getCityId(Context context, int appWidgetId) {
            // The key is the prefix plus the id, so widget 7 uses "city_id_7" and widgets never
            // share settings.
            return getPreferences(context).getLong("city_id_" + appWidgetId, -1);
        }

        public static void setCityId(Context context, int appWidgetId, long cityId) {
            // apply() writes to disk asynchronously, but later reads through the same preferences
            // see the new value at once.
            getPreferences(context).edit().putLong("city_id_" + appWidgetId, cityId).apply();
        }

        public static boolean isUsingAutoFindCity(Context context, int appWidgetId) {
            return getPreferences(context).getBoolean("auto_find_city_" + appWidgetId, false);
        }

        public static void setUsingAutoFindCity(Context context, int appWidgetId, boolean autoFindCity) {
            getPreferences(context).edit().putBoolean("auto_find_city_" + appWidgetId, autoFindCity).apply();
        }
    }

    /**
     * The system properties {@link #PROPERTY_BASE_URI} and {@link #PROPERTY_API_KEY} point a run at
     * another server, such as the stand-in on this machine.
     */
    public static class OpenWeatherMap {

        public static final String PROPERTY_BASE_URI = "openweathermap.base_uri";
        public static final String PROPERTY_API_KEY = "openweathermap.api_key";

        public static Uri buildCurrentWeatherUri(long cityId) {
            return buildUri("weather", cityId);
        }

        public static Uri build5dayForecastUri(long cityId) {
            return buildUri("forecast", cityId);
        }

        private static Uri buildUri(String call, long cityId) {
            // For city 42, the result is the base with a weather or forecast path segment
            // appended, then the query parameters id=42 and appid set to the key property.
            return Uri.parse(System.getProperty(PROPERTY_BASE_URI, "https://api.openweathermap.org/data/2.5"))
                    .buildUpon()
                    .appendPath(call)
                    .appendQueryParameter("id", String.valueOf(cityId))
                    .appendQueryParameter("appid", System.getProperty(PROPERTY_API_KEY, ""))
                    .build();
        }
    }
}
