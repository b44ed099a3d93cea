package com.galtevex.crypto;

public interface CryptoSpec {

    // Hash algorithm
    public static final String DEFAULT_HASH_ALGORITHM = "SHA256";

    // Block algorithm
    public static final String DEFAULT_BLOCK_ALGORITHM = "AES";

    // Transform
    public static final String DEFAULT_TRANSFORMATION = DEFAULT_BLOCK_ALGORITHM + "/CBC/PKCS5Padding";

    // Whether or not we are using padding
    public static final boolean HAS_PADDING = true;

    public static final int DEFAULT_KEY_LENGTH = 16;
    public static final int DEFAULT_BCRYPT_SALT_ROUND = 4;
}
