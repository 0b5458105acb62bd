package com.quamelor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;

/**
 * Each test is a new process of the app: Robolectric makes a new Application and files folder for
 * every test, so the app's process-wide singletons are dropped after each one.
 */
public abstract class AppTest {

    @After
    public void endProcess() throws Exception {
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
