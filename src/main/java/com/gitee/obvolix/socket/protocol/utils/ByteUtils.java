/*
 * Static helpers for Netty ByteBuf frames: copying bytes out, an additive checksum, wrapping hex
 * text or arrays, searching and prefix tests relative to readerIndex, skipping repeated prefixes,
 * hex renderings and length checks that throw NotOkException. Only readBytes and skipPrefix move
 * readerIndex; the other methods use absolute getByte or getBytes and leave both indices
 * unchanged, so a decoder can inspect a frame before it consumes it.
 */
package com.gitee.obvolix.socket.protocol.utils;

import com.gitee.obvolix.socket.protocol.core.codec.NotOkException;
import com.gitee.obvolix.tools.codec.HexTools;
import com.gitee.obvolix.tools.utils.VerifyTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/** 字节工具
 * 
 */
public class ByteUtils {

    /** 读取指定长度字节
     * 
     * @param bytes          源字节容器
     * @param length         长度
     * @return byte[]        字节内容
     */
    public static byte[] readBytes(ByteBuf bytes, int length) {
        // A negative length throws NegativeArraySizeException here, before the buffer is touched.
        byte[] dst = new byte[length];
        if (length > 0) {
            // Consumes the bytes, advancing readerIndex by length; if fewer bytes are readable,
            // Netty throws IndexOutOfBoundsException.
            bytes.readBytes(dst);
        }
        return dst;
    }

    /** 获取所有字节
     * 
     * @param bytes          源字节容器
     * @return byte[]        字节内容
     */
    public static byte[] array(ByteBuf bytes) {
        // Copies exactly the readable region, from readerIndex up to writerIndex, without
        // consuming it.
        return array(bytes, bytes.readerIndex(), bytes.readableBytes());
    }

    /** 获取指定范围内的字节
     * 
     * @param bytes          源字节容器
     * @param index          下标
     * @param length         长度
     * @return byte[]        字节内容
     */
    public static byte[] array(ByteBuf bytes, int index, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length must not be less then 0.");
        }
        byte[] dst = new byte[length];
        if (length > 0) {
            // An absolute read, so readerIndex stays where it was.
            bytes.getBytes(index, dst);
        }
        return dst;
    }

    /** 计算和校验值
     * 
     * @param in             字节容器
     * @param index          下标
     * @param length         长度
     * @return byte          校验值
     */
    public static byte sum(ByteBuf in, int index, int length) {
        // The byte accumulator wraps modulo 256, so 0x80 + 0x90 gives 0x10; a length of 0 returns
        // 0.
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum += in.getByte(index + i);
        }
        return sum;
    }

    /**
     * HexTools turns the hex text into bytes, then the byte[] overload wraps them.
     */
    public static ByteBuf wrap(String bytes) {
        return wrap(HexTools.toBytes(bytes));
    }

    public static ByteBuf wrap(byte[] bytes) {
        // A null array becomes an empty buffer, so callers get zero readable bytes instead of an
        // exception.
        if (bytes == null) {
            bytes = new byte[0];
        }
        return Unpooled.wrappedBuffer(bytes);
    }

    /** 获取指定bytes在源bytes中的下标
     * 
     * @param in             源字节容器
     * @param bytes          bytes
     * @return int           下标号
     */
    public static int index(ByteBuf in, byte[] bytes) {
        // A plain search between readerIndex and writerIndex that returns an absolute index, not
        // an offset: with readerIndex 2 and a match at the first readable byte, the result is 2.
        // An empty buffer returns -1.
        for (int i = in.readerIndex(); i < in.writerIndex(); i++) {
            boolean matched = true;
            for (int j = 0; j < bytes.length; j++) {
                // A match that would run past writerIndex fails here, so a pattern cut off at the
                // tail is not reported.
                if (i + j >= in.writerIndex() || in.getByte(i + j) != bytes[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return i;
            }
        }
        return -1;
    }

    /** 判断以某字节内容开始
     * @param in             源字节容器
     * @param bytes          要判断的字节内容
     * @return boolean       是否包含
     */
    public static boolean startsWith(ByteBuf in, byte[] bytes) {
        // Offset 0 means the check starts at readerIndex, not at absolute index 0.
        return startsWith(in, 0, bytes);
    }

    /** 判断以某字节内容开始
     * @param in             源字节容器
     * @param offset         偏移量
     * @param bytes          要判断的字节内容
     * @return boolean       是否包含
     */
    public static boolean startsWith(ByteBuf in, int offset, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        boolean match = true;
        // Offset counts from readerIndex.
        int p = offset + in.readerIndex();
        // Rejects matches that would run past the readable bytes: with 5 readable, offset 2 and a
        // 4-byte pattern, 6 > 5 returns false.
        if (offset + bytes.length > in.readableBytes()) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (in.getByte(p++) != bytes[i]) {
                match = false;
                break;
            }
        }
        return match;
    }

    /** 跳过所有指定的字节内容前缀
     * 
     * @param in             字节容器
     * @param prefix         指定前缀
     * @return byte[]        跳过的字节内容列表
     */
    public static byte[] skipPrefix(ByteBuf in, byte[] prefix) {
        // When VerifyTools reports the prefix blank, the method returns null and reads nothing.
        if (VerifyTools.isBlank(prefix)) {
            return null;
        }
        int length = 0;
        // Counts back-to-back repeats of the prefix: with prefix AA and readable bytes AA AA AA
        // 01, length ends at 6.
        while (length + prefix.length <= in.readableBytes() && startsWith(in, length, prefix)) {
            length += prefix.length;
        }
        if (length == 0) {
            // No leading prefix gives null, not an empty array.
            return null;
        }
        byte[] dst = new byte[length];
        // Consumes the skipped repeats, so readerIndex then points at the first byte after them.
        in.readBytes(dst);
        return dst;
    }

    public static String toString(ByteBuf buf) {
        // Renders the readable bytes through HexTools without consuming them.
        return HexTools.toString(array(buf));
    }

    public static String toLogString(ByteBuf buf) {
        return HexTools.toLogString(array(buf));
    }
    
    public static void checkDataLength(ByteBuf buf, int expectLength) throws NotOkException {
        // A null buffer counts as length 0, so an expectLength of 0 accepts null.
        int dataLength = (buf == null ? 0 : buf.readableBytes());
        if (dataLength != expectLength) {
            String fmt = "data length %s not equals %s.";
            // Both lengths reach the message through HexTools.toString.
            String sdlen = HexTools.toString(dataLength);
            String selen = HexTools.toString(expectLength);
            String msg = String.format(fmt, sdlen, selen);
            throw new NotOkException(msg);
        }
    }
    
    public static void checkDataLength(ByteBuf buf, int expectLength, int alternativeLength) throws NotOkException {
        int dataLength = (buf == null ? 0 : buf.readableBytes());
        // Either length passes; any other length, including 0 for a null buffer unless 0 is one of
        // them, throws.
        if (dataLength != expectLength && dataLength != alternativeLength) {
            String fmt = "data length %s not equals %s or %s.";
            String sdlen = HexTools.toString(dataLength);
            String selen = HexTools.toString(expectLength);
            String salen = HexTools.toString(alternativeLength);
            String msg = String.format(fmt, sdlen, selen, salen);
            throw new NotOkException(msg);
        }
    }
    
    public static void checkCircleLength(ByteBuf buf, int fixedLength, int circleLength) throws NotOkException {
        int dataLength = (buf == null ? 0 : buf.readableBytes());
        // The data must be the fixed part plus whole repeats. With fixed 6 and circle 4, length 14
        // passes, and 15 and 2 fail. A circleLength of 0 throws ArithmeticException.
        if (dataLength < fixedLength || (dataLength - fixedLength) % circleLength != 0) {
            String fmt = "data length %s(%s) not equals %s+%s*n.";
            String sdlen = HexTools.toString(dataLength);
            // The actual length appears twice, once through HexTools and once as a plain decimal.
            String msg = String.format(fmt, sdlen, dataLength, fixedLength, circleLength);
            throw new NotOkException(msg);
        }
    }

}
