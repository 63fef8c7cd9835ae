/*
 * Defines the binder interface the RDM Service offers to clients: registering and unregistering a
 * result callback, requesting an action on a remote, and asking whether a DFU runs. The Stub
 * decodes each of the four transaction codes and calls the matching method. It then writes one
 * shared reply: no exception plus the boolean as an int. The Proxy builds a data parcel per method
 * and hands it to call(int, Parcel), which sends it, reads the boolean and recycles both parcels.
 * Callbacks cross as binders and come back out through IRMgrInfoCallback.Stub.asInterface.
 */
package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IRemoteManager interface is what the RDM Service offers to client apps through
 * {@link RDMFrameworkManager}: callback registration, action requests and the DFU state.
 *
 * @hide
 */
public interface IRemoteManager extends IInterface {
    /**
     * Stub for IRemoteManager.
     */
    abstract class Stub extends Binder implements IRemoteManager {
        /**
         * The Proxy writes this string as the token on every call, and each Stub case enforces it
         * first.
         */
        private static final String DESCRIPTOR = "com.amazon.device.rdmframework.IRemoteManager";
        /**
         * The four codes are consecutive from FIRST_CALL_TRANSACTION; both processes must agree on
         * this numbering.
         */
        static final int TRANSACTION_registerEventCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterEventCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestAction = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isDfuInProgress = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Lets a same-process asInterface return this object instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteManager interface, generating a proxy if needed.
         * @hide
         */
        public static IRemoteManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the binder is local, the caller gets the Stub object itself and no parcels are
            // used.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IRemoteManager) {
                return (IRemoteManager) iInterface;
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
            // Each handled case sets result and breaks, so the reply below is written once for all
            // four cases.
            boolean result;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries with DESCRIPTOR, bypassing the shared reply code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives asInterface null, so a null callback reaches
                    // registerEventCallback. A binder from the same process turns back into the
                    // caller's own Stub object.
                    result = this.registerEventCallback(
                            IRMgrInfoCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_unregisterEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    result = this.unregisterEventCallback(
                            IRMgrInfoCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_requestAction: {
                    data.enforceInterface(DESCRIPTOR);
                    // Intent first, then device, each after its 1/0 presence flag.
                    Intent actionIntent = null;
                    // Either argument may arrive null when its flag is 0, and requestAction
                    // receives it unchanged.
                    if (data.readInt() != 0) {
                        actionIntent = Intent.CREATOR.createFromParcel(data);
                    }
                    RemoteDeviceData device = null;
                    if (data.readInt() != 0) {
                        device = RemoteDeviceData.CREATOR.createFromParcel(data);
                    }
                    result = this.requestAction(actionIntent, device);
                    break;
                }
                case TRANSACTION_isDfuInProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    result = this.isDfuInProgress();
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling and get none of the reply
                    // written below.
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            // The boolean is sent as 1 or 0, and the Proxy treats any nonzero value as true.
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        /**
         * A Proxy is built only by asInterface when the binder is not local.
         */
        private static class Proxy implements IRemoteManager {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean registerEventCallback(IRMgrInfoCallback callback) throws RemoteException {
                return call(TRANSACTION_registerEventCallback, callback);
            }

            @Override
            public boolean unregisterEventCallback(IRMgrInfoCallback callback) throws RemoteException {
                return call(TRANSACTION_unregisterEventCallback, callback);
            }

            /**
             * Sends the callback's binder, or a null binder for a null callback.
             */
            private boolean call(int code, IRMgrInfoCallback callback) throws RemoteException {
                // The parcel is passed on to call(int, Parcel), which recycles it.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // A null callback is sent as a null binder, matching what the Stub decodes.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return call(code, data);
            }

            @Override
            public boolean requestAction(Intent actionIntent, RemoteDeviceData device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Writes the same flag-then-parcelable order that the requestAction case in
                // onTransact reads back.
                if (actionIntent != null) {
                    data.writeInt(1);
                    actionIntent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                if (device != null) {
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return call(TRANSACTION_requestAction, data);
            }

            @Override
            public boolean isDfuInProgress() throws RemoteException {
                // isDfuInProgress sends only the token, and its answer is the shared boolean
                // reply.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return call(TRANSACTION_isDfuInProgress, data);
            }

            /**
             * Sends the filled data parcel and reads the boolean answer; both parcels are
             * recycled.
             */
            private boolean call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 block until the service has replied. readException then rethrows any
                    // failure before the boolean is read.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Registers a client's callback for action results.
     */
    boolean registerEventCallback(IRMgrInfoCallback callback) throws RemoteException;

    /**
     * Unregisters a callback that registerEventCallback took.
     */
    boolean unregisterEventCallback(IRMgrInfoCallback callback) throws RemoteException;

    /**
     * Hands an action on a remote to the RDM Service.
     */
    boolean requestAction(Intent actionIntent, RemoteDeviceData device) throws RemoteException;

    /**
     * Tells whether a firmware update is running.
     */
    boolean isDfuInProgress() throws RemoteException;
}
