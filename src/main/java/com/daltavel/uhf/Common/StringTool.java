/*
 * Converts between hex text and bytes for the drivers. hexStringToBytes and hex2byte go through
 * Str2Hex; bytesToHexString and byteArrayToString print bytes back as upper-case hex, without or
 * with spaces.
 */
package com.daltavel.uhf.Common;

/**
 * Conversions between hex text and bytes.
 */
public class StringTool {

    /** Each pair of hex digits gives one byte; an odd last digit is dropped. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // For example, "ABC" gives a 1-byte array, so Str2Hex writes 0xAB and never reads the C.
        byte[] out = new byte[hex.length() / 2];
        Str2Hex(hex, hex.length(), out);
        return out;
    }

    public static byte[] hex2byte(String hex) {
        return hexStringToBytes(hex);
    }

    /** Upper-case hex, two digits a byte, no separators. */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // b & 0xFF keeps a negative byte as 80 to FF; without it the sign-extended int would
            // print as FFFFFF80.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Fills out from the first len characters of hex, two a byte, no more than either holds. A
     * character that is not a hex digit counts as 0.
     */
    public static void Str2Hex(String hex, int len, byte[] out) {
        len = Math.min(len, hex.length());
        // 2 * i + 1 < len stops before a lone last digit, and out.length keeps a short array from
        // overflowing.
        for (int i = 0; i < out.length && 2 * i + 1 < len; i++) {
            // Character.digit returns -1 for a non-digit, and max turns that into 0, so "G1" gives
            // 0x01.
            int hi = Math.max(Character.digit(hex.charAt(2 * i), 16), 0);
            int lo = Math.max(Character.digit(hex.charAt(2 * i + 1), 16), 0);
            out[i] = (byte) (hi << 4 | lo);
        }
    }

    /** Splits str into pieces of size characters; the last may be shorter. */
    public static String[] stringToStringArray(String str, int size) {
        // Rounds up: 10 characters in pieces of 4 give 3 pieces, the last holding 2. A size of 0
        // throws ArithmeticException.
        String[] out = new String[(str.length() + size - 1) / size];
        for (int i = 0; i < out.length; i++) {
            out[i] = str.substring(i * size, Math.min(str.length(), (i + 1) * size));
        }
        return out;
    }

    /** len bytes from start as two-digit upper-case hex, separated by spaces. */
    public static String byteArrayToString(byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder();
        // Reads data[start] through data[start+len-1]. A range past the end throws
        // ArrayIndexOutOfBoundsException, and len 0 gives an empty string.
        for (int i = start; i < start + len; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
