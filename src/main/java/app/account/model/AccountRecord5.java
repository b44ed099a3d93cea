/*
 * Holds one outdoor licence entry: a numeric id, holder name, expiry, permitted wildlife, quota,
 * state and three attachment paths. Only the id and the full name can be changed after
 * construction.
 */
package app.account.model;

/**
 * An outdoor (hunting/fishing) licence record (outdoor_license_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord5 {
    private long id;
    private String fullName;
    /**
     * Kept as text, so this class does no date comparison or expiry check.
     */
    private String expiresDate;
    private String approvedWildlife;
    /**
     * Also text; any numeric use needs parsing by the caller.
     */
    private String maximumQuota;
    private String outdoorState;
    private String positivePhotoPath;
    private String backPhotoPath;
    private String audioPath;

    /**
     * Leaves id at 0 and every string null.
     */
    public AccountRecord5() {
    }

    /**
     * Takes nine positional arguments, and the eight strings must follow field order.
     */
    public AccountRecord5(long id, String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String positivePhotoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.fullName = fullName;
        this.expiresDate = expiresDate;
        this.approvedWildlife = approvedWildlife;
        this.maximumQuota = maximumQuota;
        this.outdoorState = outdoorState;
        this.positivePhotoPath = positivePhotoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getFullName() { return fullName; }
    public String getExpiresDate() { return expiresDate; }
    public String getApprovedWildlife() { return approvedWildlife; }
    public String getMaximumQuota() { return maximumQuota; }
    public String getOutdoorState() { return outdoorState; }
    public String getPositivePhotoPath() { return positivePhotoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
