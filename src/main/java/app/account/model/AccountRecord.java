/*
 * Holds one driver licence entry: a numeric id, the driver name, a backup note and paths to a
 * front photo, a back photo and an audio file. Only the id and the driver name have setters.
 */
package app.account.model;

/**
 * A driver licence record (driver_license_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord {
    private long id;
    /**
     * Read through getName but written through setDriverName.
     */
    private String driverName;
    private String driverBackup;
    private String positivePhotoFilePath;
    private String backPhotoFilePath;
    private String audioFilePath;

    /**
     * Leaves id at 0 and each string null.
     */
    public AccountRecord() {
    }

    /**
     * Positional strings after the id, in field order; a swap still compiles.
     */
    public AccountRecord(long id, String driverName, String driverBackup, String positivePhotoFilePath, String backPhotoFilePath, String audioFilePath) {
        this.id = id;
        this.driverName = driverName;
        this.driverBackup = driverBackup;
        this.positivePhotoFilePath = positivePhotoFilePath;
        this.backPhotoFilePath = backPhotoFilePath;
        this.audioFilePath = audioFilePath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setDriverName(String driverName) { this.driverName = driverName; }
    public String getName() { return driverName; }
    public String getDriverBackup() { return driverBackup; }
    public String getPositivePhotoFilePath() { return positivePhotoFilePath; }
    public String getBackPhotoFilePath() { return backPhotoFilePath; }
    public String getAudioFilePath() { return audioFilePath; }
}
