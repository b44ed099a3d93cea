package com.galtevex.media.storage;

/**
 * A vault (space) operation failed. Unchecked: vault methods throw it without declaring it.
 */
public class SecureSpaceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SecureSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
