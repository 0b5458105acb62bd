/*
 * Owns the app's single SQLite file: it either builds the schema from scratch or brings an older
 * file up to date, then offers helpers that run SQL and read back one value. initDatabase is the
 * entry point; it runs the version scripts in order and tracks progress in the PA key/value table,
 * whose row 50 the upgrade switch reads. Every helper works on the static database handle that
 * openDatabase sets and closeDatabase clears, so callers either pass the openDb and closeDb flags
 * or bracket their calls themselves. Stored text replaces double quotes with a marker that the
 * read helpers turn back.
 */
package com.quamelor.moteur;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Reached through getInstance, while the connection itself lives in the static database field
 * rather than in the object.
 */
public class DatabaseManager {

    /**
     * Filled by getInstance on its first call and returned unchanged on every later one.
     */
    private static  DatabaseManager instance=null;
    /**
     * Obtained once when the manager is built; every log line, string resource, file path and
     * directory used in this class goes through it.
     */
    FileStorage storage=FileStorage.getInstance();
    /**
     * Shared connection handle: openDatabase replaces it, closeDatabase closes it and sets it to
     * null, and executeSql, queryInt and queryString read it directly, so it must already be open
     * before any of them is called with openDb false.
     */
    public static SQLiteDatabase database;

    private DatabaseManager() {
    }

    /**
     * Builds the first schema and seeds it, and it runs only from initDatabase on a file that did
     * not exist, on the same open handle that the later scripts then receive. The tables use
     * CREATE TABLE IF NOT EXISTS, but the PA inserts are plain and PAID is the primary key, so
     * running this method a second time on the same file would stop with a constraint error
     * instead of duplicating the settings.
     */
    private void createSchemaV1(SQLiteDatabase database){
        storage.logDebug("SQL","Script creation bdd version 1");
        // PA is a key/value table: PAID is a key chosen by the code, PAT holds a text value and
        // PAI an integer value; in this script each row sets only one of the two, so the other
        // stays NULL.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS PA (PAID INTEGER PRIMARY KEY NOT NULL, PAT TEXT, PAI INTEGER )"));
        // PAN rows get their PANID from SQLite's rowid, because the inserts below never name that
        // column; each seeded row instead has a distinct pair of CLID and PANI1 values.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS PAN (PANID INTEGER PRIMARY KEY NOT NULL, CLID INTEGER,PANT TEXT, PANI1 INTEGER, PANI2 INTEGER, PANI3 INTEGER )"));
        // EF starts with thirteen columns and gains many more through ALTER TABLE in later
        // scripts; insertEntry names most of these first columns and all of those added by version
        // 2, and any column it leaves out stays NULL.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS EF (EFID INTEGER PRIMARY KEY AUTOINCREMENT,EFTYP INTEGER,EFDA TEXT,CLID INTEGER,EFCRE INTEGER,EFDAE TEXT,EFNUM INTEGER,EFPRFIX TEXT,EFARC INTEGER,EFTOP INTEGER,EFMTH INTEGER,EFNBP INTEGER,EFTIT TEXT )"));
        // DF, and later RF and TR, carry a plain EFID integer column; the schema declares no
        // foreign key, so SQLite enforces no link between these rows and EF.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS DF (DFID INTEGER PRIMARY KEY AUTOINCREMENT,EFID INTEGER,DFRA INTEGER,ARID INTEGER,DFLI TEXT,DFQT INTEGER,DFPU INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS RE (REID INTEGER PRIMARY KEY AUTOINCREMENT,REMTH INTEGER,RETRE INTEGER,CLID INTEGER,REDA TEXT)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS RF (RFID INTEGER PRIMARY KEY AUTOINCREMENT,REID INTEGER,EFID INTEGER,REMTH INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS TR (TRID INTEGER PRIMARY KEY AUTOINCREMENT,TRTOP INTEGER,EFID INTEGER,EFTYP INTEGER,EFMTH INTEGER,EFRMTH INTEGER,EFTOP INTEGER,EFDA TEXT,EFNUM INTEGER,EFPRFIX TEXT,CLID INTEGER,CLDENOM TEXT)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS CL (CLID INTEGER PRIMARY KEY AUTOINCREMENT,CLSO TEXT,CLPP INTEGER,CLCIV INTEGER,CLNO TEXT,CLPRE TEXT,CLAD TEXT,CLCP TEXT,CLVI TEXT,CLPA TEXT,CLEM TEXT,CLT1 TEXT,CLT2 TEXT,CLCO TEXT,CLCRE INTEGER,CLVAL INTEGER,CLZ1 TEXT,CLZ2 TEXT,FCLID INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS FCL (FCLID INTEGER PRIMARY KEY AUTOINCREMENT,FCLLI TEXT)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS AR (ARID INTEGER PRIMARY KEY AUTOINCREMENT,ARLI TEXT,ARPU INTEGER,ARUN TEXT,ARRE TEXT,ARIN INTEGER,ARVAL INTEGER,FARID INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS FAR (FARID INTEGER PRIMARY KEY AUTOINCREMENT,FARLI TEXT)"));
        // FAR and FCL each get one seeded row whose label comes from a string resource; because
        // the tables are new and use AUTOINCREMENT, that row receives id 1.
        database.execSQL( String.format("INSERT INTO FAR (FARLI) VALUES (\"%s\")",storage.getStringResource("ARTI_tous")));
        database.execSQL( String.format("INSERT INTO FCL (FCLLI) VALUES (\"%s\")",storage.getStringResource("CLI_tous")));
        // Text settings are seeded into PAT, some from string resources and some as an empty
        // string; an empty PAT reads back as "" through queryString, the same as a NULL PAT would,
        // since unescapeText turns null into an empty string.
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4000,storage.getStringResource("EM_devsuj")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4001,storage.getStringResource("EM_devtxt")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4002,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4003,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4010,storage.getStringResource("EM_facsuj")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4011,storage.getStringResource("EM_factxt")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4012,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4013,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1001,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1002,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1003,""));
        // Rows written with (paid,pai) leave PAT NULL, just as rows written with (paid,pat) leave
        // PAI NULL.
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1007,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1008,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1009,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1010,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1011,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1012,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1004,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1006,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1005,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2400,112));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2404,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2401,234));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2403,320));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2402,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1200,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1201,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1202,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1203,2));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1204,2));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1205,2));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1208,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1209,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1210,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1211,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2000,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2010,1492));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2001,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2002,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2003,"€"));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2004,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2005,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2006,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2007,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2008,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2009,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2011,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2012,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2016,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2015,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2017,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2100,storage.getStringResource("PDF_legqte")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2101,storage.getStringResource("PDF_legdes")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2102,storage.getStringResource("PDF_legpu")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2103,storage.getStringResource("PDF_legtot")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2104,storage.getStringResource("PDF_legtotht")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2105,storage.getStringResource("PDF_legnap")));
        // The first PAN seeds form three groups of eleven rows, for CLID 3001, 3002 and 3003, each
        // with PANI1 running from 2223 to 2233; only the 2223 row of each group has a nonzero
        // PANI2, and PANI3 and PANT stay NULL.
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2223,2978184));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2224,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2225,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2226,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2227,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2228,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2229,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2230,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2231,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2232,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3001,2233,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2223,13357799));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2224,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2225,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2226,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2227,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2228,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2229,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2230,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2231,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2232,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3002,2233,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2223,6591981));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2224,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2225,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2226,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2227,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2228,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2229,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2230,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2231,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2232,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2) VALUES (%d,%d,%d)",3003,2233,0));
        // The CLID 3004 group has five rows with PANI1 from 2300 to 2304, and these also set PANI3
        // to 0; only the 2300 row sets PANT, to an empty string.
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2,pani3,pant) VALUES (%d,%d,%d,%d,\"%s\")",3004,2300,0,0,""));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2,pani3) VALUES (%d,%d,%d,%d)",3004,2301,0,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2,pani3) VALUES (%d,%d,%d,%d)",3004,2302,0,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2,pani3) VALUES (%d,%d,%d,%d)",3004,2303,0,0));
        database.execSQL( String.format("INSERT INTO PAN  (clid,pani1,pani2,pani3) VALUES (%d,%d,%d,%d)",3004,2304,0,0));
        database.execSQL( String.format("INSERT INTO PA (paid,pat) VALUES (%d,\"%s\")",61,""));
        database.execSQL( String.format("INSERT INTO PA (paid,pat) VALUES (%d,\"%s\")",60,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",40,1499));
        // PA row 50 holds the schema version
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",50,1));

        storage.logDebug("SQL","Fin Script creation bdd version 1");
    }


    private void emptyHookAfterV1() {
    }
    /**
     * Version 2 script: it adds the tables SG and GD, seeds their PA settings, adds columns to DF
     * and EF, and sets row 50 to 2. It runs on a new file right after createSchemaV1, and on an
     * existing file when row 50 reads 1.
     */
    private void upgradeToV2(SQLiteDatabase database) {
        storage.logDebug("SQL","Script creation bdd version 2");

        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1212,1));

        // SG is created with IF NOT EXISTS and would survive a repeated run, whereas a repeated PA
        // insert would hit the PAID primary key.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS SG (SGID INTEGER PRIMARY KEY AUTOINCREMENT,SGPA INTEGER,SGTYP INTEGER,EFID INTEGER,SGTC TEXT,SGTP TEXT,SGNC TEXT,SGNP TEXT,SGPX INTEGER,SGPY INTEGER,SGTX INTEGER,SGTY INTEGER,SGLS TEXT,SGDS TEXT,SGVS TEXT,SGCS INTEGER)"));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1213,2));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1214,3));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2700,storage.getStringResource("SIGN_dev_tcli")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2701,storage.getStringResource("SIGN_dev_tprest")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2702,storage.getStringResource("SIGN_fac_tcli")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2703,storage.getStringResource("SIGN_fac_tprest")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2710,34));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2711,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2712,1));

        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS GD (GDID INTEGER PRIMARY KEY AUTOINCREMENT,GDTYP INTEGER,GDFN TEXT,GDUS TEXT,GDDA TEXT,GDKG INTEGER,GDPA INTEGER,GDFAV INTEGER)"));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2500,78));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2501,34));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2502,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2600,25));

        // SQLite fills a newly added column with NULL in every existing row, so each ALTER TABLE
        // is followed by an UPDATE that gives the old rows a value; on a freshly created file the
        // tables are still empty and these UPDATEs change nothing.
        database.execSQL( String.format("alter table DF add column DFRE INTEGER"));
        database.execSQL( String.format("update DF set DFRE=0"));
        database.execSQL( String.format("alter table EF add column EFPOUREM INTEGER"));
        database.execSQL( String.format("update EF set EFPOUREM=0"));
        database.execSQL( String.format("alter table EF add column EFMTREM INTEGER"));
        database.execSQL( String.format("update EF set EFMTREM=0"));
        database.execSQL( String.format("alter table EF add column EFMTESC INTEGER"));
        database.execSQL( String.format("update EF set EFMTESC=0"));
        database.execSQL( String.format("alter table EF add column EFMTFRPO INTEGER"));
        database.execSQL( String.format("update EF set EFMTFRPO=0"));
        database.execSQL( String.format("alter table EF add column EFMTFREMB INTEGER"));
        database.execSQL( String.format("update EF set EFMTFREMB=0"));
        database.execSQL( String.format("alter table EF add column EFMTHNET INTEGER"));
        // EFMTHNET, and EFMTNETAP below, start as a copy of each row's EFMTH instead of 0: an
        // existing row with EFMTH 1250 gets 1250 in both new columns.
        database.execSQL( String.format("update EF set EFMTHNET=EFMTH"));
        database.execSQL( String.format("alter table EF add column EFMTTX INTEGER"));
        database.execSQL( String.format("update EF set EFMTTX=0"));
        database.execSQL( String.format("alter table EF add column EFMTNETAP INTEGER"));
        database.execSQL( String.format("update EF set EFMTNETAP=EFMTH"));
        database.execSQL( String.format("alter table EF add column EFTXT1PO INTEGER"));
        database.execSQL( String.format("update EF set EFTXT1PO=0"));
        database.execSQL( String.format("alter table EF add column EFTXT1BA INTEGER"));
        database.execSQL( String.format("update EF set EFTXT1BA=0"));
        database.execSQL( String.format("alter table EF add column EFTXT1MT INTEGER"));
        database.execSQL( String.format("update EF set EFTXT1MT=0"));
        database.execSQL( String.format("alter table EF add column EFTXT2PO INTEGER"));
        database.execSQL( String.format("update EF set EFTXT2PO=0"));
        database.execSQL( String.format("alter table EF add column EFTXT2BA INTEGER"));
        database.execSQL( String.format("update EF set EFTXT2BA=0"));
        database.execSQL( String.format("alter table EF add column EFTXT2MT INTEGER"));
        database.execSQL( String.format("update EF set EFTXT2MT=0"));
        database.execSQL( String.format("alter table EF add column EFTXT3PO INTEGER"));
        database.execSQL( String.format("update EF set EFTXT3PO=0"));
        database.execSQL( String.format("alter table EF add column EFTXT3BA INTEGER"));
        database.execSQL( String.format("update EF set EFTXT3BA=0"));
        database.execSQL( String.format("alter table EF add column EFTXT3MT INTEGER"));
        database.execSQL( String.format("update EF set EFTXT3MT=0"));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2106,storage.getStringResource("PDF_remise")));

        // The version is written after all the other statements of the script; if execSQL throws
        // earlier, the method stops there and row 50 still names the previous version.
        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",2,50));

        storage.logDebug("SQL","Fin Script creation bdd version 2");
    }
    private void emptyHookAfterV2() {
    }
    /**
     * Version 3 script: it seeds PA keys 4020 and 4021 from string resources, adds four ARCAT
     * columns to AR, creates CATSEL, DCAT and CAT, and sets row 50 to 3. It runs when row 50 reads
     * 2, or after upgradeToV2 through the fall-through.
     */
    private void upgradeToV3(SQLiteDatabase database) {
        storage.logDebug("SQL","Script creation bdd version 3");
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4020,storage.getStringResource("EM_catsuj")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",4021,storage.getStringResource("EM_cattxt")));
        // In this script each added text column gets an empty string in existing rows and each
        // added integer column gets 0.
        database.execSQL( String.format("alter table AR add column ARCATBR TEXT"));
        database.execSQL( String.format("update AR set ARCATBR=\"\""));
        database.execSQL( String.format("alter table AR add column ARCATIMG INTEGER"));
        database.execSQL( String.format("update AR set ARCATIMG=0"));
        database.execSQL( String.format("alter table AR add column ARCATLI TEXT"));
        database.execSQL( String.format("update AR set ARCATLI=\"\""));
        database.execSQL( String.format("alter table AR add column ARCATEXCL INTEGER"));
        database.execSQL( String.format("update AR set ARCATEXCL=0"));
        // CATSEL and DCAT each carry a CATID column that matches CAT's key name; nothing in the
        // schema enforces that match.
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS CATSEL (CATSELID INTEGER PRIMARY KEY AUTOINCREMENT,CATID INTEGER,FARID INTEGER,NUMPAGE INTEGER,SEL INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS DCAT (DCATID INTEGER PRIMARY KEY AUTOINCREMENT,CATID INTEGER,DCATRA INTEGER,DCATTY INTEGER,DCATHT INTEGER,DCATCO INTEGER,DCATTA INTEGER,DCATBO INTEGER,DCATDI INTEGER,DCATLI INTEGER)"));
        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS CAT (CATID INTEGER PRIMARY KEY AUTOINCREMENT,CATN TEXT,CATOR INTEGER,CATMOD INTEGER,CATRPTFAM INTEGER,CATMARG INTEGER,CATMARD INTEGER,CATINTX INTEGER,CATINTY INTEGER,CATNBP INTEGER,CATSEP INTEGER,CATSEPCO INTEGER,CATGESTIM INTEGER,CATPOL INTEGER,TYPDEST INTEGER,CATCOUFON INTEGER,CATCOUFONCO INTEGER,CATCOAFFI INTEGER,CATCOTI TEXT,CATCOTICO INTEGER,CATCOTIBO INTEGER,CATCOTISI INTEGER,CATCOTIPOS INTEGER,CATCOTA TEXT,CATCOTACO INTEGER,CATCOTABO INTEGER,CATCOTASI INTEGER,CATCOTAPOS INTEGER,CATCOTB TEXT,CATCOTBCO INTEGER,CATCOTBBO INTEGER,CATCOTBSI INTEGER,CATCOTBPOS INTEGER,CATCOIMG INTEGER,CATSOAFF INTEGER,CATSOTI TEXT,CATSOLI INTEGER,CATSOTICO INTEGER,CATSOTIBO INTEGER,CATSOTISI INTEGER,CATSOTIPOS INTEGER,CATSOLICO INTEGER,CATSOLIBO INTEGER,CATSOLISI INTEGER,CATSOLIPOS INTEGER,CATSOIMG INTEGER,CATFMAFF INTEGER,CATFMTICO INTEGER,CATFMTIBO INTEGER,CATFMTISI INTEGER,CATFMTIPOS INTEGER,CATFMIMG INTEGER,CATHDP INTEGER,CATHDPIMG INTEGER,CATHDPTCO INTEGER,CATHDPTBO INTEGER,CATHDPTSI INTEGER,CATHDPTG INTEGER,CATHDPTD INTEGER,CATHDPTM INTEGER,CATBDP INTEGER,CATBDPIMG INTEGER,CATBDPTCO INTEGER,CATBDPTBO INTEGER,CATBDPTSI INTEGER,CATBDPTG INTEGER,CATBDPTD INTEGER,CATBDPTM INTEGER)"));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",3,50));

        storage.logDebug("SQL","Fin Script creation bdd version 3");
    }
    /**
     * Version 4 script: it alters CAT, a table that only upgradeToV3 creates, so it must run after
     * that script. It also sets PA 1202 to 1, seeds more PA keys, adds columns to AR, DF, EF and
     * CL, and sets row 50 to 4.
     */
    private void upgradeToV4(SQLiteDatabase database) {
        database.execSQL( String.format("alter table CAT add column CATARTHTTTC INTEGER"));
        database.execSQL( String.format("update CAT set CATARTHTTTC=%d",0));
        // PA 1202 was seeded with 1 in createSchemaV1; this UPDATE sets it to 1 again on files
        // where the value has since changed, and upgradeToV6 repeats the same write.
        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",1,1202));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1019,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1020,1));
        // Keys 1021 to 1023 get both PAI 0 and an empty PAT; upgradeToV7 later multiplies their
        // PAI by ten.
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1021,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1022,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1023,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",1024,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1215,1));

        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2018,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2107,storage.getStringResource("PDF_legtva")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2108,storage.getStringResource("PDF_legfdp")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2109,storage.getStringResource("PDF_legtaxes")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2110,storage.getStringResource("PDF_legtbcode")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2111,storage.getStringResource("PDF_legtbbase")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2112,storage.getStringResource("PDF_legtbtaux")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2113,storage.getStringResource("PDF_legtbtaxe")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2114,storage.getStringResource("PDF_legartsanstva")));

        database.execSQL( String.format("alter table AR add column ARTAX INTEGER"));
        database.execSQL( String.format("update AR set ARTAX=0"));
        database.execSQL( String.format("alter table AR add column ARACH INTEGER"));
        database.execSQL( String.format("update AR set ARACH=0"));
        database.execSQL( String.format("alter table AR add column ARQTDIS INTEGER"));
        database.execSQL( String.format("update AR set ARQTDIS=0"));
        database.execSQL( String.format("alter table AR add column ARSTMIN INTEGER"));
        database.execSQL( String.format("update AR set ARSTMIN=0"));
        database.execSQL( String.format("alter table AR add column ARNOST INTEGER"));
        database.execSQL( String.format("update AR set ARNOST=0"));

        database.execSQL( String.format("alter table DF add column DFTVA INTEGER"));
        database.execSQL( String.format("update DF set DFTVA=0"));
        database.execSQL( String.format("alter table DF add column DFACH INTEGER"));
        database.execSQL( String.format("update DF set DFACH=0"));

        database.execSQL( String.format("alter table EF add column EFEFTXT0BA INTEGER"));
        database.execSQL( String.format("update EF set EFEFTXT0BA=0"));

        database.execSQL( String.format("alter table CL add column CLIDTVA TEXT"));
        database.execSQL( String.format("update CL set CLIDTVA=\"\""));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",4,50));

        storage.logDebug("SQL","Fin Script creation bdd version 4");
    }
    /**
     * Version 5 script: it only seeds PA keys 2019 to 2025 and sets row 50 to 5, with no change to
     * any table's shape.
     */
    private void upgradeToV5(SQLiteDatabase database) {

        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2019,1));

        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2020,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2021,3));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2022,1));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2023,2));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",2024,1));

        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",2025,0,""));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",5,50));

        storage.logDebug("SQL","Fin Script creation bdd version 5");
    }
    /**
     * Version 6 script: it creates LOG, writes 1 to PA 1202 for the second time after upgradeToV4,
     * seeds key 1216 with 33, and sets row 50 to 6.
     */
    private void upgradeToV6(SQLiteDatabase database) {

        database.execSQL( String.format("CREATE TABLE IF NOT EXISTS LOG (LGID INTEGER PRIMARY KEY AUTOINCREMENT,LGTYP INTEGER,LGDAT TEXT,LGFI TEXT,LGERR TEXT,LGNBAV INTEGER,LGNBAP INTEGER,LGNBAJO INTEGER,LGRES INTEGER)"));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",1,1202));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1216,33));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",6,50));

        storage.logDebug("SQL","Fin Script creation bdd version 6");
    }
    /**
     * Version 7 script: it rescales stored numbers by ten. The PAI of keys 1021 to 1023 and the
     * EFTXT1PO, EFTXT2PO and EFTXT3PO columns of every EF row are multiplied, so a stored 55
     * becomes 550 and NULL stays NULL. A second run would multiply again, so this script must run
     * at most once per file; the row 50 check in initDatabase is what ensures that.
     */
    private void upgradeToV7(SQLiteDatabase database) {
        database.execSQL( String.format("UPDATE PA SET PAI=PAI*10 WHERE PAID=%d",1021));
        database.execSQL( String.format("UPDATE PA SET PAI=PAI*10 WHERE PAID=%d",1022));
        database.execSQL( String.format("UPDATE PA SET PAI=PAI*10 WHERE PAID=%d",1023));

        database.execSQL( String.format("UPDATE EF SET EFTXT1PO=EFTXT1PO*10"));
        database.execSQL( String.format("UPDATE EF SET EFTXT2PO=EFTXT2PO*10"));
        database.execSQL( String.format("UPDATE EF SET EFTXT3PO=EFTXT3PO*10"));

        // Keys 1217 to 1220 are new, and only 1219 starts nonzero.
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1217,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1218,0));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1219,11));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai) VALUES (%d,%d)",1220,0));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",7,50));

        storage.logDebug("SQL","Fin Script creation bdd version 7");
    }
    /**
     * Version 8 script, the latest one initDatabase runs: it seeds PA keys 1221 to 1226 and 2115
     * to 2119, adds five FAC text columns to CL and two columns to EF, and sets row 50 to 8. It is
     * public, unlike the other scripts, but it uses the same plain PA inserts, so calling it on a
     * file already at version 8 stops on the PAID primary key.
     */
    public void upgradeToV8(SQLiteDatabase database) {
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1221,1,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1222,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1223,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1224,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1225,0,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",1226,0,""));

        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2115,storage.getStringResource("PDF_livrea")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2116,storage.getStringResource("PDF_facturea")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",2117,1,""));
        database.execSQL( String.format("INSERT INTO PA  (paid,pat) VALUES (%d,\"%s\")",2118,storage.getStringResource("PDF_bondecde")));
        database.execSQL( String.format("INSERT INTO PA  (paid,pai,pat) VALUES (%d,%d,\"%s\")",2119,1,""));

        // Each new CL column is set to an empty string in existing rows, so older clients read ""
        // through getStringOrEmpty just as they would from NULL.
        database.execSQL( String.format("alter table CL add column CLSOFAC TEXT"));
        database.execSQL( String.format("update CL set CLSOFAC=\"\""));
        database.execSQL( String.format("alter table CL add column CLADFAC TEXT"));
        database.execSQL( String.format("update CL set CLADFAC=\"\""));
        database.execSQL( String.format("alter table CL add column CLCPFAC TEXT"));
        database.execSQL( String.format("update CL set CLCPFAC=\"\""));
        database.execSQL( String.format("alter table CL add column CLVIFAC TEXT"));
        database.execSQL( String.format("update CL set CLVIFAC=\"\""));
        database.execSQL( String.format("alter table CL add column CLEMFAC TEXT"));
        database.execSQL( String.format("update CL set CLEMFAC=\"\""));

        database.execSQL( String.format("alter table EF add column EFAFFADRFAC INTEGER"));
        database.execSQL( String.format("update EF set EFAFFADRFAC=0"));
        database.execSQL( String.format("alter table EF add column EFBONCDE TEXT"));
        database.execSQL( String.format("update EF set EFBONCDE=\"\""));

        database.execSQL( String.format("UPDATE PA SET PAI=%d WHERE PAID=%d",8,50));

        storage.logDebug("SQL","Fin Script creation bdd version 8");
    }


    /**
     * Creates the four working subfolders through FileStorage; it is called only in the new-file
     * branch of initDatabase, so they are not created again here for an existing file.
     */
    private void createDataDirectories() {
        storage.ensureSubDir("pdfdir/");
        storage.ensureSubDir("rapdir/");
        storage.ensureSubDir("zipdir/");
        storage.ensureSubDir("imgdir/");
    }

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Accepts a Context and keeps nothing from it; the file path comes from FileStorage instead.
     */
    public void attachContext(Context ctx) {
    }

    /**
     * Opens the file at FileStorage's data path, creating it if needed, and stores the connection
     * in the static field. An SQLException is printed and not rethrown, so the method returns
     * normally and the field keeps whatever it held before.
     */
    public void openDatabase() {
        storage.logDebug("SQL","opendb");

        String dbPath=storage.getDataDbPath();
        try {
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call finds the field already null and only logs.
     */
    public void closeDatabase() {
        storage.logDebug("SQL","closedb");

        if (database != null) {
            database.close();
            // With the field cleared, any later helper call made with openDb false throws a
            // NullPointerException until openDatabase runs again.
            database=null;
        }
    }

    /**
     * Runs a statement that returns no rows. The flags let one call own the whole connection
     * lifetime, or let a caller chain several calls on one open connection, as insertEntry does.
     * They are boxed Booleans, so passing null throws a NullPointerException on unboxing. An
     * SQLException from execSQL is not caught here and reaches the caller.
     */
    public void executeSql(String sql,Boolean openDb,Boolean closeDb){
        if (openDb) {
            openDatabase();
        }
        storage.logDebug("SQL executeDb", sql);
        // An empty string skips execution but is still logged, and both flags are still honoured.
        if (!"".equals(sql)) {
            database.execSQL(sql);
        }
        if (closeDb){
            closeDatabase();
        }
    }

    /**
     * Returns column 0 of the first row as an int, or 0 when the query yields no rows or throws an
     * SQLException, which is only logged; a 0 result therefore looks the same as a failure. For
     * example, SELECT PAI FROM PA WHERE PAID = 50 returns 8 on a current file and 0 when the row
     * is missing.
     */
    public int queryInt(String sql,Boolean openDb,Boolean closeDb) {
        int result=0;
        if (openDb) {
            openDatabase();
        }
        storage.logDebug("SQL getRowInt", sql);
        try {
            Cursor cursor = database.rawQuery(sql, null);
            // getCount is checked before moveToFirst, so an empty result keeps the default 0
            // instead of reading from a cursor with no row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result= cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        } catch (SQLException e) {
            storage.logDebug("SQL",e.getMessage());
        }
        if (closeDb) {
            closeDatabase();
        }
        return result;
    }

    /**
     * Same steps as queryInt, but it reads column 0 as text and passes it through unescapeText, so
     * #DBLQ# markers come back as double quotes. No rows, an SQLException or a NULL value all end
     * as an empty string.
     */
    public String queryString(String sql,Boolean openDb,Boolean closeDb) {
        String result="";
        if (openDb) {
            openDatabase();
        }
        storage.logDebug("SQL getRowString", sql);
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result= cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        } catch (SQLException e) {
            storage.logDebug("SQL",e.getMessage());

        }
        if (closeDb) {
            closeDatabase();
        }
        return unescapeText(result);

    }

    /**
     * Reads an int column from the row the cursor is already on, mapping SQL NULL to 0; the caller
     * must have moved the cursor to a valid row first.
     */
    public int getIntOrZero(Cursor c, int iCol) {
        int ret = 0;

        if (!c.isNull(iCol)) ret = c.getInt(iCol);

        return ret;
    }

    /**
     * Text counterpart of getIntOrZero: NULL gives an empty string, and any other value is
     * unescaped in the same way as in queryString.
     */
    public String getStringOrEmpty(Cursor c, int iCol) {
        String ret = "";

        if (!c.isNull(iCol)) ret = unescapeText(c.getString(iCol));

        return ret;
    }


    /**
     * Prints the Date in Joda's default time zone with a zero-padded, 24-hour pattern that stops
     * at seconds, so milliseconds are dropped. Every field has a fixed width and the largest unit
     * comes first, so within one zone these strings sort in time order.
     */
    public String formatDate(Date date) {
        DateTime dateTime = new DateTime(date);
        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(dateTime);
    }

    /**
     * Uses the same pattern as formatDate for a value already held as a Joda DateTime, printed in
     * that DateTime's own zone.
     */
    public String formatDateTime(DateTime dateTime) {
        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(dateTime);
    }

    /**
     * Reverses the two formatters: null or an empty string gives null; any other text must match
     * the pattern exactly, or Joda throws an IllegalArgumentException that is not caught here. The
     * result is read in Joda's default zone, and its millisecond part is zero because the pattern
     * stops at seconds.
     */
    public Date parseDate(String sDate) {
        Date ret = null;

        if (sDate == null || "".equals(sDate)) return ret;

        DateTime cdt = DateTime.parse(sDate, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

        ret = cdt.toDate();

        return ret;
    }

    // Double quotes become a marker, bullet symbols become ¤ and the euro sign becomes "EUR"
    public String escapeText(String s){
        // A null input becomes an empty string and an empty one is returned as is. Otherwise every
        // double quote becomes #DBLQ#, so the value cannot end the double-quoted literal that
        // updateSettingText builds around it; for example 5€ "net" becomes 5EUR #DBLQ#net#DBLQ#.
        if (s == null) {
            return "";
        }
        else if (!"".equals(s)){
            // replaceAll takes regular expressions, but none of these patterns contains a
            // metacharacter, so each one matches its own character literally.
            s = s.replaceAll("\"","#DBLQ#");
            s = s.replaceAll("•", "¤");
            s = s.replaceAll("▪", "¤");
            s = s.replaceAll("○", "¤");
            s = s.replaceAll("●", "¤");
            s = s.replaceAll("□", "¤");
            s = s.replaceAll("■", "¤");
            s = s.replaceAll("◇", "¤");
            s = s.replaceAll("◆", "¤");
            // unescapeText reverses only the quote marker, so the ¤ replacements and the EUR text
            // stay: a stored 5€ reads back as 5EUR.
            s = s.replaceAll("€", "EUR");
            return s;
        }
        else{
            return s;
        }

    }
    /**
     * Reverses only the double-quote marker. Turning null into an empty string is why queryString
     * and getStringOrEmpty never return null.
     */
    public String unescapeText(String s){
        if (s == null) {
            return "";
        }
        else if (!"".equals(s)){
            s=s.replaceAll("#DBLQ#","\"");
            return s;
        }
        else{
            return s;
        }
    }

    /**
     * Writes one text setting in its own open and close cycle. The text goes through escapeText
     * first, so a value with a double quote is stored with #DBLQ# in its place. An unknown paId
     * updates no row and raises no error.
     */
    public void updateSettingText(int paId,String paT){
        executeSql(String.format("UPDATE PA set PAT=\"%s\" WHERE PAID=%d",escapeText(paT),paId),true,true);
    }

    /**
     * Also opens and closes the shared handle on its own, so it must not be called while another
     * caller holds that handle open and expects to keep using it afterwards.
     */
    public void updateSettingInt(int paId,int paI){
        executeSql(String.format("UPDATE PA set PAI=%d WHERE PAID=%d",paI,paId),true,true);
    }

    /**
     * Brings the database file to version 8 and returns 1000, or 1001 when building a new file
     * raises an SQLException. An error while upgrading an existing file is not caught here and
     * reaches the caller. On both paths that return 1000 the connection is closed before
     * returning, so later code opens it again itself.
     */
    public int initDatabase() {
        storage.logDebug("SQL","initdb");
        // The data directory has to exist before SQLite can create a file inside it.
        storage.ensureDataDir();
        String dbPath = storage.getDataDbPath();
        storage.logDebug("SQL",dbPath);


        // The choice between building and upgrading rests only on whether the file exists. An
        // existing file with no PA table makes queryInt fail and return 0, so no script runs on
        // it.
        if (!storage.fileExists(dbPath)){
            try {
                storage.logDebug("SQL","creation de base");
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);

                createDataDirectories();

                // A new file runs the same chain of scripts as an upgrade, rather than having a
                // separate current schema, so a fresh install and an upgraded one end with the
                // same tables, columns and seeded PA keys.
                createSchemaV1(database);
                emptyHookAfterV1();
                upgradeToV2(database);
                emptyHookAfterV2();
                upgradeToV3(database);
                upgradeToV4(database);
                upgradeToV5(database);
                upgradeToV6(database);
                upgradeToV7(database);
                upgradeToV8(database);
                closeDatabase();
            } catch (SQLException e) {
                e.printStackTrace();

                // openDatabase has already created the file at this point, so the next
                // initDatabase call finds it and takes the upgrade branch with whatever version
                // row 50 holds, or 0 if that row was never written.
                return 1001;
            }
        }
        else
        {
            // Opened once here and reused by queryInt and every upgrade script, which is why these
            // calls pass false for both flags.
            openDatabase();
            int version = queryInt(String.format("SELECT PAI FROM PA WHERE PAID = %d",50),false,false);
            storage.logDebug("SQL",String.format("version:%d",version));
            // An existing file runs, in order, every script above its stored version: each case
            // falls through to the next. Version 8, or 0 from a missing row 50, leaves the schema
            // as it is. When a version 9 script is added, it goes after upgradeToV8.
            switch(version) {
                // A stored value above 8 or below 1 matches no case either, so a file from a newer
                // schema is left untouched.
                case 1:
                    upgradeToV2(database);
                case 2:
                    upgradeToV3(database);
                case 3:
                    upgradeToV4(database);
                case 4:
                    upgradeToV5(database);
                case 5:
                    upgradeToV6(database);
                case 6:
                    upgradeToV7(database);
                case 7:
                    upgradeToV8(database);
                    break;
            }

            closeDatabase();
            storage.logDebug("SQL","base existante");

        }

        return 1000;
    }

    /**
     * Creates a blank EF row for client idClient with type idType and returns its new EFID. The
     * shared connection is opened at the start and closed at the end, so a caller that had the
     * handle open finds it closed afterwards.
     */
    public int insertEntry(int idType,int idClient){
        openDatabase();


        // One timestamp string fills both EFDA and EFDAE, so the two dates of a new entry are
        // equal down to the second.
        String sDate = formatDate(Calendar.getInstance().getTime());

        // The five placeholders take, in order, sDate, idClient, 1, sDate and idType; every other
        // value is a literal, including EFNUM -1, an empty EFTIT and 0 in each column added by
        // version 2. Columns not named here, such as EFPRFIX, EFNBP and those added by versions 4
        // and 8, stay NULL.
        String sql =  String.format(	"INSERT INTO EF (EFDA,CLID,EFCRE,EFDAE,EFNUM,EFARC,EFTOP," +
                        "EFMTH,EFCRE,EFTIT,EFTYP,EFPOUREM,EFMTREM,EFMTESC,EFMTFRPO,EFMTFREMB,EFMTHNET,EFMTTX,EFMTNETAP,EFTXT1PO,EFTXT1BA,EFTXT1MT,EFTXT2PO,EFTXT2BA,EFTXT2MT,EFTXT3PO,EFTXT3BA,EFTXT3MT) VALUES (" +
                        "\t\"%s\",%d,%d,\"%s\",-1,0,0," +
                        "0,0,\"\",%d,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)",
                sDate,
                idClient,
                1,
                sDate,
                idType);
        // Run with false for both flags on the connection opened above, because the id read next
        // exists only on that connection.
        executeSql(sql,false,false);
        // LAST_INSERT_ROWID reports the rowid of the latest successful insert on this connection,
        // and for EF that rowid is EFID because the column is an INTEGER PRIMARY KEY; since
        // queryInt reads it, a failed query gives 0.
        int rowIndex = queryInt(String.format("SELECT LAST_INSERT_ROWID();"), false, false);
        // The close comes only after the id is read, because a newly opened connection would
        // report 0 for LAST_INSERT_ROWID.
        closeDatabase();
        return rowIndex;
    }
}
