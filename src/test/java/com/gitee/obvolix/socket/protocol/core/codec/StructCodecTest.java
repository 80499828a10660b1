/*
 * Defines a small protocol on top of StructDecoder and StructEncoder and tests it. doDecodeStruct
 * cuts one frame out of the input and returns null while bytes are missing. doDecodeData then
 * turns the frame's data into a number. On the outbound side, doEncodeStruct writes the header and
 * hands the data to doEncodeData. A further test checks the hex-length messages of the ByteUtils
 * length checks.
 */
package com.gitee.obvolix.socket.protocol.core.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.gitee.obvolix.socket.protocol.core.model.StructCommand;
import com.gitee.obvolix.socket.protocol.core.model.StructResponse;
import com.gitee.obvolix.socket.protocol.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** A caller's protocol: 68 | type | length | data, where type 1 carries a 2-byte number. */
public class StructCodecTest {

    /**
     * Returning null asks the base class to wait for more bytes. A NotOkException discards the
     * bytes read so far, and decoding resumes after them.
     */
    static class Decoder extends StructDecoder<StructResponse<Integer>> {
        @Override
        protected StructResponse<Integer> doDecodeStruct(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            // Three bytes are needed before head, type and length can all be read.
            if (in.readableBytes() < 3) {
                return null;
            }
            // The start position lets the whole frame be taken again afterwards as the original
            // bytes.
            int start = in.readerIndex();
            if (in.readByte() != 0x68) {
                // For "55 68 01 02 00 05", only the 0x55 has been read when this throws. The next
                // pass starts at 0x68 and yields 5.
                throw new NotOkException("bad head");
            }
            int type = in.readByte();
            // Read as unsigned, so the length runs from 0 to 255.
            int length = in.readUnsignedByte();
            if (in.readableBytes() < length) {
                return null;
            }
            StructResponse<Integer> struct = new StructResponse<>();
            struct.setCommandType(type);
            // Netty's readSlice shares memory with the input and moves the reader past the data.
            struct.setData(in.readSlice(length));
            // The length is the reader's advance since start. For "68 01 02 01 02" that is 5
            // bytes.
            struct.setOriginal(ByteUtils.array(in, start, in.readerIndex() - start));
            return struct;
        }

        @Override
        protected Object doDecodeData(ChannelHandlerContext ctx, StructResponse<Integer> struct) throws Exception {
            // Throws NotOkException unless there are exactly 2 data bytes. "68 01 01 FF" fails
            // here, so that frame is dropped and the following frame decodes to 6.
            ByteUtils.checkDataLength(struct.getData(), 2);
            // Netty reads the short big-endian: the data 01 02 gives 0x0102, which is 258.
            return struct.getData().readUnsignedShort();
        }
    }

    static class Encoder extends StructEncoder<StructCommand<Integer, Integer>> {
        @Override
        protected void doEncodeStruct(ChannelHandlerContext ctx, StructCommand<Integer, Integer> message, ByteBuf out) throws Exception {
            // The length byte is always 2, because doEncodeData always writes one short.
            out.writeByte(0x68).writeByte(message.getCommandType()).writeByte(2);
            doEncodeData(ctx, message, out);
        }

        @Override
        protected void doEncodeData(ChannelHandlerContext ctx, StructCommand<Integer, Integer> message, ByteBuf out) {
            // Written big-endian: 0x0102 becomes the bytes 01 02.
            out.writeShort(message.getData());
        }
    }

    private final EmbeddedChannel channel = new EmbeddedChannel(new Decoder(), new Encoder());

    private void receive(String hex) {
        channel.writeInbound(ByteUtils.wrap(hex));
    }

    @Test
    public void encodesAndDecodesStructInPieces() {
        StructCommand<Integer, Integer> command = new StructCommand<>();
        command.setCommandType(1);
        command.setData(0x0102);
        channel.writeOutbound(command);
        ByteBuf frame = channel.readOutbound();
        // Head 68, type 01, length 02, data 0102.
        assertEquals("6801020102", ByteUtils.toString(frame));

        // incomplete data rewinds to the frame start and waits
        channel.writeInbound(frame.readRetainedSlice(4));
        assertNull(channel.readInbound());
        // The frame's last byte completes the buffered bytes into the full 5-byte frame.
        channel.writeInbound(frame);
        assertEquals(0x0102, (int) channel.readInbound());
    }

    @Test
    public void notOkExceptionDropsTheFrame() {
        receive("55 68 01 02 00 05");
        assertEquals(5, (int) channel.readInbound());
        receive("68 01 01 FF 68 01 02 00 06");
        assertEquals(6, (int) channel.readInbound());
        assertNull(channel.readInbound());
    }

    @Test
    public void lengthChecksReportHexLengths() throws Exception {
        ByteBuf ten = ByteUtils.wrap(new byte[10]);
        // Lengths in these messages are hexadecimal, so 10 bytes appear as A.
        assertNotOk("data length A not equals 2.", () -> ByteUtils.checkDataLength(ten, 2));
        assertNotOk("data length A not equals 2 or 4.", () -> ByteUtils.checkDataLength(ten, 2, 4));
        // Passes because 10 is one of the allowed lengths.
        ByteUtils.checkDataLength(ten, 2, 10);
        // Passes because 10 = 6 + 4×1.
        ByteUtils.checkCircleLength(ten, 6, 4);
        // 10 − 6 = 4, which is not a multiple of 3.
        assertNotOk("data length A(10) not equals 6+3*n.", () -> ByteUtils.checkCircleLength(ten, 6, 3));
        // shorter than the fixed part by a whole repeat
        assertNotOk("data length 2(2) not equals 6+4*n.", () -> ByteUtils.checkCircleLength(ByteUtils.wrap(new byte[2]), 6, 4));
    }

    private static void assertNotOk(String message, ThrowingRunnable check) {
        // Compares the whole message text, not only the exception type.
        assertEquals(message, assertThrows(NotOkException.class, check).getMessage());
    }
}
