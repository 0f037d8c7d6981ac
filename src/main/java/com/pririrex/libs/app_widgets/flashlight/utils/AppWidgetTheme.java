/*
 * Maps each widget theme to the pair of drawable resources shown when the flashlight is on and
 * when it is off. parseThemeData copies that pair into a plain ThemeData holder for the code that
 * draws the widgets.
 */
package com.pririrex.libs.app_widgets.flashlight.utils;

import android.content.Context;

import com.pririrex.libs.app_widgets.flashlight.R;

/**
 * The looks of a flashlight widget.
 */
public enum AppWidgetTheme {

    DEFAULT(R.drawable.nw__flashlight_appwidget__flash_on, R.drawable.nw__flashlight_appwidget__flash_off);

    private final int mResFlashOn;
    private final int mResFlashOff;

    AppWidgetTheme(int resFlashOn, int resFlashOff) {
        mResFlashOn = resFlashOn;
        mResFlashOff = resFlashOff;
    }

    /**
     * The context is not read, so the result depends only on the constant.
     */
    public ThemeData parseThemeData(Context context) {
        return new ThemeData(mResFlashOn, mResFlashOff);
    }

    public static class ThemeData {

        public final int resAppWidgetBackgroundFlashOn;
        public final int resAppWidgetBackgroundFlashOff;

        ThemeData(int resAppWidgetBackgroundFlashOn, int resAppWidgetBackgroundFlashOff) {
            this.resAppWidgetBackgroundFlashOn = resAppWidgetBackgroundFlashOn;
            this.resAppWidgetBackgroundFlashOff = resAppWidgetBackgroundFlashOff;
        }
    }
}
