/*
 * Runs the client side end to end through RDMFrameworkManager, with Host starting the adapter and
 * the RdmService before each test and stopping them after. The status callback puts a connection
 * flag on mEvents, and the result callbacks put the action with the firmware version or battery,
 * so each test reads events in order with Host.next. The manager takes an RDMEventCallback or a
 * raw IRMgrInfoCallback binder. It refuses calls before the connection is reported and whenever an
 * argument is missing.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import host.Host;
import remote.ShadowRemoteSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client app's RDMFrameworkManager, through the RdmService stand-in, to BluetoothPAService and a
 * stand-in remote.
 */
@RunWith(RobolectricTestRunner.class)
public class RDMFrameworkManagerTest {
    /**
     * setUp pairs this address and adds a remote for it, so requests for DEVICE reach a remote
     * that answers.
     */
    private static final RemoteDeviceData DEVICE = new RemoteDeviceData("00:11:22:33:44:55", 4660, 1);

    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();
    /**
     * Reports the binding outcome as a Boolean, which each test waits for before using the
     * manager.
     */
    private final RDMFrameworkStatusCallback mStatus = new RDMFrameworkStatusCallback() {
        @Override
        public void onRdmServiceConnected(boolean connected) {
            mEvents.add(connected);
        }
    };
    private final RDMEventCallback mEventCallback = new RDMEventCallback() {
        @Override
        public void onActionResult(String action, RemoteDeviceInfo info) {
            mEvents.add("result " + action + " " + info.getFirmwareVersion());
        }

        @Override
        public void onActionError(String action, RemoteDeviceInfo info) {
            mEvents.add("error " + action + " " + info.getFirmwareVersion());
        }
    };
    private final IRMgrInfoCallback.Stub mInfoCallback = new IRMgrInfoCallback.Stub() {
        @Override
        public void onActionResult(String action, RemoteDeviceInfo info) {
            mEvents.add("info result " + action + " " + info.getBatteryLevel());
        }

        @Override
        public void onActionError(String action, RemoteDeviceInfo info) {
            mEvents.add("info error " + action);
        }
    };

    @Before
    public void setUp() {
        // Gives AsyncTask work a real thread pool, so background work runs while the test thread
        // blocks in Host.next.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Clears any earlier test's remotes before this test's remote is added.
        ShadowRemoteSocket.reset();
        Host.pair(DEVICE.getAddress());
        ShadowRemoteSocket.addRemote(DEVICE.getAddress(), "RC-100 FW 120", "RC-100 FW 130", 80, "SN0001");
        Host.startAdapter();
        Host.startRdmService();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void requestsActionsAndDeliversTheirResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RDMFrameworkManager manager = new RDMFrameworkManager(app, mStatus, null);
        assertEquals(true, Host.next(mEvents));
        assertTrue(manager.registerRemoteManagerEventCallback(mEventCallback));

        // RDM_ACTION_GET_REMOTE_INFO reaches the adapter as GET_DEVICE_INFO, as the result string
        // shows.
        assertTrue(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_GET_REMOTE_INFO), DEVICE));
        assertEquals("result GET_DEVICE_INFO 120", Host.next(mEvents));

        // The remote is newer than the offered firmware, so the update ends as an error.
        Intent dfu = new Intent(RDMFrameworkManager.RDM_ACTION_START_DFU)
                .putExtra(RDMFrameworkManager.AVAILABLE_VERSION, 110);
        // The firmware file travels as a ClipData URI on the intent, not as an extra.
        dfu.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(new File("pom.xml"))));
        assertTrue(manager.requestAction(dfu, DEVICE));
        // isDfuInProgress is true from the request until the error answer arrives, and false after
        // it.
        assertTrue(manager.isDfuInProgress());
        assertEquals("error START_DFU 120", Host.next(mEvents));
        assertFalse(manager.isDfuInProgress());

        // The no-argument unregister removes the RDMEventCallback, which makes room for the binder
        // callback.
        assertTrue(manager.unregisterRemoteManagerEventCallback());
        assertTrue(manager.registerRemoteManagerEventCallback(mInfoCallback));
        assertTrue(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_INITIATE_REMOTE_LOGGING), DEVICE));
        assertEquals("info result REMOTE_LOGGING 80", Host.next(mEvents));
        // The binder callback unregisters once; the repeat finds nothing and returns false.
        assertTrue(manager.unregisterRemoteManagerEventCallback(mInfoCallback));
        assertFalse(manager.unregisterRemoteManagerEventCallback(mInfoCallback));

        // cleanup unbinds from the service, leaving one unbound connection in the shadow
        // application.
        manager.cleanup();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void refusesBadRequestsAndRequestsBeforeTheConnection() throws Exception {
        RDMFrameworkManager manager = new RDMFrameworkManager(RuntimeEnvironment.getApplication(), mStatus, null);
        // These calls come before the connection event is taken, and each returns false.
        assertFalse(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_GET_REMOTE_INFO), DEVICE));
        assertFalse(manager.registerRemoteManagerEventCallback(mEventCallback));
        assertFalse(manager.unregisterRemoteManagerEventCallback());
        assertFalse(manager.isDfuInProgress());
        assertEquals(true, Host.next(mEvents));

        // Once connected, the manager still refuses null callbacks, a null intent, a null device
        // and a device with a null address.
        assertFalse(manager.registerRemoteManagerEventCallback((RDMEventCallback) null));
        assertFalse(manager.registerRemoteManagerEventCallback((IRMgrInfoCallback) null));
        assertFalse(manager.unregisterRemoteManagerEventCallback((IRMgrInfoCallback) null));
        assertFalse(manager.requestAction(null, DEVICE));
        assertFalse(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_GET_REMOTE_INFO), null));
        assertFalse(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_REMOTE_WIPE),
                new RemoteDeviceData(null, 4660, 1)));
        // RDM_ACTION_RESET_CONNECTION is accepted even with a null device.
        assertTrue(manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_RESET_CONNECTION), null));
    }
}
