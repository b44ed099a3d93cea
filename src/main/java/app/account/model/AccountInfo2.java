/*
 * Holds one wireless base station entry as a numeric id and eleven strings. They cover the station
 * and network credentials, a server address, a network identity and three attachment paths. Only
 * the id and the base station name can be set after construction.
 */
package app.account.model;

/**
 * A wireless base station record (wirelessnetworkaccountstable).
 * The list methods fill only the id and the name.
 */
public class AccountInfo2 {
    private long id;
    /**
     * Returned by getName and changed by setBaseStationName, so the accessor and mutator names
     * differ for the same field.
     */
    private String baseStationName;
    private String baseStationPassword;
    /**
     * Kept as text; this class neither parses nor checks the address format.
     */
    private String serverIpAddress;
    private String airportId;
    private String networkName;
    /**
     * A free-text label; no fixed set of allowed values is enforced here.
     */
    private String wirelessSecurity;
    private String wirelessNetworkPassword;
    private String attachedStoragePassword;
    private String positivePhotoFilepath;
    private String backPhotoFilepath;
    private String audioFilepath;

    /**
     * Gives id 0 and null in every string field.
     */
    public AccountInfo2() {
    }

    /**
     * Takes twelve positional arguments. After the id, the eleven strings must come in field
     * order, because the compiler cannot catch a swap between them.
     */
    public AccountInfo2(long id, String baseStationName, String baseStationPassword, String serverIpAddress, String airportId, String networkName, String wirelessSecurity, String wirelessNetworkPassword, String attachedStoragePassword, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        this.id = id;
        this.baseStationName = baseStationName;
        this.baseStationPassword = baseStationPassword;
        this.serverIpAddress = serverIpAddress;
        this.airportId = airportId;
        this.networkName = networkName;
        this.wirelessSecurity = wirelessSecurity;
        this.wirelessNetworkPassword = wirelessNetworkPassword;
        this.attachedStoragePassword = attachedStoragePassword;
        this.positivePhotoFilepath = positivePhotoFilepath;
        this.backPhotoFilepath = backPhotoFilepath;
        this.audioFilepath = audioFilepath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setBaseStationName(String baseStationName) { this.baseStationName = baseStationName; }
    public String getName() { return baseStationName; }
    public String getBaseStationPassword() { return baseStationPassword; }
    public String getServerIpAddress() { return serverIpAddress; }
    public String getAirportId() { return airportId; }
    public String getNetworkName() { return networkName; }
    public String getWirelessSecurity() { return wirelessSecurity; }
    public String getWirelessNetworkPassword() { return wirelessNetworkPassword; }
    public String getAttachedStoragePassword() { return attachedStoragePassword; }
    public String getPositivePhotoFilepath() { return positivePhotoFilepath; }
    public String getBackPhotoFilepath() { return backPhotoFilepath; }
    public String getAudioFilepath() { return audioFilepath; }
}
