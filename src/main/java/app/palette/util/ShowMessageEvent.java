/*
 * Immutable. The one- and two-argument constructors leave color null and success true, and
 * MainActivity passes color and success on to its toast helper.
 */
package app.palette.util;

/**
 * A message for the screen in front to show; color is a hex such as "#ffffff" or null.
 */
public class ShowMessageEvent {
    private final String message;
    private final String color;
    /**
     * Read only by MainActivity.showMessage, which passes it straight to showToastWithIcon.
     */
    private final boolean success;

    public ShowMessageEvent(String message) {
        this(message, null, true);
    }

    public ShowMessageEvent(String message, String color) {
        this(message, color, true);
    }

    public ShowMessageEvent(String message, String color, boolean success) {
        this.message = message;
        this.color = color;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }

    public boolean isSuccess() {
        return success;
    }
}
