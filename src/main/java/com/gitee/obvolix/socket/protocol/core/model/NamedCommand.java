/*
 * Names a raw byte message by passing the name and the bytes to ByteCommand.
 */
package com.gitee.obvolix.socket.protocol.core.model;

/** 命名的报文定义，字节型的二进制报文
 */
public class NamedCommand extends ByteCommand {

	private static final long serialVersionUID = 1L;

	/** 构造函数 */
	public NamedCommand(String name, byte[] bytes) {
		super(name, bytes);
	}
}
