/*
 * Stand-in for the haibison wls library's WakeLockService, which no registry serves: the members this
 * project calls. It holds a partial wake lock while it runs, answers getBooleanValue() and sends messages
 * to the listeners of its binder, and stops itself on ACTION_STOP_SELF.
 */
package haibison.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WakeLockService extends Service {

    public static final String ACTION_STOP_SELF = WakeLockService.class.getName() + ".STOP_SELF";

    private static final long DELAY_TO_STOP_SELF_MS = 5000;

    private final List<IWakeLockServiceEventListener> mEventListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopSelf = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    private PowerManager.WakeLock mWakeLock;
    private boolean mBound;

    @Override
    public void onCreate() {
        super.onCreate();
        if (shouldUseWakeLock()) {
            mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_SELF.equals(intent.getAction()))
            stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        return false;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStopSelf);
        if (mWakeLock != null)
            mWakeLock.release();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /**
     * -1 while no client is bound, that is while the service is idle; 0 while one is.
     */
    public int getServiceState() {
        return mBound ? 0 : -1;
    }

    protected void scheduleToStopSelf() {
        mHandler.postDelayed(mStopSelf, DELAY_TO_STOP_SELF_MS);
    }

    protected void cancelScheduleToStopSelf() {
        mHandler.removeCallbacks(mStopSelf);
    }

    protected boolean getBooleanValue(String id) {
        return false;
    }

    protected boolean shouldUseWakeLock() {
        return true;
    }

    protected void sendMsg(int what) {
        for (IWakeLockServiceEventListener listener : mEventListeners) {
            try {
                listener.onMessage(Message.obtain(null, what));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private final IWakeLockService.Stub mBinder = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException {
            mEventListeners.add(listener);
            listener.onStateChanged(getServiceState());
        }

        @Override
        public boolean getBooleanValue(String id) {
            return WakeLockService.this.getBooleanValue(id);
        }
    };
}
