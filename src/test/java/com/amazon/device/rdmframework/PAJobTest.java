/*
 * Checks that a job made with a null device matches by its action alone and fails any match that
 * names an address, whether through compareDeviceJob or the two-argument compareJob.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Matching jobs against an action and an address.
 */
@RunWith(RobolectricTestRunner.class)
public class PAJobTest {

    @Test
    public void aLocalJobMatchesItsActionAndNoAddress() {
        PAJob local = new PAJob(new Intent("REMOTE_LOGGING"), null);
        assertTrue(local.compareJob("REMOTE_LOGGING"));
        assertFalse(local.compareDeviceJob("00:11:22:33:44:55"));
        assertFalse(local.compareJob("REMOTE_LOGGING", "00:11:22:33:44:55"));
    }
}
