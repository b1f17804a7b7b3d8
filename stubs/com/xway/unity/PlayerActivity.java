/*
 * Stand-in for the Unity player, which cannot be had: it shows that the game would start, with
 * the "unity" extra it was given, and, as the player does once it has started, deletes the
 * "maycrash" marker that the launcher leaves in the files dir.
 */
package com.xway.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The game would start here (unity: " + getIntent().getStringExtra("unity") + ")");
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new File(getFilesDir(), "maycrash").delete();
    }
}
