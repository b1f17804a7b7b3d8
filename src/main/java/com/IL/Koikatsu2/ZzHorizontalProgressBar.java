/*
 * A ProgressBar fixed to the platform's horizontal style, so a layout can use it without setting a
 * style.
 */
package com.IL.Koikatsu2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar (setMax / setProgress).
 */
public class ZzHorizontalProgressBar extends ProgressBar {
    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal);
    }
}
