/*
 * Tests keep-alive over loopback TCP. On the server, an IdleStateHandler with a 200 ms reader time
 * fires idle events, and ServerInitiativeKeepAliveHandler sends the ping once the channel has a
 * remote code. On the client, ClientSilentKeepAliveHandler answers with the pong. Both sides
 * record the raw bytes they read, and the server's inbox is checked afterwards to show the pong
 * did not reach it.
 */
package com.gitee.obvolix.socket.protocol.core.idle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.Loopback.Inbox;
import com.gitee.obvolix.socket.protocol.enums.BaseKeys;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;

public class KeepAliveTest {

    /**
     * Both keep-alive handlers get the same ping and pong payloads, given as hex strings.
     */
    private static final String PING = "50494E47";
    private static final String PONG = "504F4E47";

    @Rule
    public Loopback net = new Loopback();

    /** Records the text of each buffer read and passes it on. */
    private static ChannelHandler peek(BlockingQueue<String> seen) {
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // The cast holds because neither pipeline has a decoder. Placed ahead of the
                // keep-alive handler, this records pings and pongs before that handler sees them.
                seen.add(((ByteBuf) msg).toString(UTF_8));
                ctx.fireChannelRead(msg);
            }
        };
    }

    /**
     * After the keep-alive handler is done with the first idle event, writes MARK and only then
     * gives the channel its remote code: a ping for that event would reach the client first.
     */
    private static ChannelHandler markThenAuthorize() {
        return new ChannelInboundHandlerAdapter() {
            private boolean marked;

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                // The flag limits this to the first idle event. Later idle events go on unchanged.
                if (evt instanceof IdleStateEvent && !marked) {
                    marked = true;
                    ctx.executor().execute(() -> {
                        // The write comes before the remote code is set, so MARK is queued before
                        // any ping that a later idle event could send.
                        ctx.writeAndFlush(Unpooled.copiedBuffer("MARK", UTF_8));
                        ctx.channel().attr(BaseKeys.REMOTE_CODE).set("dev1");
                    });
                }
            }
        };
    }

    @Test
    public void serverPingsAuthorizedIdleChannelAndClientAnswers() throws Exception {
        BlockingQueue<String> serverSeen = new LinkedBlockingQueue<>();
        BlockingQueue<String> clientSeen = new LinkedBlockingQueue<>();
        AtomicReference<Channel> serverChannel = new AtomicReference<>();
        Inbox serverInbox = new Inbox();
        Inbox clientInbox = new Inbox();
        // The IdleStateHandler's writer and all-idle times of 0 are disabled, so only reader
        // idleness fires. peek is placed ahead of the keep-alive handler so it records the pong.
        InetSocketAddress server = net.server(p -> p.addLast(Loopback.capture(serverChannel),
                new IdleStateHandler(200, 0, 0, TimeUnit.MILLISECONDS), peek(serverSeen),
                new ServerInitiativeKeepAliveHandler("READER_IDLE", PING, PONG), markThenAuthorize(), serverInbox));
        net.client(server, p -> p.addLast(peek(clientSeen),
                new ClientSilentKeepAliveHandler("READER_IDLE", PING, PONG), clientInbox));

        // MARK arriving first shows the first idle event, seen before the remote code was set,
        // produced no ping.
        assertEquals("MARK", Loopback.take(clientSeen));
        assertEquals("MARK", clientInbox.take());
        // The ping comes from a later idle event, fired after the channel got its remote code.
        assertEquals("PING", Loopback.take(clientSeen));
        // The server reads the pong the client sent in answer.
        assertEquals("PONG", Loopback.take(serverSeen));
        // runs on the server's event loop after the pong has gone through its pipeline
        assertTrue(serverChannel.get().eventLoop().submit(serverInbox::isEmpty).get(5, TimeUnit.SECONDS));
    }
}
