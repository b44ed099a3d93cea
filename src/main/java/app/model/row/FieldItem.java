package app.model.row;

/**
 * Row rendered by FieldRow.
 */
public class FieldItem {
}
