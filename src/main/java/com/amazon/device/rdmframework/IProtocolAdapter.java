package com.amazon.device.rdmframework;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IProtocolAdapter interface allows RDM Service and protocol adapter to communicate with each
 * other. Typically, RDM Service would call {@link #registerEventCallback(IPAEventCallback)}.
 * To request any action to be handled by protocol adapter, RDM Service call {@link
 * #requestAction(Intent, RemoteDeviceData)}. If this action is successful or encounters any error
 * it is reported back to RDM Service via the {@link IPAEventCallback} interface.
 * <p>
 *
 *
 * @hide
 */
public interface IProtocolAdapter extends IInterface {
    /**
     * Stub for IProtocolAdapter.
     */
    abstract class Stub extends Binder implements IProtocolAdapter {
        private static final String DESCRIPTOR = "com.amazon.device.rdmframework.IProtocolAdapter";
        /**
         * Transaction codes must stay the same on both ends of the binder. Reordering or
         * renumbering sends calls to the wrong method.
         */
        static final int TRANSACTION_registerEventCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unRegisterEventCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestAction = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_resetConnection = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process, so asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IProtocolAdapter interface, generating a proxy if needed.
         * @hide
         */
        public static IProtocolAdapter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the object itself. Otherwise a Proxy marshals every call
            // through transact.
            if (iInterface != null && iInterface instanceof IProtocolAdapter) {
                return (IProtocolAdapter) iInterface;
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
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query so callers can check which interface
                    // the binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerEventCallback: {
                    // Rejects the parcel with a SecurityException when its interface token is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    IPAEventCallback _arg0;
                    // A null binder becomes a null callback, which registerEventCallback refuses.
                    _arg0 = IPAEventCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.registerEventCallback(_arg0);
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the Proxy reads them back as readInt() !=
                    // 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unRegisterEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPAEventCallback _arg0;
                    _arg0 = IPAEventCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.unRegisterEventCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestAction: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent actionIntent;
                    // Each parcelable is preceded by a 1/0 presence flag. They must be read in the
                    // order the Proxy writes them, intent first and then device.
                    if (data.readInt() != 0) {
                        actionIntent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        actionIntent = null;
                    }

                    RemoteDeviceData device;
                    if (data.readInt() != 0) {
                        device = RemoteDeviceData.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    boolean result = this.requestAction(actionIntent, device);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);

                    return true;
                }

                case TRANSACTION_resetConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    String macAddress = data.readString();
                    // No result is written after writeNoException, matching the void method.
                    this.resetConnection(macAddress);
                    reply.writeNoException();
                    return true;
                }


                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProtocolAdapter {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Function can be used by an external class to register Binder object for Protocol
             * Adapter Callback.
             */
            @Override
            public boolean registerEventCallback(IPAEventCallback paEventCallback) throws RemoteException {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, so the receiving side gets null.
                    data.writeStrongBinder((paEventCallback != null ? paEventCallback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_registerEventCallback, data, reply, 0);
                    // readException rethrows any exception written by the remote side. It must
                    // come before readInt because writeNoException precedes the result.
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    // Recycled in finally so both parcels return to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Function can be used by an external class to unregister Binder object for Protocol
             * Adapter Callback.
             */
            @Override
            public boolean unRegisterEventCallback(IPAEventCallback paEventCallback) throws RemoteException {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((paEventCallback != null ? paEventCallback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unRegisterEventCallback, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean requestAction(final Intent actionIntent,
                                         final RemoteDeviceData device) throws RemoteException {
                boolean result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag lets a null intent or device cross the binder. The Stub
                    // reads these fields in the same order.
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
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_requestAction, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void resetConnection(String macAddress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // macAddress is sent as a plain string and may be null.
                    data.writeString(macAddress);
                    mRemote.transact(TRANSACTION_resetConnection, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Function can be used by an external class to register Binder object for Protocol Adapter
     * Callback.
     */
    boolean registerEventCallback(IPAEventCallback paEventCallback) throws RemoteException;

    /**
     * Function can be used by an external class to unregister Binder object for Protocol Adapter
     * Callback.
     */
    boolean unRegisterEventCallback(IPAEventCallback paEventCallback) throws RemoteException;

     /**
     * Triggers an action for the protocol adapter. RDMService calls this when any of the following
     * happens on the remote level:
     *
     * 1. A PAJob is created or scheduled
     * 2. A PAJob completes or errors out for some reason
     * Note: In case of local DFU update, do not pass in RemoteDeviceData object as part of the intent
     * 3. A PAJob for a particular device is cancelled explicitly
     *
     * In the case of local DFU. For all other Actions pass in the device job associated with the trigger.
     */
     boolean requestAction(final Intent actionIntent,
                          final RemoteDeviceData device) throws RemoteException;

     /**
      * Asks the adapter to reset its connection for the given device address.
      */
     void resetConnection(String macAddress) throws RemoteException;
}
