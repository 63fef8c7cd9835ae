/*
 * Base class for adapter tests. Before each test it points AsyncTask at a cached thread pool,
 * resets the socket shadow, pairs two addresses and adds a remote for ADDRESS. It then gets the
 * adapter's binder through Host.startAdapter and registers mCallback. Each callback is recorded as
 * text of the form "response ACTION version=… battery=… serial=… dfu_updated=…", and tests read
 * these lines in order with next(). Helpers build DFU intents and random images and wait for a
 * finished transfer or a new dialog; tearDown stops Host.
 */
package com.amazon.device.bluetoothpa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.IProtocolAdapter;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import host.Host;
import remote.ShadowRemoteSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The adapter's binder from BluetoothPAService's onBind, with a callback that records its
 * answers as text, and a paired stand-in remote.
 */
public abstract class AdapterFixture {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final RemoteDeviceData DEVICE = new RemoteDeviceData(ADDRESS, 4660, 1);
    /**
     * The line expected when the remote added in setUp answers a device-info request. Version 120
     * comes from its "FW 120" version text, and dfu_updated is false because that extra is absent.
     */
    protected static final String INFO = "response GET_DEVICE_INFO version=120 battery=80 serial=SN0001 dfu_updated=false";

    protected final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();
    protected final IPAEventCallback.Stub mCallback = new IPAEventCallback.Stub() {
        @Override
        public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
            mAnswers.add("response " + describe(intent, info));
        }

        @Override
        public void onActionError(Intent intent, RemoteDeviceInfo info) {
            mAnswers.add("error " + describe(intent, info));
        }
    };
    protected ShadowRemoteSocket.Remote mRemote;
    protected IProtocolAdapter mAdapter;

    /**
     * dfu_updated is read from the intent's extras with a default of false. The info must be
     * non-null.
     */
    private static String describe(Intent intent, RemoteDeviceInfo info) {
        return intent.getAction() + " version=" + info.getFirmwareVersion() + " battery="
                + info.getBatteryLevel() + " serial=" + info.getSerialNumber() + " dfu_updated="
                + intent.getBooleanExtra("dfu_updated", false);
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on a real cached thread pool, so background tasks proceed while the
        // test thread waits.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Reset comes before addRemote so the remote added below is not cleared.
        ShadowRemoteSocket.reset();
        // Only ADDRESS gets a remote below; the second paired address has none.
        Host.pair(ADDRESS, "00:11:22:33:44:66");
        mRemote = ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120", "RC-100 FW 130", 80, "SN0001");
        mAdapter = IProtocolAdapter.Stub.asInterface(Host.startAdapter());
        // Registration must succeed before any test issues requests, otherwise answers would have
        // nowhere to go.
        assertTrue(mAdapter.registerEventCallback(mCallback));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    protected String next() throws InterruptedException {
        return Host.next(mAnswers);
    }

    protected void request(String action, RemoteDeviceData device) throws Exception {
        assertTrue(mAdapter.requestAction(new Intent(action), device));
    }

    protected Intent dfu(int availableVersion, File image) {
        // The action and extra names are written as literals here. They are the same values
        // StartExample reaches through RDMFrameworkManager constants.
        Intent intent = new Intent("START_DFU").putExtra("available_version", availableVersion);
        intent.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(image)));
        return intent;
    }

    protected static File image(int size) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        // The file is removed when the test JVM exits.
        file.deleteOnExit();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: image(1024) always writes the same
        // 1024 bytes, run after run.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Waits until the remote has taken a new image and the link is closed. */
    protected static void awaitTransfer(final ShadowRemoteSocket.Remote remote, final String versionText) throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold at once: the remote reports the expected version text
                // and its link is closed.
                return versionText.equals(remote.getVersionText()) && !remote.isConnected();
            }
        }));
    }

    protected static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString().trim();
    }

    /**
     * Waits until the latest dialog is a different object from after. Passing null waits for the
     * first dialog of the test.
     */
    protected static Dialog awaitDialog(final Dialog after) throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != after;
            }
        }));
        return ShadowDialog.getLatestDialog();
    }
}
