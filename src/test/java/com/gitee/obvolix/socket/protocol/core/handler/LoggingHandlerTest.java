/*
 * Calls format on DetailLoggingHandler and StringLoggingHandler directly, using an
 * EmbeddedChannel. The tests check the resulting line: channel code, event name, arguments, byte
 * count, and a dump that DetailLoggingHandler writes in hex and StringLoggingHandler writes as
 * text.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class LoggingHandlerTest {

    private final DetailLoggingHandler detail = new DetailLoggingHandler();
    private final StringLoggingHandler string = new StringLoggingHandler();
    private final EmbeddedChannel channel = new EmbeddedChannel(detail, string);
    /**
     * Every expected line starts with this code.
     */
    private final String code = ChannelUtils.code(channel);

    private String log(SimpleLoggingHandler handler, Object arg) {
        ChannelHandlerContext ctx = channel.pipeline().context(handler);
        // Returns the text of the log line, which the assertions compare exactly or by suffix.
        return handler.format(ctx, "READ", arg);
    }

    private static ByteBuf text(String text) {
        return Unpooled.copiedBuffer(text, UTF_8);
    }

    @Test
    public void logsBytesAsHexOrText() {
        ByteBuf ok = ByteUtils.wrap("4F4B");
        // A buffer is printed as itself, then its size in bytes, then after "-->" its bytes in hex
        // separated by spaces.
        assertEquals(code + " READ: " + ok + ", 2B --> 4F 4B", log(detail, ok));
        // "a\r\nb\n" is 5 bytes. Its text dump reads "a b".
        assertTrue(log(string, text("a\r\nb\n")).endsWith(", 5B --> a b"));
        // from 17 bytes on, the dump goes to its own tab-indented lines
        assertTrue(log(string, text("first line\nsecond line")).endsWith(", 22B\n\tfirst line\n\tsecond line"));
        // 17 zero bytes are dumped in hex on a separate tab-indented line.
        assertTrue(log(detail, ByteUtils.wrap(new byte[17])).endsWith(", 17B\n\t00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
    }

    @Test
    public void logsEventsAndOtherArguments() {
        // An empty buffer is joined to the event name by a comma instead of a colon, and has no
        // dump.
        assertEquals(code + " READ, " + Unpooled.EMPTY_BUFFER + ", 0B", log(detail, Unpooled.EMPTY_BUFFER));
        // Other arguments are printed after a colon.
        assertEquals(code + " READ: 42", log(string, 42));
        ChannelHandlerContext ctx = channel.pipeline().context(string);
        assertEquals(code + " ACTIVE", string.format(ctx, "ACTIVE"));
        // Several arguments are joined with ", ".
        assertEquals(code + " CONNECT: a, b", string.format(ctx, "CONNECT", "a", "b"));
        // A null argument is left out.
        assertEquals(code + " CONNECT: a", string.format(ctx, "CONNECT", "a", null));
    }
}
