/*
 * Hashes text as UTF-8 with SHA-256 and returns the digest as 64 lowercase hex digits.
 */
package com.selsaro.restforwardtosms.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MyPasswordEncrypt {

    public static String encrypt(String text) throws Exception {
        // BigInteger drops leading zero bytes, and %064x pads them back so the result is always 64
        // characters long.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))));
    }
}
