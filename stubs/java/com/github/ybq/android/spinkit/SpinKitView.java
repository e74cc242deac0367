// Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit), which is not served here:
// a plain indeterminate ProgressBar with the constructors layouts use. It has none of SpinKit's
// animation styles or attributes.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
