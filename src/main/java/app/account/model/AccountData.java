/*
 * Holds one database connection entry as plain strings plus a numeric id. It is built either empty
 * and then filled through the id and name setters, or all at once through the full constructor.
 * Only the id and the name have setters, so every other field keeps the value it got at
 * construction.
 */
package app.account.model;

/**
 * A database account record (database_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountData {
    private long id;
    /**
     * Read back through getName rather than a getDbName accessor, and written through setDbName.
     */
    private String dbName;
    private String dbType;
    private String dbServer;
    /**
     * Kept as text, so no number parsing or range check is applied to the port.
     */
    private String dbPort;
    private String dbUsername;
    private String dbPassword;
    private String dbSid;
    private String dbAlias;
    private String dbConnectionOptions;
    private String positivePhotoFilepath;
    private String backPhotoFilepath;
    private String audioFilepath;

    /**
     * Leaves id at 0 and every string field null until the setters run.
     */
    public AccountData() {
    }

    /**
     * Arguments are taken by position and all but the first are strings, so swapping two of them
     * still compiles and silently stores each value in the other's field.
     */
    public AccountData(long id, String dbName, String dbType, String dbServer, String dbPort, String dbUsername, String dbPassword, String dbSid, String dbAlias, String dbConnectionOptions, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        this.id = id;
        this.dbName = dbName;
        this.dbType = dbType;
        this.dbServer = dbServer;
        this.dbPort = dbPort;
        this.dbUsername = dbUsername;
        this.dbPassword = dbPassword;
        this.dbSid = dbSid;
        this.dbAlias = dbAlias;
        this.dbConnectionOptions = dbConnectionOptions;
        this.positivePhotoFilepath = positivePhotoFilepath;
        this.backPhotoFilepath = backPhotoFilepath;
        this.audioFilepath = audioFilepath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setDbName(String dbName) { this.dbName = dbName; }
    public String getName() { return dbName; }
    public String getDbType() { return dbType; }
    public String getDbServer() { return dbServer; }
    public String getDbPort() { return dbPort; }
    public String getDbUsername() { return dbUsername; }
    public String getDbPassword() { return dbPassword; }
    public String getDbSid() { return dbSid; }
    public String getDbAlias() { return dbAlias; }
    public String getDbConnectionOptions() { return dbConnectionOptions; }
    public String getPositivePhotoFilepath() { return positivePhotoFilepath; }
    public String getBackPhotoFilepath() { return backPhotoFilepath; }
    public String getAudioFilepath() { return audioFilepath; }
}
