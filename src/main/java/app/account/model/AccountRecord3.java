/*
 * Holds one identity card entry: a numeric id, the holder name, the card number, the validity term
 * and three attachment paths. Only the id and the name have setters; the other fields come from
 * the constructor alone.
 */
package app.account.model;

/**
 * An identity card record (identityaccountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord3 {
    private long id;
    private String identityName;
    /**
     * Text rather than a number, so leading zeros and letters are kept as entered.
     */
    private String identityNumber;
    /**
     * Free text; no date parsing happens here.
     */
    private String termOfValidity;
    private String positivePhotoPath;
    private String backPhotoPath;
    private String audioPath;

    public AccountRecord3() {
    }

    /**
     * Arguments after the id are strings taken in field order.
     */
    public AccountRecord3(long id, String identityName, String identityNumber, String termOfValidity, String positivePhotoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.identityName = identityName;
        this.identityNumber = identityNumber;
        this.termOfValidity = termOfValidity;
        this.positivePhotoPath = positivePhotoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setIdentityName(String identityName) { this.identityName = identityName; }
    public String getName() { return identityName; }
    public String getIdentityNumber() { return identityNumber; }
    public String getTermOfValidity() { return termOfValidity; }
    public String getPositivePhotoPath() { return positivePhotoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
