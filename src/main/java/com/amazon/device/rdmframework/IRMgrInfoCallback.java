/*
 * Defines the binder link through which the RDM Service reports action outcomes to a client app,
 * naming the action as a string. The Stub decodes incoming transactions into onActionResult or
 * onActionError. The Proxy encodes the same layout: interface token, action string, then a
 * presence flag and optional RemoteDeviceInfo. The two calls differ only by transaction code.
 */
package com.amazon.device.rdmframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IRMgrInfoCallback interface lets the RDM Service report the results of requested actions to
 * a client app, by the action's name.
 *
 * @hide
 */
public interface IRMgrInfoCallback extends IInterface {
    /**
     * Stub for IRMgrInfoCallback.
     */
    abstract class Stub extends Binder implements IRMgrInfoCallback {
        /**
         * Must match on both sides, because enforceInterface in onTransact compares the token
         * against it.
         */
        private static final String DESCRIPTOR = "com.amazon.device.rdmframework.IRMgrInfoCallback";
        /**
         * These code values are shared with the other process; changing their order swaps result
         * and error on the wire.
         */
        static final int TRANSACTION_onActionResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onActionError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Makes queryLocalInterface return this object, so a same-process asInterface skips
            // the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRMgrInfoCallback interface, generating a proxy if
         * needed.
         * @hide
         */
        public static IRMgrInfoCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object is used directly, so its methods run without any parcel encoding.
            if (iInterface != null && iInterface instanceof IRMgrInfoCallback) {
                return (IRMgrInfoCallback) iInterface;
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
                // Answers descriptor queries with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onActionResult:
                case TRANSACTION_onActionError: {
                    data.enforceInterface(DESCRIPTOR);
                    // The action is read before the info flag, matching the order in send. A null
                    // action written by writeString reads back as null.
                    String action = data.readString();
                    RemoteDeviceInfo info = null;
                    if (data.readInt() != 0) {
                        info = RemoteDeviceInfo.CREATOR.createFromParcel(data);
                    }
                    // Both codes carry the same payload, so only this test routes the call.
                    if (code == TRANSACTION_onActionResult) {
                        this.onActionResult(action, info);
                    } else {
                        this.onActionError(action, info);
                    }
                    // Lets the Proxy's readException return normally after either call.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRMgrInfoCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onActionResult(String action, RemoteDeviceInfo info) throws RemoteException {
                send(TRANSACTION_onActionResult, action, info);
            }

            @Override
            public void onActionError(String action, RemoteDeviceInfo info) throws RemoteException {
                send(TRANSACTION_onActionError, action, info);
            }

            /**
             * Unlike IPAEventCallback, the action travels as a plain string with no presence flag,
             * and only the info needs one.
             */
            private void send(int code, String action, RemoteDeviceInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    // The presence flag lets a null info cross the binder.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call wait for the reply, so readException can surface a
                    // failure raised on the receiving side.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels are recycled in finally, so a failed transact does not leak
                    // them.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Reports that the named action succeeded, with what was learnt of the remote.
     */
    void onActionResult(String action, RemoteDeviceInfo info) throws RemoteException;

    /**
     * Reports that the named action failed or was cancelled.
     */
    void onActionError(String action, RemoteDeviceInfo info) throws RemoteException;
}
