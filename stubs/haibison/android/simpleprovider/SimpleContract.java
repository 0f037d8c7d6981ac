/*
 * Stand-in for the haibison simpleprovider library's SimpleContract, which no registry serves:
 * content://(the authority the manifest gives the provider)/(table)[/id].
 */
package haibison.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class SimpleContract {

    public static Uri getContentUri(Context context, Class<? extends ContentProvider> provider, Class<?> table) {
        final String authority;
        try {
            authority = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, provider), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(provider.getName() + " is not in the manifest", e);
        }
        return new Uri.Builder().scheme("content").authority(authority).appendPath(table.getSimpleName()).build();
    }

    public static Uri getContentItemUri(Context context, Class<? extends ContentProvider> provider, Class<?> table,
                                        long id) {
        return ContentUris.withAppendedId(getContentUri(context, provider, table), id);
    }
}
