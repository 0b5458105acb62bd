package com.quamelor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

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
        DatabaseManager.getInstance().openDatabase();
        DatabaseManager.database.execSQL(query, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    @After
    public void endProcess() throws Exception {
        // FileProvider keeps the folders of the process it first served
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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
