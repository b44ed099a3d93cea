package app.account.model;

/**
 * A front (type 1) or back (type 2) picture of a record, shown by AddPictureAdapter. inVault tells
 * that the path is already a stored attachment and needs no vault lookup. The editors name that one
 * flag each in their own way; every pair below reads or writes the same field.
 */
public class PictureItem {
    private String path;
    private int type;
    private boolean inVault;

    public PictureItem(String path, int type, boolean inVault) {
        this.path = path;
        this.type = type;
        this.inVault = inVault;
    }

    public String getPath() { return path; }
    public String getName() { return path; }
    public int getType() { return type; }
    public int getPictureType() { return type; }
    public void setType(int type) { this.type = type; }

    public boolean isInVault() { return inVault; }
    public boolean isUnencrypted() { return inVault; }
    public void setDecrypted(boolean inVault) { this.inVault = inVault; }
    public boolean isLocal() { return inVault; }
    public void setLocal(boolean inVault) { this.inVault = inVault; }
    public boolean isPlainFile() { return inVault; }
    public void setChecked(boolean inVault) { this.inVault = inVault; }
    public boolean isSecured() { return inVault; }
    public void setSecured(boolean inVault) { this.inVault = inVault; }
    public boolean isResolved() { return inVault; }
    public void setResolved(boolean inVault) { this.inVault = inVault; }
    public boolean isEncrypted() { return inVault; }
    public void setEncrypted(boolean inVault) { this.inVault = inVault; }
    public boolean isStored() { return inVault; }
    public void setStored(boolean inVault) { this.inVault = inVault; }
    public boolean isPlainPath() { return inVault; }
    public void setPlainPath(boolean inVault) { this.inVault = inVault; }
    public boolean isSaved() { return inVault; }
    public void setSaved(boolean inVault) { this.inVault = inVault; }
}
