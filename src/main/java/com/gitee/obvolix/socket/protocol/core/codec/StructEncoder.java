package com.gitee.obvolix.socket.protocol.core.codec;

import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;
import com.gitee.obvolix.tools.codec.HexTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 结构数据编码器<br>
 * 编码时调用子类实现的 doEncodeStruct 方法编码数据结构体<br>
 *
 * @see StructDecoder
 *
 * @param <M> 输入数据类型
 */
public abstract class StructEncoder<M> extends MessageToByteEncoder<M> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());


    /**
     * 编码结构数据
     *
     * @param ctx 通道上下文
     * @param message 数据内容
     * @param out 输出数据
     * @throws Exception 抛出的编码异常
     */
    protected abstract void doEncodeStruct(ChannelHandlerContext ctx, M message, ByteBuf out) throws Exception;


    /**
     * 编码数据内容<br>
     * 子类可实现此方法将数据内容编码, 并调用 out 的写方法写入数据
     *
     * @param ctx 通道上下文
     * @param message 数据内容
     * @param out 输出数据结果
     * @throws Exception 抛出的异常
     */
    protected abstract void doEncodeData(ChannelHandlerContext ctx, M message, ByteBuf out) throws Exception;


    /** {@inheritDoc} */
    @Override
    public void encode(ChannelHandlerContext ctx, M message, ByteBuf out) throws Exception {

        // 当 out 已有内容时, writerIndex 就不是 0
        int startIndex = out.writerIndex();
        // Only doEncodeStruct is called here; doEncodeData runs only if the subclass calls it from
        // doEncodeStruct.
        doEncodeStruct(ctx, message, out);

        if (log.isInfoEnabled()) {
            String chname = ChannelUtils.code(ctx);
            // Logs just the bytes written for this message, from startIndex to the current writer
            // index.
            String hex = HexTools.toLogString(ByteUtils.array(out, startIndex, out.writerIndex() - startIndex));
            log.info("{} encoded: \n\t{}\n\t{}", chname, message, hex);
        }
    }

}
