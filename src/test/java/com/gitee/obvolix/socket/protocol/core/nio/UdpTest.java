/*
 * Tests UDP in both directions on loopback. A UdpAcceptor answers each datagram with "pong " plus
 * its text, sent back to the sender's address. A UdpConnector aimed at the listener's real address
 * sends "ping" and expects "pong ping". Both channels are then checked for SO_BROADCAST, to
 * confirm that bossOption and workerOption reach the channels they create.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.Loopback.Inbox;
import com.gitee.obvolix.socket.protocol.core.handler.TypedChannelInboundHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;

public class UdpTest {

    @Rule
    public Loopback net = new Loopback();

    @Test
    public void listenerAnswersConnectedClient() throws Exception {
        AtomicReference<Channel> listening = new AtomicReference<>();
        UdpAcceptor acceptor = new UdpAcceptor();
        // Port 0 binds an ephemeral port; the real address is read later from the captured
        // channel.
        acceptor.setLocalAddress(new InetSocketAddress("127.0.0.1", 0));
        acceptor.bossOption(ChannelOption.SO_BROADCAST, true);
        acceptor.setBossHandler(Loopback.pipeline(ch -> ch.pipeline().addLast(
                Loopback.capture(listening), new TypedChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void messageReceived(ChannelHandlerContext ctx, DatagramPacket packet) {
                        String text = "pong " + packet.content().toString(UTF_8);
                        // Replying to packet.sender() sends the answer to the connector's own
                        // port.
                        ctx.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(text, UTF_8), packet.sender()));
                    }
                })));
        // listening is read right after this, so the test relies on the capture having run by the
        // time start returns.
        net.start(acceptor);

        AtomicReference<Channel> client = new AtomicReference<>();
        Inbox inbox = new Inbox();
        UdpConnector connector = new UdpConnector();
        // The listener's actual local address replaces the port 0 it was configured with.
        connector.setRemoteAddress(listening.get().localAddress());
        connector.workerOption(ChannelOption.SO_BROADCAST, true);
        connector.setHandler(Loopback.pipeline(ch -> ch.pipeline().addLast(Loopback.capture(client), inbox)));
        net.start(connector);

        // The client writes a plain buffer rather than a DatagramPacket; the connector's channel
        // already knows the remote address.
        client.get().writeAndFlush(Unpooled.copiedBuffer("ping", UTF_8));
        assertEquals("pong ping", inbox.take());
        assertTrue(listening.get().config().getOption(ChannelOption.SO_BROADCAST));
        assertTrue(client.get().config().getOption(ChannelOption.SO_BROADCAST));
    }
}
