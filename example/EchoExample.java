/*
 * Runs a TCP echo server and client in one process on 127.0.0.1. Both ends frame text with
 * FixedStringDecoder and FixedStringEncoder using a 4-digit byte-length header. The server
 * registers each connection with a ConnectionAuthService when it opens and releases it when it
 * closes, and answers every text with "ECHO " prepended, running on a pool off the event loop. The
 * client sends each command-line argument in turn and blocks in WaitResultHandler.await for up to
 * 3 s, printing the reply or the time-out. Both ends are stopped in a finally block before the
 * process exits.
 */
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringDecoder;
import com.gitee.obvolix.socket.protocol.core.codec.FixedStringEncoder;
import com.gitee.obvolix.socket.protocol.core.handler.AsyncChannelInboundHandler;
import com.gitee.obvolix.socket.protocol.core.handler.StringLoggingHandler;
import com.gitee.obvolix.socket.protocol.core.handler.WaitResultHandler;
import com.gitee.obvolix.socket.protocol.core.nio.TcpAcceptor;
import com.gitee.obvolix.socket.protocol.core.nio.TcpConnector;
import com.gitee.obvolix.socket.protocol.core.service.ConnectionAuthService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.logging.LogLevel;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 回显示例: TcpAcceptor 回答 TcpConnector 发出的每一条文本<br>
 * 每个命令行参数作为一条报文发出, 打印 "参数 -> 回答"<br>
 * 端口默认为9000, 可用 -Decho.port=端口 修改
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads the echo.port system property and falls back to 9000 when it is
        // unset or not an integer. The server and the client share this one address.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.getInteger("echo.port", 9000));

        // Each connection is authenticated; its code is the remote address.
        ConnectionAuthService auth = new ConnectionAuthService("echo-client") { };
        TcpAcceptor server = new TcpAcceptor();
        server.setLocalAddress(address);
        // Runs for every accepted channel. StringLoggingHandler sits ahead of the decoder, so it
        // sees the framed bytes rather than decoded text.
        server.setWorkerHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(new StringLoggingHandler(LogLevel.INFO), new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) {
                        // Registration happens before the event is passed on, so handlers further
                        // down only see a channel that is already registered.
                        auth.auth(ctx.channel());
                        // Without this call, handlers after this adapter would never receive
                        // channelActive.
                        ctx.fireChannelActive();
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) {
                        // Pairs with auth.auth above, so the service drops the channel when it
                        // disconnects.
                        auth.close(ctx.channel());
                        ctx.fireChannelInactive();
                    }
                });
                ch.pipeline().addLast(new FixedStringDecoder("UTF-8", 4), new FixedStringEncoder("UTF-8", 4, false));
                // The argument is the pool size. The handler test shows that a pool of one
                // finishes each message before it starts the next. With two threads, two messages
                // can be handled at the same time.
                ch.pipeline().addLast(new AsyncChannelInboundHandler<String>(2) {
                    @Override
                    protected void messageReceived(ChannelHandlerContext ctx, String text) {
                        // The write starts at this context and goes out through the encoder. For
                        // example, "hi" becomes the frame for "ECHO hi".
                        ctx.writeAndFlush("ECHO " + text);
                    }
                });
            }
        });

        // One handler instance is both added to the pipeline and given the channel through
        // initChannel. await later looks up replies for that same channel.
        WaitResultHandler waits = new WaitResultHandler();
        // The initializer runs on Netty's thread, and main reads the channel after client.start()
        // returns, as Loopback.client also does.
        AtomicReference<Channel> channel = new AtomicReference<>();
        TcpConnector client = new TcpConnector();
        client.setRemoteAddress(address);
        client.setHandler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                ch.pipeline().addLast(new FixedStringDecoder("UTF-8", 4), new FixedStringEncoder("UTF-8", 4, false), waits);
                waits.initChannel(ch);
                channel.set(ch);
            }
        });

        // The server starts first, so a listener is bound before the client connects.
        server.start();
        client.start();
        try {
            for (String argument : args) {
                channel.get().writeAndFlush(argument);
                try {
                    // Blocks for at most 3000 ms for a String decoded on this channel. For
                    // example, the argument "hi" prints "hi -> ECHO hi".
                    System.out.println(argument + " -> " + waits.await(channel.get(), String.class, 3000));
                } catch (TimeoutException e) {
                    // An empty text is sent as a zero-length frame, which the server's decoder drops.
                    System.out.println(argument + " -> no reply (" + e.getMessage() + ")");
                }
            }
        } finally {
            // The finally block stops both ends even when a wait fails with something other than a
            // time-out, such as an interrupt.
            client.stop();
            server.stop();
        }
        // The handler and auth pools run on threads that stop() does not end.
        System.exit(0);
    }
}
