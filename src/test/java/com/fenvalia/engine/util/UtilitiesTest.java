/*
 * Checks the small text helpers: URL escaping, hex output, string-to-byte conversion, and
 * consuming an HTTP entity.
 */
package com.fenvalia.engine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import c.a.a.a.y0.EncodingUtils;
import c.a.a.a.y0.EntityUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.InputStreamEntity;
import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void urlEncoderKeepsReservedCharactersAndEscapesTheRest() {
        assertEquals("a/b?c=d&e;f:g@h+i$j,k-_.!~*'()%22", UrlEncoder.encode("a/b?c=d&e;f:g@h+i$j,k-_.!~*'()\""));
        // Space and % become %20 and %25, a character up to 0xFF becomes two lowercase hex digits,
        // and one beyond becomes the %u form, here %u20ac.
        assertEquals("a%20b%25%e9%u20ac", UrlEncoder.encode("a b%\u00e9\u20ac"));
    }

    @Test
    public void hexEncoderGivesTwoLowerCaseDigitsAByte() {
        assertEquals("00a50fff", HexEncoder.toHex(new byte[]{0, (byte) 0xa5, 0x0f, (byte) 0xff}));
        assertEquals("", HexEncoder.toHex(new byte[0]));
    }

    @Test
    public void textTurnsToBytesAndBack() {
        assertArrayEquals(new byte[]{'h', 'i'}, EncodingUtils.getAsciiBytes("hi"));
        assertEquals("hi", EncodingUtils.getAsciiString(new byte[]{'h', 'i'}));
        assertEquals("i", EncodingUtils.getAsciiString(new byte[]{'h', 'i'}, 1, 1));
        assertArrayEquals(new byte[]{(byte) 0xc3, (byte) 0xa9}, EncodingUtils.getBytes("\u00e9", "UTF-8"));
        // An unknown charset falls back to the platform default, but a null string or an empty
        // charset name throws IllegalArgumentException.
        assertArrayEquals("\u00e9".getBytes(Charset.defaultCharset()), EncodingUtils.getBytes("\u00e9", "no-such-charset"));
        assertThrows(IllegalArgumentException.class, () -> EncodingUtils.getAsciiBytes(null));
        assertThrows(IllegalArgumentException.class, () -> EncodingUtils.getBytes("hi", ""));
    }

    @Test
    public void streamingEntityIsClosed() throws Exception {
        boolean[] closed = new boolean[1];
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[]{1}) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // A null entity is passed over, while a streaming entity has its stream closed, which the
        // overridden close records.
        EntityUtils.consume(null);
        EntityUtils.consume(new InputStreamEntity(stream));
        assertTrue(closed[0]);
    }
}
