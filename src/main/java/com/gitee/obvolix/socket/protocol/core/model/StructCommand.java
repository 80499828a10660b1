/*
 * Serializable holder that pairs a command identifier of type T with a payload of type D. Both
 * fields start null and are set only through the setters, with no checks.
 */
package com.gitee.obvolix.socket.protocol.core.model;

import java.io.Serializable;

/** 含命令数据的结构定义<br>
 *
 */
public class StructCommand<T, D> implements Serializable {

    private static final long serialVersionUID = 1L;

    // 命令编号
    private T commandType;

    // 类型数据
    private D data;

    /**
     * 获得 命令编号
     */
    public T getCommandType() {
        return commandType;
    }

    /**
     * 设置 命令编号
     */
    public void setCommandType(T commandType) {
        this.commandType = commandType;
    }

    /**
     * 获得 类型数据
     */
    public D getData() {
        return data;
    }

    /**
     * 设置 类型数据
     */
    public void setData(D data) {
        this.data = data;
    }
}
