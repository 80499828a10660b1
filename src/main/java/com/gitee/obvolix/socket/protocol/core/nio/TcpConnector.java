/*
 * Makes one outgoing TCP connection. start builds a Bootstrap on an NIO group with the configured
 * handler and options, connects to remoteAddress, optionally from a fixed localAddress, and blocks
 * until connected. A started flag, checked under a lock, rejects a second start until stop shuts
 * the group down, closes a Closeable handler and clears the flag. The addresses and options are
 * read only by start, so later changes take effect on the next start.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import com.gitee.obvolix.socket.protocol.utils.IpUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** TCP连接客户端<br>
 *
 */
public class TcpConnector implements IDeviceOperator {

    /** 日志记录接口 */
    private Logger log = LoggerFactory.getLogger(getClass());

    /** 启动状态 */
    private boolean started = false;

    /** 连接的远端地址 */
    private SocketAddress remoteAddress;

    /** 本地通信地址  */
    private SocketAddress localAddress;

    /** 事件驱动设置 */
    private EventLoopGroup group;

    /** 连接处理器 */
    private ChannelHandler handler;

    /** 连接选项 */
    private Map<ChannelOption<?>, Object> options;

    @Override
    public void start() throws Exception {
        // Under the lock, only one caller can flip started. A repeated or concurrent start throws
        // IllegalStateException.
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("Acceptor was started.");
            } else {
                started = true;
            }
        }

        // 初始化和检查参数
        checkArguments();

        Bootstrap b = new Bootstrap();
        b.group(group);
        b.channel(NioSocketChannel.class);
        if (handler != null) {
            // Netty's Bootstrap will not connect without a handler, so one must be set before
            // start.
            b.handler(handler);
        }
        if (options != null) {
            for (Map.Entry<ChannelOption<?>, Object> entry : options.entrySet()) {
                // The cast is required because of the wildcard key. workerOption keeps each value
                // of its option's type, for example
                // workerOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000).
                b.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }
        }

        // 连接远端地址
        ChannelFuture future = b.connect(remoteAddress, localAddress).sync();
        // The sync above blocks until the connection is made or rethrows its failure. After a
        // failure, started stays true until stop.
        Channel channel = future.channel();
        // The addresses come from the live channel, so the log shows a system-chosen local port
        // even when localAddress is null.
        String remote = IpUtils.toString(channel.remoteAddress());
        String local = IpUtils.toString(channel.localAddress());
        log.info("TCP connected to {}, local address {}.", remote, local);
    }

    @Override
    public void stop() {
        if (group != null) {
            // Nulling the group makes the next start build a new one, and it also drops any group
            // passed to setGroup.
            group.shutdownGracefully();
            group = null;
        }
        // A Closeable handler is closed after the loop shutdown has been requested. An IOException
        // is only logged.
        if (handler instanceof Closeable) {
            try {
                ((Closeable) handler).close();
            } catch (IOException e) {
                log.error("Failed to execute {}.close()", handler.getClass().getSimpleName(), e);
            }
        }

        started = false;
    }

    /** 初始化和校验参数。子类可重写本方法自定义参数的初始化 */
    protected void checkArguments() {
        // A default group is created only when none was injected. An overriding subclass must
        // leave group non-null.
        if (group == null) {
            group = new NioEventLoopGroup();
        }
    }

    /**
     * 获得 连接的远端地址
     */
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * 设置 连接的远端地址
     */
    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * 获得 本地通信地址
     */
    public SocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * 设置 本地通信地址
     */
    public void setLocalAddress(SocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * 获得 事件驱动设置
     */
    public EventLoopGroup getGroup() {
        return group;
    }

    /**
     * 设置 事件驱动设置
     */
    public void setGroup(EventLoopGroup group) {
        this.group = group;
    }

    /**
     * 获得 连接处理器
     */
    public ChannelHandler getHandler() {
        return handler;
    }

    /**
     * 设置 连接处理器
     */
    public void setHandler(ChannelHandler handler) {
        this.handler = handler;
    }

    /**
     * 获得 连接选项
     */
    public Map<ChannelOption<?>, Object> getOptions() {
        return options;
    }

    /**
     * 设置 连接选项
     */
    public void setOptions(Map<ChannelOption<?>, Object> options) {
        this.options = options;
    }

    /**
     * 增加连接选项
     */
    public <T> void workerOption(ChannelOption<T> option, T value) {
        // The map is created on first use, and re-adding an option replaces its value.
        if (options == null) {
            options = new HashMap<>();
        }
        options.put(option, value);
    }
}
