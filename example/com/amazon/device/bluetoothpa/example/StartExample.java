/*
 * Runs a client's whole firmware-update flow in Robolectric and prints each step. It pairs the
 * address, registers a remote with ShadowRemoteSocket, and starts the adapter and RDM service
 * through Host. It then builds an RDMFrameworkManager whose event callback turns every result or
 * error into a text line in mAnswers. The test reads the remote, starts a DFU with the image given
 * as a file URI, and waits first for a dialog and then for the link to close. Finally it reads the
 * remote again with CHECK_DFU, waits for a new dialog, and advances the clock until that dialog is
 * dismissed.
 */
package com.amazon.device.bluetoothpa.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.amazon.device.rdmframework.RDMEventCallback;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RDMFrameworkStatusCallback;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import host.Host;
import remote.ShadowRemoteSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start. Plays the host in Robolectric: BluetoothPAService and the RdmService stand-in become
 * reachable for binding and a stand-in remote is paired. Then, as a client app, it uses
 * RDMFrameworkManager to read the remote, to update it with the firmware image file given as
 * -Dfirmware=..., and to check the update, printing each answer and the dialogs shown.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Filled by the event callback and drained through Host.next and poll in run; a blocking queue
     * lets the test thread wait for an answer to arrive.
     */
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<String>();

    @Test
    public void run() throws Exception {
        // The path comes from the firmware system property and defaults to firmware.bin in the
        // working directory; a missing file is not detected here, and length() then reports 0
        // bytes.
        File firmware = new File(System.getProperty("firmware", "firmware.bin"));
        Host.pair(ADDRESS);
        // By AdapterFixture.INFO, a remote built with these arguments answers a device-info read
        // with version 120, battery 80 and serial SN0001.
        final ShadowRemoteSocket.Remote remote = ShadowRemoteSocket.addRemote(ADDRESS,
                "RC-100 FW 120", "RC-100 FW 130", 80, "SN0001");
        Host.startAdapter();
        Host.startRdmService();

        RDMFrameworkManager manager = new RDMFrameworkManager(RuntimeEnvironment.getApplication(),
                new RDMFrameworkStatusCallback() {
                    @Override
                    public void onRdmServiceConnected(boolean connected) {
                        System.out.println("RDM service connected: " + connected);
                    }
                }, null);
        // Idling between construction and callback registration gives the service connection
        // started by the constructor a chance to complete before the callback is registered.
        Host.idle();
        manager.registerRemoteManagerEventCallback(new RDMEventCallback() {
            @Override
            public void onActionResult(String action, RemoteDeviceInfo info) {
                mAnswers.add(describe("answer", action, info));
            }

            @Override
            public void onActionError(String action, RemoteDeviceInfo info) {
                mAnswers.add(describe("error", action, info));
            }
        });
        // Same device value as AdapterFixture.DEVICE.
        RemoteDeviceData device = new RemoteDeviceData(ADDRESS, 4660, 1);

        manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_GET_REMOTE_INFO), device);
        System.out.println(Host.next(mAnswers));

        // Version 130 matches the second version text given to addRemote.
        Intent dfu = new Intent(RDMFrameworkManager.RDM_ACTION_START_DFU)
                .putExtra(RDMFrameworkManager.AVAILABLE_VERSION, 130);
        // The image travels as a raw file URI in the intent's clip data, not as an extra.
        dfu.setClipData(ClipData.newRawUri("firmware", Uri.fromFile(firmware)));
        System.out.println("START_DFU with " + firmware + " (" + firmware.length() + " bytes)");
        manager.requestAction(dfu, device);
        // Either the update dialog appears or an answer, such as an error, arrives early; either
        // one ends the wait.
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null || !mAnswers.isEmpty();
            }
        });
        // This may be null when only an answer arrived. In that case the wait at 110 ends on the
        // first dialog shown.
        final Dialog updating = printDialog();
        System.out.println("DFU in progress: " + manager.isDfuInProgress());
        // The transfer ends when the remote has taken the image and the link is closed.
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !remote.isConnected() || !mAnswers.isEmpty();
            }
        });
        // An answer that arrives during the transfer is printed and the run stops. Without this
        // check, the next Host.next at 107 would take that answer instead of the CHECK_DFU answer.
        if (!mAnswers.isEmpty()) {
            System.out.println(mAnswers.poll());
            return;
        }
        System.out.println("transfer done; the remote now reports: " + remote.getVersionText());

        // CHECK_DFU asks the same read action to confirm the update, unlike the first request at
        // 76.
        manager.requestAction(new Intent(RDMFrameworkManager.RDM_ACTION_GET_REMOTE_INFO)
                .putExtra(RDMFrameworkManager.CHECK_DFU, true), device);
        String answer = Host.next(mAnswers);
        // The RDM service ends its DFU on an answer with dfu_updated.
        System.out.println(answer + " dfu_updated=" + !manager.isDfuInProgress());
        // A dialog other than the updating one must appear; comparison is by identity.
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != updating;
            }
        });
        final Dialog success = printDialog();
        // The success dialog closes itself after 3 seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(success).hasBeenDismissed();
            }
        });
        System.out.println("dialog closed");
        manager.cleanup();
        Host.stop();
    }

    /**
     * Assumes the latest dialog is an AlertDialog; any other Dialog type makes the cast fail.
     * Returns null without printing when no dialog has been shown.
     */
    private static Dialog printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle().toString().trim()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage().toString().trim());
        }
        return dialog;
    }

    /**
     * The info argument must be non-null, since both callback paths read its fields directly.
     */
    private static String describe(String kind, String action, RemoteDeviceInfo info) {
        return kind + " " + action + ": firmware version " + info.getFirmwareVersion()
                + ", battery " + info.getBatteryLevel() + ", serial " + info.getSerialNumber();
    }
}
