package app.palette.util;

/**
 * Font asset paths; the files under assets/fonts are copies of machine fonts.
 */
public class FontNames {
    public static final String fontMedium = "fonts/Medium.ttf";
    public static final String fontRegular = "fonts/Regular.ttf";
    public static final String TITLE_FONT = fontMedium;
    public static final String CONTENT_FONT = fontRegular;
    public static final String titleFont = fontMedium;
    public static final String contentFont = fontRegular;
    public static final String HEADING_FONT = fontMedium;
    public static final String BODY_FONT = fontRegular;
    public static final String HEADING = fontMedium;
    public static final String BODY = fontRegular;
}
