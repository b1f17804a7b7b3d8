package com.xway.app;

import com.IL.Koikatsu2.R;

/** The app's R.layout values under the names the launcher uses. */
public final class AppLayout {
    /**
     * The layout must exist under this name, or this file does not compile.
     */
    public static final int activity_main = R.layout.activity_main;
}
