// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which is not served here: a plain
// AppCompatImageView with the constructors layouts use. It shows the image but has no pinch
// zoom, pan or double-tap zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
