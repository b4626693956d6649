/*
 * Hashes a string with MD5 and returns the digest as lowercase hex, or an empty string if MD5 is
 * unavailable.
 */
package com.fenvalix.common.util;

import com.fenvalix.common.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte digestByte : messageDigest) {
                // Masking to 0..255 and padding to two digits turns 16 bytes into 32 chars, so
                // byte 0x0a gives "0a".
                hexString.append(String.format("%02x", digestByte & 0xFF));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.logWarning("Failed to create MD5.", e);
        }
        return "";
    }
}
