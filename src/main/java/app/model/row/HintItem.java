package app.model.row;

/**
 * Explaining text under the row above it.
 */
public class HintItem {
    public int textResId;

    public HintItem(int textResId) {
        this.textResId = textResId;
    }
}
