/*
 * Stand-in for the RDM service, the other app that binds BluetoothPAService and that
 * RDMFrameworkManager binds; no registry serves it. On create it binds the adapter and registers
 * an IPAEventCallback; it hands client requests to the adapter (a connection reset to its
 * resetConnection), passes the adapter's answers to every registered client callback, and tells
 * whether a DFU is in progress.
 */
package com.amazon.device.rdmapplication.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.IRMgrInfoCallback;
import com.amazon.device.rdmframework.IRemoteManager;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RdmService extends Service {
    private final List<IRMgrInfoCallback> mCallbacks = new CopyOnWriteArrayList<IRMgrInfoCallback>();
    private volatile IProtocolAdapter mAdapter;
    private volatile boolean mDfuInProgress;

    private final IPAEventCallback.Stub mAdapterCallback = new IPAEventCallback.Stub() {
        @Override
        public void onActionResponse(Intent intent, RemoteDeviceInfo info) throws RemoteException {
            if (intent.getBooleanExtra(RDMFrameworkManager.DFU_UPDATED, false)) {
                mDfuInProgress = false;
            }
            for (IRMgrInfoCallback callback : mCallbacks) {
                callback.onActionResult(intent.getAction(), info);
            }
        }

        @Override
        public void onActionError(Intent intent, RemoteDeviceInfo info) throws RemoteException {
            if (RDMFrameworkManager.RDM_ACTION_START_DFU.equals(intent.getAction())) {
                mDfuInProgress = false;
            }
            for (IRMgrInfoCallback callback : mCallbacks) {
                callback.onActionError(intent.getAction(), info);
            }
        }
    };

    private final ServiceConnection mAdapterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAdapter = IProtocolAdapter.Stub.asInterface(service);
            try {
                mAdapter.registerEventCallback(mAdapterCallback);
            } catch (RemoteException e) {
                mAdapter = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAdapter = null;
        }
    };

    private final IRemoteManager.Stub mBinder = new IRemoteManager.Stub() {
        @Override
        public boolean registerEventCallback(IRMgrInfoCallback callback) {
            return callback != null && mCallbacks.add(callback);
        }

        @Override
        public boolean unregisterEventCallback(IRMgrInfoCallback callback) {
            for (IRMgrInfoCallback registered : mCallbacks) {
                if (callback != null && registered.asBinder() == callback.asBinder()) {
                    return mCallbacks.remove(registered);
                }
            }
            return false;
        }

        @Override
        public boolean requestAction(Intent intent, RemoteDeviceData device) throws RemoteException {
            IProtocolAdapter adapter = mAdapter;
            if (adapter == null) {
                return false;
            }
            if (RDMFrameworkManager.RDM_ACTION_RESET_CONNECTION.equals(intent.getAction())) {
                adapter.resetConnection(intent.getAction());
                return true;
            }
            if (RDMFrameworkManager.RDM_ACTION_START_DFU.equals(intent.getAction())) {
                mDfuInProgress = true;
            }
            return adapter.requestAction(intent, device);
        }

        @Override
        public boolean isDfuInProgress() {
            return mDfuInProgress;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent().setClassName("com.amazon.device.bluetoothpa",
                "com.amazon.device.bluetoothpa.BluetoothPAService"), mAdapterConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(mAdapterConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
