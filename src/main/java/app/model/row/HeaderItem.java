/*
 * Holds the string resource id of the text a section title row shows.
 */
package app.model.row;

/**
 * Section title row.
 */
public class HeaderItem {
    public int textResId;

    public HeaderItem(int textResId) {
        this.textResId = textResId;
    }
}
