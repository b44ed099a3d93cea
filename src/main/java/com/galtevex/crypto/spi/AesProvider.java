/*
 * Security provider named AESProvider, version 1.0, registering AesCipherNativeSpi as its
 * implementation for the AES cipher.
 */
package com.galtevex.crypto.spi;

import java.security.Provider;

public final class AesProvider extends Provider {

    private static final long serialVersionUID = 9006022268354945206L;

    public AesProvider() {
        super("AESProvider", 1.0, "");
        put("Cipher.AES", AesCipherNativeSpi.class.getName());
    }
}
