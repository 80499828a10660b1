/*
 * Lets a caller block until a decoded inbound message arrives on a channel. Each channel keeps its
 * own WaitLocks under one shared attribute key, and initChannel must install it before either
 * await overload is used on that channel. Inbound objects that are not raw ByteBuf are offered to
 * those locks and are always passed on, so waiting never consumes a message. All per-channel state
 * lives in the attribute, so one instance can be marked Sharable and sit in many pipelines.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.tools.wait.WaitLock;
import com.gitee.obvolix.tools.wait.WaitLocks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.util.concurrent.TimeoutException;

/** 等待返回结果处理器
 */
@ChannelHandler.Sharable
public class WaitResultHandler extends ChannelDuplexHandler {
	
	/** 等待标志键的KEY */
	private static AttributeKey<WaitLocks> KEY = AttributeKey.valueOf(WaitLocks.class, "WaitResultLock");

	/**
	 * Call once per channel before await. It replaces any WaitLocks already stored there.
	 */
	public void initChannel(Channel channel) throws Exception {
		channel.attr(KEY).set(new WaitLocks());
	}
	
	/**
	 * 等待指定类型的返回值
	 * 
	 * @param channel 通道
	 * @param clazz 返回参数类型
	 * @param time 超时时间
	 * @return 返回指定的类型实例
	 * @throws TimeoutException 如果超时将抛出该错误
	 */
	@SuppressWarnings("unchecked")
	public <T> T await(Channel channel, Class<T> clazz, long time) throws TimeoutException {
		// initChannel must already have run on this channel, because the stored WaitLocks is used
		// without a null check. The cast trusts the returned object to be of type clazz.
		WaitLocks locks = channel.attr(KEY).get();
		return (T) locks.await(clazz, time);
	}
	
	/**
	 * 等待通过数据检查器的返回值
	 * 
	 * @param channel 通道
	 * @param checker 数据检查器
	 * @param time 超时时间
	 * @return 返回指定的类型实例
	 * @throws TimeoutException 如果超时将抛出该错误
	 */
	@SuppressWarnings("unchecked")
	public <T> T await(Channel channel, WaitLock.Checker<T> checker, long time) throws TimeoutException {
		// Needs initChannel first, like the class-based overload.
		WaitLocks locks = channel.attr(KEY).get();
		return (T) locks.await(checker, time);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Raw bytes have not been decoded yet, so they never wake a waiter.
		if (msg instanceof ByteBuf) { // 如果是ByteBuf，转发给下一个处理器
			ctx.fireChannelRead(msg);
			
		} else { // 如果不是ByteBuf，尝试唤醒等待线程，并且转发给下一个处理器
			WaitLocks locks = ctx.channel().attr(KEY).get();
			// Messages on channels never passed to initChannel have no locks and simply pass
			// through.
			if (locks != null) {
				locks.trySignal(msg);
			}
			// The message is forwarded after signalling, so the waiter and later handlers receive
			// the same object.
			ctx.fireChannelRead(msg);
		}
	}
}
