/*
 * Opens a Netty datagram channel to a configured remote address, optionally bound to a local
 * address. The setters and workerOption must be called before start, which reads the group,
 * handler and options once. If no group is given, start creates one, applies the handler and
 * options, and blocks until the connect completes. stop shuts down the group and clears the
 * started flag, so start can run again with a new group.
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
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Udp连接器.
 * 
 * 
 */
public class UdpConnector implements IDeviceOperator {

	/** log */
	private Logger log = LoggerFactory.getLogger(getClass());
	/** flag */
	private boolean started = false;
	/** 远程地址 */
	private SocketAddress remoteAddress;
	/** 本地地址, 可为null */
	private SocketAddress localAddress;
	/** 设定group */
	private EventLoopGroup group;
	/** 设定handler */
	private ChannelHandler handler;
	/** 设定options */
	private Map<ChannelOption<?>, Object> options;

	@Override
	public void start() throws Exception {
		// The check and set of the flag are atomic, so a second or concurrent start throws. The
		// flag is set before setup, so if a later step throws it stays true until stop.
		synchronized (this) {
			if (started) {
				throw new IllegalStateException("Acceptor was started.");
			}
			started = true;
		}

		// This must run before b.group, because a null group would reach the bootstrap.
		this.checkArguments();

		Bootstrap b = new Bootstrap();
		b.group(group);
		b.channel(NioDatagramChannel.class);
		if (handler != null) {
			b.handler(handler);
		}
		if (options != null) {
			for (Map.Entry<ChannelOption<?>, Object> entry : options.entrySet()) {
				// The cast lets the untyped map value through; workerOption is what keeps each
				// key's type and value matched.
				b.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
			}
		}

		// 连接远程地址并等待完成
		ChannelFuture future = b.connect(remoteAddress, localAddress).sync();
		// For a datagram channel, connect fixes the peer, so remoteAddress() here gives the
		// configured remote address.
		Channel channel = future.channel();
		String remote = IpUtils.toString(channel.remoteAddress());
		String local = IpUtils.toString(channel.localAddress());
		log.info("TCP connected to {}, local address {}.", remote, local);
	}

	@Override
	public void stop() {
		if (group != null) {
			// This also shuts down a group passed to setGroup. Clearing the field makes the next
			// start build a fresh group through checkArguments.
			group.shutdownGracefully();
			group = null;
		}
		started = false;
	}

	/** 校验设置属性 */
	protected void checkArguments() {
		// A group from setGroup is kept; a new one is made only when none was set.
		if (group == null) {
			group = new NioEventLoopGroup();
		}
	}

	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	public EventLoopGroup getGroup() {
		return group;
	}

	public void setGroup(EventLoopGroup group) {
		this.group = group;
	}

	public ChannelHandler getHandler() {
		return handler;
	}

	public void setHandler(ChannelHandler handler) {
		this.handler = handler;
	}

	public Map<ChannelOption<?>, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<ChannelOption<?>, Object> options) {
		this.options = options;
	}

	/**
	 * 设定worker选项.
	 * 
	 * @param option      选项
	 * @param value       值
	 * @param <T>         类型
	 */
	public <T> void workerOption(ChannelOption<T> option, T value) {
		// The map is created on the first option, so options stays null until an option is set and
		// start then skips the option loop.
		if (options == null) {
			options = new HashMap<ChannelOption<?>, Object>();
		}
		options.put(option, value);
	}

}
