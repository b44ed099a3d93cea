package com.galtevex.media.storage;

/**
 * A file in the vault could not be read or decrypted.
 */
public class SecureFileException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecureFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
