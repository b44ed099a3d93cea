/*
 * Holds one card entry as a numeric id, name, number, password and three attachment paths. Only
 * the id and the name can change after construction.
 */
package app.account.model;

/**
 * A credit card or bank card record (creditcardaccountstable, bankcardaccountstable).
 * The list methods fill only the id and the name.
 */
public class BankCardAccount {
    private long id;
    private String name;
    /**
     * Read through getCardNumber; stored as text, so spaces and leading zeros stay as entered.
     */
    private String number;
    private String password;
    /**
     * Exposed as getFrontPhotoPath; the accessor names differ from the field names for this field
     * and the two below it.
     */
    private String positivePhotoFilePath;
    private String backPhotoFilePath;
    private String audioFilePath;

    public BankCardAccount() {
    }

    /**
     * Positional strings after the id, in field order.
     */
    public BankCardAccount(long id, String name, String number, String password, String positivePhotoFilePath, String backPhotoFilePath, String audioFilePath) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.password = password;
        this.positivePhotoFilePath = positivePhotoFilePath;
        this.backPhotoFilePath = backPhotoFilePath;
        this.audioFilePath = audioFilePath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setCardName(String name) { this.name = name; }
    public String getName() { return name; }
    public String getCardNumber() { return number; }
    public String getPassword() { return password; }
    public String getFrontPhotoPath() { return positivePhotoFilePath; }
    public String getBackPhotoPath() { return backPhotoFilePath; }
    public String getAudioPath() { return audioFilePath; }
}
