/*
 * Runs FixedStringDecoder and FixedStringEncoder on an EmbeddedChannel with a 4-digit header. The
 * tests check that the header counts bytes, that split frames are held until complete, that bad or
 * zero headers are dropped so later frames still decode, and that a length too wide for the header
 * is refused.
 */
package com.gitee.obvolix.socket.protocol.core.codec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;

import org.junit.Test;

public class FixedStringCodecTest {

    /**
     * With the flag set to true, each encoded frame has a newline after its header, as the first
     * test shows.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(
            new FixedStringDecoder("UTF-8", 4), new FixedStringEncoder("UTF-8", 4, true));

    private void receive(String text) {
        // Each call feeds one new buffer, which stands for one TCP read arriving separately.
        channel.writeInbound(Unpooled.copiedBuffer(text, UTF_8));
    }

    @Test
    public void framesTextWithByteLengthHeader() {
        channel.writeOutbound("OK", "中");
        ByteBuf ok = channel.readOutbound();
        ByteBuf cjk = channel.readOutbound();
        assertEquals("0002\nOK", ok.toString(UTF_8));
        // the header counts bytes in the charset: one CJK character is 3 bytes in UTF-8
        assertEquals("0003\n中", cjk.toString(UTF_8));

        channel.writeInbound(ok, cjk);
        assertEquals("OK", channel.readInbound());
        assertEquals("中", channel.readInbound());

        // a length that needs more digits than the header holds is refused, not written
        EmbeddedChannel narrow = new EmbeddedChannel(new FixedStringEncoder("UTF-8", 1, false));
        // A 1-digit header can hold at most 9. "0123456789" is 10 bytes, so encoding throws.
        assertThrows(EncoderException.class, () -> narrow.writeOutbound("0123456789"));
        assertNull(narrow.readOutbound());
    }

    @Test
    public void halfPacketWaitsForTheRest() {
        // Reads "00" and then "02\nO": the header is 0002, but only one of the two data bytes has
        // arrived.
        receive("00");
        receive("02\nO");
        assertNull(channel.readInbound());
        // "K" completes "OK". Then "0001A" is a frame without the newline, which the decoder also
        // accepts.
        receive("K0001A");
        assertEquals("OK", channel.readInbound());
        assertEquals("A", channel.readInbound());
    }

    @Test
    public void badOrZeroHeaderIsDropped() {
        // "00X2" is not a number and "0000" gives zero length. Neither yields a message, and
        // neither prevents "0002OK" from decoding.
        receive("00X2");
        receive("0000");
        assertNull(channel.readInbound());
        receive("0002OK");
        assertEquals("OK", channel.readInbound());
        assertNull(channel.readInbound());

        // the encoder's zero frame for "" is dropped with its newline, so the next frame decodes
        channel.writeOutbound("", "OK");
        // The outbound buffers come out in write order: first the empty-text frame, then "OK".
        channel.writeInbound(channel.readOutbound(), channel.readOutbound());
        assertEquals("OK", channel.readInbound());
    }
}
