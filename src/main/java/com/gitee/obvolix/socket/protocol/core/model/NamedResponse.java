/*
 * A serializable pair of a name and a typed data value. WaitResultHandlerTest matches awaited
 * replies against this name through NamedResponseChecker.
 */
package com.gitee.obvolix.socket.protocol.core.model;

import java.io.Serializable;

/** 命名的返回数据
 */
public class NamedResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 返回数据名称 */
	private String name;

	/** 返回数据内容 */
	private T data;

	/** 构造函数 */
	public NamedResponse(String name, T data) {
		this.name = name;
		this.data = data;
	}

	/** 获得 返回数据名称 */
	public String getName() {
		return name;
	}

	/** 获得 返回数据内容 */
	public T getData() {
		return data;
	}
}
