/*
 * Stand-in for the haibison wls library's IWakeLockServiceEventListener, which no registry serves: the
 * members this project calls, over in-process binders.
 */
package haibison.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

public interface IWakeLockServiceEventListener extends IInterface {

    void onStateChanged(int state) throws RemoteException;

    void onMessage(Message msg) throws RemoteException;

    abstract class Stub extends Binder implements IWakeLockServiceEventListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
