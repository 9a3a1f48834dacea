/*
 * Helpers for the app's files on external storage. All path fields derive from parPath, a MakeApp
 * folder under the storage root, and copyAssets writes bundled assets into them. Q builds SQL
 * literals for hand-built statements, and milliToHr formats a millisecond count as a clock time.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyUtils {
    /**
     * This must be set before copyAssets, which opens assets through it.
     */
    public Activity thisActivity;
    public String parPath = Environment.getExternalStorageDirectory() + "/MakeApp/";
    public String imgPath = parPath + "images/";
    public String exportPath = parPath + "export/";
    public String pageTemplatePath = parPath + "templates/";
    public String dbCoreKey = parPath + "systemcore.makeapp";

    public void delFile(String path) {
        new File(path).delete();
    }

    public void pLog(String message) {
        Log.v("MakeApp", message);
    }

    // Copies the asset only when the file is not there yet, so the user's copy is kept
    public void copyAssets(String assetName, String fileName, String folder) {
        // folder is joined to fileName with no separator, so it must end in a slash, as the path
        // fields here do.
        File outFile = new File(folder + fileName);
        if (outFile.exists()) {
            return;
        }
        try (InputStream in = thisActivity.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            pLog("Error:" + assetName + " " + ex);
        }
    }

    // The value as an SQL string literal, or NULL
    public String Q(String value) {
        // Doubling quotes keeps the literal closed: Q("it's") gives 'it''s', while Q(null) gives
        // NULL without quotes.
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    public static String milliToHr(String millis) {
        long tMils = Long.parseLong(millis);
        // Hours wrap at 24, so 90061000 ms (25 h 1 min 1 s) gives 01:01:01. Text that is not a
        // number throws NumberFormatException.
        return String.format("%02d:%02d:%02d", (tMils / (1000 * 60 * 60)) % 24, (tMils / (1000 * 60)) % 60, (tMils / 1000) % 60);
    }
}
