/*
 * Holds one int id, set once in a static initializer when the class loads.
 */
package app.res.colors;

public abstract class ColorIds {
    public static final int colorIdPrimary;

    static {
        colorIdPrimary = 0x7F1301A8;
    }
}
