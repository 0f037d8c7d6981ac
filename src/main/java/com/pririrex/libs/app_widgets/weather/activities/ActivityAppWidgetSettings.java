/*
 * Lets the user edit one weather widget's settings. It reads the widget id from the launching
 * intent and fills a checkbox and a city id field from stored preferences. On Save it writes both
 * back and finishes with RESULT_OK, carrying the same widget id.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;

/**
 * Shows and saves a weather widget's settings: whether it finds the nearest city, and its city id.
 */
public class ActivityAppWidgetSettings extends Activity {

    /**
     * Builds the intent that opens these settings for an existing widget; the id travels in the
     * standard widget id extra, which onCreate reads.
     */
    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        return new Intent(context, ActivityAppWidgetSettings.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    private int mAppWidgetId;
    private CheckBox mAutoFindCity;
    private EditText mCityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nw__weather_appwidget_settings);

        // Without the extra the id is INVALID_APPWIDGET_ID, and settings are then read and written
        // under that id's keys.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mAutoFindCity = findViewById(R.id.nw__weather_appwidget_settings__auto_find_city);
        mCityId = findViewById(R.id.nw__weather_appwidget_settings__city_id);

        mAutoFindCity.setChecked(LibSettings.AppWidgets.isUsingAutoFindCity(this, mAppWidgetId));
        final long cityId = LibSettings.AppWidgets.getCityId(this, mAppWidgetId);
        // -1 is the stored no-city value, so the field stays empty rather than showing -1.
        if (cityId != -1)
            mCityId.setText(String.valueOf(cityId));

        findViewById(R.id.nw__weather_appwidget_settings__save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final String cityId = mCityId.getText().toString();
        LibSettings.AppWidgets.setUsingAutoFindCity(this, mAppWidgetId, mAutoFindCity.isChecked());
        // An empty field is stored as -1, the same value getCityId returns when the widget has no
        // city.
        LibSettings.AppWidgets.setCityId(this, mAppWidgetId, TextUtils.isEmpty(cityId) ? -1 : Long.parseLong(cityId));

        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        finish();
    }
}
