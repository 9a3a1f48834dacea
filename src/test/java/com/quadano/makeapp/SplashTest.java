/*
 * Robolectric tests that launch Splash and check what it leaves on storage, in preferences and in
 * MakeApp: the folders made, hubgenmath and perc vault installed or refreshed, appver and
 * coreVersion at 1.0, and a hand-over to PageHolder. Helpers open the database files directly to
 * seed rows and read results, and they close each connection before Splash runs again.
 */
package com.quadano.makeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

// Starts Splash as the app does, from the manifest's MakeApp and launcher activity
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only its path fields are used, so the expected files follow parPath.
     */
    private final MyUtils paths = new MyUtils();
    private final String hubgenmath = paths.parPath + "hubgenmath.makeapp";
    private final String percVault = paths.parPath + "perc vault.makeapp";

    /**
     * Records the last value passed to the static debugging switch. debugging stays null unless
     * Splash calls it, so asserting FALSE proves an explicit call with false.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    private Splash start() {
        // Granting first lets setup go straight on. The permission test skips this to see the
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    private void assertHandedOver(Splash splash) {
        // getNextStartedActivity consumes the recorded intent, so a second call on the same
        // activity finds nothing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PageHolder.class.getName(), next.getComponent().getClassName());
        assertEquals(hubgenmath, next.getStringExtra("parName"));
        assertTrue(splash.isFinishing());
    }

    private String appver() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("appver", null);
    }

    private static void exec(String path, String... statements) {
        // The file is created when absent, so a test can plant a stale database before Splash
        // runs.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.close();
    }

    private static String query(String path, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    private static String tableCount(String path, String name) {
        // Gives "1" when a schema object with that name exists and "0" otherwise.
        return query(path, "select count(*) from sqlite_master where name = ?", name);
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void firstStartInstallsDatabasesAndOpensPageHolder() {
        new File(paths.parPath).mkdirs();
        // The planted table must be gone afterwards, which shows that installing replaces an
        // existing file instead of adding to it.
        exec(hubgenmath, "create table DT_old (id INTEGER)");

        Splash splash = start();

        for (String folder : new String[]{paths.parPath, paths.imgPath, paths.exportPath, paths.pageTemplatePath}) {
            assertTrue(folder, new File(folder).isDirectory());
        }
        assertHandedOver(splash);
        assertEquals("0", tableCount(hubgenmath, "DT_old"));
        assertEquals("1", tableCount(hubgenmath, "DT_3204"));
        assertEquals("1", tableCount(percVault, "DT_3018"));
        assertEquals("1.0", appver());
        assertEquals("1.0", ((MakeApp) app).coreVersion);
        assertEquals(Boolean.FALSE, RecordingWebView.debugging);
    }

    @Test
    public void permissionIsAskedForAndOnlyAGrantGoesOn() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // With no permission granted, Robolectric records the request as a started activity with
        // this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // Five permissions are asked for at once under request code 1.
        assertEquals(5, shadow.getLastRequestedPermission().requestedPermissions.length);

        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial must leave Splash waiting: nothing started and not finishing.
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertHandedOver(splash);
    }

    @Test
    public void updateCarriesUserRowsIntoFreshDatabase() {
        start();
        // Seeds user rows with an escaped quote and a NULL, plus an extra table. The lower appver
        // makes the next start treat the app as updated.
        exec(hubgenmath, "insert into DT_3005 values (1, 'it''s'), (2, NULL)", "create table DT_extra (id INTEGER)");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appver", "0.9").commit();

        start();

        // The rows survive with the quote and NULL intact while the extra table is gone, so the
        // file is replaced and the rows of DT_3005 are copied across.
        assertEquals("1 'it''s', 2 NULL", query(hubgenmath, "select group_concat(id || ' ' || quote(name), ', ') from DT_3005"));
        assertEquals("0", tableCount(hubgenmath, "DT_extra"));
        assertEquals("1.0", appver());
    }

    @Test
    public void everyStartMergesPercVaultAndCopiesSystemCoreFresh() {
        start();
        // perc vault is seeded with no appver change, so its merge runs on every start. hubgenmath
        // keeps its extra table while appver matches.
        exec(percVault, "insert into DT_3002 values (1, 'it''s'), (2, NULL)", "create table DT_extra (id INTEGER)");
        exec(hubgenmath, "create table DT_extra (id INTEGER)");
        // Lowering the version shows that systemcore is copied again, since coreVersion reads 1.0
        // afterwards.
        exec(paths.dbCoreKey, "update DT_1001 set version = '0.9'");

        start();

        assertEquals("1 'it''s', 2 NULL", query(percVault, "select group_concat(id || ' ' || quote(name), ', ') from DT_3002"));
        assertEquals("0", tableCount(percVault, "DT_extra"));
        assertEquals("1", tableCount(hubgenmath, "DT_extra"));
        assertEquals("1.0", ((MakeApp) app).coreVersion);
    }
}
