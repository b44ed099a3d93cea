/*
 * Holds one key string, produced once at class load by StringDecryptor.
 */
package app.image;

import app.res.styleable.StringDecryptor;

public abstract class Constants {
    public static final String cipherKey = StringDecryptor.decrypt("vRLaekdBKiXkmNhyvXJkcw");
}
