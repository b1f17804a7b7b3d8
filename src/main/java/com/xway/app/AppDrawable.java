package com.xway.app;

import com.IL.Koikatsu2.R;

/** The app's R.drawable values under the names the launcher uses. */
public final class AppDrawable {
    /**
     * Each name must exist in the app's drawables, or this file does not compile.
     */
    public static final int button_disabled_bg = R.drawable.button_disabled_bg;
    public static final int button_enabled_bg = R.drawable.button_enabled_bg;
    public static final int header_image = R.drawable.header_image;
}
