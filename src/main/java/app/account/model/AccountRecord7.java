/*
 * Holds one stock account entry: a numeric id, company, fund type and account, trade and login
 * passwords, a backup note and three attachment paths. Only the id and the company name can be set
 * after construction.
 */
package app.account.model;

/**
 * A stock account record (stock_accountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord7 {
    private long id;
    /**
     * Serves as the record's name but is read through getCompanyName, not getName.
     */
    private String companyName;
    private String fundType;
    private String fundAccount;
    /**
     * Kept apart from loginPassword. Both are plain strings next to each other in the constructor,
     * so swapping them there is not caught.
     */
    private String tradePassword;
    private String loginPassword;
    private String stockBackup;
    private String positivePhotoPath;
    private String backPhotoPath;
    private String audioPath;

    /**
     * Gives id 0 and null in each string field.
     */
    public AccountRecord7() {
    }

    /**
     * Takes ten positional arguments in field order after the id.
     */
    public AccountRecord7(long id, String companyName, String fundType, String fundAccount, String tradePassword, String loginPassword, String stockBackup, String positivePhotoPath, String backPhotoPath, String audioPath) {
        this.id = id;
        this.companyName = companyName;
        this.fundType = fundType;
        this.fundAccount = fundAccount;
        this.tradePassword = tradePassword;
        this.loginPassword = loginPassword;
        this.stockBackup = stockBackup;
        this.positivePhotoPath = positivePhotoPath;
        this.backPhotoPath = backPhotoPath;
        this.audioPath = audioPath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getCompanyName() { return companyName; }
    public String getFundType() { return fundType; }
    public String getFundAccount() { return fundAccount; }
    public String getTradePassword() { return tradePassword; }
    public String getLoginPassword() { return loginPassword; }
    public String getStockBackup() { return stockBackup; }
    public String getPositivePhotoPath() { return positivePhotoPath; }
    public String getBackPhotoPath() { return backPhotoPath; }
    public String getAudioPath() { return audioPath; }
}
