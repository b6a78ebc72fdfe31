/*
 * Holds one int id, assigned once when the class is initialized.
 */
package app.res.layouts;

public abstract class LayoutIds {
    public static final int layoutIdMain;

    static {
        layoutIdMain = 0x7F130056;
    }
}
