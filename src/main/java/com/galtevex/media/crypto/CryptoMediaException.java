package com.galtevex.media.crypto;

/**
 * Encrypting or decrypting a media file failed.
 */
public class CryptoMediaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptoMediaException(String message, Throwable cause) {
        super(message, cause);
    }
}
