/*
 * Checks that Utils.toString writes bytes as upper-case two-digit hex separated by single spaces,
 * and that it honours a byte count.
 */
package com.amazon.device.rdmframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void hexDumpsBytesAndStopsAtTheGivenCount() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0A FF 00", Utils.toString(bytes));
        assertEquals("0A FF", Utils.toString(bytes, 2));
        // A count past the array length stops at the last byte instead of failing.
        assertEquals("0A FF 00", Utils.toString(bytes, 10));
        assertEquals("", Utils.toString(new byte[0]));
        assertNull(Utils.toString(null));
        assertNull(Utils.toString(null, 2));
    }
}
