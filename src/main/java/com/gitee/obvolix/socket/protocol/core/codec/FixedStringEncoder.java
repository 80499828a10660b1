package com.gitee.obvolix.socket.protocol.core.codec;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;
import com.gitee.obvolix.tools.codec.HexTools;
import com.gitee.obvolix.tools.utils.StringTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符串编码器<br>
 * 编码后的数据格式为: "0002OK"<br>
 */
public class FixedStringEncoder extends MessageToByteEncoder<Object> {

    private Logger log = LoggerFactory.getLogger(getClass());

    /** 字符集 **/
    private Charset charset;

    /** 长度字节部分的长度 **/
    private int sizeDefineLength;

    /** 启用换行分隔符吗? 如果启用, 则会在报文长度字节与数据字节之间添加一个0x0A字符 **/
    private boolean useNewlineSeparator;

    /**
     * 创建字符串编码器
     * @param charset 指定的字符集
     * @param sizeDefineLength length定义部分的长度, 如: 0002代表的长度是4
     */
    public FixedStringEncoder(String charset, int sizeDefineLength, boolean useNewlineSeparator) {
        this(Charset.forName(charset), sizeDefineLength, useNewlineSeparator);
    }

    /**
     * 创建字符串编码器
     * @param charset 指定的字符集
     * @param sizeDefineLength length定义部分的长度, 如: 0002代表的长度是4
     */
    public FixedStringEncoder(Charset charset, int sizeDefineLength, boolean useNewlineSeparator) {
        this.charset = charset;
        this.sizeDefineLength = sizeDefineLength;
        this.useNewlineSeparator = useNewlineSeparator;
    }

    /** {@inheritDoc} */
    @Override
    public void encode(ChannelHandlerContext ctx, Object message, ByteBuf out) throws Exception {
        // 当 out 已有内容时, writerIndex 就不是 0
        int startIndex = out.writerIndex();
        String textString = messageToString(ctx, message);
        // The header carries the byte length in this charset, e.g. "OK" in UTF-8 is 2 bytes and
        // gives "0002" with width 4, while one CJK character is 3 bytes.
        byte[] dataBytes = textString.getBytes(charset);
        String textSize = StringTools.pad(dataBytes.length, sizeDefineLength); // 添加左标位, 如: 0002
        // A wider header would shift the decoder's frame boundaries, so such a text is refused.
        if (textSize.length() > sizeDefineLength) {
            throw new EncoderException("text length " + dataBytes.length + " does not fit in " + sizeDefineLength + " digits.");
        }
        // Header bytes use the platform default charset, matching how the decoder reads them.
        out.writeBytes(textSize.getBytes()); // 先写入报文长度字节: 0002
        if (useNewlineSeparator) {
            // The decoder skips 0x0A bytes after the header, so it reads frames written with or
            // without this separator.
            out.writeByte(0x0A);
        }
        out.writeBytes(dataBytes); // 再写入数据

        if (log.isInfoEnabled()) {
            String chname = ChannelUtils.code(ctx);
            // Dumps only the bytes written by this call, from startIndex to the current writer
            // index.
            String hex = HexTools.toLogString(ByteUtils.array(out, startIndex, out.writerIndex() - startIndex));
            log.info("{} encoded: \n\t{}\n\t{}", chname, message, hex);
        }
    }


    /**
     * 将对象内容转换为字符串<br>
     * 子类可实现此方法将消息对象转换为字符串<br>
     * 默认直接调用 String.valueOf() 方法进行处理<br>
     *
     * @param ctx 上下文
     * @param message 数据内容
     * @return 转换后的字符串
     */
    protected String messageToString(ChannelHandlerContext ctx, Object message) {
        // A null message encodes as the text "null", header "0004" with width 4.
        return String.valueOf(message);
    }

}
