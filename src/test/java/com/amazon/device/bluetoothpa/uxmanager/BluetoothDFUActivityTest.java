package com.amazon.device.bluetoothpa.uxmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.device.bluetoothpa.R;
import com.amazon.device.rdmframework.PAJob;
import com.amazon.device.rdmframework.RemoteDeviceConfig;
import com.amazon.device.rdmframework.RemoteDeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDFUActivityTest {

    @Test
    public void opensOnInstructionsAndContinueStartsTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteDeviceConfig config = new RemoteDeviceConfig(app);
        config.init(R.raw.device_types);
        final BlockingQueue<Object[]> started = new LinkedBlockingQueue<Object[]>();
        UXManager uxManager = new UXManager(app, config, new UXManager.DfuUXCallback() {
            @Override
            public void initiateDFU(Intent intent, RemoteDeviceData device, PAJob job) {
                started.add(new Object[] {intent, device, job});
            }

            @Override
            public void stopDFU(RemoteDeviceData device) {
            }

            @Override
            public void onDFUCompleted(RemoteDeviceData device) {
            }

            @Override
            public void onDFUCancelled(RemoteDeviceData device) {
            }
        });
        Intent dfu = new Intent("START_DFU").putExtra("manual_dfu", true);
        RemoteDeviceData device = new RemoteDeviceData("00:11:22:33:44:55", 4660, 1);
        PAJob job = new PAJob(dfu, device);

        uxManager.handleUXEvent(dfu, device, job, UXManager.DFU_MANUAL_INIT_EVENT, 0);
        Intent screen = null;
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(20);
            screen = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(screen);
        BluetoothDFUActivity activity =
                Robolectric.buildActivity(BluetoothDFUActivity.class, screen).setup().get();

        assertEquals("Update Remote Software",
                ((TextView) activity.findViewById(R.id.update_remote_software_text)).getText().toString());
        assertEquals("Keep your media player on and your Bluetooth Remote close to it during the update.",
                ((TextView) activity.findViewById(R.id.proximity_instructions_text)).getText().toString());

        activity.findViewById(R.id.update_instructions_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Object[] call = started.poll(5, TimeUnit.SECONDS);
        assertSame(dfu, call[0]);
        assertSame(device, call[1]);
        assertSame(job, call[2]);
        assertTrue(((TextView) activity.findViewById(R.id.updating_to_version_text)).getText().toString()
                .contains("remote"));
    }
}
