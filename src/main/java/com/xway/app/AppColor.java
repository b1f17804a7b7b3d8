package com.xway.app;

import com.IL.Koikatsu2.R;

/** The app's R.color values under the names the launcher uses. */
public final class AppColor {
    /**
     * Each name must exist in the app's color resources, or this file does not compile.
     */
    public static final int button_text_disabled = R.color.button_text_disabled;
    public static final int button_text_enabled = R.color.button_text_enabled;
}
