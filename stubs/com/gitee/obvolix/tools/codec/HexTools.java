/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.codec;

/** 十六进制转换工具 */
public class HexTools {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** 十六进制字符串转为字节数组, 忽略空白字符; null返回null */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String text = hex.replaceAll("\\s", "");
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string length must be even: " + hex);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** 字节数组转为大写十六进制字符串, 如: 0A1B; null返回null */
    public static String toString(byte[] bytes) {
        return bytes == null ? null : join(bytes, "");
    }

    /** 数字转为大写十六进制字符串, 如: 1A */
    public static String toString(int number) {
        return Integer.toHexString(number).toUpperCase();
    }

    /** 字节数组转为以空格分隔的十六进制日志字符串, 如: 0A 1B; null返回"null" */
    public static String toLogString(byte[] bytes) {
        return bytes == null ? "null" : join(bytes, " ");
    }

    private static String join(byte[] bytes, String separator) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        }
        return buffer.toString();
    }
}
