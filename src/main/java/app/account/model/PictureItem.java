package app.account.model;

/**
 * A front (type 1) or back (type 2) picture of a record, shown by AddPictureAdapter. stored tells
 * that the path is already a stored attachment and needs no vault lookup.
 */
public class PictureItem {
    private String path;
    private int type;
    private boolean stored;

    public PictureItem(String path, int type, boolean stored) {
        this.path = path;
        this.type = type;
        this.stored = stored;
    }

    public String getPath() { return path; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public boolean isStored() { return stored; }
    public void setStored(boolean stored) { this.stored = stored; }
}
