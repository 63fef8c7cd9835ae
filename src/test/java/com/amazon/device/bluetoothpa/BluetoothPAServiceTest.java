package com.amazon.device.bluetoothpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The adapter's jobs, through the binder that BluetoothPAService's onBind returns, against
 * stand-in remotes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPAServiceTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final RemoteDeviceData DEVICE = new RemoteDeviceData(ADDRESS, 4660, 1);
    static final String INFO = "response GET_DEVICE_INFO version=120 battery=80 serial=SN0001 dfu_updated=false";

    final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();
    final IPAEventCallback.Stub mCallback = new IPAEventCallback.Stub() {
        @Override
        public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
            mAnswers.add("response " + describe(intent, info));
        }

        @Override
        public void onActionError(Intent intent, RemoteDeviceInfo info) {
            mAnswers.add("error " + describe(intent, info));
        }
    };
    ShadowRemoteSocket.Remote mRemote;
    IProtocolAdapter mAdapter;

    static String describe(Intent intent, RemoteDeviceInfo info) {
        return intent.getAction() + " version=" + info.getFirmwareVersion() + " battery="
                + info.getBatteryLevel() + " serial=" + info.getSerialNumber() + " dfu_updated="
                + intent.getBooleanExtra("dfu_updated", false);
    }

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        ShadowRemoteSocket.reset();
        Host.pair(ADDRESS, "00:11:22:33:44:66");
        mRemote = ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120", "RC-100 FW 130", 80, "SN0001");
        mAdapter = IProtocolAdapter.Stub.asInterface(Host.startAdapter());
        assertTrue(mAdapter.registerEventCallback(mCallback));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    String next() throws InterruptedException {
        return Host.next(mAnswers);
    }

    void request(String action, RemoteDeviceData device) throws Exception {
        assertTrue(mAdapter.requestAction(new Intent(action), device));
    }

    Intent dfu(int availableVersion, File image) {
        Intent intent = new Intent("START_DFU").putExtra("available_version", availableVersion);
        intent.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(image)));
        return intent;
    }

    static File image(int size) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Waits until the remote has taken a new image and the link is closed. */
    static void awaitTransfer(final ShadowRemoteSocket.Remote remote, final String versionText) throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return versionText.equals(remote.getVersionText()) && !remote.isConnected();
            }
        }));
    }

    static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString().trim();
    }

    static Dialog awaitDialog(final Dialog after) throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != after;
            }
        }));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void registersAndUnregistersOnlyItsCallback() throws Exception {
        assertFalse(mAdapter.registerEventCallback(null));
        request("GET_DEVICE_INFO", DEVICE);
        assertEquals(INFO, next());

        assertFalse(mAdapter.unRegisterEventCallback(new IPAEventCallback.Stub() {
            @Override
            public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
            }

            @Override
            public void onActionError(Intent intent, RemoteDeviceInfo info) {
            }
        }));
        assertTrue(mAdapter.unRegisterEventCallback(mCallback));
        request("REMOTE_LOGGING", DEVICE);
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("RDM/BluetoothPAService").toString().contains("Callback is null");
            }
        }));
        assertTrue(mAnswers.isEmpty());
    }

    @Test
    public void readsDeviceInfo() throws Exception {
        request("GET_DEVICE_INFO", DEVICE);
        assertEquals(INFO, next());
    }

    @Test
    public void answersWithoutDataForUnbondedOrUnknownRemotes() throws Exception {
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:77", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=0 battery=0 serial=null dfu_updated=false", next());

        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "XY-9 FW 120", "XY-9 FW 130", 80, "SN0002");
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:66", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=0 battery=0 serial=null dfu_updated=false", next());

        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "RC-100 FW 7", "RC-100 FW 8", 60, null);
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:66", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=7 battery=60 serial=null dfu_updated=false", next());
    }

    @Test
    public void updatesFirmwareAndChecksTheNewVersion() throws Exception {
        assertTrue(mAdapter.requestAction(dfu(130, image(10000)), DEVICE));
        Dialog updating = awaitDialog(null);
        assertEquals("Updating your Bluetooth Remote", title(updating));
        awaitTransfer(mRemote, "RC-100 FW 130");

        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        assertEquals("response GET_DEVICE_INFO version=130 battery=80 serial=SN0001 dfu_updated=true", next());
        assertEquals("Bluetooth Remote updated", title(awaitDialog(updating)));
        assertFalse(updating.isShowing());
    }

    @Test
    public void sameVersionAfterSilentUpdateIsAFailure() throws Exception {
        ShadowRemoteSocket.Remote remote = ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120",
                "RC-100 FW 120 rev b", 80, "SN0001");
        assertTrue(mAdapter.requestAction(dfu(130, image(5000)).putExtra("hide_dfu_ux", true), DEVICE));
        awaitTransfer(remote, "RC-100 FW 120 rev b");

        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        assertEquals("response GET_DEVICE_INFO version=120 battery=80 serial=SN0001 dfu_updated=true", next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusesUpdatesThatCannotSucceed() throws Exception {
        File image = image(5000);
        // The remote is newer than the offered version.
        assertTrue(mAdapter.requestAction(dfu(110, image), DEVICE));
        assertEquals("error START_DFU version=120 battery=0 serial=null dfu_updated=false", next());
        // No image.
        assertTrue(mAdapter.requestAction(dfu(130, new File(image.getPath() + ".missing")), DEVICE));
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        // A remote that does not answer the link.
        RemoteDeviceData away = new RemoteDeviceData("00:11:22:33:44:66", 4660, 1);
        assertTrue(mAdapter.requestAction(dfu(130, image), away));
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        // Low battery.
        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "RC-100 FW 120", "RC-100 FW 130", 15, null);
        assertTrue(mAdapter.requestAction(dfu(130, image), away));
        assertEquals("error START_DFU version=120 battery=15 serial=null dfu_updated=false", next());
        // The image reaches the remote damaged, and its CRC does not match.
        mRemote.setFlashFault(true);
        assertTrue(mAdapter.requestAction(dfu(130, image), DEVICE));
        assertEquals("error START_DFU version=120 battery=80 serial=null dfu_updated=false", next());
        assertEquals("RC-100 FW 120", mRemote.getVersionText());
    }

    @Test
    public void wipesAndResetsTheRemote() throws Exception {
        request("REMOTE_WIPE", DEVICE);
        assertEquals("response REMOTE_WIPE version=120 battery=0 serial=null dfu_updated=false", next());
        request("GET_DEVICE_INFO", DEVICE);
        assertEquals("response GET_DEVICE_INFO version=120 battery=80 serial=null dfu_updated=false", next());
        request("FACTORY_RESET", DEVICE);
        assertEquals("response FACTORY_RESET version=120 battery=0 serial=null dfu_updated=false", next());
    }

    @Test
    public void readsDeviceStatusForLogging() throws Exception {
        ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120", "RC-100 FW 130", 57, "SN0001");
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=57 serial=null dfu_updated=false", next());
    }

    @Test
    public void resetConnectionAbortsTheRequestAndEmptiesTheQueue() throws Exception {
        mRemote.setSilent(true);
        assertTrue(mAdapter.requestAction(dfu(130, image(5000)), DEVICE));
        Dialog updating = awaitDialog(null);
        request("GET_DEVICE_INFO", DEVICE);

        mAdapter.resetConnection(ADDRESS);
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !updating.isShowing();
            }
        }));

        mRemote.setSilent(false);
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());
        assertTrue(mAnswers.isEmpty());
    }

    @Test
    public void queuesRequestsAndRefusesRepeats() throws Exception {
        request("GET_DEVICE_INFO", DEVICE);
        request("REMOTE_LOGGING", DEVICE);
        request("REMOTE_LOGGING", DEVICE);
        request("REMOTE_WIPE", DEVICE);
        request("REMOTE_WIPE", DEVICE);

        assertEquals(INFO, next());
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());
        assertEquals("response REMOTE_WIPE version=120 battery=0 serial=null dfu_updated=false", next());
        request("FACTORY_RESET", DEVICE);
        assertEquals("response FACTORY_RESET version=120 battery=0 serial=null dfu_updated=false", next());
    }

    @Test
    public void holdsOtherRequestsWhileADfuIsCurrentUntilItTimesOut() throws Exception {
        // A check for a DFU that nobody started is dropped.
        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());

        File image = image(5000);
        assertTrue(mAdapter.requestAction(dfu(130, image), DEVICE));
        awaitTransfer(mRemote, "RC-100 FW 130");
        assertTrue(mAdapter.requestAction(dfu(140, image), DEVICE));
        request("REMOTE_WIPE", DEVICE);

        // Five minutes without a check end the DFU.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("RDM/BluetoothPAService").toString()
                        .contains("mDFUTimeoutRunnable..dfuUpdate:false");
            }
        }));
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=130 battery=80 serial=null dfu_updated=false", next());
        assertTrue(mAnswers.isEmpty());
    }
}
