/*
 * Stateless static helpers; the hex conversion is the only one that transforms its input.
 */
package com.valrelor.raccoonrescue.util;

/** Byte and string helpers the Unity side calls through UnityPlayerActivity. */
public class CryptoUtils {

    /** Lower-case hex, two digits per byte. */
    public static String bytesToHex(byte[] bytes) {
        // The capacity is exactly two chars per byte; an empty array gives "".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    // The strings and resources the game hides get no decoder here: the input comes back unchanged.
    public static byte[] decrypt(byte[] bytes, String key) {
        return bytes;
    }

    public static String decodeString(String str) {
        return str;
    }
}
