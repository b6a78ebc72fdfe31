/*
 * Holds two int ids, set in a static initializer, so neither is a compile-time constant.
 */
package app.res.styles;

public abstract class StyleIds {
    public static final int styleIdFirst;
    public static final int styleIdSecond;

    static {
        styleIdFirst = 0x7F13002E;
        styleIdSecond = 0x7F13002F;
    }
}
