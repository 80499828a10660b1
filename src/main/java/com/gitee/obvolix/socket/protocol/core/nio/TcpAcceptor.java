/*
 * Runs a TCP server. start assembles a ServerBootstrap from the fields set beforehand, binds it to
 * localAddress and returns once the port is listening. The boss group with bossHandler and
 * bossOptions serves the listening socket. The worker group, workerHandler and workerOptions apply
 * to every accepted connection. A disabled acceptor makes start a no-op. A started flag blocks a
 * second start until stop has shut down both loops, closed any Closeable handlers and cleared the
 * flag.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import com.gitee.obvolix.socket.protocol.utils.IpUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** TCP服务器程序<br>
 *
 */
public class TcpAcceptor implements IDeviceOperator {

    /** 日志记录接口 */
    private Logger log = LoggerFactory.getLogger(getClass());

    /** 是否启用 */
    private boolean enabled = true;

    /** 启动状态 */
    private boolean started = false;

    /** 监听的本地通信端口  */
    private SocketAddress localAddress;

    /** 事件驱动设置 */
    private EventLoopGroup bossGroup;

    /** 事件驱动设置 */
    private EventLoopGroup workerGroup;

    /** 服务器连接处理器 */
    private ChannelHandler bossHandler;

    /** 客户端连接处理器 */
    private ChannelHandler workerHandler;

    /** 服务器连接选项 */
    private Map<ChannelOption<?>, Object> bossOptions;

    /** 客户端连接选项 */
    private Map<ChannelOption<?>, Object> workerOptions;

    @Override
    public void start() throws Exception {
        // A disabled acceptor returns without setting started, so enabling it later still allows a
        // normal start.
        if (!enabled) {
            return;
        }
        // The check and the set happen under the lock, which stops two concurrent starts. The
        // second caller throws IllegalStateException.
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("Acceptor was started.");
            } else {
                started = true;
            }
        }

        // 初始化和检查参数
        checkArguments();

        ServerBootstrap b = new ServerBootstrap();
        // The boss group accepts connections and hands each new child channel to the worker group.
        b.group(bossGroup, workerGroup);
        b.channel(NioServerSocketChannel.class);
        if (bossHandler != null) {
            b.handler(bossHandler);
        }
        // ServerBootstrap refuses to bind without a child handler, so workerHandler must be set
        // before start.
        if (workerHandler != null) {
            b.childHandler(workerHandler);
        }
        if (bossOptions != null) {
            for (Map.Entry<ChannelOption<?>, Object> entry : bossOptions.entrySet()) {
                // The cast lets a wildcard-keyed entry reach option. For example,
                // bossOption(ChannelOption.SO_BACKLOG, 128) ends up here and affects only the
                // listening socket.
                b.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }
        }
        if (workerOptions != null) {
            for (Map.Entry<ChannelOption<?>, Object> entry : workerOptions.entrySet()) {
                // Child options such as SO_KEEPALIVE, added through workerOption, are applied to
                // each accepted socket.
                b.childOption((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }
        }

        // 绑定socket地址
        String address = IpUtils.toString(localAddress);
        // sync blocks until the port is bound and rethrows a bind failure such as an address
        // already in use. After a failure, started stays true until stop.
        b.bind(localAddress).sync();
        log.info("TCP acceptor listening on {}.", address);
    }

    @Override
    public void stop() {
        if (workerGroup != null) {
            // Workers are stopped before the boss group. shutdownGracefully does not wait, so the
            // loops may still be finishing when stop returns.
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        // Each Closeable handler is closed. An IOException is only logged, and the rest of stop
        // still runs.
        if (bossHandler instanceof Closeable) {
            try {
                ((Closeable) bossHandler).close();
            } catch (IOException e) {
                log.error("Failed to execute {}.close()", bossHandler.getClass().getSimpleName(), e);
            }
        }
        if (workerHandler instanceof Closeable) {
            try {
                ((Closeable) workerHandler).close();
            } catch (IOException e) {
                log.error("Failed to execute {}.close()", workerHandler.getClass().getSimpleName(), e);
            }
        }

        // Cleared last so that start can run again. checkArguments will then create new groups,
        // because both fields were set to null.
        started = false;
    }

    /** 初始化和校验参数。子类可重写本方法自定义参数的初始化 */
    protected void checkArguments() {
        // Only missing groups are created, so groups injected through the setters are used as
        // given. An overriding subclass must leave both non-null.
        if (bossGroup == null) {
            bossGroup = new NioEventLoopGroup();
        }
        if (workerGroup == null) {
            workerGroup = new NioEventLoopGroup();
        }
    }

    /**
     * 获得 是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置 是否启用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 获得 监听的本地通信端口
     */
    public SocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * 设置 监听的本地通信端口
     */
    public void setLocalAddress(SocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * 获得 事件驱动设置
     */
    public EventLoopGroup getBossGroup() {
        return bossGroup;
    }

    /**
     * 设置 事件驱动设置
     */
    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup = bossGroup;
    }

    /**
     * 获得 事件驱动设置
     */
    public EventLoopGroup getWorkerGroup() {
        return workerGroup;
    }

    /**
     * 设置 事件驱动设置
     */
    public void setWorkerGroup(EventLoopGroup workerGroup) {
        this.workerGroup = workerGroup;
    }

    /**
     * 获得 服务器连接处理器
     */
    public ChannelHandler getBossHandler() {
        return bossHandler;
    }

    /**
     * 设置 服务器连接处理器
     */
    public void setBossHandler(ChannelHandler bossHandler) {
        this.bossHandler = bossHandler;
    }

    /**
     * 获得 客户端连接处理器
     */
    public ChannelHandler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * 设置 客户端连接处理器
     */
    public void setWorkerHandler(ChannelHandler workerHandler) {
        this.workerHandler = workerHandler;
    }

    /**
     * 获得 服务器连接选项
     */
    public Map<ChannelOption<?>, Object> getBossOptions() {
        return bossOptions;
    }

    /**
     * 设置 服务器连接选项
     */
    public void setBossOptions(Map<ChannelOption<?>, Object> bossOptions) {
        this.bossOptions = bossOptions;
    }

    /**
     * 增加服务器连接选项
     */
    public <T> void bossOption(ChannelOption<T> option, T value) {
        if (bossOptions == null) {
            bossOptions = new HashMap<>();
        }
        bossOptions.put(option, value);
    }

    /**
     * 获得 客户端连接选项
     */
    public Map<ChannelOption<?>, Object> getWorkerOptions() {
        return workerOptions;
    }

    /**
     * 设置 客户端连接选项
     */
    public void setWorkerOptions(Map<ChannelOption<?>, Object> workerOptions) {
        this.workerOptions = workerOptions;
    }

    /**
     * 增加客户端连接选项
     */
    public <T> void workerOption(ChannelOption<T> option, T value) {
        // The map is created lazily, and adding the same option twice keeps the last value.
        if (workerOptions == null) {
            workerOptions = new HashMap<>();
        }
        workerOptions.put(option, value);
    }
}
