/*
 * Sends every method of IPAEventCallback, IRMgrInfoCallback and IRemoteManager across a forwarding
 * Binder. The Proxy writes each argument to a Parcel and the Stub's onTransact reads it back. The
 * Stubs record what they receive in mCalls, which the tests compare with what was sent: intents
 * keep their action and extras, RemoteDeviceInfo arrives equal but as a separate object, null
 * stays null, and boolean results return. across is also used by BasePAServiceTest.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each binder interface reached through a binder that is not its Stub, so that every call goes
 * through the Proxy and the Stub's onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {

    /**
     * The Stubs fill this in call order, adding two entries per call, and the tests read it by
     * index.
     */
    private final List<Object> mCalls = new ArrayList<Object>();

    /** A binder of "another process": it only forwards transactions to the stub. */
    static IBinder across(final Binder stub) {
        // A plain Binder has no local interface, so asInterface on it makes a Proxy; forwarding
        // with transact still reaches the Stub's onTransact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    static RemoteDeviceInfo sampleInfo() {
        // Each field gets a distinct value, so a field that was swapped or dropped would show in
        // toString.
        return new RemoteDeviceInfo("SN-1", 120,
                new RemoteDeviceData("00:11:22:33:44:55", 4660, 1), 80, 130);
    }

    static void assertSameInfo(RemoteDeviceInfo expected, RemoteDeviceInfo actual) {
        // A different object proves the info went through a Parcel; the equal toString, battery
        // and getDeviceVid show its fields survived.
        assertNotSame(expected, actual);
        assertEquals(expected.toString(), actual.toString());
        assertEquals(expected.getBatteryLevel(), actual.getBatteryLevel());
        assertEquals(expected.getRemoteData().getDeviceVid(), actual.getRemoteData().getDeviceVid());
    }

    @Test
    public void paEventCallbackCarriesIntentAndInfo() throws RemoteException {
        IPAEventCallback proxy = IPAEventCallback.Stub.asInterface(across(new IPAEventCallback.Stub() {
            @Override
            public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
                // The extra is read back, so the test sees that intent extras cross, not just the
                // action.
                mCalls.add("response " + intent.getAction() + " " + intent.getBooleanExtra("dfu_updated", false));
                mCalls.add(info);
            }

            @Override
            public void onActionError(Intent intent, RemoteDeviceInfo info) {
                mCalls.add("error " + intent.getAction());
                mCalls.add(info);
            }
        }));
        RemoteDeviceInfo info = sampleInfo();

        proxy.onActionResponse(new Intent("GET_DEVICE_INFO").putExtra("dfu_updated", true), info);
        // A null info has to arrive as null, not as an empty object.
        proxy.onActionError(new Intent("START_DFU"), null);

        assertEquals("response GET_DEVICE_INFO true", mCalls.get(0));
        assertSameInfo(info, (RemoteDeviceInfo) mCalls.get(1));
        assertEquals("error START_DFU", mCalls.get(2));
        assertNull(mCalls.get(3));
    }

    @Test
    public void rMgrInfoCallbackCarriesActionAndInfo() throws RemoteException {
        IRMgrInfoCallback proxy = IRMgrInfoCallback.Stub.asInterface(across(new IRMgrInfoCallback.Stub() {
            @Override
            public void onActionResult(String action, RemoteDeviceInfo info) {
                mCalls.add("result " + action);
                mCalls.add(info);
            }

            @Override
            public void onActionError(String action, RemoteDeviceInfo info) {
                mCalls.add("error " + action);
                mCalls.add(info);
            }
        }));
        RemoteDeviceInfo info = sampleInfo();

        proxy.onActionResult("REMOTE_LOGGING", info);
        proxy.onActionError("START_DFU", null);

        assertEquals("result REMOTE_LOGGING", mCalls.get(0));
        assertSameInfo(info, (RemoteDeviceInfo) mCalls.get(1));
        assertEquals("error START_DFU", mCalls.get(2));
        assertNull(mCalls.get(3));
    }

    @Test
    public void remoteManagerCarriesCallbacksRequestsAndAnswers() throws RemoteException {
        final IRMgrInfoCallback.Stub callback = new IRMgrInfoCallback.Stub() {
            @Override
            public void onActionResult(String action, RemoteDeviceInfo info) {
            }

            @Override
            public void onActionError(String action, RemoteDeviceInfo info) {
            }
        };
        IRemoteManager proxy = IRemoteManager.Stub.asInterface(across(new IRemoteManager.Stub() {
            @Override
            public boolean registerEventCallback(IRMgrInfoCallback cb) {
                // The callback's binder is the Stub itself, so on the receiving side asInterface
                // returns that same object and the identity holds.
                return cb == callback;
            }

            @Override
            public boolean unregisterEventCallback(IRMgrInfoCallback cb) {
                // Returns true only for null, so the assertion also shows that a null callback
                // crosses as null.
                return cb == null;
            }

            @Override
            public boolean requestAction(Intent intent, RemoteDeviceData device) {
                // The second call records "GET_DEVICE_INFO 0" and a null device, which is the null
                // read at index 3.
                mCalls.add(intent.getAction() + " " + intent.getIntExtra("available_version", 0));
                mCalls.add(device);
                return device != null;
            }

            @Override
            public boolean isDfuInProgress() {
                return true;
            }
        }));

        assertTrue(proxy.registerEventCallback(callback));
        assertTrue(proxy.unregisterEventCallback(null));
        assertTrue(proxy.requestAction(new Intent("START_DFU").putExtra("available_version", 130),
                new RemoteDeviceData("00:11:22:33:44:55", 4660, 1)));
        assertFalse(proxy.requestAction(new Intent("GET_DEVICE_INFO"), null));
        assertTrue(proxy.isDfuInProgress());

        assertEquals("START_DFU 130", mCalls.get(0));
        // toString shows the address, the PID and the VID all came through the Parcel.
        assertEquals("Remote Data[ Address:00:11:22:33:44:55 Pid:4660 Vid:1]", mCalls.get(1).toString());
        assertNull(mCalls.get(3));
    }

    @Test
    public void sameProcessCallersGetTheStubItself() {
        IRemoteManager.Stub stub = new IRemoteManager.Stub() {
            @Override
            public boolean registerEventCallback(IRMgrInfoCallback cb) {
                return false;
            }

            @Override
            public boolean unregisterEventCallback(IRMgrInfoCallback cb) {
                return false;
            }

            @Override
            public boolean requestAction(Intent intent, RemoteDeviceData device) {
                return false;
            }

            @Override
            public boolean isDfuInProgress() {
                return false;
            }
        };
        // In the same process asInterface returns the Stub found by queryLocalInterface, and a
        // null binder gives null.
        assertSame(stub, IRemoteManager.Stub.asInterface(stub));
        assertNull(IRemoteManager.Stub.asInterface(null));
    }
}
