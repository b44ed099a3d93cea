/*
 * Holds one website login as a numeric id, the site, the login name and the password, with setters
 * only for the id and the site.
 */
package app.account.model;

/**
 * A website login record (loginaccountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord4 {
    private long id;
    /**
     * Serves as this record's name, but is returned by getWebsite rather than getName.
     */
    private String website;
    private String loginName;
    private String password;

    public AccountRecord4() {
    }

    public AccountRecord4(long id, String website, String loginName, String password) {
        this.id = id;
        this.website = website;
        this.loginName = loginName;
        this.password = password;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setWebsite(String website) { this.website = website; }
    public String getWebsite() { return website; }
    public String getLoginName() { return loginName; }
    public String getPassword() { return password; }
}
