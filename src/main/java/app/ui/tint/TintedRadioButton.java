package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.c_2;

import c5.b_2;
import c5.k_2;
import c5.l_2;

import com.google.android.material.internal.g_2;

import j5.a_2;

/**
 * Radio button that can swap its button tint for a list built from theme colours. The flag is read
 * from XML in the constructor, but the tint is applied only on attach or through the setter.
 */
public class TintedRadioButton extends AppCompatRadioButton {

  /**
   * Order matters: ColorStateList uses the first state set that matches, and
   * getMaterialThemeColorsTintList fills colors by index in this same order.
   */
  private static final int[][] CHECKED_STATES = new int[][] {
      new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
      new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

  private static final int defStyleRes = k_2.s;

  private ColorStateList tintList;

  private boolean useMaterialThemeColors;

  public TintedRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, b_2.v);
  }

  /**
   * Built on the first call and cached for the life of the view, so theme colours are read only
   * once.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (tintList == null) {
      int colorSurface =
          a_2.c(this, b_2.m);
      int colorOnSurface = a_2.c(this, b_2.j);
      int colorControlActivated = a_2.c(this, b_2.h);
      int[][] states = CHECKED_STATES;
      int[] colors = new int[states.length];
      // The third argument per index is 1 for enabled and checked, 0.54 for enabled and unchecked,
      // and 0.38 for both disabled states.
      colors[0] = a_2.f(colorSurface, colorControlActivated, 1f);
      colors[1] = a_2.f(colorSurface, colorOnSurface, 0.54f);
      colors[2] = a_2.f(colorSurface, colorOnSurface, 0.38f);
      colors[3] = a_2.f(colorSurface, colorOnSurface, 0.38f);
      tintList = new ColorStateList(states, colors);
    }
    return tintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors) {
      // On attach, the theme tint is applied only when c_2.b(this) returns null.
      if (c_2.b(this) == null) {
        setUseMaterialThemeColors(true);
      }
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      c_2.c(this, getMaterialThemeColorsTintList());
    } else {
      c_2.c(this, null);
    }
  }

  public TintedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    // getContext() below returns the context built here, so the custom attributes are read through
    // it.
    super(g_2.f(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

    Context themedContext = getContext();

    // Read the custom attributes.
    TypedArray attributes =
        g_2.k(
            themedContext,
            attrs,
            l_2.U2,
            defStyleAttr,
            defStyleRes);

    useMaterialThemeColors =
          attributes.getBoolean(
            l_2.V2, false);

    // A TypedArray must be recycled once read; attributes must not be used after this.
    attributes.recycle();
  }
}
