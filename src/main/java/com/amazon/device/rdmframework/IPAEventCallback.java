/*
 * Defines the binder link that a protocol adapter uses to report back to the RDM Service. The Stub
 * side receives transactions and decodes them into onActionResponse or onActionError. The Proxy
 * side writes the same layout for the other process. Both calls share one payload: interface
 * token, then a presence flag and Intent, then a presence flag and RemoteDeviceInfo. Only the
 * transaction code tells the two calls apart.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IPAEventCallback interface lets a protocol adapter report the outcome of an action that the
 * RDM Service requested through {@link IProtocolAdapter#requestAction(Intent, RemoteDeviceData)}.
 *
 * @hide
 */
public interface IPAEventCallback extends IInterface {
    /**
     * Stub for IPAEventCallback.
     */
    abstract class Stub extends Binder implements IPAEventCallback {
        /**
         * Both sides must use this exact string, because the Proxy writes it as the token and the
         * Stub's enforceInterface checks it.
         */
        private static final String DESCRIPTOR = "com.amazon.device.rdmframework.IPAEventCallback";
        /**
         * The code numbers are the wire contract, so reordering these constants would make one
         * side call the wrong method.
         */
        static final int TRANSACTION_onActionResponse = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onActionError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaching itself lets queryLocalInterface find this object in the same process, so
            // asInterface returns it without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPAEventCallback interface, generating a proxy if needed.
         * @hide
         */
        public static IPAEventCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this yields the Stub itself, and calls then bypass Parcel
            // encoding entirely.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IPAEventCallback) {
                return (IPAEventCallback) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers descriptor queries with the same string that callers check against.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onActionResponse:
                case TRANSACTION_onActionError: {
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Intent intent = null;
                    // Reads must follow the Proxy's write order exactly: a flag and Intent first,
                    // then a flag and info. A 0 flag leaves that argument null.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    RemoteDeviceInfo info = null;
                    if (data.readInt() != 0) {
                        info = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    // One branch serves both codes because their payloads are identical.
                    if (code == TRANSACTION_onActionResponse) {
                        this.onActionResponse(intent, info);
                    } else {
                        this.onActionError(intent, info);
                    }
                    // Lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPAEventCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onActionResponse(Intent intent, RemoteDeviceInfo info) throws RemoteException {
                send(TRANSACTION_onActionResponse, intent, info);
            }

            @Override
            public void onActionError(Intent intent, RemoteDeviceInfo info) throws RemoteException {
                send(TRANSACTION_onActionError, intent, info);
            }

            private void send(int code, Intent intent, RemoteDeviceInfo info) throws RemoteException {
                // Both parcels are released in the finally block, even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Each parcelable is preceded by a 1/0 presence flag, intent first.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that waits for the Stub's reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows on this side an exception that the receiving side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Reports that the action of the intent was handled, with what was learnt of the remote.
     */
    void onActionResponse(Intent intent, RemoteDeviceInfo info) throws RemoteException;

    /**
     * Reports that the action of the intent failed or was cancelled.
     */
    void onActionError(Intent intent, RemoteDeviceInfo info) throws RemoteException;
}
