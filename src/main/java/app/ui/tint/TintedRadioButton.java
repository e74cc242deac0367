/*
 * A radio button that can take its button tint from the Material theme. The constructor wraps the
 * context with MaterialThemeOverlay and reads only the useMaterialThemeColors attribute, and
 * nothing is tinted until the view is attached or setUseMaterialThemeColors is called. The tint
 * list is built from the theme's surface, on-surface and control-activated colours on first use
 * and then cached.
 */
package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.color.MaterialColors;

public class TintedRadioButton extends AppCompatRadioButton {

  /**
   * ColorStateList uses the first row whose states all match, and the rows are in the same order
   * as the colours built below; a minus sign means the state must be absent.
   */
  private static final int[][] CHECKED_STATES = new int[][] {
      new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

  private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

  private ColorStateList tintList;

  private boolean useMaterialThemeColors;

  public TintedRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.radioButtonStyle);
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once; later calls return the cached list even if the theme's colours have since
    // changed.
    if (tintList == null) {
      int colorSurface =
          MaterialColors.getColor(this, R.attr.colorSurface);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int[][] states = CHECKED_STATES;
      int[] colors = new int[states.length];
      // layer puts the second colour at the given alpha over the surface colour: full control
      // colour when enabled and checked, on-surface at 54% when enabled and unchecked, and 38% for
      // both disabled rows.
      colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
      colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
      colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      tintList = new ColorStateList(states, colors);
    }
    return tintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors) {
      // On attach, the theme tint is applied only when no button tint list is set.
      if (CompoundButtonCompat.getButtonTintList(this) == null) {
        setUseMaterialThemeColors(true);
      }
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Passing false clears any button tint, including one set from XML.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  public TintedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    // The overlay is applied inside the super call so that getContext() below returns the themed
    // context used to read the attributes.
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

    Context themedContext = getContext();

    // Read the custom attributes.
    TypedArray attributes =
        ThemeEnforcement.obtainStyledAttributes(
            themedContext,
            attrs,
            R.styleable.MaterialRadioButton,
            defStyleAttr,
            defStyleRes);

    useMaterialThemeColors =
          attributes.getBoolean(
            R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

    attributes.recycle();
  }
}
