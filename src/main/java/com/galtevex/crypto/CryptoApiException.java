/*
 * Checked exception carrying a message and the underlying cause of a crypto failure.
 */
package com.galtevex.crypto;

public class CryptoApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public CryptoApiException(String str, Throwable e) {
        super(str, e);
    }
}
