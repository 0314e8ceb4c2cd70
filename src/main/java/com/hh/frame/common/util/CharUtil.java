package com.hh.frame.common.util;

public class CharUtil {
    public enum CharType {
        CHINESE, OTHER
    }

    /**
     * CHINESE for CJK ideographs and full-width CJK punctuation, which take two display columns.
     */
    public static CharType checkType(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || (c >= '\uFF01' && c <= '\uFF60') || (c >= '\uFFE0' && c <= '\uFFE6')) {
            return CharType.CHINESE;
        }
        return CharType.OTHER;
    }
}
