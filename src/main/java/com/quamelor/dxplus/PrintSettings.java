/*
 * Supplies a table of fixed document layout numbers for a print mode, through one shared instance
 * that is created on first use.
 */
package com.quamelor.dxplus;

import java.util.Hashtable;

public class PrintSettings {

    private static PrintSettings instance = null;

    private PrintSettings() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PrintSettings getInstance() {
        if (instance == null) {
            instance = new PrintSettings();
        }
        return instance;
    }

    /**
     * Builds a new table on each call, so a caller can change it without affecting others. Only
     * mode 1 fills it; any other mode gets an empty table. The keys are strings and the values are
     * boxed Integers, so readers must cast them.
     */
    public Hashtable getDocOffsets(int mode) {

        Hashtable hashParameters = new Hashtable();

        if (mode == 1) {
            hashParameters.put("mod.doc.mg_eloigPx", 30);
            hashParameters.put("mod.doc.md_eloigPx", 30);

            //VALEURS ELOIGNEMENT EN POURCENTAGE
            hashParameters.put("mod.doc.m1_eloig0Pourc", 17);
            hashParameters.put("mod.doc.m2_eloig0Pourc", 26);
            hashParameters.put("mod.doc.m3_eloig0Pourc", 53);
            hashParameters.put("mod.doc.m4_eloig0Pourc", 82);
            hashParameters.put("mod.doc.m5_eloig0Pourc", 68);
            hashParameters.put("mod.doc.m6_eloig0Pourc", 0);

            // Devis DEBUT
            hashParameters.put("mod.doc.yDebA4", 105);
            hashParameters.put("mod.doc.yDebLETTER", 105);

            hashParameters.put("mod.doc.effetSpecial", 1);

            // Devis MAX
            hashParameters.put("mod.doc.yMaxA4", 80);
            hashParameters.put("mod.doc.yMaxLETTER", 80);

        }
        return hashParameters;
    }

} // end of class
