/*
 * Keeps OpenWeatherMap city ids with their coordinates in a database, filled once from a raw CSV
 * resource when the table is created. It answers nearest-city lookups by scanning every row
 * through the content resolver, querying the URI that SimpleContract builds for this provider and
 * City, so it reads the same table.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.pririrex.libs.app_widgets.weather.R;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.SimpleProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * OpenWeatherMap's cities, loaded from res/raw/nw__weather__cities.csv (id,latitude,longitude per line).
 */
public class OpenWeatherMapCitiesProvider extends SimpleProvider {

    /**
     * A city, and the table of cities; _id is OpenWeatherMap's city id.
     */
    public static class City {

        public final long id;

        City(long id) {
            this.id = id;
        }
    }

    @Override
    protected void onCreateDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE City (_id INTEGER PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL)");
        // Each line is split on commas and its first three fields are parsed as id, latitude and
        // longitude. An IOException while reading is rethrown unchecked, so database creation
        // fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getContext().getResources().openRawResource(R.raw.nw__weather__cities)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.split(",");
                final ContentValues values = new ContentValues();
                values.put("_id", Long.parseLong(fields[0]));
                values.put("latitude", Double.parseDouble(fields[1]));
                values.put("longitude", Double.parseDouble(fields[2]));
                // insert, unlike insertOrThrow, returns -1 instead of throwing when a row is
                // rejected, such as one with a duplicate _id, so such lines are skipped.
                db.insert("City", null, values);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The city nearest the location, null when there is none.
     */
    public static City findNearestCity(Context context, Location location) {
        final Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, City.class),
                new String[]{"_id", "latitude", "longitude"}, null, null, null);
        // A null cursor gives null, the same answer as an empty table.
        if (cursor == null)
            return null;

        City nearest = null;
        // Starting at Float.MAX_VALUE lets the first finite distance win. Later rows replace the
        // best only when strictly closer, so a tie keeps the earlier row.
        float nearestDistance = Float.MAX_VALUE;
        // One reused array: distanceBetween writes the distance in meters into element 0.
        final float[] distance = new float[1];
        try {
            while (cursor.moveToNext()) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        cursor.getDouble(1), cursor.getDouble(2), distance);
                if (distance[0] < nearestDistance) {
                    nearestDistance = distance[0];
                    nearest = new City(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        return nearest;
    }
}
