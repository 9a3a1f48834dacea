/*
 * Shows the splash screen, gets storage permission, then prepares the working database files
 * before starting PageHolder with the path of hubgenmath.makeapp. onCreate calls getPermission,
 * and the permission callback calls getPermission again, so initPars runs only once write access
 * is granted. initPars compares the stored "appver" preference with the package version name: an
 * empty value marks a new install, and a different value triggers a table merge. Each merge runs
 * prepareMerge, then mergeTable for each table, then getFromBase, and these calls share the paths
 * held in mergeMA and mergeBase.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.dictionaries.DBConnDict;
import com.quadano.hubgenmath.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Splash extends Activity {
    public MyUtils mutl = new MyUtils();
    Button button;
    private DBConnDict dbConnDict;
    /**
     * Paths of the installed database and its freshly copied Base twin. prepareMerge sets them,
     * and mergeTable and getFromBase read them.
     */
    private String mergeMA = "", mergeBase = "";

    private void initPars() {
        // The application object must be a MakeApp. Its dbConnDict is the registry that the merge
        // steps add paths to and close connections through.
        MakeApp makeApp = (MakeApp) this.getApplicationContext();
        dbConnDict = makeApp.dbConnDict;

        this.mutl.thisActivity = this;
        DirCheckMake(this.mutl.parPath);
        DirCheckMake(this.mutl.imgPath);
        DirCheckMake(this.mutl.exportPath);
        DirCheckMake(this.mutl.pageTemplatePath);

        // The core file is removed before the asset copies further down, so this step must stay
        // ahead of them.
        this.mutl.delFile(this.mutl.parPath + "systemcore.makeapp");

        String currentVersion = "";
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final Exception ignored) {
        }

        // getAppVer returns an empty string when nothing was ever stored, which is how a first run
        // is recognised below.
        String passedVersion = this.getAppVer();
        this.mutl.pLog("version is:" + passedVersion);


        // On a new install, passedVersion stays empty even after setVer, so the update merge is
        // skipped on that run; the perc vault merge still happens.
        if (passedVersion.trim().length() == 0) {
            this.mutl.delFile(this.mutl.parPath + "hubgenmath.makeapp");
            this.setVer(currentVersion);
            this.mutl.pLog("New Install");
        }
        this.mutl.pLog("current:" + currentVersion);

        mutl.copyAssets("systemcore.makeapp", "systemcore.makeapp", mutl.parPath);
        mutl.copyAssets("hubgenmath.makeapp", "hubgenmath.makeapp", mutl.parPath);
        mutl.copyAssets("perc vault.makeapp", "perc vault.makeapp", mutl.parPath);

        dbConnDict.addToDict(this.mutl.dbCoreKey, "");
        // The core key is registered before ParTB opens it with table key "1001" to read the core
        // version.
        makeApp.coreVersion = new ParTB(this, this.mutl.dbCoreKey, "1001").getCoreVersion();

        // After an app update, carry the listed tables over into the freshly shipped database
        if (!passedVersion.equals(currentVersion) && passedVersion.trim().length() > 0) {
            // At this point the installed hubgenmath file holds the user's rows and the Base file
            // is the shipped copy. Each listed table in Base is emptied and refilled from the
            // installed file.
            prepareMerge("hubgenmath");
            mergeTable("3005", true);
            mergeTable("3009", true);
            mergeTable("3014", true);
            mergeTable("3022", true);
            mergeTable("3048", true);
            mergeTable("3056", true);
            mergeTable("3064", true);
            mergeTable("3094", true);
            mergeTable("3100", true);
            mergeTable("3101", true);
            mergeTable("3103", true);
            mergeTable("3106", true);
            mergeTable("3110", true);
            mergeTable("3111", true);
            mergeTable("3112", true);
            mergeTable("3116", true);
            mergeTable("3139", true);
            mergeTable("3140", true);
            mergeTable("3141", true);
            mergeTable("3148", true);
            mergeTable("3151", true);
            mergeTable("3152", true);
            mergeTable("3154", true);
            mergeTable("3157", true);
            mergeTable("3167", true);
            mergeTable("3169", true);
            mergeTable("3170", true);
            mergeTable("3180", true);
            mergeTable("3188", true);
            mergeTable("3189", true);
            mergeTable("3200", true);
            mergeTable("3202", true);
            mergeTable("3203", true);
            mergeTable("3204", true);
            // Must follow every mergeTable call, since it closes both connections and replaces the
            // installed file with the merged Base copy.
            getFromBase();
            // The new version is stored only after the swap, so a run that stops before this point
            // repeats the merge on the next launch.
            this.setVer(currentVersion);
            this.mutl.pLog("Version Updated:" + currentVersion);
        }
        // Unlike hubgenmath, perc vault is rebuilt on every launch, keeping only the rows of
        // tables 3002 and 3018.
        prepareMerge("perc vault");
        mergeTable("3002", true);
        mergeTable("3018", true);
        getFromBase();
    }

    public String getAppVer() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("appver", "");
    }

    public void setVer(String aString) {
        final SharedPreferences.Editor sPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sPref.putString("appver", aString);
        // commit writes synchronously, so the version is saved before initPars continues.
        sPref.commit();
    }

    private void dummyTester() {
        Long tMils = Long.valueOf("46800000");

        // For 46800000 ms this gives 780 minutes and 46800 − 780·60 = 0 seconds, so the string is
        // "780 min, 0 sec".
        String hms = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(tMils),
                TimeUnit.MILLISECONDS.toSeconds(tMils) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tMils))
        );
        int sec = (int) (tMils / 1000) % 60;
        long min = (tMils / (1000 * 60)) % 60;
        // With the same value, sec = 46800 % 60 = 0, min = 780 % 60 = 0 and hr = 13 % 24 = 13.
        long hr = (tMils / (1000 * 60 * 60)) % 24;


        mutl.pLog(MyUtils.milliToHr("46800000"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView remote debugging is turned on only in debuggable builds; this call needs API
            // 19 or later.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        getPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first result leads back into getPermission, which checks write access
        // again itself. Otherwise the activity stays on the splash screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPermission(permissions, grantResults);
        }
    }

    public void getPermission(String[] permissions, int[] grantResults) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] mp = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE};
        // Without write access, all five permissions are requested with code 1, and the answer
        // arrives in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, mp, 1);
        } else {
            Log.v("MakeApp", "Permission: " + permissions[0] + "was " + grantResults[0]);
            Intent nxStart = new Intent(this, PageHolder.class);
            nxStart.putExtra("parName", mutl.parPath + "hubgenmath.makeapp");
            // initPars runs before startActivity, so the files are ready when PageHolder opens the
            // path in parName. finish removes the splash screen from the back stack.
            initPars();
            startActivity(nxStart);
            finish();
        }
    }

    void DirCheckMake(String pathName) {
        File dirName = new File(pathName);
        if (!dirName.exists()) {
            try {
                dirName.mkdirs();
            } catch (ActivityNotFoundException ex) {
                mutl.pLog("Error:" + pathName);
            }
        }
    }

    private void downloadTemplates() {

    }

    private void prepareMerge(String dbName) {
        // The old Base file is replaced by a fresh copy of the shipped asset. Both paths are then
        // registered so ParTB can open them.
        this.mutl.delFile(this.mutl.parPath + dbName + "Base.makeapp");
        this.mutl.copyAssets(dbName + ".makeapp", dbName + "Base.makeapp", this.mutl.parPath);
        this.mergeMA = this.mutl.parPath + dbName + ".makeapp";
        this.mergeBase = this.mutl.parPath + dbName + "Base.makeapp";
        this.dbConnDict.addToDict(this.mergeMA, "");
        this.dbConnDict.addToDict(this.mergeBase, "");
    }

    private void getFromBase() {
        // Connections are closed first so the files can be deleted and renamed. After the rename,
        // the installed name holds the merged copy, and the final delete clears the Base name if a
        // file is still there.
        this.dbConnDict.closeConnection(this.mergeBase);
        this.dbConnDict.closeConnection(this.mergeMA);
        this.mutl.delFile(this.mergeMA);
        new File(this.mergeBase).renameTo(new File(this.mergeMA));
        this.mutl.delFile(this.mergeBase);
    }

    // Copies all rows of table DT_<tab> from the current database into the base database
    private void mergeTable(String tab, Boolean truncate) {
        String tmpSql = "";
        String iFldNames = "", iFlsValue = "", tmpFld = "", tmpValue = "";
        ParTB currentDB = new ParTB(this, this.mergeMA, tab);
        ParTB baseDB = new ParTB(this, this.mergeBase, tab);
        int fldCount = 0;
        currentDB.forceData = true;
        // With truncate set, the shipped rows are removed first, so Base ends up with exactly the
        // installed rows. An empty installed table leaves it empty.
        if (truncate) {
            tmpSql = "delete from DT_" + tab;
            baseDB.rawSql(tab, tmpSql, false);
        }
        currentDB.openByWhere("DT_" + tab, "", "", "");
        // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
        // runs.
        for (currentDB.db_rs.moveToFirst(); !currentDB.db_rs.isAfterLast(); currentDB.db_rs.moveToNext()) {
            iFlsValue = "";
            iFldNames = "";
            fldCount = currentDB.db_rs.getColumnCount();
            for (int i = 0; i < fldCount; i++) {
                tmpFld = currentDB.db_rs.getColumnName(i);
                tmpValue = currentDB.retValueString(tmpFld);
                // Each name and value gets a leading comma, which substring(1) removes below.
                // Values pass through mutl.Q before going into the SQL.
                iFldNames += "," + tmpFld;
                iFlsValue += "," + mutl.Q(tmpValue);

            }
            // For a row with columns id and name, this builds "Insert into DT_3005 (id,name)
            // values(" followed by the two Q results joined by a comma, then ")".
            tmpSql = "Insert into DT_" + tab + " (" + iFldNames.substring(1) + ")" + " values(" + iFlsValue.substring(1) + ")";
            baseDB.rawSql(tab, tmpSql, false);
        }
    }
}
