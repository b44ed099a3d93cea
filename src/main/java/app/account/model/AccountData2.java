/*
 * Carries one membership card entry: a numeric id plus nine text fields, three of them paths to a
 * front photo, a back photo and an audio file. Only the id and the organization name can be
 * changed after construction; the rest come only from the full constructor.
 */
package app.account.model;

/**
 * A membership card record (membershipaccountstable).
 * The list methods fill only the id and the name.
 */
public class AccountData2 {
    private long id;
    private String organizationName;
    private String organizationTel;
    private String membershipName;
    /**
     * Stored as free text, so no date parsing or validity check happens here.
     */
    private String termOfValidity;
    private String membershipNumber;
    private String membershipPassword;
    private String positivePhotoFilepath;
    private String backPhotoFilepath;
    private String audioFilepath;

    /**
     * An instance made this way has id 0 and null in every string field.
     */
    public AccountData2() {
    }

    /**
     * Parameters after the id are positional strings, so their order must match the field list
     * exactly; the compiler does not catch a swap.
     */
    public AccountData2(long id, String organizationName, String organizationTel, String membershipName, String termOfValidity, String membershipNumber, String membershipPassword, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        this.id = id;
        this.organizationName = organizationName;
        this.organizationTel = organizationTel;
        this.membershipName = membershipName;
        this.termOfValidity = termOfValidity;
        this.membershipNumber = membershipNumber;
        this.membershipPassword = membershipPassword;
        this.positivePhotoFilepath = positivePhotoFilepath;
        this.backPhotoFilepath = backPhotoFilepath;
        this.audioFilepath = audioFilepath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
    public String getOrganizationName() { return organizationName; }
    public String getOrganizationTel() { return organizationTel; }
    public String getMembershipName() { return membershipName; }
    public String getTermOfValidity() { return termOfValidity; }
    public String getMembershipNumber() { return membershipNumber; }
    public String getMembershipPassword() { return membershipPassword; }
    public String getPositivePhotoFilepath() { return positivePhotoFilepath; }
    public String getBackPhotoFilepath() { return backPhotoFilepath; }
    public String getAudioFilepath() { return audioFilepath; }
}
