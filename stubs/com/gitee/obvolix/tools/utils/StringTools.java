/*
 * Stand-in: a small replacement for the maker's outside tools library (no registry serves it),
 * written from this project's callers. Only the members the project calls.
 */
package com.gitee.obvolix.tools.utils;

/** 字符串工具 */
public class StringTools {

    /** 是否为非空的纯数字(0-9)字符串 */
    public static boolean isDigit(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** 左补零到指定长度, 如: pad(2, 4) = "0002" */
    public static String pad(int number, int length) {
        StringBuilder buffer = new StringBuilder(String.valueOf(number));
        while (buffer.length() < length) {
            buffer.insert(0, '0');
        }
        return buffer.toString();
    }

    /** 依次按 目标, 替换值, 目标, 替换值... 替换字符串内容 */
    public static String replace(String text, String... pairs) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result = result.replace(pairs[i], pairs[i + 1]);
        }
        return result;
    }
}
