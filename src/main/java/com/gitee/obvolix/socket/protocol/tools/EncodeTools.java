package com.gitee.obvolix.socket.protocol.tools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * Encoder辅助工具类.
 * 
 * <p>注意本对象非线程安全. 
 * 
 * 
 */
public class EncodeTools<C> {

	private EmbeddedChannel channel;

	/**
	 * 构造函数.
	 *
	 * @param handlers       消息处理器
	 */
	public EncodeTools(ChannelHandler... handlers) {
		this.channel = new EmbeddedChannel(handlers);
	}

	/**
	 * 编码命令.
	 * 
	 * @param cmd   命令
	 * @return      编码结果
	 */
	public ByteBuf encode(C cmd) {
		// Returns the first outbound message, or null if none was produced. Any further outbound
		// messages stay queued and are returned by later encode calls.
		channel.writeOutbound(cmd);
		return channel.readOutbound();
	}

	/**
	 * 获取附加属性操作句柄.
	 * 
	 * @param key    key
	 * @param <T>    属性值类型
	 * @return       操作句柄
	 */
	public <T> Attribute<T> attr(AttributeKey<T> key) {
		return channel.attr(key);
	}

}
