package drawable;

import android.graphics.drawable.Drawable;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * An implementation of {@link Supplier} which supplies a new instance for every call to {@link #get()}.
 * Each call to {@link #get()} will call {@link Drawable.ConstantState#newDrawable()} on the
 * underlying {@link Drawable} once, or supply that drawable itself when it has no constant state.
 */
public abstract class DrawableSupplier<T extends Drawable> implements Supplier<T> {

    /**
     * Each call builds a fresh Drawable from the shared constant state, so one caller changing
     * bounds or alpha leaves the other copies untouched.
     */
    protected final T drawable;

    public  DrawableSupplier (T drawable) {
        Objects.requireNonNull(drawable, "Drawable must not be null!");

        this.drawable = drawable;
    }
    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // A drawable without a constant state cannot be copied, so it is supplied itself.
        return constantState == null ? drawable : (T) constantState.newDrawable();
    }

}
