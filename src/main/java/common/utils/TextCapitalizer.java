/*
 * Converts the first character of each word to title case and leaves every other character
 * unchanged. Words are separated by whitespace, or by the given delimiter characters only, when
 * any are passed.
 */
package common.utils;

import android.text.TextUtils;

public class TextCapitalizer {
    public static String capitalizeWords(String text) {
        return capitalizeWords(text, (char[]) null);
    }

    public static String capitalizeWords(String text, char... delimiters) {
        int delimiterCount;
        boolean capitalizeNext;
        char[] chars;
        if (delimiters == null) {
            // -1 marks "no delimiters given", keeping it apart from an empty array, which returns
            // the text unchanged.
            delimiterCount = -1;
        } else {
            delimiterCount = delimiters.length;
        }
        if (TextUtils.isEmpty(text) || delimiterCount == 0) {
            return text;
        }
        chars = text.toCharArray();
        capitalizeNext = true;
        for (int index = 0; index < chars.length; index++) {
            char c = chars[index];
            if (isDelimiter(c, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // Example: "hello  world" becomes "Hello  World". With '-' as the only delimiter,
                // "a-b c" becomes "A-B c", because the space no longer separates words.
                chars[index] = Character.toTitleCase(c);
                capitalizeNext = false;
            }
        }
        return new String(chars);
    }

    // Without explicit delimiters, whitespace separates words.
    private static boolean isDelimiter(char ch, char[] delimiters) {
        boolean found = false;
        if (delimiters != null) {
            int i = delimiters.length;
            for (int j = 0; j < i; j++) {
                if (ch == delimiters[j]) {
                    found = true;
                    break;
                }
            }
        } else {
            return Character.isWhitespace(ch);
        }
        return found;
    }
}
