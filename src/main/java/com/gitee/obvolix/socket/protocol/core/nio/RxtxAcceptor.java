/*
 * Opens one serial-port channel through Netty's RXTX transport and lets the configured handler
 * process it. Fields are set through setters first. start then fills in defaults, builds a
 * Bootstrap on an OIO event loop as the blocking RXTX channel requires, and connects to the named
 * device. A started flag blocks a second start until stop shuts the loop down and clears the flag.
 * silentStart differs only in logging a failed open instead of throwing it.
 */
package com.gitee.obvolix.socket.protocol.core.nio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.rxtx.RxtxChannel;
import io.netty.channel.rxtx.RxtxDeviceAddress;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** RXTX串口通讯程序<br>
 *
 */
public class RxtxAcceptor implements IDeviceOperator {

    /** 日志记录接口 */
    private Logger log = LoggerFactory.getLogger(getClass());

    /** 启动状态 */
    private boolean started = false;

    /** 监听的本地通信端口  */
    private String deviceAddress;

    /** 事件驱动设置 */
    private EventLoopGroup bossGroup;

    /** 服务器连接处理器 */
    private ChannelHandler bossHandler;

    /** 服务器连接选项 */
    private Map<ChannelOption<?>, Object> bossOptions;

    @Override
    public void start() throws Exception {
        // The public start rethrows any failure to open the device to the caller.
        start(true);
    }

    /** 启动设备通讯程序，连接失败时只记录日志不抛出异常 */
    public void silentStart() throws Exception {
        start(false);
    }

    /** 内部启动设备通讯方法 */
    private void start(boolean throwsException) throws Exception {
        // The check and the set happen under the lock, so of two racing callers only one passes.
        // The other gets IllegalStateException.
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
        b.channel(RxtxChannel.class);
        // Netty's Bootstrap refuses to connect without a handler, so bossHandler must be set
        // before start.
        if (bossHandler != null) {
            b.handler(bossHandler);
        }
        if (bossOptions != null) {
            for (Map.Entry<ChannelOption<?>, Object> entry : bossOptions.entrySet()) {
                // The cast is needed because the wildcard key cannot accept an Object value.
                // bossOption keeps each value matched to its option's type, but a map supplied
                // through setBossOptions is passed on as is.
                b.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }
        }

        try {
            // For a serial port, connect opens the device. sync blocks until the device is open or
            // rethrows the failure.
            b.connect(new SimpleRxtxDeviceAddress(deviceAddress)).sync();
            log.info("Rxtx acceptor listening on {}.", deviceAddress);
        } catch(Exception e) {
            log.error("Rxtx acceptor listening on {} error: {}.", deviceAddress, e.toString());
            // When silent, the failure is only logged and started stays true, so another start
            // throws IllegalStateException until stop is called.
            if (throwsException) {
                throw e;
            }
        }
    }

    @Override
    public void stop() {
        if (bossGroup != null) {
            // Shutting down and nulling the group also drops a group supplied through
            // setBossGroup. The next start then gets a fresh OioEventLoopGroup from
            // checkArguments.
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }

        started = false;
    }

    /** 初始化和校验参数。子类可重写本方法自定义参数的初始化 */
    protected void checkArguments() {
        if (bossGroup == null) {
            // Only a missing group is defaulted. A subclass override must still leave bossGroup
            // non-null before the Bootstrap is built.
            bossGroup = new OioEventLoopGroup();
        }
    }

    /**
     * 获得 监听的本地通信端口
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * 设置 监听的本地通信端口
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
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
        // The map is created on first use. Adding the same option again replaces its earlier
        // value.
        if (bossOptions == null) {
            bossOptions = new HashMap<>();
        }
        bossOptions.put(option, value);
    }

    /** toString只返回设备地址的DeviceAddress */
    private static class SimpleRxtxDeviceAddress extends RxtxDeviceAddress {

        private static final long serialVersionUID = 1L;

        public SimpleRxtxDeviceAddress(String value) {
            super(value);
        }

        @Override
        public String toString() {
            // Prints the address as the bare device name, for example COM3, wherever Netty formats
            // it.
            return value();
        }
    }
}
