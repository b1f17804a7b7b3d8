package com.xway.app;

import com.IL.Koikatsu2.R;

/** The app's R.mipmap values under the names the launcher uses. */
public final class AppMipmap {
    /**
     * The mipmap must exist under this name, or this file does not compile.
     */
    public static final int app_icon = R.mipmap.app_icon;
}
