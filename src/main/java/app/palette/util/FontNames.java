/*
 * Dialogs strip the fonts/ prefix before passing these names to MaterialDialog.
 */
package app.palette.util;

/**
 * Font asset paths under assets/fonts.
 */
public class FontNames {
    public static final String TITLE_FONT = "fonts/Medium.ttf";
    public static final String CONTENT_FONT = "fonts/Regular.ttf";
}
