/*
 * Holds one server login entry: a numeric id, name, address, username, password, backup note and
 * three attachment paths. Only the id and the server name have setters; the rest are fixed by the
 * constructor.
 */
package app.account.model;

/**
 * A server account record (server_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountInfo {
    private long id;
    private String serverName;
    /**
     * Stored as given; no URL parsing or validation takes place in this class.
     */
    private String serverUrl;
    private String serverUsername;
    private String serverPassword;
    private String serverBackup;
    /**
     * The attachment path fields here use a Path suffix, while several sibling records name the
     * same fields with Filepath or FilePath.
     */
    private String positivePhotoPath;
    private String backPhotoPath;
    private String audioPath;

    public AccountInfo() {
    }

    /**
     * Arguments are positional and follow the field order.
     */
    public AccountInfo(long id, String serverName, String serverUrl, String serverUsername, String serverPassword, String serverBackup, String positivePhotoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverUsername = serverUsername;
        this.serverPassword = serverPassword;
        this.serverBackup = serverBackup;
        this.positivePhotoPath = positivePhotoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getServerName() { return serverName; }
    public String getServerUrl() { return serverUrl; }
    public String getServerUsername() { return serverUsername; }
    public String getServerPassword() { return serverPassword; }
    public String getServerBackup() { return serverBackup; }
    public String getPositivePhotoPath() { return positivePhotoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
