package com.gitee.obvolix.socket.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;

import com.gitee.obvolix.socket.protocol.core.handler.TypedChannelInboundHandler;
import com.gitee.obvolix.socket.protocol.core.nio.IDeviceOperator;
import com.gitee.obvolix.socket.protocol.core.nio.TcpAcceptor;
import com.gitee.obvolix.socket.protocol.core.nio.TcpConnector;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;

/** Test rule: acceptors and connectors on 127.0.0.1, stopped after each test. */
public class Loopback extends ExternalResource {

    private final List<IDeviceOperator> started = new ArrayList<>();

    public <T extends IDeviceOperator> T start(T operator) throws Exception {
        operator.start();
        started.add(operator);
        return operator;
    }

    /** Starts the acceptor on 127.0.0.1 at a free port and returns the address it listens on. */
    public InetSocketAddress listen(TcpAcceptor acceptor) throws Exception {
        AtomicReference<Channel> listening = new AtomicReference<>();
        acceptor.setLocalAddress(new InetSocketAddress("127.0.0.1", 0));
        acceptor.setBossHandler(capture(listening));
        start(acceptor);
        return (InetSocketAddress) listening.get().localAddress();
    }

    /** A TCP server whose accepted channels get the setup. */
    public InetSocketAddress server(Consumer<ChannelPipeline> setup) throws Exception {
        TcpAcceptor acceptor = new TcpAcceptor();
        acceptor.setWorkerHandler(pipeline(ch -> setup.accept(ch.pipeline())));
        return listen(acceptor);
    }

    /** A connected TCP client channel with the setup. */
    public Channel client(SocketAddress server, Consumer<ChannelPipeline> setup) throws Exception {
        AtomicReference<Channel> channel = new AtomicReference<>();
        TcpConnector connector = new TcpConnector();
        connector.setRemoteAddress(server);
        connector.setHandler(pipeline(ch -> {
            channel.set(ch);
            setup.accept(ch.pipeline());
        }));
        start(connector);
        return channel.get();
    }

    @Override
    protected void after() {
        for (IDeviceOperator operator : started) {
            try {
                operator.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static ChannelInitializer<Channel> pipeline(Consumer<Channel> setup) {
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                setup.accept(ch);
            }
        };
    }

    /** Keeps the channel that the handler is added to. */
    public static ChannelHandler capture(AtomicReference<Channel> channel) {
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void handlerAdded(ChannelHandlerContext ctx) {
                channel.set(ctx.channel());
            }
        };
    }

    /** Takes the next element, failing when none comes within 5 s. */
    public static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T element = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing within 5 s", element);
        return element;
    }

    /**
     * Runs the call on its own thread and returns once the thread waits with a time-out (or the
     * call is done), so that a reply sent afterwards cannot arrive before the wait began.
     */
    public static <T> FutureTask<T> waiting(Callable<T> call) throws InterruptedException {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        while (thread.getState() != Thread.State.TIMED_WAITING && !task.isDone()) {
            Thread.sleep(5);
        }
        return task;
    }

    /** Collects every message that reaches it, as text. */
    public static class Inbox extends TypedChannelInboundHandler<Object> {

        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        protected void messageReceived(ChannelHandlerContext ctx, Object message) {
            Object data = message instanceof ByteBufHolder ? ((ByteBufHolder) message).content() : message;
            messages.add(data instanceof ByteBuf ? ((ByteBuf) data).toString(UTF_8) : String.valueOf(data));
        }

        public String take() throws InterruptedException {
            return Loopback.take(messages);
        }

        public boolean isEmpty() {
            return messages.isEmpty();
        }
    }
}
