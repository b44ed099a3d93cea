/*
 * Holds one digital currency account as a numeric id and twelve strings. The strings cover login
 * and trade credentials, an account address, key material, a key derivation value, a backup note
 * and three attachment paths. After construction only the id and the currency name can be changed;
 * every other field is fixed by the full constructor.
 */
package app.account.model;

/**
 * A digital currency account record (digital_currency_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountEntity {
    private long id;
    /**
     * Acts as the record's name but is exposed through getDigitalCurrencyName rather than a
     * getName accessor, and changed through setDigitalCurrencyName.
     */
    private String digitalCurrencyName;
    private String storageLocation;
    private String currencyLoginName;
    private String currencyLoginPassword;
    private String currencyAccountAddress;
    /**
     * Held as one plain string with no format enforced by this class.
     */
    private String privateKeys;
    private String currencyTradePassword;
    private String keyDerivation;
    /**
     * Free text, set only through the constructor and read back unchanged by getCurrencyBackup.
     */
    private String currencyBackup;
    private String positivePhotoFilepath;
    private String backPhotoFilepath;
    private String audioFilepath;

    /**
     * Leaves id at 0 and all twelve string fields null.
     */
    public AccountEntity() {
    }

    /**
     * Takes thirteen positional arguments, twelve of them strings in field order. Passing two
     * strings in swapped order compiles and stores each in the other's field.
     */
    public AccountEntity(long id, String digitalCurrencyName, String storageLocation, String currencyLoginName, String currencyLoginPassword, String currencyAccountAddress, String privateKeys, String currencyTradePassword, String keyDerivation, String currencyBackup, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        this.id = id;
        this.digitalCurrencyName = digitalCurrencyName;
        this.storageLocation = storageLocation;
        this.currencyLoginName = currencyLoginName;
        this.currencyLoginPassword = currencyLoginPassword;
        this.currencyAccountAddress = currencyAccountAddress;
        this.privateKeys = privateKeys;
        this.currencyTradePassword = currencyTradePassword;
        this.keyDerivation = keyDerivation;
        this.currencyBackup = currencyBackup;
        this.positivePhotoFilepath = positivePhotoFilepath;
        this.backPhotoFilepath = backPhotoFilepath;
        this.audioFilepath = audioFilepath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setDigitalCurrencyName(String digitalCurrencyName) { this.digitalCurrencyName = digitalCurrencyName; }
    public String getDigitalCurrencyName() { return digitalCurrencyName; }
    public String getStorageLocation() { return storageLocation; }
    public String getCurrencyLoginName() { return currencyLoginName; }
    public String getCurrencyLoginPassword() { return currencyLoginPassword; }
    public String getCurrencyAccountAddress() { return currencyAccountAddress; }
    public String getPrivateKeys() { return privateKeys; }
    public String getCurrencyTradePassword() { return currencyTradePassword; }
    public String getKeyDerivation() { return keyDerivation; }
    public String getCurrencyBackup() { return currencyBackup; }
    public String getPositivePhotoFilepath() { return positivePhotoFilepath; }
    public String getBackPhotoFilepath() { return backPhotoFilepath; }
    public String getAudioFilepath() { return audioFilepath; }
}
