package app.model.row;

/**
 * Blank spacer row between blocks.
 */
public class EmptyItem {
}
