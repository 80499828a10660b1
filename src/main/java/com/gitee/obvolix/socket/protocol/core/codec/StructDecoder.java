/*
 * Decodes each frame in two steps. A subclass first reads the struct header from the buffer, and
 * then turns that struct into the object passed down the pipeline. A null struct means the frame
 * is not complete yet, so the reader index is rewound and Netty calls decode again when more bytes
 * arrive. A NotOkException from either step is logged with the bytes read so far, and nothing is
 * emitted. Any other exception goes on to ByteToMessageDecoder.
 */
package com.gitee.obvolix.socket.protocol.core.codec;

import com.gitee.obvolix.socket.protocol.core.model.StructResponse;
import com.gitee.obvolix.socket.protocol.utils.ByteUtils;
import com.gitee.obvolix.socket.protocol.utils.ChannelUtils;
import com.gitee.obvolix.tools.codec.HexTools;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 结构数据解码器, 引擎首先会将数据解析为结构数据, 再处理本体数据<br>
 * 首先由框架解析出 struct header, 再由子类解析出 data 数据
 *
 * @see StructResponse
 * @see StructEncoder
 */
public abstract class StructDecoder<S extends StructResponse<?>> extends ByteToMessageDecoder {

    private final Logger log = LoggerFactory.getLogger(getClass());


    /**
     * 解析结构数据
     *
     * @param ctx 上下文
     * @param in 输入数据
     * @return 结构数据, 数据不完整时返回null
     * @throws Exception 解析错误
     */
    protected abstract S doDecodeStruct(ChannelHandlerContext ctx, ByteBuf in) throws Exception;


    /**
     * 解析本体数据<br>
     * 子类可实现此方法将数据解析为具体的数据对象
     *
     * @param ctx 上下文
     * @param struct 结构数据
     * @return 数据对象
     * @throws Exception 解析错误
     */
    protected abstract Object doDecodeData(ChannelHandlerContext ctx, S struct) throws Exception;


    /** {@inheritDoc} */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        String chname = ChannelUtils.code(ctx);

        if (log.isDebugEnabled()) {
            String all = HexTools.toLogString(ByteUtils.array(in));
            log.debug("{} In decode()\n\t{}", chname, all);
        }

        // Kept so an incomplete read can be undone, and so the logs show exactly the bytes this
        // frame used.
        int startIndex = in.readerIndex();
        S struct;

        try {
            // 解析结构
            struct = doDecodeStruct(ctx, in);
            if (struct == null) {
                log.trace("{} Reset reader index {} to {}.", chname, in.readerIndex(), startIndex);
                // Without this rewind the header bytes already read would be lost, and the next
                // call would start in the middle of the frame.
                in.readerIndex(startIndex);
                return;
            }
        } catch (NotOkException e) {
            if (log.isErrorEnabled()) {
                String hex = HexTools.toLogString(ByteUtils.array(in, startIndex, in.readerIndex() - startIndex));
                log.error("{} Failed to parse struct. {}\n\t{}", chname, e.getMessage(), hex);
            }
            // The reader index is not rewound here, so the bytes the subclass already read stay
            // consumed and are not parsed again.
            return;
        }

        try {
            // 解析数据
            Object object = doDecodeData(ctx, struct);
            out.add(object);
            if (log.isInfoEnabled()) {
                // The hex spans from startIndex to the current reader index, which is the whole
                // frame that was just decoded.
                String hex = HexTools.toLogString(ByteUtils.array(in, startIndex, in.readerIndex() - startIndex));
                log.info("{} decoded: \n\t{}\n\t{}", chname, object, hex);
            }
            return;
        } catch (NotOkException e) {
            if (log.isErrorEnabled()) {
                String hex = HexTools.toLogString(ByteUtils.array(in, startIndex, in.readerIndex() - startIndex));
                log.error("{} Failed to parse data. {}\n\t{}", chname, e.getMessage(), hex);
            }
            // As with a struct error, the frame's bytes stay consumed and nothing is added to out.
            return;
        }
    }

}
