/*
 * Changes the message text of Netty's LoggingHandler so each log line starts with the channel code
 * from ChannelUtils. Events whose argument is a ByteBuf or ByteBufHolder print a buffer summary,
 * the readable byte count and the bytes themselves. Subclasses decide how the bytes look through
 * byteToInlineString and byteToMultilineString. Other arguments are printed through
 * objectToString. LoggingHandler still decides whether to log and at which level; this class only
 * shapes the text.
 */
package com.gitee.obvolix.socket.protocol.core.handler;

import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * 简单数据日志打印, 打印到控制台用于调试查看<br>
 * 原始数据超过16字节时将被打印在第二行<br>
 * 打印服务端读取到的数据, 写入到客户端的数据, 写入出错, 读取出错,<br>
 * 请求到来, 请求断开, 连接建立, 连接断开, 请求取消等事件日志<br>
 */
public abstract class SimpleLoggingHandler extends LoggingHandler {

    /** 构造方法 **/
    public SimpleLoggingHandler() {
        super();
    }

    /**
     * 构造方法
     * @param clazz 日志打印对应的类名
     * @param level 日志打印等级
     */
    public SimpleLoggingHandler(Class<?> clazz, LogLevel level) {
        super(clazz, level);
    }

    /**
     * 构造方法
     * @param clazz 日志打印对应的类名
     */
    public SimpleLoggingHandler(Class<?> clazz) {
        super(clazz);
    }

    /**
     * 构造方法
     * @param level 日志打印等级
     */
    public SimpleLoggingHandler(LogLevel level) {
        super(level);
    }

    /**
     * 构造方法
     * @param name 日志打印对应的名称
     * @param level 日志打印等级
     */
    public SimpleLoggingHandler(String name, LogLevel level) {
        super(name, level);
    }

    /**
     * 构造方法
     * @param name 日志打印对应的名称
     */
    public SimpleLoggingHandler(String name) {
        super(name);
    }


    /** 格式化各类日志输出方法 **/

    /** {@inheritDoc} */
    @Override
    protected String format(ChannelHandlerContext ctx, String event) {
        String channelName = ChannelUtils.code(ctx);
        return channelName + ' ' + event;
    }

    /** {@inheritDoc} */
    @Override
    protected String format(ChannelHandlerContext ctx, String event, Object arg) {
        String channelName = ChannelUtils.code(ctx);
        if (arg instanceof ByteBuf) {
            return formatByteBuf(channelName, event, (ByteBuf) arg);
        } else if (arg instanceof ByteBufHolder) {
            // A ByteBufHolder is logged by its content, so its bytes appear just as a plain
            // buffer's would.
            return formatByteBuf(channelName, event, ((ByteBufHolder) arg).content());
        } else {
            return formatSimple(channelName, event, arg);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String format(ChannelHandlerContext ctx, String eventName, Object firstArg, Object secondArg) {
        // A null second argument falls back to the one-argument form, so a buffer in firstArg
        // still gets its byte dump.
        if (secondArg == null) {
            return format(ctx, eventName, firstArg);
        }

        String chStr = ChannelUtils.code(ctx);
        // The first argument goes through objectToString so subclasses can change it, while the
        // second always uses its own toString.
        String arg1Str = objectToString(firstArg);
        String arg2Str = secondArg.toString();

        // The size adds the separators: 1 for the space, and 2 each for ": " and ", ". For
        // example, "c1", "WRITE", "a" and "b" give 2+1+5+2+1+2+1 = 14, the length of "c1 WRITE: a,
        // b".
        int len = chStr.length() + 1 + eventName.length() + 2 + arg1Str.length() + 2 + arg2Str.length();
        StringBuilder buf = new StringBuilder(len);
        buf.append(chStr).append(' ').append(eventName);
        buf.append(": ").append(arg1Str).append(", ").append(arg2Str);
        return buf.toString();
    }

    /** 把数据内容格式化为普通数据时使用此内部方法 **/
    private String formatSimple(String channelName, String eventName, Object msg) {
        String msgString = objectToString(msg);
        // channelName + ' ' + eventName + ': ' + msgString
        int size = channelName.length() + 1 + eventName.length() + 2 + msgString.length();
        StringBuilder buf = new StringBuilder(size);
        return buf.append(channelName).append(' ').append(eventName).append(": ").append(msgString).toString();
    }

    /** 格式化数据日志方法 **/
    private String formatByteBuf(String channelName, String eventName, ByteBuf msg) {
        // Only readable bytes are counted and shown, so bytes already read from the buffer are
        // left out.
        int length = msg.readableBytes();
        String msgStr = byteBufToDesc(msg);

        // 数据总长度为0时
        if (length == 0) {
            // channelName + ' ' + eventName + ', ' + msgStr + ', 0B'
            int size = channelName.length() + 1 + eventName.length() + 2 + msgStr.length() + 4;
            // An empty buffer uses ", " instead of ": " and has no byte dump; the 4 is the length
            // of ", 0B".
            StringBuilder buf = new StringBuilder(size);
            buf.append(channelName).append(' ').append(eventName).append(", ").append(msgStr).append(", 0B");
            return buf.toString();
        }

        StringBuilder buf = new StringBuilder();
        buf.append(channelName).append(' ').append(eventName);
        buf.append(": ").append(msgStr).append(", ").append(length).append('B');
        // Payloads of up to 16 bytes go on the same line after " --> ". Longer ones go on a new
        // tab-indented line, so a 20-byte buffer gives "<channel> <event>: <desc>, 20B" followed
        // by the dump below it.
        if (length <= 16) {
            buf.append(" --> ").append(byteToInlineString(msg));
        } else {
            buf.append("\n\t");
            buf.append(byteToMultilineString(msg));
        }
        return buf.toString();
    }


    /**
     * 将消息对象信息转为原始字符串
     *
     * @param message 消息对象
     * @return 原始字符串
     */
    protected String objectToString(Object message) {
        // String.valueOf prints "null" for a null message instead of throwing.
        return String.valueOf(message);
    }

    /**
     * 将字节数组转为一行简述信息
     *
     * @param message 待解析的原始数据
     * @return 简述信息
     */
    protected String byteBufToDesc(ByteBuf message) {
        // Netty's ByteBuf.toString gives a summary of the buffer, such as its indices and
        // capacity, and not its contents.
        return message == null ? "[null]" : message.toString();
    }

    /**
     * 将字节数组转为一行原始字符串
     *
     * @param message 待解析的原始数据
     * @return 原始字符串
     */
    protected abstract String byteToInlineString(ByteBuf message);

    /**
     * 将字节数组转为多行原始字符串
     *
     * @param message 待解析的原始数据
     * @return 原始字符串
     */
    protected abstract String byteToMultilineString(ByteBuf message);

}
