/*
 * Reads a few header values from an SQLite file before it is imported. readInfo checks that the
 * file exists and opens it through the shared static handle. It then pulls four single values from
 * table PA by PAID key, closes the file and returns the values with a status code in an
 * ImportHeader. queryInt and queryString each read only the first column of the first row and log
 * SQL errors instead of throwing.
 */
package com.quamelor.moteur;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class DatabaseReader {

    /**
     * Static, so it is shared by all instances: one reader's openDatabase or closeDatabase changes
     * it for every other reader.
     */
    public static SQLiteDatabase database = null;

    FileStorage fileStorage = FileStorage.getInstance();

    /**
     * Null and empty input both give null; any other text must match yyyy-MM-dd HH:mm:ss or
     * Joda-Time throws while parsing.
     */
    private Date parseDate(String value) {
        if (value == null) {
            return null;
        }

        if ("".equals(value)) {
            return null;
        }

        return org.joda.time.DateTime.parse(value, org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toDate();
    }

    private void closeDatabase() {
        fileStorage.logDebug("SQL", "closedb");
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Null becomes an empty string, so callers never get null; otherwise every #DBLQ# marker is
     * turned back into a double quote.
     */
    private String unescapeQuotes(String value) {
        if (value == null) {
            value = "";
        }
        if (!"".equals(value)) {
            value = value.replaceAll("#DBLQ#", "\"");
        }

        return value;
    }


    /**
     * Returns 0 both when no row is found and when an SQLException is caught, so a stored 0 looks
     * the same; the cursor is closed in finally on every path.
     */
    private int queryInt(String sqlQuery) {
        int result = 0;
        Cursor cursor = null;
        fileStorage.logDebug("SQL getRowInt", sqlQuery);

        try {
            cursor = database.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } catch (SQLException e) {
            fileStorage.logDebug("SQL", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private String queryString(String sqlQuery) {
        String result = "";
        Cursor cursor = null;

        fileStorage.logDebug("SQL getRowString", sqlQuery);

        try {
            cursor = database.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
        } catch (SQLException e) {
            fileStorage.logDebug("SQL", e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // A NULL column value read above also ends up here and comes back as an empty string.
        return unescapeQuotes(result);
    }

    /**
     * Returns 1000 when the open succeeds and 1005 when it throws SQLException; readInfo only
     * compares the result against 1000.
     */
    private int openDatabase(String dbPath) {
        int result = 1000;
        fileStorage.logDebug("SQL", "opendb");
        try {
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLException e) {
            e.printStackTrace();
            result = 1005;
        }
        return result;
    }

    public ImportHeader readInfo(String importFilePath) {
        int result = 0;
        int vBdd = 0;
        int stId = 0;
        Date date = null;
        String dateString = "";
        String devName = "";
        String dbPath = importFilePath;

        // check file
        if (!fileStorage.fileExists(dbPath)) {
            result = 1270;
            return new ImportHeader(result, stId, dateString, devName, vBdd);
        }

        result = openDatabase(dbPath);
        // Any status other than 1000 is reported as 1271, e.g. 1005 from a failed open becomes
        // 1271.
        if (result != 1000) {
            result = 1271;
            return new ImportHeader(result, stId, dateString, devName, vBdd);
        } else {
            // Keys 50 and 40 read the integer column PAI; keys 60 and 61 read the text column PAT.
            String sQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 50);
            vBdd = queryInt(sQuery);
            fileStorage.logDebug("SQL", String.format("vBdd trouvee : %d", vBdd));

            sQuery = String.format("SELECT PAI FROM PA WHERE PAID = %d", 40);
            stId = queryInt(sQuery);
            fileStorage.logDebug("SQL", String.format("ste trouvee : %d", stId));

            sQuery = String.format("SELECT PAT FROM PA WHERE PAID = %d", 60);
            date = this.parseDate(this.queryString(sQuery));
            dateString = fileStorage.formatDateShort(date);
            fileStorage.logDebug("SQL", String.format("date trouvee : %s", dateString));

            sQuery = String.format("SELECT PAT FROM PA WHERE PAID = %d", 61);
            devName = this.queryString(sQuery);
            fileStorage.logDebug("SQL", String.format("dev trouvee : %s", devName));

            // Closing here sets the static handle back to null before the success status is
            // returned.
            closeDatabase();

            result = 1272;
            return new ImportHeader(result, stId, dateString, devName, vBdd);
        }
    }
}
