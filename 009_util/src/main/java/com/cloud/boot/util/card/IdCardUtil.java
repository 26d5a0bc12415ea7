/*
 * Validates an 18-character number whose last character is a digit or X/x. The first 17 digits are
 * weighted, summed and reduced mod 11, and the remainder picks the expected final character from
 * the table.
 */
package com.cloud.boot.util.card;

/**
 * 18位身份证号校验(含校验位)
 */
public class IdCardUtil {

    private static final int[] weight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] check = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean verify(String idCard) {
        if (null == idCard || !idCard.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weight[i];
        }
        // Lowercase x is accepted by upper-casing it. Example: a remainder of 2 selects check[2],
        // which is 'X'.
        return Character.toUpperCase(idCard.charAt(17)) == check[sum % 11];
    }
}
