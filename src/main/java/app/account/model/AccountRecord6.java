/*
 * Holds one password entry: a numeric id, a name, a backup note and the password, with setters
 * only for the id and the name.
 */
package app.account.model;

/**
 * A password record (passwordaccountstable).
 * The list methods fill only the id and the name.
 */
public class AccountRecord6 {
    private long id;
    private String name;
    private String backup;
    private String password;

    public AccountRecord6() {
    }

    /**
     * The strings are positional, so name, backup and password must be passed in exactly that
     * order.
     */
    public AccountRecord6(long id, String name, String backup, String password) {
        this.id = id;
        this.name = name;
        this.backup = backup;
        this.password = password;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public String getBackup() { return backup; }
    public String getPassword() { return password; }
}
