package com.pririrex.libs.commons.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    /**
     * Adds {@link PendingIntent#FLAG_IMMUTABLE} to the flags where the platform has it.
     */
    public static int withImmutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

}
