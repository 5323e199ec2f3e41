package com.ixtator.sdk.ui.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataUtilsTest {

    @Test
    public void hexRoundTrip() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        assertEquals("0AFF007F", DataUtils.bytesToHex(bytes));
        assertArrayEquals(bytes, DataUtils.hexStringToByteArray("0aff007F"));
    }
}
