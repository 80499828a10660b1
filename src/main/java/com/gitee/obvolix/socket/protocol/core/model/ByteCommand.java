/*
 * A serializable pair of a name and a byte array, both set once in the constructor and read
 * through getters. It has no setters.
 */
package com.gitee.obvolix.socket.protocol.core.model;

import java.io.Serializable;

/** 字节型的二进制报文
 */
public class ByteCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 报文名称 */
	private String name;

	/** 报文字节内容 */
	private byte[] bytes;

	/** 构造函数 */
	public ByteCommand(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	/** 获得 报文名称 */
	public String getName() {
		return name;
	}

	/** 获得 报文字节内容 */
	public byte[] getBytes() {
		return bytes;
	}
}
