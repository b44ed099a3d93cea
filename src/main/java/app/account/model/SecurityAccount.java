/*
 * Holds one social security card entry: a numeric id, an account name, a personal name, the number
 * and three attachment paths. Only the id and the account name can be changed after construction.
 */
package app.account.model;

/**
 * A social security card record (social_security_accountstable).
 * The list methods fill only the id and the name.
 */
public class SecurityAccount {
    private long id;
    /**
     * This is the name returned by getName; personalName is a separate field with its own getter
     * and no setter.
     */
    private String accountName;
    private String personalName;
    /**
     * Kept as text, so formatting characters and leading zeros stay as entered.
     */
    private String securityNumber;
    private String positivePhotoPath;
    private String backPhotoPath;
    private String audioPath;

    public SecurityAccount() {
    }

    /**
     * Positional strings after the id, in field order.
     */
    public SecurityAccount(long id, String accountName, String personalName, String securityNumber, String positivePhotoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.accountName = accountName;
        this.personalName = personalName;
        this.securityNumber = securityNumber;
        this.positivePhotoPath = positivePhotoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getName() { return accountName; }
    public String getPersonalName() { return personalName; }
    public String getSecurityNumber() { return securityNumber; }
    public String getPositivePhotoPath() { return positivePhotoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
