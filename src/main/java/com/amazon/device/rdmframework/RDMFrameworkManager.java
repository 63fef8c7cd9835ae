package com.amazon.device.rdmframework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The frameworks provides a programmable interface to interact with remote(s) through the
 * RDM service, and aids in providing additional features like DFU (Device firmware update),
 * remote info lookups, etc.
 */
public class RDMFrameworkManager {

    /**
     * The service is bound by explicit package and class name, so both strings must match the
     * installed RDM service exactly or binding finds nothing.
     */
    private static final String SERVICE_CLASSNAME = "com.amazon.device.rdmapplication.services.RdmService";
    private static final String SERVICE_PACKAGE = "com.amazon.device.rdmapplication";

    private static final String TAG = "RdmFrameworkMgr";

    private IRemoteManager mService;
    private RDMEventCallbackImpl mRDMEventCallback;
    /**
     * This flag is true only between onServiceConnected and onServiceDisconnected. Every request
     * method checks it before using mService.
     */
    private AtomicBoolean mServiceConnected;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // asInterface returns a proxy for a binder in another process, or the local object if
            // the service runs in this process.
            mService = IRemoteManager.Stub.asInterface(service);
            // The flag is set before the client is notified, so a request made from inside
            // onRdmServiceConnected(true) passes the connection check.
            mServiceConnected.set(true);
            Log.d(TAG, "RemoteService connected");
            if (mCallback != null) {
                mCallback.onRdmServiceConnected(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // The proxy and flag are cleared before the client is notified, so calls made from
            // onRdmServiceConnected(false) are rejected instead of reaching the lost binder.
            mService = null;
            mServiceConnected.set(false);
            if (mCallback != null) {
                mCallback.onRdmServiceConnected(false);
            }
            Log.d(TAG, "RemoteService disconnected");
        }
    };

    public static final int MINIMUM_BATTERY_LEVEL_DFU = 15;

    private Context mContext;

    private RDMFrameworkStatusCallback mCallback;

    /**
     * Constructor RDMFrameworkManager Initializes the RDMFrameworks manager to send requests to
     * the RDM service which inturn handles and sends it to associated remotes If after init,
     * onRdmServiceConnected(true) is received, it means the service is successfully
     * connected(bound). There is limited functionality/requests what the caller can do until
     * the service is bound.
     * 
     * @param context
     *            The context of the Activity
     * @param callback
     *            To get the status of the service connected events
     * @param apiKey
     *            Not used.
     */
    @FireOsSdk
    public RDMFrameworkManager(Context context, RDMFrameworkStatusCallback callback, String apiKey) {
        Log.d(TAG, "RDMFrameworkManager initialized");

        // With a null context or callback nothing is bound, so onRdmServiceConnected is never
        // delivered.
        if (callback == null || context == null) {
            Log.e(TAG, "init not valid");
            return;
        }

        mContext = context;
        mCallback = callback;
        mServiceConnected = new AtomicBoolean(false);
        // This is an explicit intent. BIND_AUTO_CREATE starts the service if needed, and
        // BIND_ABOVE_CLIENT asks the system to rank the service above this client process.
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASSNAME);

        // Bind explicitly to the RDM service by package and class name
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE
                              | Context.BIND_ABOVE_CLIENT);
    }

    /** Interface to register for Remote manager callbacks
     *
     * @param remoteMgrCallback
     *            Interface passed to get callbacks for action requests
     *
     * @return True of successfully registered, false otherwise
     */
    @FireOsSdk
    public boolean registerRemoteManagerEventCallback(RDMEventCallback remoteMgrCallback) {
        if (remoteMgrCallback == null) {
            Log.e(TAG, "Callback to be registered is null");
            return false;
        }

        if (!mServiceConnected.get()) {
            Log.e(TAG, "register Remote service not connected");
            return false;
        }

        Log.d(TAG, "registerRemoteManagerEventCallback..callback:" + remoteMgrCallback);
        boolean result = false;
        try {
            // Each call creates a fresh wrapper and overwrites the stored one. The no-argument
            // unregister can only remove the most recent registration.
            mRDMEventCallback = new RDMEventCallbackImpl();
            mRDMEventCallback.setCallback(remoteMgrCallback);
            // The service holds the wrapper, not the client's RDMEventCallback. Events reach the
            // client through RDMEventCallbackImpl.
            result = mService.registerEventCallback(mRDMEventCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in registerEventCallback", e);
        }
        return result;
    }

    /**
     * Registers the given IRMgrInfoCallback directly with the remote service.
     *
     * @param callback
     *            Reference to the event callback
     * @return True of successfully registered, false otherwise
     */

    public boolean registerRemoteManagerEventCallback(IRMgrInfoCallback callback) {
        if (callback == null) {
            Log.e(TAG, "Callback to be registered is null");
            return false;
        }
        if (!mServiceConnected.get()) {
            Log.e(TAG, "register Remote service not connected");
            return false;
        }

        Log.d(TAG, "registerRemoteManagerEventCallback..callback:" + callback);
        boolean result = false;
        try {
            // The callback goes straight to the service without a wrapper, and mRDMEventCallback
            // is untouched. Remove it with the unregister overload that takes the same callback.
            result = mService.registerEventCallback(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in registerEventCallback", e);
        }
        return result;
    }

    /**
     * Allows the calling application to unregister for any remote action or state events.
     *
     * @return True of successfully unregistered, false otherwise
     */
    @FireOsSdk
    public boolean unregisterRemoteManagerEventCallback() {
        if (!mServiceConnected.get()) {
            Log.e(TAG, "register Remote service not connected");
            return false;
        }
        try {
            // The stored wrapper is the one created by the last RDMEventCallback registration.
            return mService.unregisterEventCallback(mRDMEventCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in registerEventCallback", e);
        } finally {
            // The wrapper is dropped on every outcome, including RemoteException, so a failed
            // unregister cannot be retried through this method.
            mRDMEventCallback = null;
        }
        return false;
    }

    /**
     * A utility method to unregister the cb passed by client app
     *
     * @param callback
     *            Reference to the event callback
     * @return True of successfully unregistered, false otherwise
     */
    public boolean unregisterRemoteManagerEventCallback(IRMgrInfoCallback callback) {
        if (callback == null) {
            Log.e(TAG, "Callback to be registered is null");
            return false;
        }
        if (!mServiceConnected.get()) {
            Log.e(TAG, "register Remote service not connected");
            return false;
        }

        Log.d(TAG, "unRegisterRemoteManagerEventCallback..callback:" + callback);
        boolean result = false;
        try {
            result = mService.unregisterEventCallback(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in registerEventCallback", e);
        }
        return result;
    }

    /**
     * Allows to initiate an action on the remote like DFU (Device Firmware Update), IR related
     * changes, etc. The list of
     * actions is available at {@link RDMFrameworkManager#RDM_ACTION_RESET},
     * {@link RDMFrameworkManager#RDM_ACTION_GET_REMOTE_INFO},
     * {@link RDMFrameworkManager#RDM_ACTION_IR_SWITCH},
     * {@link RDMFrameworkManager#RDM_ACTION_IR_ID_CHANGE},
     * {@link RDMFrameworkManager#RDM_ACTION_REMOTE_WIPE},
     * {@link RDMFrameworkManager#RDM_ACTION_SCREEN_OFF},
     * {@link RDMFrameworkManager#RDM_ACTION_START_DFU},
     * {@link RDMFrameworkManager#RDM_ACTION_STOP_DFU}, and
     * {@link RDMFrameworkManager#RDM_ACTION_INITIATE_REMOTE_LOGGING}.
     *
     * @param intent
     *            Intent of the rdm action
     * @param remoteDeviceData
     *            The remote to act on { @link com.amazon.device.rdmframework.RemoteDeviceData}
     * @return True if action was handled.
     */

    @FireOsSdk
    public boolean requestAction(Intent intent, RemoteDeviceData remoteDeviceData) {
        if (intent == null) {
            Log.e(TAG, "request intent is null");
            return false;
        }

        // Device data with a non-null address is required for every action except
        // RDM_ACTION_RESET_CONNECTION, which may be sent with null data.
        if ((remoteDeviceData == null || remoteDeviceData.getAddress() == null)
                && (!RDM_ACTION_RESET_CONNECTION.equals(intent.getAction()))) {
            Log.e(TAG, "Invalid remote device");
            return false;
        }

        // Argument checks come first, so bad arguments return false whether or not the service is
        // connected.
        if (!mServiceConnected.get()) {
            Log.e(TAG, "register Remote service not connected");
            return false;
        }

        Log.d(TAG, "requestAction..action:" + intent.getAction() + ", device:["
                + remoteDeviceData + "]");
        boolean result = false;
        try {
            // This returns the service's own answer. A RemoteException, such as the service
            // process dying mid-call, is reported as false.
            result = mService.requestAction(intent, remoteDeviceData);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in requestAction", e);
        }
        return result;
    }

    /**
     * Cleanup of the RemoteManagerLib. Unbinds from the service to disconnect from it and
     * free up resources.
     */
    @FireOsSdk
    public void cleanup() {
        // Unbinding does not cause onServiceDisconnected to be called, so the status callback is
        // not told about this disconnect.
        mContext.unbindService(mConnection);
    }

    public boolean isDfuInProgress() {
        Log.d(TAG, "isDfuInProgress");
        if (!mServiceConnected.get()) {
            Log.e(TAG, "isDfuInProgress Remote service not connected");
            return false;
        }
        try {
            // A RemoteException is reported as false, the same as "no DFU running".
            return mService.isDfuInProgress();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception in isDfuInProgress", e);
        }
        return false;
    }

    /**
     * Forwards the service events to the client registered callback.
     */
    private class RDMEventCallbackImpl  extends IRMgrInfoCallback.Stub {
        private RDMEventCallback mEventCallback;

        /**
         * Incoming binder calls run on a binder thread, so the client's RDMEventCallback is
         * invoked off the main thread.
         */
        @Override
        public void onActionResult(String action, RemoteDeviceInfo remoteInfo) {
            mEventCallback.onActionResult(action, remoteInfo);
        }

        @Override
        public void onActionError(String action, RemoteDeviceInfo remoteInfo) {
            mEventCallback.onActionError(action, remoteInfo);
        }

        public void setCallback(RDMEventCallback eventCallback) {
            mEventCallback = eventCallback;
        }
    };

    /**
     * These values are carried inside the Intent across the process boundary. Changing a string
     * changes what the service receives, even if the constant name stays the same.
     */
    @FireOsSdk
    public static final String RDM_ACTION_RESET = "REMOTE_DEVICE_RESET";
    @FireOsSdk
    public static final String RDM_ACTION_REMOTE_WIPE_FACTORY_RESET = "FACTORY_RESET";
    @FireOsSdk
    public static final String RDM_ACTION_REMOTE_WIPE_FACTORY_RESET_COMPLETE = "FACTORY_RESET_COMPLETE";
    @FireOsSdk
    public static final String RDM_ACTION_GET_REMOTE_INFO = "GET_DEVICE_INFO";
    @FireOsSdk
    public static final String RDM_ACTION_IR_SWITCH = "REMOTE_IR_SWITCH";
    @FireOsSdk
    public static final String RDM_ACTION_IR_ID_CHANGE = "REMOTE_IR_ID_CHANGE";
    @FireOsSdk
    public static final String RDM_ACTION_REMOTE_WIPE = "REMOTE_WIPE";
    @FireOsSdk
    public static final String RDM_ACTION_REMOTE_WIPE_COMPLETE = "REMOTE_WIPE_COMPLETE";
    @FireOsSdk
    public static final String RDM_ACTION_SCREEN_OFF = "SCREEN_OFF";
    @FireOsSdk
    public static final String RDM_ACTION_START_DFU = "START_DFU";
    @FireOsSdk
    public static final String RDM_ACTION_STOP_DFU = "STOP_DFU";
    @FireOsSdk
    public static final String RDM_ACTION_DFU_COMPLETE = "DFU_COMPLETED";
    @FireOsSdk
    public static final String RDM_ACTION_INITIATE_REMOTE_LOGGING = "REMOTE_LOGGING";
    @FireOsSdk
    public static final String RDM_ACTION_EMBEDDED_MODE_SWITCH = "REMOTE_EMBEDDED_MODE_SWITCH";
    @FireOsSdk
    public static final String RDM_ACTION_EMBEDDED_MODE_SWITCH_EXTRA = "REMOTE_EMBEDDED_MODE_SWITCH_VALUE";
    /**
     * This is the only action requestAction accepts without a device address.
     */
    public static final String RDM_ACTION_RESET_CONNECTION = "RESET_CONNECTION";

    @FireOsSdk
    public static final String REMOTE_DEVICE_VERSION = "VERSION";
    @FireOsSdk
    public static final String REMOTE_DEVICE_BATTERY = "BATTERY_LEVEL";
    @FireOsSdk
    public static final String REMOTE_DEVICE_SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String CURRENT_VERSION = "current_version";
    @FireOsSdk
    public static final String AVAILABLE_VERSION = "available_version";
    @FireOsSdk
    public static final String CHECK_DFU = "check_dfu";
    @FireOsSdk
    public static final String DFU_UPDATED = "dfu_updated";
    @FireOsSdk
    public static final String HIDE_DFU_UX = "hide_dfu_ux";
    @FireOsSdk
    public static final String EXTRA_MANUAL_DFU = "manual_dfu";
    public static final String RDM_SHOULD_START_DFU = "SHOULD_START_DFU";
    @FireOsSdk
    public static final String EXTRA_DOWNGRADE_DFU = "downgrade_dfu";
    @FireOsSdk
    public static final String EXTRA_DOWNGRADE_DFU_FILE = "downgrade_dfu_file";
    @FireOsSdk
    public static final String FIRMWARE_SIZE = "firmware_size";
    @FireOsSdk
    public static final String FIRMWARE_DATA = "firmware_data";
    public static final String RDM_LOG_METRICS_DEBUG = "REMOTE_LOG_METRICS_DEBUG";
    public static final String EXTRA_REMOTE_FEATURE_METRICS = "remote_feature_metrics";

    @FireOsSdk
    public static final String RDM_IR_ID_CHANGE_EXTRA = "REMOTE_IR_ID_VALUE";
    @FireOsSdk
    public static final String RDM_IR_SWITCH_MODE_EXTRA = "REMOTE_IR_SWITCH_MODE";
    @FireOsSdk
    public static final String RDM_REMOTE_WIPE_UNPAIR_KEY = "unpair";

    @FireOsSdk
    public static final String PA_DEVICE_TYPES = "RDM_DEVICE_TYPES";
    @FireOsSdk
    public static final String PA_CAPABILITIES = "RDM_PA_CAPABILITIES";
    @FireOsSdk
    public static final String PA_SERVICE_NAME = "RDM_SERVICE_NAME";
    @FireOsSdk
    public static final String PA_SERVICE_PACKAGE_NAME = "RDM_SERVICE_PACKAGE_NAME";

    /**
     * These tag strings equal the "devices", "pid" and "vid" keys that RemoteDeviceConfig reads
     * from its JSON.
     */
    @FireOsSdk
    public static final String PA_CAPABILITY_DEVICES_TAG = "devices";
    @FireOsSdk
    public static final String PA_CAPABILITY_ACTIONS_TAG = "actions";
    @FireOsSdk
    public static final String PA_CAPABILITY_ACTION_TAG = "action";
    @FireOsSdk
    public static final String PA_CAPABILITY_PID_TAG = "pid";
    @FireOsSdk
    public static final String PA_CAPABILITY_VID_TAG = "vid";
}
