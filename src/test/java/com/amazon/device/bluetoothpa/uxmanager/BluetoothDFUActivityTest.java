/*
 * Runs a manual update from the request through to the screens. A START_DFU with manual_dfu makes
 * the adapter start an activity, which the test builds from the started intent and then drives
 * through its buttons and views. Continue on the instructions screen leads to the progress view.
 * The outcome screens follow the adapter's answers: success after a check_dfu, failure with Try
 * Again and Cancel, and an interrupt prompt on Back. Views and finishing are polled with
 * Host.waitUntil, because the screens change only after the adapter's work comes back.
 */
package com.amazon.device.bluetoothpa.uxmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.bluetoothpa.AdapterFixture;
import com.amazon.device.bluetoothpa.R;

import host.Host;
import remote.ShadowRemoteSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Manual updates through the screens that UXManager starts, with the adapter's binder and a
 * stand-in remote.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDFUActivityTest extends AdapterFixture {

    /**
     * startManualUpdate sets this, and every helper below reads views from it, so each test must
     * call that first.
     */
    private BluetoothDFUActivity mActivity;

    /** Asks for a manual update and opens the screen that UXManager starts for it. */
    private void startManualUpdate() throws Exception {
        assertTrue(mAdapter.requestAction(dfu(130, image(6000)).putExtra("manual_dfu", true), DEVICE));
        // A one-slot array lets the anonymous Callable hand the started intent back, since a
        // captured local must be final.
        final Intent[] screen = new Intent[1];
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the shadow's list, so the loop keeps
                // it once found.
                screen[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return screen[0] != null;
            }
        }));
        // setup takes the activity through create, start and resume with the adapter's intent, so
        // the screen's extras come from the adapter.
        mActivity = Robolectric.buildActivity(BluetoothDFUActivity.class, screen[0]).setup().get();
    }

    private String text(int id) {
        TextView view = (TextView) mActivity.findViewById(id);
        // A view that is not visible gives null, so comparing with a string also checks that the
        // text is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Host.idle is called so that work posted by the click runs before the caller's next
        // check.
        Host.idle();
    }

    private void awaitView(final int id) throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An id absent from the current layout gives null, so this waits until the screen
                // that holds it is set.
                return mActivity.findViewById(id) != null;
            }
        }));
    }

    private void awaitFinish() throws Exception {
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.isFinishing();
            }
        }));
    }

    @Test
    public void continueUpdatesTheRemoteAndShowsSuccess() throws Exception {
        startManualUpdate();
        assertEquals("Update Remote Software", text(R.id.update_remote_software_text));
        assertEquals("Keep your media player on and your Bluetooth Remote close to it during the update.",
                text(R.id.proximity_instructions_text));
        assertNotNull(((ImageView) mActivity.findViewById(R.id.update_instructions_remote_image)).getDrawable());

        // The progress text shows as soon as Continue is clicked, before the remote has the new
        // version.
        click(R.id.update_instructions_continue_button);
        assertEquals("Updating your remote", text(R.id.updating_to_version_text));
        awaitTransfer(mRemote, "RC-100 FW 130");
        final ProgressBar bar = (ProgressBar) mActivity.findViewById(R.id.dfu_progress_bar);
        // The test waits for progress 1000 after the transfer, the value the screen shows at its
        // end.
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getProgress() == 1000;
            }
        }));

        // As with updates that have no screens, only the check_dfu request turns the screen to
        // success.
        assertTrue(mAdapter.requestAction(new Intent("GET_DEVICE_INFO").putExtra("check_dfu", true), DEVICE));
        assertEquals("response GET_DEVICE_INFO version=130 battery=80 serial=SN0001 dfu_updated=true", next());
        awaitView(R.id.update_successful_title);
        assertEquals("Your Bluetooth Remote is up to date.", text(R.id.update_successful_title));

        click(R.id.update_successful_continue_button);
        awaitFinish();
    }

    @Test
    public void failedUpdateOffersTryAgainAndCancel() throws Exception {
        // At battery 10 each attempt fails at once with the version and battery read, so the
        // failure screen comes without a transfer.
        ShadowRemoteSocket.addRemote(ADDRESS, "RC-100 FW 120", "RC-100 FW 130", 10, "SN0001");
        startManualUpdate();
        // Each Continue sends a new START_DFU that is answered by its own error; Try Again after
        // the first failure returns to the instructions screen.
        for (int attempt = 0; attempt < 2; attempt++) {
            click(R.id.update_instructions_continue_button);
            assertEquals("error START_DFU version=120 battery=10 serial=null dfu_updated=false", next());
            awaitView(R.id.update_failed_title_message);
            assertEquals("Bluetooth Remote update failed", text(R.id.update_failed_title_message));
            assertEquals("Your remote could not be updated. If this keeps happening, contact customer support.",
                    text(R.id.update_failed_detail_text1));
            assertEquals("Your remote still works as before. You can try the update again.",
                    text(R.id.update_failed_retry_text));
            if (attempt == 0) {
                click(R.id.update_failed_try_again_button);
                awaitView(R.id.update_instructions_continue_button);
            }
        }

        // Cancel on the failure screen adds one more error with zero fields and finishes the
        // activity.
        click(R.id.update_failed_cancel_button);
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        awaitFinish();
    }

    @Test
    public void cancelOnInstructionsEndsTheJob() throws Exception {
        startManualUpdate();
        // Cancelling before Continue answers START_DFU as an error and frees the adapter, so the
        // GET_DEVICE_INFO after it is served.
        click(R.id.update_instructions_cancel_button);
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        awaitFinish();

        request("GET_DEVICE_INFO", DEVICE);
        assertEquals(INFO, next());
    }

    @Test
    public void backInterruptsAndStopEndsTheUpdate() throws Exception {
        // A silent remote keeps the transfer from finishing, so the update is still running while
        // Back is tested.
        mRemote.setSilent(true);
        startManualUpdate();
        click(R.id.update_instructions_continue_button);
        // Back is pressed only once the link to the remote is open.
        assertTrue(Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRemote.isConnected();
            }
        }));

        // The first Back shows the interrupt prompt; Resume returns to the progress view.
        mActivity.onBackPressed();
        Host.idle();
        assertEquals("Stopping now leaves your remote on its current software.",
                text(R.id.update_interrupted_detail_text));
        click(R.id.update_interrupted_resume_button);
        assertEquals("Updating your remote", text(R.id.updating_to_version_text));
        mActivity.onBackPressed();
        Host.idle();

        // Interrupt ends the update as an error with zero fields, finishes the activity and drops
        // the link.
        click(R.id.update_interrupted_interrupt_button);
        assertEquals("error START_DFU version=0 battery=0 serial=null dfu_updated=false", next());
        awaitFinish();
        assertFalse(mRemote.isConnected());
    }

    @Test
    public void resetConnectionClosesTheScreens() throws Exception {
        startManualUpdate();
        // Resetting the connection while the instructions screen is up finishes the activity with
        // no button pressed.
        mAdapter.resetConnection(ADDRESS);
        awaitFinish();
    }
}
