/*
 * Listens for UDP datagrams. start builds a Bootstrap with one NIO datagram channel, binds it to
 * localAddress and blocks until bound. UDP accepts no connections, so that single channel and its
 * bossHandler receive every datagram, and bossOptions apply to that one socket. A started flag,
 * checked under a lock, refuses a second start until stop shuts the group down and clears the
 * flag.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import com.gitee.obvolix.socket.protocol.utils.IpUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** UDP监听程序<br>
 *
 */
public class UdpAcceptor implements IDeviceOperator {

    /** 日志记录接口 */
    private Logger log = LoggerFactory.getLogger(getClass());

    /** 启动状态 */
    private boolean started = false;

    /** 监听的本地通信端口  */
    private SocketAddress localAddress;

    /** 事件驱动设置 */
    private EventLoopGroup bossGroup;

    /** 服务器连接处理器 */
    private ChannelHandler bossHandler;

    /** 服务器连接选项 */
    private Map<ChannelOption<?>, Object> bossOptions;

    @Override
    public void start() throws Exception {
        // Only the first caller sets started. A concurrent or repeated start gets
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
        b.group(bossGroup);
        b.channel(NioDatagramChannel.class);
        if (bossHandler != null) {
            // Bootstrap needs a handler before binding, so bossHandler must be set before start.
            b.handler(bossHandler);
        }
        if (bossOptions != null) {
            for (Map.Entry<ChannelOption<?>, Object> entry : bossOptions.entrySet()) {
                // The cast passes wildcard-keyed entries to option. For example,
                // bossOption(ChannelOption.SO_BROADCAST, true) ends up on the datagram socket.
                b.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }
        }

        // 绑定socket地址
        String address = IpUtils.toString(localAddress);
        // sync waits for the bind and rethrows a failure such as the port already in use. After a
        // failure, started stays true.
        b.bind(localAddress).sync();
        log.info("UDP acceptor listening on {}.", address);
    }

    @Override
    public void stop() {
        if (bossGroup != null) {
            // Nulling the group lets the next start create a fresh one in checkArguments, and it
            // also discards a group given through setBossGroup.
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }

        started = false;
    }

    /** 初始化和校验参数。子类可重写本方法自定义参数的初始化 */
    protected void checkArguments() {
        // Only a missing group is defaulted. A subclass override must still leave bossGroup
        // non-null.
        if (bossGroup == null) {
            bossGroup = new NioEventLoopGroup();
        }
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
        // The map is created on first use, and the same option added twice keeps the last value.
        if (bossOptions == null) {
            bossOptions = new HashMap<>();
        }
        bossOptions.put(option, value);
    }
}
