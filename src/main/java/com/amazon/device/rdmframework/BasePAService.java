package com.amazon.device.rdmframework;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Base service for Protocol Adapter Implementation.
 * The Service exposes an AIDL binder to RDM Service.
 * The Callback used by RDM Service to report the status of requested action.
 * A sub-class must implement {@link #requestPAAction(Intent, RemoteDeviceData)}.
 *
 * @hide
 */
public abstract class BasePAService extends Service {

    private static final String TAG = "BasePAService";
    private static final String HANDLER_THREAD_NAME = "BasePAServiceHandler";
    /**
     * Only one callback is held at a time. A new registration replaces the old one.
     */
    private IPAEventCallback mRDMServiceCallback;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    @FireOsSdk
    public BasePAService() {
        Log.d(TAG, "BasePAServiceInitialized");
    }

    /**
     * Base actions required for any protocol Adapter service
     */
    private final IProtocolAdapter.Stub mBinder = new IProtocolAdapter.Stub() {
        // Runs on a binder thread and only swaps the field, so it is not queued on mHandler.
        @Override
        public boolean registerEventCallback(IPAEventCallback paEventCallback) throws RemoteException {
            Log.d(TAG, "registerEventCallback.." + "callback:" + paEventCallback);

            if (paEventCallback == null) {
                Log.e(TAG, "Null callback can't be registered");
                return false;
            } else {
                // Any earlier callback is overwritten without notice.
                mRDMServiceCallback = paEventCallback;
                return true;
            }
        }

        @Override
        public boolean unRegisterEventCallback(IPAEventCallback paEventCallback) throws RemoteException {
            Log.d(TAG, "unRegisterEventCallback");

            IPAEventCallback current = mRDMServiceCallback;
            // Compared by binder, since each binder call brings a fresh proxy. A null or different
            // callback leaves the registered one in place and returns false.
            if (paEventCallback == null || current == null
                    || paEventCallback.asBinder() != current.asBinder()) {
                return false;
            } else {
                mRDMServiceCallback = null;
                return true;
            }
        }

        @Override
        public void resetConnection(String macAddress) throws RemoteException {
            // Work is handed to the single handler thread, so the binder call returns at once and
            // resets and actions run one at a time in arrival order. macAddress is not passed on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "resetConnection for device");
                    resetPAConnection();
                }
            });
        }

        @Override
        public boolean requestAction(final Intent actionIntent,
                                     final RemoteDeviceData deviceData) throws RemoteException {
            // Both arguments may be null, because the Stub reads either as absent from its
            // presence flag.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "requestAction for device");
                    requestPAAction(actionIntent, deviceData);
                }
            });
            // true only means the request was queued. The outcome is reported later through
            // handleActionSuccess or handleActionError.
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned to every client.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // mHandler must exist before any binder call posts to it. onCreate runs before onBind, so
        // this order holds.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());

    }

    @Override
    public void onDestroy() {
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Overridden by subclass to care if the connection is present.
     */
    @FireOsSdk
    protected void resetPAConnection() {

    }

    /**
     * Called by a sub class when the intent has been handled.
     * @param intent
     */
    @FireOsSdk
    protected final void handleActionSuccess(Intent intent, RemoteDeviceInfo remoteDeviceData) {
        IPAEventCallback callback = mRDMServiceCallback;
        if (callback == null) {
            Log.e(TAG, "Callback is null");
            return;
        }
        try {
            // A RemoteException means the RDM side could not be reached. It is logged and not
            // passed on to the subclass.
            callback.onActionResponse(intent, remoteDeviceData);
        } catch (RemoteException e) {
            Log.e(TAG, "Error in sending error response to RDM Service");
        }
    }

    /**
     * @param intent       Intent for which action triggered the onActionError event. Could return
     *                     either null or the intent itself, depending on if access to the jobIntent
     *                     is available.
     * @param remoteDeviceData RemoteDeviceData data if available
     */

    @FireOsSdk
    protected final void handleActionError(Intent intent, RemoteDeviceInfo remoteDeviceData) {
        IPAEventCallback callback = mRDMServiceCallback;
        if (callback == null) {
            Log.e(TAG, "Callback is null");
            return;
        }
        try {
            callback.onActionError(intent, remoteDeviceData);
        } catch (RemoteException e) {
            //Indicates the RDM crashed or is dead. This is not an error result in action.
        }
    }

    /**
     * Sub-class needs to implement to handle the Requested Action
     * @param jobIntent A valid job intent
     * @param device The remote device.
     */
    @FireOsSdk
    protected abstract void requestPAAction(Intent jobIntent, RemoteDeviceData device);

}
