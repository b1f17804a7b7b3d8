/*
 * Gives the launcher code in com.xway.app the app's view ids under the same names as R.id, so that
 * code reads these constants instead of importing the app's R class. A view id the launcher needs
 * must have a matching constant here.
 */
package com.xway.app;

import com.IL.Koikatsu2.R;

/** The app's R.id values under the names the launcher uses. */
public final class AppId {
    /**
     * Each constant keeps the exact name of its R.id entry, so renaming a view id in a layout
     * means renaming the matching constant and every use of it in the launcher code.
     */
    public static final int back_button = R.id.back_button;
    public static final int button_row1 = R.id.button_row1;
    public static final int button_row2 = R.id.button_row2;
    public static final int check_button = R.id.check_button;
    public static final int clear_button = R.id.clear_button;
    public static final int code_input = R.id.code_input;
    public static final int confirm_button = R.id.confirm_button;
    public static final int detail_button = R.id.detail_button;
    public static final int header_image = R.id.header_image;
    public static final int header_text = R.id.header_text;
    public static final int help_button = R.id.help_button;
    public static final int input_container = R.id.input_container;
    public static final int logo_image = R.id.logo_image;
    public static final int main_panel = R.id.main_panel;
    public static final int notice_text = R.id.notice_text;
    public static final int permission_button = R.id.permission_button;
    public static final int policy_button = R.id.policy_button;
    public static final int primary_button = R.id.primary_button;
    public static final int progress_bar = R.id.progress_bar;
    public static final int progress_panel = R.id.progress_panel;
    public static final int progress_text = R.id.progress_text;
    public static final int queue_layout = R.id.queue_layout;
    public static final int queue_text = R.id.queue_text;
    public static final int retry_button = R.id.retry_button;
    public static final int root_layout = R.id.root_layout;
    public static final int support_button = R.id.support_button;
    public static final int update_button = R.id.update_button;
    public static final int upgrade_button = R.id.upgrade_button;
    public static final int version_text = R.id.version_text;
    public static final int web_container = R.id.web_container;
}
