/*
 * Stand-in for the haibison wls library's ToastsService, which no registry serves: shows a short toast
 * on the main thread, from any thread.
 */
package haibison.android.wls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastsService {

    public static void toastShort(final Context context, final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
