/*
 * Holds one email account entry as a numeric id, a display name, the address, the password and
 * three attachment paths. Only the id and the display name can change after construction.
 */
package app.account.model;

/**
 * An email account record (email_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord2 {
    private long id;
    /**
     * Returned by getName and written by setEmailName; it is kept apart from emailAddress, which
     * holds the address itself.
     */
    private String emailName;
    private String emailAddress;
    private String emailPassword;
    private String positivePhotoFilePath;
    private String backPhotoFilePath;
    private String audioFilePath;

    /**
     * Produces id 0 and null in every string field.
     */
    public AccountRecord2() {
    }

    /**
     * Parameters after the id are all strings taken in field order, so a swap is silent.
     */
    public AccountRecord2(long id, String emailName, String emailAddress, String emailPassword, String positivePhotoFilePath, String backPhotoFilePath, String audioFilePath) {
        this.id = id;
        this.emailName = emailName;
        this.emailAddress = emailAddress;
        this.emailPassword = emailPassword;
        this.positivePhotoFilePath = positivePhotoFilePath;
        this.backPhotoFilePath = backPhotoFilePath;
        this.audioFilePath = audioFilePath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setEmailName(String emailName) { this.emailName = emailName; }
    public String getName() { return emailName; }
    public String getEmailAddress() { return emailAddress; }
    public String getEmailPassword() { return emailPassword; }
    public String getPositivePhotoFilePath() { return positivePhotoFilePath; }
    public String getBackPhotoFilePath() { return backPhotoFilePath; }
    public String getAudioFilePath() { return audioFilePath; }
}
