package com.quadano.makeapp;

import android.app.Activity;

// Splash hands over to this screen, naming the database to show in the extra "parName".
public class PageHolder extends Activity {
}
