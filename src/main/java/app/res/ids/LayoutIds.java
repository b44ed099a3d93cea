package app.res.ids;

public final class LayoutIds {

    /**
     * Assigned in a static block, so these aren't compile-time constants and aren't copied into
     * callers.
     */
    public final static int layoutFirst;
    public final static int layoutSecond;

    static {
        layoutFirst = 2130903042;
        layoutSecond = 2130903047;
    }
}
