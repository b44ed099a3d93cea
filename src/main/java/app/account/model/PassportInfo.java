/*
 * Holds one passport entry: a numeric id, the holder name, the number, the validity term and three
 * attachment paths. Only the id and the name have setters.
 */
package app.account.model;

/**
 * A passport record (passportaccountstable).
 * The list methods fill only the id and the name.
 */
public class PassportInfo {
    private long id;
    /**
     * Returned by getName and written by setPassportName.
     */
    private String passportName;
    private String passportNumber;
    /**
     * Free text, with no date parsing in this class.
     */
    private String termOfValidity;
    /**
     * The front image path. Unlike sibling records it has no positive prefix, and it is read
     * through getPhotoPath.
     */
    private String photoPath;
    private String backPhotoPath;
    private String audioPath;

    public PassportInfo() {
    }

    /**
     * Arguments after the id are strings taken in field order.
     */
    public PassportInfo(long id, String passportName, String passportNumber, String termOfValidity, String photoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.passportName = passportName;
        this.passportNumber = passportNumber;
        this.termOfValidity = termOfValidity;
        this.photoPath = photoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setPassportName(String passportName) { this.passportName = passportName; }
    public String getName() { return passportName; }
    public String getPassportNumber() { return passportNumber; }
    public String getTermOfValidity() { return termOfValidity; }
    public String getPhotoPath() { return photoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
