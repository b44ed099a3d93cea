package app.res.styleable;

/**
 * The code hides some of its strings; they are not decoded here. Each encoded value is returned as
 * it is, which keeps it a distinct key for the places that use it only as one.
 */
public class StringDecryptor {

    public static String decrypt(String encoded) {
        return encoded;
    }
}
