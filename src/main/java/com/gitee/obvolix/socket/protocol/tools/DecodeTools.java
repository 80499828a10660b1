package com.gitee.obvolix.socket.protocol.tools;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Decoder辅助工具类.
 * 
 * <p>注意本对象非线程安全. 
 * 
 * 
 */
public class DecodeTools {

	private EmbeddedChannel channel;

	/**
	 * 构造函数.
	 *
	 * @param handlers       消息处理器
	 */
	public DecodeTools(ChannelHandler... handlers) {
		// The handlers run inside an EmbeddedChannel, so decoding happens synchronously on the
		// caller's thread.
		this.channel = new EmbeddedChannel(handlers);
	}

	/**
	 * 解析数据.
	 * 
	 * @param buf    消息缓冲区
	 * @param <T>    命令类型
	 * @return       解析对象或null
	 */
	public <T> T decode(ByteBuf buf) {
		// Only the first decoded message is returned and the rest are cleared. The result is null
		// when the handlers produced nothing from this input.
		channel.writeInbound(buf);
		@SuppressWarnings("unchecked")
		T msg = (T) channel.readInbound();
		channel.inboundMessages().clear();
		return msg;
	}

	/**
	 * 解析数据.
	 * 
	 * @param bytes    节点数组
	 * @param <T>      命令类型
	 * @return         解析对象或null
	 */
	public <T> T decode(byte[] bytes) {
		return this.decode(ByteUtils.wrap(bytes));
	}

	/**
	 * 解析缓存结果.
	 * 
	 * @param buf      消息缓冲区
	 * @param <T>      命令类型
	 * @return         结果列表
	 */
	public <T> List<T> decodeAll(ByteBuf buf) {
		// Returns every message produced so far, in arrival order, or an empty list when there are
		// none.
		channel.writeInbound(buf);
		Queue<Object> queue = channel.inboundMessages();
		List<T> list = new ArrayList<T>();
		while (queue.isEmpty() == false) {
			@SuppressWarnings("unchecked")
			T msg = (T) queue.poll();
			list.add(msg);
		}
		return list;
	}

	/**
	 * 解析缓存结果.
	 * 
	 * @param bytes    节点数组
	 * @param <T>      命令类型
	 * @return         结果列表
	 */
	public <T> List<T> decodeAll(byte[] bytes) {
		return this.decodeAll(ByteUtils.wrap(bytes));
	}

	/**
	 * 获取附加属性操作句柄.
	 * 
	 * @param key    key
	 * @param <T>    属性值类型
	 * @return       操作句柄
	 */
	public <T> Attribute<T> attr(AttributeKey<T> key) {
		// Attributes set here are visible to the handlers through their channel.
		return channel.attr(key);
	}

}
