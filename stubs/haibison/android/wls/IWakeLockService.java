/*
 * Stand-in for the haibison wls library's IWakeLockService, which no registry serves: the members this
 * project calls, over in-process binders.
 */
package haibison.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWakeLockService extends IInterface {

    void registerEventListener(IWakeLockServiceEventListener listener) throws RemoteException;

    boolean getBooleanValue(String id) throws RemoteException;

    abstract class Stub extends Binder implements IWakeLockService {

        private static final String DESCRIPTOR = IWakeLockService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWakeLockService asInterface(IBinder binder) {
            return binder == null ? null : (IWakeLockService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
