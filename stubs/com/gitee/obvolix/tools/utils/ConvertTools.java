/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.utils;

/** 类型转换工具 */
public class ConvertTools {

    /** 字符串转为整数; null返回null */
    public static Integer toInteger(String text) {
        return text == null ? null : Integer.valueOf(text.trim());
    }
}
