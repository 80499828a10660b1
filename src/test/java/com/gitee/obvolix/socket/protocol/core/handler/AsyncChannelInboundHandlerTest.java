/*
 * Runs AsyncChannelInboundHandler behind a loopback TCP server. The test checks three things:
 * messages are handled off the event loop, each message buffer is released after handling even
 * when handling throws, and an exception from one message does not stop the next.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.Loopback.Inbox;
import com.gitee.obvolix.socket.protocol.core.nio.TcpAcceptor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;

public class AsyncChannelInboundHandlerTest {

    @Rule
    public Loopback net = new Loopback();

    @Test
    public void handlesOnPoolReleasesAndGoesOnAfterError() throws Exception {
        // The buffers are kept so their reference counts can be read after handling.
        BlockingQueue<ByteBuf> received = new LinkedBlockingQueue<>();
        AtomicBoolean onEventLoop = new AtomicBoolean();
        // one pool thread, so each message is done, release included, before the next starts
        AsyncChannelInboundHandler<ByteBuf> handler = new AsyncChannelInboundHandler<ByteBuf>(1) {
            @Override
            protected void messageReceived(ChannelHandlerContext ctx, ByteBuf message) {
                received.add(message);
                // Turns true the first time any message runs on the event loop, and then stays
                // true.
                onEventLoop.compareAndSet(false, ctx.channel().eventLoop().inEventLoop());
                String text = message.toString(UTF_8);
                if (text.equals("boom")) {
                    // The handler throws for "boom". The later "ok next" reply shows the handler
                    // kept going.
                    throw new IllegalStateException(text);
                }
                ctx.writeAndFlush(Unpooled.copiedBuffer("ok " + text, UTF_8));
            }
        };
        TcpAcceptor acceptor = new TcpAcceptor();
        // unpooled reads, so a released buffer keeps its reference count of 0
        acceptor.workerOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);
        acceptor.setWorkerHandler(Loopback.pipeline(ch -> ch.pipeline().addLast(handler)));
        Inbox inbox = new Inbox();
        Channel client = net.client(net.listen(acceptor), p -> p.addLast(inbox));

        client.writeAndFlush(Unpooled.copiedBuffer("boom", UTF_8));
        // Waiting until "boom" has reached the handler before sending "next" keeps the two
        // messages in a known order.
        ByteBuf boom = Loopback.take(received);
        client.writeAndFlush(Unpooled.copiedBuffer("next", UTF_8));
        assertEquals("ok next", inbox.take());
        // With a single pool thread, handling "boom", including its release, finished before
        // "next" was handled, so the count is already 0 once the reply arrives.
        assertEquals(0, boom.refCnt());
        assertFalse(onEventLoop.get());
    }
}
