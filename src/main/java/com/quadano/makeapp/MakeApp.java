/*
 * Application-wide state shared across screens: open database connections and a core version
 * string, empty until set.
 */
package com.quadano.makeapp;

import android.app.Application;

import com.dictionaries.DBConnDict;

public class MakeApp extends Application {
    // The app's open databases, shared by every screen
    public DBConnDict dbConnDict = new DBConnDict();
    public String coreVersion = "";
}
