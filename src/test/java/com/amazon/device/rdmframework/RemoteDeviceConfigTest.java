/*
 * Checks RemoteDeviceConfig against the device_types raw resource under Robolectric. init must
 * accept that file, and the lookups must return its remote entry with unset keys given their
 * defaults. Unknown text, ids or resources must give null or false rather than throw.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.device.bluetoothpa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceConfigTest {

    @Test
    public void loadsTheShippedConfigAndFindsItsRemote() {
        RemoteDeviceConfig config = new RemoteDeviceConfig(RuntimeEnvironment.getApplication());
        assertTrue(config.init(R.raw.device_types));

        RemoteDeviceConfig.RemoteController remote = config.getDeviceTypeFromVersionText(4660, 1);
        assertEquals(4096, remote.sectorSize);
        assertEquals(1, remote.imageId);
        assertEquals("Remote", remote.type);
        // Keys the file leaves out take their defaults.
        assertEquals(232, remote.otaIndividualBlockSize);
        assertEquals(64, remote.otaImageHeaderSize);
        // The three-argument lookup with matching version text must return the same instance that
        // the id-only lookup gave, not an equal copy.
        assertSame(remote, config.getDeviceTypeFromVersionText("RC-100 FW 120", 4660, 1));
    }

    @Test
    public void findsNoRemoteForUnknownTextOrIds() {
        RemoteDeviceConfig config = new RemoteDeviceConfig(RuntimeEnvironment.getApplication());
        config.init(R.raw.device_types);

        // Each case changes one input from the match above: other text, another image id, empty
        // text, then a neighbouring id or zero.
        assertNull(config.getDeviceTypeFromVersionText("XY-9 FW 120", 4660, 1));
        assertNull(config.getDeviceTypeFromVersionText("RC-100 FW 120", 4660, 2));
        assertNull(config.getDeviceTypeFromVersionText("", 4660, 1));
        assertNull(config.getDeviceTypeFromVersionText(4661, 1));
        assertNull(config.getDeviceTypeFromVersionText(0, 1));
    }

    @Test
    public void refusesAResourceThatIsNoConfig() {
        RemoteDeviceConfig config = new RemoteDeviceConfig(RuntimeEnvironment.getApplication());
        // A resource id that does not exist must make init return false, not throw.
        assertFalse(config.init(-1));
        // A layout is binary XML, not JSON.
        assertFalse(config.init(R.layout.fragment_update_failed));
        // After both failed inits, no remote is found.
        assertNull(config.getDeviceTypeFromVersionText(4660, 1));
    }
}
