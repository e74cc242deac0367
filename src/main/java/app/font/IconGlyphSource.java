package app.font;

/**
 * IconGlyphSource is anything that can provide a font and the char
 * inside that font.
 */
public interface IconGlyphSource {
    /**
     * Typeface in which getIconChar() is looked up as a glyph.
     */
    TypefaceProvider getTypefaceProvider();
    char getIconChar();
}
