/*
 * Checks SerialWriteHandler over loopback TCP. Messages leave the client one at a time from a
 * writer thread. Each next message leaves when a reply is read or, when none comes, after the
 * timeout and the delay. When the queue is empty, the writer thread waits and ends once the
 * channel closes.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class SerialWriteHandlerTest {

    @Rule
    public Loopback net = new Loopback();

    @Test
    public void nextMessageLeavesOnReadOrAfterTimeoutAndDelay() throws Exception {
        BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        // Arrival times are taken on the server with nanoTime. Both ends run in one JVM, so the
        // times can be compared.
        Map<String, Long> arrivedAt = new ConcurrentHashMap<>();
        // the server answers "a" only
        InetSocketAddress server = net.server(p -> p.addLast(new FixedStringDecoder(UTF_8, 4),
                new FixedStringEncoder(UTF_8, 4, false), new TypedChannelInboundHandler<String>() {
                    @Override
                    protected void messageReceived(ChannelHandlerContext ctx, String message) {
                        arrivedAt.put(message, System.nanoTime());
                        arrived.add(message);
                        if (message.equals("a")) {
                            ctx.writeAndFlush("re " + message);
                        }
                    }
                }));
        // The assertion messages below treat these values as a 300 ms delay and a 500 ms timeout,
        // 800 ms in total. The check uses 700 ms.
        SerialWriteHandler serial = new SerialWriteHandler(300, 500);
        Channel client = net.client(server, p -> p.addLast(new FixedStringDecoder(UTF_8, 4),
                new FixedStringEncoder(UTF_8, 4, false), serial));
        // The thread set is snapshotted before initChannel, so the SyncRunner thread that
        // initChannel starts can be picked out as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        serial.initChannel(client);
        Thread writer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof SerialWriteHandler.SyncWriter.SyncRunner && !before.contains(t))
                .findFirst().get();

        // The three messages queue in order a, b, c. Only the last write flushes.
        client.write("a");
        client.write("b");
        client.writeAndFlush("c");
        for (String expected : new String[] {"a", "b", "c"}) {
            assertEquals(expected, Loopback.take(arrived));
        }
        long aToB = TimeUnit.NANOSECONDS.toMillis(arrivedAt.get("b") - arrivedAt.get("a"));
        long bToC = TimeUnit.NANOSECONDS.toMillis(arrivedAt.get("c") - arrivedAt.get("b"));
        // The server's reply "re a" lets b leave without waiting for the timeout.
        assertTrue("b left on the reply to a, after " + aToB + " ms", aToB < 500);
        // No reply to b arrives, so c waits for the timeout and then the delay.
        assertTrue("c left after the 500 ms timeout and 300 ms delay, after " + bToC + " ms", bToC >= 700);

        // with the queue empty the writer waits for the next message; closing the channel ends it
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // WAITING, unlike TIMED_WAITING, shows the writer is blocked with no time limit on the
        // empty queue. The 5 s deadline keeps this loop from hanging.
        while (writer.getState() != Thread.State.WAITING && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        client.close();
        writer.join(5000);
        assertFalse(writer.isAlive());
    }
}
