/*
 * String helpers for the parsers and HTTP headers: trimming given characters, searching for (or
 * past) a set of characters, reading a possibly quoted token, and classifying printable ASCII.
 */
package nl.zendefen.core.utils;

import java.util.Locale;

public final class Text {
    /** Characters that may enclose a quoted value */
    public static final char[] CHARS_QUOTES = { '"', '\'' };

    private Text() {
    }

    /**
     * Upper-cases the first letter and lower-cases the rest: "SERIAL" gives "Serial".
     */
    public static String capitalizeWord(String word) {
        if(word.isEmpty()) return word;
        return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT);
    }

    private static boolean isAny(char c, char[] chars) {
        for(char x : chars) {
            if(x == c) return true;
        }
        return false;
    }

    /**
     * @return the first index from start whose character is none of chars, or -1
     */
    public static int firstIndexNotOfAny(String s, int start, char... chars) {
        for(int i = Math.max(start, 0); i < s.length(); i++) {
            if(!isAny(s.charAt(i), chars)) return i;
        }
        return -1;
    }

    /**
     * @return the first index from start whose character is one of chars, or -1
     */
    public static int firstIndexOfAny(String s, int start, char... chars) {
        for(int i = Math.max(start, 0); i < s.length(); i++) {
            if(isAny(s.charAt(i), chars)) return i;
        }
        return -1;
    }

    /**
     * Printable ASCII: space through '~'. Control characters such as '\r' and '\n' are not.
     */
    public static boolean isASCIIHuman(char c) {
        return c >= 0x20 && c <= 0x7E;
    }

    /**
     * Removes leading and trailing whitespace and control characters.
     */
    public static String trim(String s) {
        return s.trim();
    }

    /**
     * Removes every trailing character that occurs in chars: trimEnd("a/b//", "/") gives "a/b".
     */
    public static String trimEnd(String s, String chars) {
        int end = s.length();
        while(end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0) end--;
        return s.substring(0, end);
    }

    /**
     * Removes every leading character that occurs in chars.
     */
    public static String trimStart(String s, String chars) {
        int start = 0;
        while(start < s.length() && chars.indexOf(s.charAt(start)) >= 0) start++;
        return s.substring(start);
    }

    /**
     * Reads the token that starts at start. If it starts with one of quotes, it runs through the
     * matching closing quote (or to the end of s when there is none), separators included;
     * otherwise it runs up to the first separator or the end of s. The raw text is returned,
     * quotes included, so the caller can advance by its length.
     * @param allow_escapes when true, a backslash inside quotes makes the next character literal
     */
    public static String readPotentiallyQuoted(String s, int start, char[] quotes, char[] separators, boolean allow_escapes) {
        int len = s.length();
        if(start >= len) return "";
        char first = s.charAt(start);
        int i = start + 1;
        if(isAny(first, quotes)) {
            while(i < len) {
                char c = s.charAt(i++);
                if(allow_escapes && c == '\\' && i < len) {
                    i++;
                    continue;
                }
                if(c == first) break;
            }
            return s.substring(start, i);
        }
        int end = firstIndexOfAny(s, start, separators);
        return s.substring(start, end < 0 ? len : end);
    }
}
