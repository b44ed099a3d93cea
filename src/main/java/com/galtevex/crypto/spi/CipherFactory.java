/*
 * Returns a javax.crypto Cipher for a transformation string such as "AES/CBC/PKCS5Padding" by the
 * platform's provider lookup, passing its two checked exceptions to the caller.
 */
package com.galtevex.crypto.spi;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class CipherFactory {

    public static Cipher getInstance(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }
}
