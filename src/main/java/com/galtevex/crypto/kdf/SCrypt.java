/*
 * Passes every scrypt argument unchanged to a native routine and returns its result.
 */
package com.galtevex.crypto.kdf;

public class SCrypt {
    static {
        System.loadLibrary("dv");
    }

    public static byte[] scrypt(byte[] passwd, byte[] salt, int policyLogN, int r, int p, int dkLen) {
        return scryptN(passwd, salt, policyLogN, r, p, dkLen);
    }

    public native static byte[] scryptN(byte[] passwd, byte[] salt, int policyLogN, int r, int p, int dkLen);
}
