/*
 * Tests WaitResultHandler over loopback TCP against a server that echoes each text back. A caller
 * blocks in await for a message of a given class, or for one that a checker accepts, and the
 * message the client decodes wakes it. Each wait is started through Loopback.waiting before the
 * request goes out, so the echo cannot arrive before the wait begins. A buffer fired past the
 * decoder matches nothing and ends in a time-out.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;
import com.gitee.obvolix.socket.protocol.core.model.NamedCommand;
import com.gitee.obvolix.socket.protocol.core.model.NamedResponse;
import com.gitee.obvolix.socket.protocol.core.wait.NamedCommandChecker;
import com.gitee.obvolix.socket.protocol.core.wait.NamedResponseChecker;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;

public class WaitResultHandlerTest {

    @Rule
    public Loopback net = new Loopback();

    /** The caller's decoder: "R:name" is a NamedResponse, "C:name" a NamedCommand, other text a String. */
    static class Decoder extends FixedStringDecoder {
        Decoder() {
            super(UTF_8, 4);
        }

        @Override
        protected Object parseTextString(ChannelHandlerContext ctx, String text) {
            // For example, "R:temp" becomes a NamedResponse named "temp" whose data is the whole
            // text "R:temp".
            if (text.startsWith("R:")) {
                return new NamedResponse<>(text.substring(2), text);
            } else if (text.startsWith("C:")) {
                // "C:open" becomes a NamedCommand named "open" that carries the UTF-8 bytes of
                // "C:open".
                return new NamedCommand(text.substring(2), text.getBytes(UTF_8));
            }
            return text;
        }
    }

    @Test
    public void awaitsReplyByTypeOrName() throws Exception {
        InetSocketAddress server = net.server(p -> p.addLast(new FixedStringDecoder(UTF_8, 4),
                new FixedStringEncoder(UTF_8, 4, false), new TypedChannelInboundHandler<String>() {
                    @Override
                    protected void messageReceived(ChannelHandlerContext ctx, String message) {
                        ctx.writeAndFlush(message);
                    }
                }));
        WaitResultHandler waits = new WaitResultHandler();
        Channel client = net.client(server, p -> p.addLast(new Decoder(), new FixedStringEncoder(UTF_8, 4, false), waits));
        // Called after the pipeline is built, so the handler has the channel that await will be
        // given.
        waits.initChannel(client);

        FutureTask<String> text = Loopback.waiting(() -> waits.await(client, String.class, 5000));
        client.writeAndFlush("hello");
        assertEquals("hello", text.get(5, TimeUnit.SECONDS));

        FutureTask<NamedResponse<?>> response = Loopback.waiting(() -> waits.await(client, new NamedResponseChecker("temp"), 5000));
        // "R:other" is a NamedResponse too, but its name is not "temp", so the checker ignores it.
        // Only "R:temp" ends the wait.
        client.writeAndFlush("R:other");
        client.writeAndFlush("R:temp");
        assertEquals("R:temp", response.get(5, TimeUnit.SECONDS).getData());

        FutureTask<NamedCommand> command = Loopback.waiting(() -> waits.await(client, new NamedCommandChecker("open"), 5000));
        client.writeAndFlush("C:open");
        assertEquals("C:open", new String(command.get(5, TimeUnit.SECONDS).getBytes(), UTF_8));

        // a raw buffer that reaches the handler wakes nobody
        FutureTask<Object> none = Loopback.waiting(() -> waits.await(client, Object.class, 300));
        // Fired from the Decoder's context, the raw ByteBuf skips the decoder and goes to the next
        // inbound handler, which is the wait handler.
        client.pipeline().context(Decoder.class).fireChannelRead(Unpooled.copiedBuffer("raw", UTF_8));
        ExecutionException failure = assertThrows(ExecutionException.class, () -> none.get(5, TimeUnit.SECONDS));
        // FutureTask wraps the TimeoutException thrown by await inside an ExecutionException.
        assertTrue(failure.getCause() instanceof TimeoutException);
    }
}
