/*
 * Tests RxtxAcceptor against two linked pseudo-terminals made by socat, with the acceptor on the
 * "device" end and the test reading and writing the "peer" end. The class hooks create a temporary
 * directory, point RXTX's port list at the device link, start socat and wait for both links to
 * appear. The links are shared by every test. One test sends a length-prefixed frame and reads
 * back the echoed frame. The other checks that a missing device makes start() throw while
 * silentStart() does not.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.gitee.obvolix.socket.protocol.Loopback;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;
import com.gitee.obvolix.socket.protocol.core.handler.TypedChannelInboundHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import gnu.io.NoSuchPortException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The serial device's stand-in is a pseudo-terminal pair made by socat: the acceptor opens one end, the test the other. */
public class RxtxAcceptorTest {

    /**
     * Holds the "device" and "peer" links; set once in startSocat and read by both tests.
     */
    private static Path dir;
    private static Process socat;

    @BeforeClass
    public static void startSocat() throws Exception {
        // A failed assumption skips the whole class, and socat then stays null.
        assumeFalse("rxtx-rebundled carries no native library for aarch64", "aarch64".equals(System.getProperty("os.arch")));
        dir = Files.createTempDirectory("rxtx");
        // RXTX lists only these ports; set before gnu.io is first used
        System.setProperty("gnu.io.rxtx.SerialPorts", dir.resolve("device").toString());
        // raw and echo=0 pass bytes through unchanged and keep written bytes from coming back to
        // the writer; link= puts each end at a fixed path inside dir.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("device"),
                "pty,raw,echo=0,link=" + dir.resolve("peer")).inheritIO().start();
        // Polls at most 500 times at 10 ms, about 5 s; if the links never appear, the loop just
        // ends and the tests fail when they open them.
        for (int i = 0; i < 500 && !(Files.exists(dir.resolve("device")) && Files.exists(dir.resolve("peer"))); i++) {
            Thread.sleep(10);
        }
    }

    @AfterClass
    public static void stopSocat() throws Exception {
        // Guards the skipped case, where startSocat returned before starting socat.
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
            dir.toFile().delete();
        }
    }

    @Test
    public void answersFramedMessageOnDevice() throws Exception {
        // Captures the channel the acceptor opens, so the test can wait for stop() to close it.
        AtomicReference<Channel> channel = new AtomicReference<>();
        RxtxAcceptor acceptor = new RxtxAcceptor();
        acceptor.setDeviceAddress(dir.resolve("device").toString());
        acceptor.setBossHandler(Loopback.pipeline(ch -> {
            channel.set(ch);
            // The codec pair frames text as a 4-digit length and then the text, so "0004ping"
            // decodes to "ping" and "ECHO ping" encodes to "0009ECHO ping".
            ch.pipeline().addLast(new FixedStringDecoder(UTF_8, 4), new FixedStringEncoder(UTF_8, 4, false),
                    new TypedChannelInboundHandler<String>() {
                        @Override
                        protected void messageReceived(ChannelHandlerContext ctx, String message) {
                            ctx.writeAndFlush("ECHO " + message);
                        }
                    });
        }));
        acceptor.start();
        // The peer link is opened twice, once for reading and once for writing.
        try (InputStream in = new FileInputStream(dir.resolve("peer").toFile());
                OutputStream out = new FileOutputStream(dir.resolve("peer").toFile())) {
            // the read waits on its own thread, so the test cannot hang on it
            FutureTask<String> answer = new FutureTask<>(() -> {
                // 13 bytes is the 4-digit prefix "0009" plus the 9 characters of "ECHO ping".
                byte[] bytes = new byte[13];
                for (int n = 0; n < bytes.length; ) {
                    // A read may return fewer bytes than asked, so the loop adds them up until the
                    // buffer is full.
                    n += in.read(bytes, n, bytes.length - n);
                }
                return new String(bytes, UTF_8);
            });
            new Thread(answer).start();
            out.write("0004ping".getBytes(UTF_8));
            out.flush();
            // The timed get throws TimeoutException if no full answer arrives within 10 s.
            assertEquals("0009ECHO ping", answer.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally releases the port even when the assertion fails.
            acceptor.stop();
        }
        // stop() must also close the device channel that was opened for the pipeline.
        assertTrue(channel.get().closeFuture().await(10, TimeUnit.SECONDS));
    }

    @Test
    public void missingDeviceFailsStartButNotSilentStart() throws Exception {
        RxtxAcceptor acceptor = new RxtxAcceptor();
        acceptor.setDeviceAddress(dir.resolve("none").toString());
        acceptor.setBossHandler(Loopback.pipeline(ch -> { }));
        // Against a missing device, silentStart() returns without throwing, and stop() after it is
        // allowed.
        acceptor.silentStart();
        acceptor.stop();
        // start() reports the same missing device as NoSuchPortException, and stop() after that
        // failed start must not throw either.
        assertThrows(NoSuchPortException.class, acceptor::start);
        acceptor.stop();
    }
}
