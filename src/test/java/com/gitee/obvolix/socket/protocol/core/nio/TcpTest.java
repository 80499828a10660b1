/*
 * Tests TcpAcceptor through the Loopback rule. In the first test the acceptor is bound, and a
 * client using the same length-prefix codec sends "hi" and receives "ECHO hi". The test then
 * checks that stop() closes the worker handler, because it is Closeable. In the second test an
 * acceptor with enabled false is pointed at a port already in use, and start() is called twice.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.Loopback.Inbox;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;
import com.gitee.obvolix.socket.protocol.core.handler.TypedChannelInboundHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;

public class TcpTest {

    @Rule
    public Loopback net = new Loopback();

    /** The caller's worker pipeline; closed by the acceptor's stop(). */
    static class EchoWorker extends ChannelInitializer<Channel> implements Closeable {
        /**
         * Set only by close(); the test reads it after stop() to see that the acceptor closed the
         * handler.
         */
        final AtomicBoolean closed = new AtomicBoolean();

        @Override
        protected void initChannel(Channel ch) {
            // "hi" arrives as "0002hi", and the reply "ECHO hi" goes out as "0007ECHO hi".
            ch.pipeline().addLast(new FixedStringDecoder(UTF_8, 4), new FixedStringEncoder(UTF_8, 4, false),
                    new TypedChannelInboundHandler<String>() {
                        @Override
                        protected void messageReceived(ChannelHandlerContext ctx, String message) {
                            ctx.writeAndFlush("ECHO " + message);
                        }
                    });
        }

        @Override
        public void close() {
            closed.set(true);
        }
    }

    @Test
    public void serverAnswersClientAndClosesHandlerOnStop() throws Exception {
        TcpAcceptor acceptor = new TcpAcceptor();
        EchoWorker worker = new EchoWorker();
        acceptor.setWorkerHandler(worker);
        InetSocketAddress address = net.listen(acceptor);
        // The acceptor is already started by listen, so a second start() is refused.
        assertThrows(IllegalStateException.class, acceptor::start);

        Inbox inbox = new Inbox();
        // The client uses the same codec pair and ends its pipeline with inbox, which collects the
        // decoded replies.
        Channel client = net.client(address, p -> p.addLast(
                new FixedStringDecoder(UTF_8, 4), new FixedStringEncoder(UTF_8, 4, false), inbox));
        client.writeAndFlush("hi");
        assertEquals("ECHO hi", inbox.take());

        acceptor.stop();
        assertTrue(worker.closed.get());
    }

    @Test
    public void disabledAcceptorDoesNotBind() throws Exception {
        // Port 0 lets the system choose a free port, and keeping the socket open keeps that port
        // taken for the rest of the test.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpAcceptor acceptor = new TcpAcceptor();
            acceptor.setEnabled(false);
            acceptor.setLocalAddress(taken.getLocalSocketAddress());
            // binding the taken port would throw; a disabled acceptor is not marked started either
            acceptor.start();
            // The second call is what checks the started flag: if the first call had set it, this
            // call would throw IllegalStateException, as in the test above.
            acceptor.start();
        }
    }
}
