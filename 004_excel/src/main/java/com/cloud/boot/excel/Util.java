/*
 * Holds one static string helper.
 */
package com.cloud.boot.excel;

public class Util {

    /**
     * 首字母大写
     */
    public static String captureName(String name) {
        // "age" gives "Age"; an empty string throws StringIndexOutOfBoundsException.
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
