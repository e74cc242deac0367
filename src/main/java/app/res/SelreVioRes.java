/*
 * Holds one public integer constant, themeStyle, in a final class.
 */
package app.res;

public final class SelreVioRes {
    public static final int themeStyle = 2131886305;
}
