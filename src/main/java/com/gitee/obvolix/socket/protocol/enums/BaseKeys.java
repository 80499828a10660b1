package com.gitee.obvolix.socket.protocol.enums;

import io.netty.util.AttributeKey;

/**
 * 基础Key说明.
 * 
 * 
 */
public interface BaseKeys {

	/**
	 * 网络通道的远程标识代码.
	 * 
	 * @see io.netty.channel.Channel#attr(AttributeKey)
	 */
	public static AttributeKey<String> REMOTE_CODE = AttributeKey.valueOf("REMOTE_CODE");

}
