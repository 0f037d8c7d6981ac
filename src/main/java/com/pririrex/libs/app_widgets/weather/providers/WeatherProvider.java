package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.SimpleProvider;

/**
 * Weather of cities, as OpenWeatherMap gives it, a row per city id.
 */
public class WeatherProvider extends SimpleProvider {

    /**
     * The table; _id is the city id.
     */
    public static class Weather {
    }

    @Override
    protected void onCreateDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Weather (_id INTEGER PRIMARY KEY, weather_of_day TEXT,"
                + " weather_of_day_last_update INTEGER NOT NULL DEFAULT 0, five_day_forecast TEXT,"
                + " five_day_forecast_last_update INTEGER NOT NULL DEFAULT 0)");
    }

    public static void setWeatherOfDay(Context context, long cityId, CharSequence json) {
        set(context, cityId, "weather_of_day", json);
    }

    public static void set5dayForecast(Context context, long cityId, CharSequence json) {
        set(context, cityId, "five_day_forecast", json);
    }

    /**
     * Stores the JSON and the time in the city's row, which is added when there is none.
     */
    private static void set(Context context, long cityId, String column, CharSequence json) {
        final ContentValues values = new ContentValues();
        values.put(column, json.toString());
        values.put(column + "_last_update", System.currentTimeMillis());
        if (context.getContentResolver().update(SimpleContract.getContentItemUri(context, WeatherProvider.class,
                Weather.class, cityId), values, null, null) == 0) {
            values.put("_id", cityId);
            context.getContentResolver().insert(SimpleContract.getContentUri(context, WeatherProvider.class,
                    Weather.class), values);
        }
    }
}
