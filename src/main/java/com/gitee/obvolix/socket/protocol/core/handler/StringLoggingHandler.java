/*
 * Logging handler that prints the bytes of buffer messages as text in a charset that can be set,
 * UTF-8 unless changed. The text is read without moving the reader index, so the buffer passed
 * down the pipeline is left unchanged.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.tools.utils.StringTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.handler.logging.LogLevel;

import java.nio.charset.Charset;

/**
 * 详细字符串日志打印, 打印到控制台用于调试查看<br>
 * 打印内容为一整行/多行字符串内容<br>
 * 更多内容请参考 SimpleLoggingHandler <br>
 */
@ChannelHandler.Sharable
public class StringLoggingHandler extends SimpleLoggingHandler {

    private Charset charset =Charset.forName("UTF-8");

    public StringLoggingHandler() {
        super();
    }

    public StringLoggingHandler(Class<?> clazz, LogLevel level) {
        super(clazz, level);
    }

    public StringLoggingHandler(Class<?> clazz) {
        super(clazz);
    }

    public StringLoggingHandler(LogLevel level) {
        super(level);
    }

    public StringLoggingHandler(String name, LogLevel level) {
        super(name, level);
    }

    public StringLoggingHandler(String name) {
        super(name);
    }

    @Override
    protected String byteToInlineString(ByteBuf msg) {
        // getCharSequence reads from readerIndex without advancing it.
        CharSequence string = msg.getCharSequence(msg.readerIndex(), msg.readableBytes(), charset);
        // The text is trimmed before the line-break replacements, so a trailing newline adds
        // nothing to the one-line form.
        return StringTools.replace(string.toString().trim(), "\r\n", " ", "\n", " ");
    }

    @Override
    protected String byteToMultilineString(ByteBuf msg) {
        CharSequence string = msg.getCharSequence(msg.readerIndex(), msg.readableBytes(), charset);
        // A tab is put after each newline so later lines stay indented under the tab that
        // formatByteBuf writes before the dump.
        return StringTools.replace(string.toString().trim(), "\n", "\n\t");
    }

    /**
     * 设置字符集
     * @param charset 字符集字符串
     */
    public void setCharset(String charset) {
        this.charset = Charset.forName(charset);
    }

    /**
     * 设置字符集
     * @param charset 字符集对象
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * 获取字符集
     * @return charset 字符集对象
     */
    public Charset getCharset() {
        return charset;
    }

}
