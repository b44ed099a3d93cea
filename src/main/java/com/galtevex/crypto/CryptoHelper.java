package com.galtevex.crypto;

import com.galtevex.crypto.spi.CipherFactory;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private static SecureRandom random = new SecureRandom();

    /**
     * Encrypt/decrypt using AES/CBC/PKCS5Padding where the IV is prepended to output
     *
     * @param encrypt determines if we're encrypting or decrypting
     * @param key the AES key
     * @param in plain data when encrypting, encrypted data including the IV when decrypting
     * @return the encrypted data (with IV prepended to byte array) or the decrypted data
     * @throws CryptoApiException
     */
    public static byte[] crypt(boolean encrypt, byte[] key, byte[] in) throws CryptoApiException {
        Cipher cipher;
        try {
            cipher = CipherFactory.getInstance(CryptoSpec.DEFAULT_TRANSFORMATION);
        } catch (Exception e) {
            throw new CryptoApiException("API support error", e);
        }
        SecretKeySpec key_spec = new SecretKeySpec(key, CryptoSpec.DEFAULT_BLOCK_ALGORITHM);

        int blocksize = cipher.getBlockSize();
        byte[] iv = new byte[blocksize];

        try {
            if (encrypt) {
                // generate random initialization vector
                getSecureRandom().nextBytes(iv);
            } else {
                // grab the initialization vector
                System.arraycopy(in, 0, iv, 0, blocksize);
            }

            // attach the algorithm and IV
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key_spec, new IvParameterSpec(iv));
            if (encrypt) {
                // prepend IV to output
                byte[] results = cipher.doFinal(in, 0, in.length);
                int len = results.length;
                byte[] temp = new byte[blocksize + len];
                System.arraycopy(iv, 0, temp, 0, blocksize);
                System.arraycopy(results, 0, temp, blocksize, len);
                return temp;
            } else {
                // data follows IV in input
                return cipher.doFinal(in, blocksize, in.length - blocksize);
            }
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            // data was less than blocksize
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }
    }

    /**
     * Generate the key using the digest of the password
     *
     * @param password
     * @return the encryption key
     * @throws CryptoApiException
     */
    public static byte[] getKey(String password) throws CryptoApiException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(CryptoSpec.DEFAULT_HASH_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoApiException("API support error", e);
        }

        // create secret key (only up to certain length)
        return Arrays.copyOfRange(md.digest(password.getBytes()), 0, CryptoSpec.DEFAULT_KEY_LENGTH);
    }

    /**
     * Legacy key derivation: the password is ignored and the key is taken from the digest of
     * empty input.
     *
     * @param password
     * @return the legacy encryption key
     * @throws CryptoApiException
     */
    public static byte[] getOldKey(String password) throws CryptoApiException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(CryptoSpec.DEFAULT_HASH_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoApiException("API support error", e);
        }

        byte[] temp = md.digest();
        // create secret key (only up to certain length)
        return Arrays.copyOfRange(temp, 0, CryptoSpec.DEFAULT_KEY_LENGTH);
    }

    /**
     * Fetch the secure random number generator
     *
     * @return the SecureRandom generator used
     */
    public static synchronized SecureRandom getSecureRandom() {
        return random;
    }
}
