package com.hh.frame.test;

import org.apache.commons.lang3.StringUtils;

/**
 * Tests on the leading words of a statement.
 */
public class TestUtil {

    /**
     * The first words of s, split on whitespace, are the tokens in order, ignoring case.
     */
    public static boolean startWithTokenIgnoreAll(String s, String... tokens) {
        String[] words = leadingWords(s, tokens.length);
        if (words.length < tokens.length) {
            return false;
        }
        for (int i = 0; i < tokens.length; i++) {
            if (!words[i].equalsIgnoreCase(tokens[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first word of s is one of the tokens, ignoring case.
     */
    public static boolean startWithAnyTokenIgnoreCase(String s, String... tokens) {
        String[] words = leadingWords(s, 1);
        return words.length > 0 && StringUtils.equalsAnyIgnoreCase(words[0], tokens);
    }

    /**
     * The first n words of s, split on whitespace, then the rest unsplit: the dialect tools ask
     * this once a character, so the rest of a long statement is not split again each time.
     */
    private static String[] leadingWords(String s, int n) {
        return StringUtils.split(s, null, n + 1);
    }
}
