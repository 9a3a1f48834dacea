/*
 * Reads values from one table of a shared SQLite connection through a single cursor held in db_rs.
 * openByWhere replaces db_rs with a new query result, and retValueString reads a column from
 * whatever row db_rs is on, so the cursor must be moved first. getCoreVersion chains the two to
 * read version from the first row of DT_<tabId>.
 */
package Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadano.makeapp.MakeApp;

// Table DT_<tabId> of one database, on the connection kept in the app's DBConnDict
public class ParTB {
    public Cursor db_rs;
    public boolean forceData;
    private final SQLiteDatabase db;
    private final String tabId;

    public ParTB(Context context, String path, String tabId) {
        // This is null when the path was never added to the dictionary, and then every query here
        // fails.
        this.db = ((MakeApp) context.getApplicationContext()).dbConnDict.getConnection(path);
        this.tabId = tabId;
    }

    // "" for where, orderBy or limit means none
    public void openByWhere(String table, String where, String orderBy, String limit) {
        db_rs = db.query(table, null, where, null, null, null, orderBy, limit);
    }

    public String retValueString(String column) {
        return db_rs.getString(db_rs.getColumnIndexOrThrow(column));
    }

    public void rawSql(String tabId, String sql, boolean unused) {
        db.execSQL(sql);
    }

    public String getCoreVersion() {
        openByWhere("DT_" + tabId, "", "", "1");
        db_rs.moveToFirst();
        return retValueString("version");
    }
}
