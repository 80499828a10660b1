/*
 * Holds one decoded reply: the raw reply bytes, a ByteBuf of its data and a command identifier of
 * type T. Every field is a plain setter-filled value with no validation or copying, so the caller
 * keeps ownership of the byte array and the buffer.
 */
package com.gitee.obvolix.socket.protocol.core.model;

import com.gitee.obvolix.tools.codec.HexTools;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

/** 含返回数据的结构定义<br>
 *
 */
public class StructResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    // 响应命令的字节表述
    private byte[] original;

    // 原始命令的字节定义
    private ByteBuf data;

    // 命令编号
    private T commandType;

    /**
     * 获得 响应命令的字节表述
     */
    public byte[] getOriginal() {
        return original;
    }

    /**
     * 设置 响应命令的字节表述
     */
    public void setOriginal(byte[] original) {
        this.original = original;
    }

    /**
     * 获得 原始命令的字节定义
     */
    public ByteBuf getData() {
        return data;
    }

    /**
     * 设置 原始命令的字节定义
     */
    public void setData(ByteBuf data) {
        this.data = data;
    }

    /**
     * 获得 命令枚举值
     */
    public T getCommandType() {
        return commandType;
    }

    /**
     * 设置 命令枚举值
     */
    public void setCommandType(T commandType) {
        this.commandType = commandType;
    }

    @Override
    public String toString() {
        // Log text is built only from the raw bytes, so data and commandType never appear in it.
        return HexTools.toLogString(original);
    }
}
