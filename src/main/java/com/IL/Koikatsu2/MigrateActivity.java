package com.IL.Koikatsu2;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Started by an older installed version of this game: its intent's data is a zip of that
 * version's user data, which is unpacked into the external files dir's UserData. It answers
 * RESULT_OK when that worked.
 */
public class MigrateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int result = RESULT_CANCELED;
        File target = new File(getExternalFilesDir(null), "UserData");
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData());
             ZipInputStream zip = new ZipInputStream(in)) {
            // The trailing separator keeps a sibling folder such as UserDataX from passing the
            // prefix test below.
            String base = target.getCanonicalPath() + File.separator;
            byte[] buf = new byte[16384];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Entries that resolve outside UserData, for example through "..", are skipped;
                // they do not fail the import.
                if (!file.getCanonicalPath().startsWith(base)) continue;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                // An existing file with the same name is overwritten.
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            // Creates UserData even when the zip held no entries.
            target.mkdirs();
            result = RESULT_OK;
        } catch (IOException | RuntimeException e) {
            result = RESULT_CANCELED;
        }
        setResult(result);
        finish();
    }
}
