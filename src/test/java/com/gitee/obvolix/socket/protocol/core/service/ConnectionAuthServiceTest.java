/*
 * Tests ConnectionAuthService on real loopback connections, with each server pipeline calling
 * auth() when a channel becomes active and close() when it becomes inactive. The Devices subclass
 * names every channel "dev1", or refuses it when its client type is "refused". It puts each
 * success and close callback on blocking queues, which the test thread waits on because the
 * callbacks run on other threads. The tests cover a newer login replacing an older one and a
 * failed login closing the channel. They also cover a close() that arrives while authentication
 * still runs, and destory() ending only its own service.
 */
package com.gitee.obvolix.socket.protocol.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.able.exception.ServiceException;
import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.enums.BaseKeys;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class ConnectionAuthServiceTest {

    @Rule
    public Loopback net = new Loopback();

    /** Every device that connects calls itself dev1. */
    static class Devices extends ConnectionAuthService {
        final BlockingQueue<Channel> authorized = new LinkedBlockingQueue<>();
        final BlockingQueue<Channel> closed = new LinkedBlockingQueue<>();

        Devices(String clientType) {
            super(clientType);
        }

        @Override
        protected String doAuth(Channel channel) throws ServiceException {
            // The client type given to the constructor decides whether every login is refused.
            if (getClientType().equals("refused")) {
                throw new ServiceException("unknown device");
            }
            return "dev1";
        }

        @Override
        protected void onAuthSuccess(Channel channel, String code) {
            authorized.add(channel);
        }

        @Override
        protected void onChannelClosed(Channel channel, String code) {
            closed.add(channel);
        }
    }

    /** The server pipeline's part: authenticate on connect, close on disconnect. */
    static ChannelHandler authBy(ConnectionAuthService service) {
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                service.auth(ctx.channel());
                // Passing the event on lets any later handlers in the pipeline still see it.
                ctx.fireChannelActive();
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) {
                service.close(ctx.channel());
                ctx.fireChannelInactive();
            }
        };
    }

    @Test
    public void newerLoginReplacesOlderAndCloseRemovesIt() throws Exception {
        Devices devices = new Devices("devices");
        InetSocketAddress server = net.server(p -> p.addLast(authBy(devices)));

        net.client(server, p -> { });
        Channel first = Loopback.take(devices.authorized);
        assertSame(first, devices.getChannel("dev1"));
        // A successful auth also stores the code on the channel's REMOTE_CODE attribute.
        assertEquals("dev1", first.attr(BaseKeys.REMOTE_CODE).get());

        net.client(server, p -> { });
        Channel second = Loopback.take(devices.authorized);
        // Authorizing a second channel as "dev1" closes the first one.
        assertTrue(first.closeFuture().await(5, TimeUnit.SECONDS));
        assertSame(second, devices.getChannel("dev1"));

        second.close();
        // the older channel's close never reported it: the first one reported is the newer
        assertSame(second, Loopback.take(devices.closed));
        // Closing the current channel removes its code, so the lookup returns null.
        assertNull(devices.getChannel("dev1"));
    }

    @Test
    public void failedAuthClosesChannel() throws Exception {
        Devices refused = new Devices("refused");
        Channel client = net.client(net.server(p -> p.addLast(authBy(refused))), p -> { });
        // When doAuth throws ServiceException, the server closes the channel and onAuthSuccess is
        // not called.
        assertTrue(client.closeFuture().await(5, TimeUnit.SECONDS));
        assertTrue(refused.authorized.isEmpty());
    }

    @Test
    public void channelClosedWhileAuthRunsIsNotKept() throws Exception {
        CountDownLatch authEnds = new CountDownLatch(1);
        BlockingQueue<Channel> closeCalls = new LinkedBlockingQueue<>();
        // doAuth blocks until the latch is released or 5 s pass, which leaves a window in which
        // the channel can close first.
        Devices slow = new Devices("slow") {
            @Override
            protected String doAuth(Channel channel) throws ServiceException {
                try {
                    authEnds.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new ServiceException(e.toString());
                }
                return "dev1";
            }

            @Override
            public void close(Channel channel) {
                super.close(channel);
                closeCalls.add(channel);
            }
        };
        // Closing the client at once makes the server's channelInactive call close() while doAuth
        // is still waiting on authEnds.
        net.client(net.server(p -> p.addLast(authBy(slow))), p -> { }).close();
        // the server's close() ran before auth gave the channel its code
        Channel closed = Loopback.take(closeCalls);
        // Releasing auth only after close() was seen fixes the order of the two steps.
        authEnds.countDown();
        // onChannelClosed is still reported once auth finishes, and the closed channel is not kept
        // under "dev1".
        assertSame(closed, Loopback.take(slow.closed));
        assertNull(slow.getChannel("dev1"));
    }

    @Test
    public void destroyClosesOnlyItsOwnChannelsAndEndsItsPool() throws Exception {
        // Each service gets its own server, so both channels are named "dev1" without replacing
        // each other.
        Devices ended = new Devices("ended");
        Devices kept = new Devices("kept");
        net.client(net.server(p -> p.addLast(authBy(ended))), p -> { });
        net.client(net.server(p -> p.addLast(authBy(kept))), p -> { });
        Channel endedChannel = Loopback.take(ended.authorized);
        Channel keptChannel = Loopback.take(kept.authorized);

        ended.destory();
        assertSame(endedChannel, Loopback.take(ended.closed));
        // a close that destory() asked for runs on the event loop before this task
        keptChannel.eventLoop().submit(() -> { }).await(5, TimeUnit.SECONDS);
        assertTrue(keptChannel.isOpen());
        assertSame(keptChannel, kept.getChannel("dev1"));
        // After destory(), the service's pool refuses new auth work with
        // RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> ended.auth(endedChannel));
    }
}
