/*
 * Logging handler that prints the bytes of buffer messages as hex. Short and long payloads use the
 * same text. The constructors only pass their arguments on to SimpleLoggingHandler. It is marked
 * sharable, so one instance can be added to several pipelines.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.tools.codec.HexTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.handler.logging.LogLevel;

/**
 * 详细数据日志打印, 打印到控制台用于调试查看<br>
 * 打印内容为每一字节数据值的详细日志<br>
 * 更多内容请参考 SimpleLoggingHandler <br>
 */
@ChannelHandler.Sharable
public class DetailLoggingHandler extends SimpleLoggingHandler {

    public DetailLoggingHandler() {
        super();
    }

    public DetailLoggingHandler(Class<?> clazz, LogLevel level) {
        super(clazz, level);
    }

    public DetailLoggingHandler(Class<?> clazz) {
        super(clazz);
    }

    public DetailLoggingHandler(LogLevel level) {
        super(level);
    }

    public DetailLoggingHandler(String name, LogLevel level) {
        super(name, level);
    }

    public DetailLoggingHandler(String name) {
        super(name);
    }

    @Override
    protected String byteToInlineString(ByteBuf msg) {
        return HexTools.toLogString(ByteUtils.array(msg));
    }

    @Override
    protected String byteToMultilineString(ByteBuf msg) {
        // Same output as the one-line form, so payloads over 16 bytes differ only in being placed
        // on the next line.
        return byteToInlineString(msg);
    }

}
