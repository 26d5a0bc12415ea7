/*
 * Static string helpers: a test for null or blank values, null-to-empty conversion, a literal
 * (non-regex) first-match replace, and masking of the middle of a string. idcard relies on isNull
 * so that blank input passes through unchanged.
 */
package com.cloud.boot.util;

public class TypeConvert {
    private TypeConvert() {

    }

    /**
     * 任一参数为null、空白或"null"时返回true
     */
    public static boolean isNull(Object... objects) {
        // A null varargs array, such as a single argument cast to Object[], counts as null. An
        // empty array counts as not null.
        if (null == objects) {
            return true;
        }
        for (Object object : objects) {
            // The text "null" matches only exactly and untrimmed, so " null " counts as present.
            if (null == object || object.toString().trim().length() == 0 || "null".equals(object.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * null转为""
     */
    public static String speacToString(Object object) {
        return null == object ? "" : object.toString();
    }

    /**
     * 替换第一个匹配的字符串(不按正则)
     */
    public static String replace(String text, String target, String value) {
        int index = text.indexOf(target);
        if (index < 0) {
            return text;
        }
        // Example: replace("a.b.c", ".", "-") finds index 1 and gives "a-b.c".
        return text.substring(0, index) + value + text.substring(index + target.length());
    }

    /**
     * 保留前start位和后end位,中间用*隐藏
     */
    public static String idcard(String text, int start, int end) {
        // Strings no longer than start + end come back unmasked. Example: idcard("12345678", 3, 4)
        // keeps "123" and "5678", masks one character, and gives "123*5678".
        if (isNull(text) || text.length() <= start + end) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.substring(0, start));
        for (int i = start; i < text.length() - end; i++) {
            builder.append("*");
        }
        return builder.append(text.substring(text.length() - end)).toString();
    }
}
