/*
 * Runs the length-prefix codec directly through EncodeTools and DecodeTools, with no channel. It
 * checks encoding, partial input held between decode calls, several frames in one input, and empty
 * input.
 */
package com.gitee.obvolix.socket.protocol.tools;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;

import java.util.Arrays;

import org.junit.Test;

public class CodecToolsTest {

    @Test
    public void triesCodecsWithoutNetwork() {
        EncodeTools<String> encoder = new EncodeTools<>(new FixedStringEncoder("UTF-8", 4, false));
        // "hello" is 5 characters, so the 4-digit prefix is "0005".
        assertEquals("0005hello", encoder.encode("hello").toString(UTF_8));

        DecodeTools decoder = new DecodeTools(new FixedStringDecoder(UTF_8, 4));
        // "0002O" promises 2 bytes but holds 1, so nothing decodes; the byte O is kept, and the
        // next call's "K" completes "OK" before "0002hi" gives "hi".
        assertNull(decoder.decode("0002O".getBytes(UTF_8)));
        assertEquals(Arrays.asList("OK", "hi"), decoder.decodeAll("K0002hi".getBytes(UTF_8)));
        // decode keeps the first message and drops the others
        assertEquals("a", decoder.decode("0001a0001b".getBytes(UTF_8)));
        // Empty input decodes to an empty list.
        assertTrue(decoder.decodeAll(new byte[0]).isEmpty());
    }
}
