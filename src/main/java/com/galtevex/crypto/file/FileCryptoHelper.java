/*
 * Declares native static encrypt and decrypt calls, each taking input and output strings, a key,
 * an IV and a backup string.
 */
package com.galtevex.crypto.file;

public class FileCryptoHelper {
    public native static void encryptN(String in, byte[] key, byte[] iv, String out, String backup);

    public native static void decryptN(String in, byte[] key, byte[] iv, String out, String backup);
}
