/*
 * Computes MD5 or SHA-256 digests of strings or bytes and writes them as lowercase hex, two
 * characters per byte, through a fixed sixteen-entry digit table.
 */
package com.syvonix.finochat.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    private static final String ALGORITHM_MD5 = "MD5";
    private static final String ALGORITHM_SHA_256 = "SHA-256";

    public static String byteToHex(byte b) {
        int i = b;
        // Adding 256 to a negative byte gives its unsigned value from 0 to 255. For example, -1
        // becomes 255, whose nibbles 15 and 15 give "ff", while 10 gives "0a".
        if (b < 0){
            i = b + 256;
        }
        return HEX_DIGITS[(i & 0xf0) >> 4] + HEX_DIGITS[i & 0xf];
    }

    public static String bytesToHex(byte[] b) {
        return bytesToHex(b, 0, b.length);
    }

    public static String getDigestString(byte[] b, String algorithm){
        MessageDigest md;
        try {
            // Returns null when the platform lacks the named algorithm. MD5 yields 32 hex
            // characters and SHA-256 yields 64.
            md = MessageDigest.getInstance(algorithm);
            if (md != null) {
                md.update(b);
                byte[] result = md.digest();
                return bytesToHex(result);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMD5String(String str){
        // getBytes uses the platform default charset, so the same text can hash differently under
        // another default.
        return getDigestString(str.getBytes(), ALGORITHM_MD5);
    }

    public static String getSha256String(String str){
        return getDigestString(str.getBytes(), ALGORITHM_SHA_256);
    }

    public static String bytesToHex(byte[] b, int from, int len) {
        StringBuilder result = new StringBuilder();
        // Covers indexes from through from + len - 1, so that range must lie inside b.
        for (int i = from; i < from + len; i++) {
            result.append(byteToHex(b[i]));
        }
        return result.toString();
    }
}
