/*
 * Returns true only for a string that is not null and has at least one character.
 */
package com.daltavel.uhf.UHF6.tools;

public class StringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }
}
