/*
 * Stand-in for the haibison wls library's IntentExecutorService, which no registry serves: a pending
 * intent to this service, which then starts its target intent.
 */
package haibison.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class IntentExecutorService extends Service {

    private static final String EXTRA_TARGET_INTENT = IntentExecutorService.class.getName() + ".TARGET_INTENT";
    private static final String EXTRA_INTENT_TYPE = IntentExecutorService.class.getName() + ".INTENT_TYPE";

    public enum IntentType {
        ACTIVITY
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && IntentType.ACTIVITY.name().equals(intent.getStringExtra(EXTRA_INTENT_TYPE)))
            startActivity(intent.<Intent>getParcelableExtra(EXTRA_TARGET_INTENT));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class IntentBuilder {

        private final Context mContext;
        private final Intent mIntent;

        /**
         * The tag tells pending intents apart.
         */
        public IntentBuilder(Context context, String tag) {
            mContext = context;
            mIntent = new Intent(tag, null, context, IntentExecutorService.class);
        }

        public IntentBuilder setTargetIntent(Intent target, IntentType type) {
            mIntent.putExtra(EXTRA_TARGET_INTENT, target).putExtra(EXTRA_INTENT_TYPE, type.name());
            return this;
        }

        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return PendingIntent.getService(mContext, requestCode, mIntent, flags);
        }
    }
}
