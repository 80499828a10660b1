package com.gitee.obvolix.socket.protocol.core.codec;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;
import com.gitee.obvolix.tools.codec.HexTools;
import com.gitee.obvolix.tools.utils.StringTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符串解码器<br>
 * 要求所有数据传输都以字符串方式传输, 字符串首部为固定长度的字符串长度信息<br>
 * 数据格式为: "长度|字符串内容"<br>
 * 数据样例: "0002OK"
 */
public class FixedStringDecoder extends ByteToMessageDecoder {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /** 字符集 **/
    private final Charset charset;

    /** 0002OK (0002为长度标记) **/
    private final int sizeDefineLength;

    /**
     * 创建字符串解码器
     * @param charset 指定的字符集
     * @param sizeDefineLength 字符串长度标记的长度, 如: 0002代表的长度是4
     */
    public FixedStringDecoder(String charset, int sizeDefineLength) {
        // Charset.forName throws for an unknown or illegal charset name, so a bad name fails when
        // the decoder is built.
        this(Charset.forName(charset), sizeDefineLength);
    }

    /**
     * 创建字符串解码器
     * @param charset 指定的字符集
     * @param sizeDefineLength 字符串长度标记的长度, 如: 0002代表的长度是4
     */
    public FixedStringDecoder(Charset charset, int sizeDefineLength) {
        this.charset = charset;
        // Width of the digit header in bytes, e.g. 4 for "0002"; it must equal the encoder's
        // sizeDefineLength or frame boundaries shift.
        this.sizeDefineLength = sizeDefineLength;
    }

    /** {@inheritDoc} */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        String chname = ChannelUtils.code(ctx);

        if (log.isDebugEnabled()) {
            String all = HexTools.toLogString(ByteUtils.array(in));
            log.debug("{} In decode()\n\t{}", chname, all);
        }

        // Header not complete yet: nothing is read, so ByteToMessageDecoder waits for more bytes.
        if (in.readableBytes() < sizeDefineLength) {
            return;
        }

        // Saved so that a frame whose body has not fully arrived can be parsed again from its
        // header.
        int startIndex = in.readerIndex();
        int textSize = parseTextSize(in, chname);
        // On a non-numeric header the reader index is not rewound here, unlike the short-body
        // case below, and nothing is emitted.
        if (textSize < 0) {
            return;
        }

        // 跳过长度标记之后的换行符
        while (in.isReadable()
                && in.getByte(in.readerIndex()) == 0x0A) {
            // Each 0x0A is consumed, so "0002\n\nOK" still yields "OK".
            in.readByte();
        }

        // A zero header is dropped after its newline, so the next header is read from its start.
        if (textSize == 0) {
            return;
        }

        // textSize counts bytes in the configured charset, not characters.
        if (in.readableBytes() < textSize) {
            // Rewinding to the header makes the next call parse the whole frame again, newline
            // skip included.
            in.readerIndex(startIndex);
            return;
        }

        byte[] textBytes = ByteUtils.readBytes(in, textSize);
        // trim() drops leading and trailing whitespace of the body, so such characters never reach
        // parseTextString.
        String textString = new String(textBytes, charset).trim();
        if (log.isInfoEnabled()) {
            log.info("{} decoded: {}", chname, textString);
        }

        Object value = parseTextString(ctx, textString);
        out.add(value);
    }


    /**
     * 解析文本对应的对象实例, 例如解析为json对象等<br>
     * 子类可实现此方法以将文本实例化为对象<br>
     * 默认返回原文本字符串<br>
     *
     * @param ctx 上下文
     * @param text 文本内容
     * @return 文本内容对应的对象
     */
    protected Object parseTextString(ChannelHandlerContext ctx, String text) {
        return text;
    }

    // 解析报文长度信息, 如: 0242
    private int parseTextSize(ByteBuf in, String chname) {
        int startIndex = in.readerIndex();
        byte[] sizeBytes = ByteUtils.readBytes(in, sizeDefineLength);
        // The header is read with the platform default charset, as the encoder writes it with
        // getBytes() without an argument.
        String sizeString = new String(sizeBytes);

        // 非数字, 抛弃半包内容
        if (! StringTools.isDigit(sizeString)) {
            if (log.isErrorEnabled()) {
                String text = new String(ByteUtils.array(in, startIndex, in.readerIndex() - startIndex));
                log.error("{} text length definition error, it's not a number. {}\n\t{}", chname, sizeString, text);
            }
            return -1;
        }

        // A header wider than nine digits can exceed the int range, and parseInt then throws.
        int textSize = Integer.parseInt(sizeString);
        // A zero length is logged as an error, and decode() emits no empty string for it.
        if (textSize == 0) {
            if (log.isErrorEnabled()) {
                String text = new String(ByteUtils.array(in, startIndex, in.readerIndex() - startIndex));
                log.error("{} text length definition error, the value is zero. {}\n\t{}", chname, sizeString, text);
            }
            return 0;
        }

        return textSize;
    }
}
