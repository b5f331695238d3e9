/*
 * Declares setCachedPassword and a Stub base registered under its own descriptor. As in
 * IOpenVPNServiceInternal, asInterface uses queryLocalInterface, giving the Stub for an in-process
 * binder and null for a null or remote one.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What OpenVPNStatusService offers to a bound client.
 */
public interface IServiceStatus extends IInterface {

    void setCachedPassword(String uuid, int type, String password) throws RemoteException;

    abstract class Stub extends Binder implements IServiceStatus {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceStatus asInterface(IBinder obj) {
            return obj == null ? null : (IServiceStatus) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
