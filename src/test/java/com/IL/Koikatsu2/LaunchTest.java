/*
 * Launches MainActivity fresh and checks the first screen: the version line, the code-entry
 * controls shown, the main panel gone, the progress panel hidden, and the trial's refusal already
 * in a dialog.
 */
package com.IL.Koikatsu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsVersionAndTheActivationScreenTheEngineAsksFor() throws Exception {
        MainActivity activity = Screen.start();
        assertEquals("Version 1.0.167", ((android.widget.TextView) activity.findViewById(R.id.version_text)).getText().toString());
        for (int id : new int[]{R.id.input_container, R.id.confirm_button, R.id.primary_button, R.id.check_button, R.id.support_button}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // GONE rather than just hidden, so the panel takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.main_panel).getVisibility());
        assertFalse(activity.findViewById(R.id.progress_panel).isShown());
        // the refused trial that the first refusal tries once
        assertEquals(activity.getString(R.string.status_error_generic), Screen.dialogMessage());
    }
}
