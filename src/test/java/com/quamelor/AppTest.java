/*
 * Shared base for Robolectric tests that drive the app as a fresh process each time. The static
 * helpers read app strings through FileStorage and run or query SQL through DatabaseManager,
 * always pairing openDatabase with closeDatabase around use of the static database field. The
 * @After hook then clears FileProvider's cache and wipes the static fields of the listed app
 * classes, so no singleton survives into the next test.
 */
package com.quamelor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import androidx.core.content.FileProvider;

import com.quamelor.moteur.DatabaseManager;
import com.quamelor.moteur.FileStorage;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is a new process of the app: Robolectric makes a new Application and files folder for
 * every test, so the app's process-wide singletons are dropped after each one.
 */
public abstract class AppTest {

    /** The app's text for the key. */
    static String text(String key) {
        return FileStorage.getInstance().getStringResource(key);
    }

    /** Runs the statement, with its bind args, on the app's database. */
    static void sql(String query, Object... args) {
        // openDatabase comes first because DatabaseManager.database is only used between an open
        // and its matching close.
        DatabaseManager.getInstance().openDatabase();
        DatabaseManager.database.execSQL(query, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The first column of the first row of the query, with its bind args, read as the app's
     * queryString reads it: unescaped, and "" for no row or NULL.
     */
    static String value(String query, Object... args) {
        DatabaseManager db = DatabaseManager.getInstance();
        db.openDatabase();
        try (SQLiteStatement statement = DatabaseManager.database.compileStatement(query)) {
            // SQLite bind positions start at 1, so args[0] fills the first '?' and so on.
            for (int i = 0; i < args.length; i++) DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            // The raw text goes through unescapeText, so tests compare against text as the app
            // shows it rather than as it is stored.
            return db.unescapeText(statement.simpleQueryForString());
        } catch (SQLiteDoneException noRow) {
            // simpleQueryForString throws SQLiteDoneException when the query returns no row, and
            // that case becomes "".
            return "";
        } finally {
            db.closeDatabase();
        }
    }

    /** The first column of the first row of the query, with its bind args, as an int: 0 for no row or NULL. */
    static int count(String query, Object... args) {
        DatabaseManager.getInstance().openDatabase();
        try (SQLiteStatement statement = DatabaseManager.database.compileStatement(query)) {
            for (int i = 0; i < args.length; i++) DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
            // The long is cast to int, which suits counts; values beyond the int range would wrap.
            return (int) statement.simpleQueryForLong();
        } catch (SQLiteDoneException noRow) {
            return 0;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Runs after every test, so the next test starts with none of these statics set.
     */
    @After
    public void endProcess() throws Exception {
        // FileProvider keeps the folders of the process it first served
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Every non-final static field is reset: booleans to false and object references to null.
        // Numeric primitives keep their values, and final fields are skipped because they cannot
        // be reassigned.
        for (String name : new String[]{"moteur.FileStorage", "moteur.AppSettings", "moteur.DatabaseManager",
                "moteur.DatabaseReader", "moteur.ReportFormatter", "moteur.FeatureGate", "moteur.BillingHelper",
                "invoice.PrintLayoutConfig", "invoice.LayoutDefaults", "dxplus.PrintSettings"}) {
            for (Field field : Class.forName("com.quamelor." + name).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                if (field.getType() == boolean.class) field.setBoolean(null, false);
                else if (!field.getType().isPrimitive()) field.set(null, null);
            }
        }
    }
}
