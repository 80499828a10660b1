/*
 * Checked exception for bad content inside a frame; StructDecoder catches it from either parsing
 * step, logs its message and drops that frame without failing the pipeline.
 */
package com.gitee.obvolix.socket.protocol.core.codec;

/**
 * 数据内部内容错误的异常
 */
public class NotOkException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 创建一个主要给解析器(Decoder)使用的异常
     */
    public NotOkException() {
        super("NotOk");
    }

    public NotOkException(String message) {
        super(message);
    }

    public NotOkException(String message, Throwable cause) {
        super(message, cause);
    }
}
