/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.utils;

/** 校验工具 */
public class VerifyTools {

    /** 字符串不为null且含有非空白字符 */
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** 字节数组为null或为空 */
    public static boolean isBlank(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}
