/*
 * Checks the request path that BasePAService gives a subclass. Calls arrive through an
 * IProtocolAdapter Proxy over a binder that only forwards transactions. requestPAAction and
 * resetPAConnection run on the thread named BasePAServiceHandler, and handleActionSuccess or
 * handleActionError reach whichever IPAEventCallback is registered. EchoPAService and the callback
 * write to one shared queue, so the order of entries shows that each action runs before its answer
 * is delivered.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A protocol adapter built on BasePAService, reached through the Proxy of its binder.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePAServiceTest {
    /**
     * Static, so the service that Robolectric builds writes to the same queue as the test; the
     * test clears it at the start.
     */
    static final BlockingQueue<String> sEvents = new LinkedBlockingQueue<String>();

    /** Answers a request with a device as a success, one without as an error. */
    public static class EchoPAService extends BasePAService {
        @Override
        protected void requestPAAction(Intent jobIntent, RemoteDeviceData device) {
            // Records the thread name, which the test compares with the service's handler thread.
            sEvents.add(jobIntent.getAction() + " on " + Thread.currentThread().getName());
            if (device != null) {
                handleActionSuccess(jobIntent, new RemoteDeviceInfo(device));
            } else {
                handleActionError(jobIntent, null);
            }
        }

        @Override
        protected void resetPAConnection() {
            sEvents.add("reset on " + Thread.currentThread().getName());
        }
    }

    /**
     * A Stub, so it can be wrapped by across and reach the service as a Proxy.
     */
    private final IPAEventCallback.Stub mCallback = new IPAEventCallback.Stub() {
        @Override
        public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
            sEvents.add("response " + intent.getAction() + " " + info.getRemoteData().getAddress());
        }

        @Override
        public void onActionError(Intent intent, RemoteDeviceInfo info) {
            // Here info is printed as it is; EchoPAService's error path passes null, which shows
            // as "null".
            sEvents.add("error " + intent.getAction() + " " + info);
        }
    };

    @Test
    public void runsRequestsOnItsHandlerAndAnswersTheRegisteredCallback() throws Exception {
        sEvents.clear();
        // Wrapping onBind's binder with across makes asInterface return a Proxy, so every call is
        // marshalled.
        IProtocolAdapter proxy = IProtocolAdapter.Stub.asInterface(BinderInterfacesTest.across(
                (Binder) Robolectric.buildService(EchoPAService.class).create().get().onBind(new Intent())));

        assertFalse(proxy.registerEventCallback(null));
        assertTrue(proxy.registerEventCallback(IPAEventCallback.Stub.asInterface(
                BinderInterfacesTest.across(mCallback))));
        assertTrue(proxy.requestAction(new Intent("GET_DEVICE_INFO"),
                new RemoteDeviceData("00:11:22:33:44:55", 4660, 1)));
        // Host.next takes entries in order, so the action's record must come before its answer.
        assertEquals("GET_DEVICE_INFO on BasePAServiceHandler", Host.next(sEvents));
        assertEquals("response GET_DEVICE_INFO 00:11:22:33:44:55", Host.next(sEvents));
        assertTrue(proxy.requestAction(new Intent("REMOTE_WIPE"), null));
        assertEquals("REMOTE_WIPE on BasePAServiceHandler", Host.next(sEvents));
        assertEquals("error REMOTE_WIPE null", Host.next(sEvents));
        proxy.resetConnection("00:11:22:33:44:55");
        assertEquals("reset on BasePAServiceHandler", Host.next(sEvents));

        // Only the registered callback's binder unregisters, through a fresh proxy of it too.
        IBinder remote = BinderInterfacesTest.across(mCallback);
        assertTrue(proxy.registerEventCallback(IPAEventCallback.Stub.asInterface(remote)));
        assertFalse(proxy.unRegisterEventCallback(null));
        // The raw Stub is a different binder from remote, which is why this unregister fails.
        assertFalse(proxy.unRegisterEventCallback(mCallback));
        assertTrue(proxy.unRegisterEventCallback(IPAEventCallback.Stub.asInterface(remote)));

        // With no callback the outcomes are dropped, and the service goes on.
        assertTrue(proxy.requestAction(new Intent("REMOTE_WIPE"), null));
        // Only the service's own record arrives, and the next entry taken is the next action's, so
        // no answer was queued.
        assertEquals("REMOTE_WIPE on BasePAServiceHandler", Host.next(sEvents));
        assertTrue(proxy.requestAction(new Intent("REMOTE_LOGGING"),
                new RemoteDeviceData("00:11:22:33:44:55", 4660, 1)));
        assertEquals("REMOTE_LOGGING on BasePAServiceHandler", Host.next(sEvents));
        proxy.resetConnection("00:11:22:33:44:55");
        assertEquals("reset on BasePAServiceHandler", Host.next(sEvents));
    }
}
