/*
 * Unit tests for small helpers: the date, hex, xor and Base64 functions of Common, the timed
 * memory of InterPassage, the byte-order conversions of Converter and the three power lines of
 * ModuleManager. Robolectric runs them so that ShadowLooper can advance the main looper that
 * InterPassage depends on.
 */
package com.bratarex.dagdetectionuhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import dag.ModuleManager.ModuleManager;
import dag.reader.base.Converter;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void commonDatesHexXorAndBase64() throws Exception {
        String utc = Common.GetUTCdatetimeAsString();
        // The string has the form yyyy-MM-dd HH:mm:ss, and read as UTC it must lie within 5
        // seconds of now.
        assertTrue(utc.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(f.parse(utc).getTime() - new Date().getTime()) < 5000);
        // StringDateToDate parses in the default zone, so formatting back in that zone returns the
        // same text; a dd/MM/yyyy string gives null.
        assertEquals(utc, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Common.StringDateToDate(utc)));
        assertNull(Common.StringDateToDate("18/12/2026"));

        // Each byte becomes two lower-case hex digits with leading zeros kept, so 0x1F, 0xA0, 0
        // gives "1fa000".
        assertEquals("1fa000", Common.getHexString(new byte[] {0x1F, (byte) 0xA0, 0}));
        byte[] a = {1, 2};
        byte[] b = {3, 4, 5};
        // The result goes into the longer array and is returned: {1^3, 2^4, 5} gives {2, 6, 5},
        // and the extra byte is left unchanged.
        assertSame(b, Common.xor(a, b));
        assertArrayEquals(new byte[] {2, 6, 5}, b);
        // With the longer array passed first, the same array is still returned, so argument order
        // does not choose the target.
        assertSame(b, Common.xor(b, a));
        // The text has non-ASCII letters and is over 120 characters long, so the result must match
        // plain UTF-8 Base64 with no line breaks.
        String text = "élève:" + "abc".repeat(40);
        assertEquals(java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8")), Common.getBase64(text));
    }

    @Test
    public void interPassageForgetsAfterInterTime() throws Exception {
        InterPassage ip = new InterPassage(1);
        ip.InsertInterPassage(new byte[] {(byte) 0xAB, 1});
        ip.InsertInterPassage("42");
        // A byte key matches its upper-case hex string "AB01" but not the lower-case "ab01".
        assertTrue(ip.RechercheInterpassage(new byte[] {(byte) 0xAB, 1}));
        assertTrue(ip.RechercheInterpassage("AB01"));
        assertFalse(ip.RechercheInterpassage("ab01"));
        assertTrue(ip.RechercheInterpassage("42"));
        // Six seconds of looper time alone do not expire the entry, so expiry also needs real
        // elapsed time beyond the one-second interval.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(ip.RechercheInterpassage("42"));
        // After more than a second of real time, running the looper expires both the string entry
        // and the byte entry.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(ip.RechercheInterpassage("42"));
        assertFalse(ip.RechercheInterpassage(new byte[] {(byte) 0xAB, 1}));
        // Once the interval is raised to 3600 seconds, a new entry survives the same wait that
        // expired the earlier ones.
        ip.ChangeInterPassage(3600);
        ip.InsertInterPassage("7");
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ip.RechercheInterpassage("7"));
    }

    @Test
    public void converterWidthsAndEndianness() {
        // Mode 0 writes big-endian and mode 1 little-endian; the overload sets the width, 8 bytes
        // for long, 4 for int and 2 for short.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, Converter.getBytes(0x0102L, 0));
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 0, 0}, Converter.getBytes(0x0102L, 1));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Converter.getBytes(0x01020304, 0));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Converter.getBytes(0x01020304, 1));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, Converter.getBytes((short) -2, 0));
        assertArrayEquals(new byte[] {0x34, 0x12}, Converter.getBytes((short) 0x1234, 1));

        // Chaque lecteur relit ce que l'écrivain de même ordre a écrit
        assertEquals(1L << 56, Converter.byteToLong(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, 0));
        assertEquals(1L, Converter.byteToLong(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, 1));
        // Negative values survive a round trip in both orders, so the sign is kept through both
        // the writer and the reader.
        assertEquals(-0x0102L, Converter.byteToLong(Converter.getBytes(-0x0102L, 0), 0));
        assertEquals(0x0102L, Converter.byteToLong(Converter.getBytes(0x0102L, 1), 1));
        assertEquals((short) -2, Converter.byteToShort(Converter.getBytes((short) -2, 0), 0));
        assertEquals(0x01020304, Converter.byteToInt(new byte[] {1, 2, 3, 4}, 0));
        assertEquals(0x04030201, Converter.byteToInt(new byte[] {1, 2, 3, 4}, 1));
        assertEquals(-5, Converter.byteToInt(Converter.getBytes(-5, 1), 1));
        // For {0x12, 0x34}, mode 0 reads 0x1234 and mode 1 reads 0x3412.
        assertEquals(0x1234, Converter.byteToShort(new byte[] {0x12, 0x34}, 0));
        assertEquals(0x3412, Converter.byteToShort(new byte[] {0x12, 0x34}, 1));
        assertEquals((short) -2, Converter.byteToShort(Converter.getBytes((short) -2, 1), 1));
    }

    @Test
    public void moduleManagerLinesThroughGpioLibrary() {
        // Each setter returns true, and changing one line leaves the other two lines reading what
        // was last set on them.
        ModuleManager m = ModuleManager.newInstance();
        assertTrue(m.setUHFStatus(true));
        assertTrue(m.getUHFStatus());
        assertTrue(m.setScanStatus(false));
        assertFalse(m.getScanStatus());
        assertTrue(m.setMotorStatus(false));
        assertFalse(m.getMotorStatus());
        assertTrue(m.getUHFStatus());
        assertTrue(m.setMotorStatus(true));
        assertTrue(m.getMotorStatus());
        assertTrue(m.setUHFStatus(false));
        assertFalse(m.getUHFStatus());
        assertTrue(m.getMotorStatus());
    }
}
