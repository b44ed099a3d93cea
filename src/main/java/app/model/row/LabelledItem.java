package app.model.row;

/**
 * A list row with a string resource as its label; lists dispatch clicks by that id.
 */
public interface LabelledItem {
    int getLabelResId();

    /** A row's own switch handles its taps, so a click on the row itself does nothing more. */
    default void performClick() {
    }
}
