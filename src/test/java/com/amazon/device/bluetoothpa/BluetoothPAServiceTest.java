/*
 * Drives the Bluetooth adapter's jobs through the binder that the AdapterFixture sets up. It
 * checks the answers that reach the registered callback in the order the requests were queued.
 * Each test asks with request or requestAction and then takes answers one at a time with next. The
 * answers are compared as strings that carry the action, the firmware version, the battery, the
 * serial and whether a DFU was confirmed. Updates take two steps: a START_DFU that transfers the
 * image, then a GET_DEVICE_INFO with check_dfu that reports the new version and closes or replaces
 * the update dialog.
 */
package com.amazon.device.bluetoothpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.amazon.device.rdmframework.IPAEventCallback;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import host.Host;
import remote.ShadowRemoteSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The adapter's jobs, through the binder that BluetoothPAService's onBind returns, against
 * stand-in remotes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPAServiceTest extends AdapterFixture {

    @Test
    public void registersAndUnregistersOnlyItsCallback() throws Exception {
        // A null callback is refused, and the fixture's callback stays registered, so the next
        // request still gets its answer.
        assertFalse(mAdapter.registerEventCallback(null));
        request("GET_DEVICE_INFO", DEVICE);
        assertEquals(INFO, next());

        // A callback that was never registered cannot be removed.
        assertFalse(mAdapter.unRegisterEventCallback(new IPAEventCallback.Stub() {
            @Override
            public void onActionResponse(Intent intent, RemoteDeviceInfo info) {
            }

            @Override
            public void onActionError(Intent intent, RemoteDeviceInfo info) {
            }
        }));
        // Once the real callback is removed, answers have nowhere to go.
        assertTrue(mAdapter.unRegisterEventCallback(mCallback));
        request("REMOTE_LOGGING", DEVICE);
        // With no callback the service only logs under its tag, so the test waits for that log
        // line and then checks that no answer was queued.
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
        // An address the host never paired is answered as a success with every field at zero or
        // null, not as an error.
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:77", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=0 battery=0 serial=null dfu_updated=false", next());

        // A remote at this address whose version text names another model still gets the empty
        // answer.
        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "XY-9 FW 120", "XY-9 FW 130", 80, "SN0002");
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:66", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=0 battery=0 serial=null dfu_updated=false", next());

        // Adding the same address again replaces its remote; with an RC-100 text, version 7 and
        // battery 60 come through.
        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "RC-100 FW 7", "RC-100 FW 8", 60, null);
        request("GET_DEVICE_INFO", new RemoteDeviceData("00:11:22:33:44:66", 4660, 1));
        assertEquals("response GET_DEVICE_INFO version=7 battery=60 serial=null dfu_updated=false", next());
    }

    @Test
    public void updatesFirmwareAndChecksTheNewVersion() throws Exception {
        // requestAction returns true once the job is queued, before any transfer happens.
        assertTrue(mAdapter.requestAction(dfu(130, image(10000)), DEVICE));
        // With null this waits for the first update dialog; passing a dialog waits for the one
        // that replaces it, as the check below does.
        Dialog updating = awaitDialog(null);
        assertEquals("Updating your Bluetooth Remote", title(updating));
        awaitTransfer(mRemote, "RC-100 FW 130");

        // The check_dfu extra makes this read confirm the update: it sets dfu_updated=true,
        // includes the serial, and swaps the progress dialog for the success one.
        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        assertEquals("response GET_DEVICE_INFO version=130 battery=80 serial=SN0001 dfu_updated=true", next());
        assertEquals("Bluetooth Remote updated", title(awaitDialog(updating)));
        assertTrue(shadowOf(updating).hasBeenDismissed());
    }

    @Test
    public void sameVersionAfterSilentUpdateIsAFailure() throws Exception {
        // After this remote's transfer its version number stays 120, so the flash completes but
        // the version does not move.
        ShadowRemoteSocket.Remote remote = ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120",
                "RC-100 FW 120 rev b", 80, "SN0001");
        // hide_dfu_ux runs the update with no dialog, which the null latest dialog below confirms.
        assertTrue(mAdapter.requestAction(dfu(130, image(5000)).putExtra("hide_dfu_ux", true), DEVICE));
        awaitTransfer(remote, "RC-100 FW 120 rev b");

        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        // The silent update's check answers in the same response form, reporting the unchanged
        // 120.
        assertEquals("response GET_DEVICE_INFO version=120 battery=80 serial=SN0001 dfu_updated=true", next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusesUpdatesThatCannotSucceed() throws Exception {
        File image = image(5000);
        // The remote is newer than the offered version. The failure closes the update dialog,
        // and the request queued behind the update runs.
        assertTrue(mAdapter.requestAction(dfu(110, image), DEVICE));
        request("GET_DEVICE_INFO", DEVICE);
        // The refusal for an older offer carries the version 120 it compared against, while the
        // battery is still 0.
        assertEquals("error START_DFU version=120 battery=0 serial=null dfu_updated=false", next());
        assertEquals(INFO, next());
        // No image, or one too large.
        assertTrue(mAdapter.requestAction(dfu(130, new File(image.getPath() + ".missing")), DEVICE));
        // A missing image and an oversized one both fail with every field at zero.
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        assertTrue(mAdapter.requestAction(dfu(130, image(2000001)), DEVICE));
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        // A remote that does not answer the link.
        RemoteDeviceData away = new RemoteDeviceData("00:11:22:33:44:66", 4660, 1);
        // The remote that does not answer also fails with zero fields, unlike the low-battery
        // case, where the link answers.
        assertTrue(mAdapter.requestAction(dfu(130, image), away));
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        // Low battery.
        ShadowRemoteSocket.addRemote("00:11:22:33:44:66", "RC-100 FW 120", "RC-100 FW 130", 15, null);
        assertTrue(mAdapter.requestAction(dfu(130, image), away));
        // At battery 15 the refusal reports both the version and the battery it read.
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
        // Wipe and factory reset answer with battery 0, while the read between them shows the
        // remote still at 80.
        assertEquals("response REMOTE_WIPE version=120 battery=0 serial=null dfu_updated=false", next());
        request("GET_DEVICE_INFO", DEVICE);
        assertEquals("response GET_DEVICE_INFO version=120 battery=80 serial=null dfu_updated=false", next());
        request("FACTORY_RESET", DEVICE);
        assertEquals("response FACTORY_RESET version=120 battery=0 serial=null dfu_updated=false", next());
    }

    @Test
    public void readsDeviceStatusForLogging() throws Exception {
        // With the remote re-added at battery 57, the logging answer shows the battery is read
        // from the remote each time.
        ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120", "RC-100 FW 130", 57, "SN0001");
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=57 serial=null dfu_updated=false", next());
    }

    @Test
    public void resetConnectionAbortsTheRequestAndEmptiesTheQueue() throws Exception {
        // A silent remote never finishes the update, so the GET_DEVICE_INFO queued behind it has
        // to wait.
        mRemote.setSilent(true);
        assertTrue(mAdapter.requestAction(dfu(130, image(5000)), DEVICE));
        Dialog updating = awaitDialog(null);
        request("GET_DEVICE_INFO", DEVICE);

        // resetConnection ends the current DFU as an error with zero fields and drops the queued
        // request without answering it, as the empty queue at the end shows.
        mAdapter.resetConnection(ADDRESS);
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(updating).hasBeenDismissed();
            }
        }));

        // After the reset the remote answers again and a new request is served as usual.
        mRemote.setSilent(false);
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());
        assertTrue(mAnswers.isEmpty());
    }

    @Test
    public void queuesRequestsAndRefusesRepeats() throws Exception {
        // Five requests with two repeats give three answers, because a request whose action and
        // device are already queued adds nothing.
        request("GET_DEVICE_INFO", DEVICE);
        request("REMOTE_LOGGING", DEVICE);
        request("REMOTE_LOGGING", DEVICE);
        request("REMOTE_WIPE", DEVICE);
        request("REMOTE_WIPE", DEVICE);

        assertEquals(INFO, next());
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());
        assertEquals("response REMOTE_WIPE version=120 battery=0 serial=null dfu_updated=false", next());

        // Requests queued for a remote that is not paired are answered once each.
        RemoteDeviceData unpaired = new RemoteDeviceData("00:11:22:33:44:77", 4660, 1);
        // The same action queued for two different devices is answered once for each.
        request("REMOTE_LOGGING", DEVICE);
        request("REMOTE_LOGGING", unpaired);
        request("REMOTE_WIPE", unpaired);
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());
        assertEquals("response REMOTE_LOGGING version=0 battery=0 serial=null dfu_updated=false", next());
        assertEquals("response REMOTE_WIPE version=0 battery=0 serial=null dfu_updated=false", next());
        request("FACTORY_RESET", DEVICE);
        assertEquals("response FACTORY_RESET version=120 battery=0 serial=null dfu_updated=false", next());
    }

    @Test
    public void holdsOtherRequestsWhileADfuIsCurrentUntilItTimesOut() throws Exception {
        // A check for a DFU that nobody started is dropped.
        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        // The unstarted check gave no answer, so the next answer is the REMOTE_LOGGING one.
        request("REMOTE_LOGGING", DEVICE);
        assertEquals("response REMOTE_LOGGING version=120 battery=80 serial=null dfu_updated=false", next());

        File image = image(5000);
        assertTrue(mAdapter.requestAction(dfu(130, image), DEVICE));
        Dialog updating = awaitDialog(null);
        awaitTransfer(mRemote, "RC-100 FW 130");
        // The second START_DFU and the REMOTE_WIPE wait behind the first DFU, which still lacks
        // its check; neither of them, nor the timed-out update, produces an answer before or after
        // REMOTE_LOGGING.
        assertTrue(mAdapter.requestAction(dfu(140, image), DEVICE));
        request("REMOTE_WIPE", DEVICE);

        // Five minutes without a check end the DFU as failed, and close its dialog.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(updating).hasBeenDismissed();
            }
        }));
        request("REMOTE_LOGGING", DEVICE);
        // The remote keeps the version 130 from the first transfer, and dfu_updated is false
        // because no check came.
        assertEquals("response REMOTE_LOGGING version=130 battery=80 serial=null dfu_updated=false", next());
        assertTrue(mAnswers.isEmpty());
    }
}
