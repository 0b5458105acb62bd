/*
 * Builds a fixed table of print-layout settings for one of three hard-coded models, served through
 * a single shared instance. Each call to getLayoutSettings fills a new Hashtable from the block
 * that matches the model number and returns it, so callers share no table state between calls.
 * Every key follows the pattern "mod.<element>.<setting>". Models 1, 2 and 3 each put the same 69
 * keys and differ only in their values.
 */
package com.quamelor.invoice;

/**
 * Contient les parametres (en dur) d'une specification de layout d'impression
 * Genere une table de hashage
 */
public class PrintLayoutConfig {

    /**
     * Shared instance. It stays null until the first getInstance call and is then reused for the
     * life of the class.
     */
    private static PrintLayoutConfig instance = null;

    /**
     * The private constructor makes getInstance the only way to get an object. The object carries
     * no state, since getLayoutSettings reads no fields.
     */
    private PrintLayoutConfig() {
    }

    /**
     * Creates the instance on first call and returns that same reference afterwards. The check and
     * the assignment are not synchronized, so this method adds no ordering between threads.
     */
    public static PrintLayoutConfig getInstance() {
        if (instance==null) instance= new PrintLayoutConfig();
        return instance;
    }

    /**
     * Returns a new table for model 1, 2 or 3. Any other number, including 0 or a negative value,
     * matches no block and returns an empty table, not null. Callers therefore get null from get()
     * for every key when the model is unknown.
     */
    public java.util.Hashtable getLayoutSettings(int modele){
        // The table is raw, so each int literal below is autoboxed to Integer, and 83.5f / 75.0f
        // are boxed to Float. A caller that casts every value to Integer will throw
        // ClassCastException on the m7 key. Reading through Number.intValue() or floatValue()
        // works for both types.
        java.util.Hashtable h = new java.util.Hashtable();

        // The three ifs test one value against distinct constants, so at most one block runs per
        // call. A matching model therefore never mixes in keys from another.
        if (modele==1) {
            // The 15 "mod.doc." keys are document-level values: two "eloigPx" keys, the eight
            // m1..m8 "eloig0Pourc" keys, the yDeb/yMax pairs and effetSpecial. The remaining 54
            // keys are nine elements with six settings each.
            h.put("mod.doc.mg_eloigPx",30);
            h.put("mod.doc.md_eloigPx",30);
            h.put("mod.doc.m1_eloig0Pourc",51);
            h.put("mod.doc.m2_eloig0Pourc",59);
            h.put("mod.doc.m3_eloig0Pourc",68);
            h.put("mod.doc.m4_eloig0Pourc",60);
            h.put("mod.doc.m5_eloig0Pourc",60);
            h.put("mod.doc.m6_eloig0Pourc",76);
            // This is the only non-integer value in the model, so its boxed type is Float.
            h.put("mod.doc.m7_eloig0Pourc",83.5f);
            h.put("mod.doc.m8_eloig0Pourc",1);
            // In every model the A4 and LETTER variants of yDeb, and likewise of yMax, hold the
            // same number. Here both yDeb keys are 255 and both yMax keys are 142.
            h.put("mod.doc.yDebA4",255);
            h.put("mod.doc.yDebLETTER",255);
            // effetSpecial equals the model number in all three blocks (1, 2 and 3).
            h.put("mod.doc.effetSpecial",1);
            h.put("mod.doc.yMaxA4",142);
            h.put("mod.doc.yMaxLETTER",142);
            // Each element block gives, in order, txt_margeG, txt_margeD, txt_fromH, txt_taille,
            // txt_align and txt_bold. txt_bold is 0 or 1 throughout, and txt_align is 0 except for
            // blacadre, where it is 2.
            h.put("mod.contact.txt_margeG",0);
            h.put("mod.contact.txt_margeD",2);
            h.put("mod.contact.txt_fromH",20);
            h.put("mod.contact.txt_taille",12);
            h.put("mod.contact.txt_align",0);
            h.put("mod.contact.txt_bold",1);
            h.put("mod.blaImmat.txt_margeG",6);
            h.put("mod.blaImmat.txt_margeD",1);
            // blaImmat and blaSpecif both use txt_fromH 810, far above the other elements' values,
            // which range from 0 to 210.
            h.put("mod.blaImmat.txt_fromH",810);
            h.put("mod.blaImmat.txt_taille",8);
            h.put("mod.blaImmat.txt_align",0);
            h.put("mod.blaImmat.txt_bold",0);
            h.put("mod.blaSpecif.txt_margeG",0);
            h.put("mod.blaSpecif.txt_margeD",6);
            h.put("mod.blaSpecif.txt_fromH",810);
            h.put("mod.blaSpecif.txt_taille",8);
            h.put("mod.blaSpecif.txt_align",0);
            h.put("mod.blaSpecif.txt_bold",0);
            h.put("mod.cli1.txt_margeG",5);
            h.put("mod.cli1.txt_margeD",1);
            h.put("mod.cli1.txt_fromH",130);
            h.put("mod.cli1.txt_taille",13);
            h.put("mod.cli1.txt_align",0);
            h.put("mod.cli1.txt_bold",1);
            h.put("mod.cli2.txt_margeG",5);
            h.put("mod.cli2.txt_margeD",1);
            // cli2 has txt_fromH 0 in every model, while cli1 has 130 or 135.
            h.put("mod.cli2.txt_fromH",0);
            h.put("mod.cli2.txt_taille",12);
            h.put("mod.cli2.txt_align",0);
            h.put("mod.cli2.txt_bold",0);
            h.put("mod.factit.txt_margeG",0);
            h.put("mod.factit.txt_margeD",1);
            h.put("mod.factit.txt_fromH",200);
            h.put("mod.factit.txt_taille",12);
            h.put("mod.factit.txt_align",0);
            h.put("mod.factit.txt_bold",1);
            h.put("mod.facnum.txt_margeG",5);
            h.put("mod.facnum.txt_margeD",1);
            h.put("mod.facnum.txt_fromH",20);
            h.put("mod.facnum.txt_taille",14);
            h.put("mod.facnum.txt_align",0);
            h.put("mod.facnum.txt_bold",1);
            h.put("mod.facdate.txt_margeG",5);
            h.put("mod.facdate.txt_margeD",1);
            h.put("mod.facdate.txt_fromH",35);
            h.put("mod.facdate.txt_taille",12);
            h.put("mod.facdate.txt_align",0);
            h.put("mod.facdate.txt_bold",1);
            // blacadre and chcadre have zero margins and zero txt_fromH in all models. Their
            // settings differ only in txt_taille, txt_align and txt_bold.
            h.put("mod.blacadre.txt_margeG",0);
            h.put("mod.blacadre.txt_margeD",0);
            h.put("mod.blacadre.txt_fromH",0);
            h.put("mod.blacadre.txt_taille",11);
            h.put("mod.blacadre.txt_align",2);
            h.put("mod.blacadre.txt_bold",1);
            h.put("mod.chcadre.txt_margeG",0);
            h.put("mod.chcadre.txt_margeD",0);
            h.put("mod.chcadre.txt_fromH",0);
            h.put("mod.chcadre.txt_taille",10);
            h.put("mod.chcadre.txt_align",0);
            h.put("mod.chcadre.txt_bold",0);
        }

        // Model 2 keeps model 1's "eloigPx" margins and text sizes. It changes the m1..m8 values,
        // and these are not in ascending order here (m3 is 12, m6 is 5, m8 is 83), unlike model
        // 1's mostly rising sequence. yDeb rises to 260 and yMax to 160.
        if (modele==2) {
            h.put("mod.doc.mg_eloigPx",30);
            h.put("mod.doc.md_eloigPx",30);
            h.put("mod.doc.m1_eloig0Pourc",60);
            h.put("mod.doc.m2_eloig0Pourc",65);
            h.put("mod.doc.m3_eloig0Pourc",12);
            h.put("mod.doc.m4_eloig0Pourc",56);
            h.put("mod.doc.m5_eloig0Pourc",66);
            h.put("mod.doc.m6_eloig0Pourc",5);
            // This value is written as 75.0f, so it is still boxed as Float even though it is
            // whole.
            h.put("mod.doc.m7_eloig0Pourc",75.0f);
            h.put("mod.doc.m8_eloig0Pourc",83);
            h.put("mod.doc.yDebA4",260);
            h.put("mod.doc.yDebLETTER",260);
            h.put("mod.doc.effetSpecial",2);
            h.put("mod.doc.yMaxA4",160);
            h.put("mod.doc.yMaxLETTER",160);
            h.put("mod.contact.txt_margeG",0);
            h.put("mod.contact.txt_margeD",2);
            h.put("mod.contact.txt_fromH",20);
            h.put("mod.contact.txt_taille",12);
            h.put("mod.contact.txt_align",0);
            h.put("mod.contact.txt_bold",1);
            h.put("mod.blaImmat.txt_margeG",5);
            h.put("mod.blaImmat.txt_margeD",1);
            h.put("mod.blaImmat.txt_fromH",810);
            h.put("mod.blaImmat.txt_taille",8);
            h.put("mod.blaImmat.txt_align",0);
            h.put("mod.blaImmat.txt_bold",0);
            // Model 2 sets blaSpecif margins to 7/5, where model 1 has 0/6 and model 3 has 6/1.
            h.put("mod.blaSpecif.txt_margeG",7);
            h.put("mod.blaSpecif.txt_margeD",5);
            h.put("mod.blaSpecif.txt_fromH",810);
            h.put("mod.blaSpecif.txt_taille",8);
            h.put("mod.blaSpecif.txt_align",0);
            h.put("mod.blaSpecif.txt_bold",0);
            h.put("mod.cli1.txt_margeG",2);
            h.put("mod.cli1.txt_margeD",1);
            h.put("mod.cli1.txt_fromH",130);
            h.put("mod.cli1.txt_taille",13);
            h.put("mod.cli1.txt_align",0);
            h.put("mod.cli1.txt_bold",1);
            h.put("mod.cli2.txt_margeG",2);
            h.put("mod.cli2.txt_margeD",1);
            h.put("mod.cli2.txt_fromH",0);
            h.put("mod.cli2.txt_taille",12);
            h.put("mod.cli2.txt_align",0);
            h.put("mod.cli2.txt_bold",0);
            h.put("mod.factit.txt_margeG",0);
            h.put("mod.factit.txt_margeD",1);
            h.put("mod.factit.txt_fromH",200);
            h.put("mod.factit.txt_taille",12);
            h.put("mod.factit.txt_align",0);
            h.put("mod.factit.txt_bold",1);
            // Model 2 lowers txt_margeG for cli1/cli2 to 2 and for facnum/facdate to 3. Model 1
            // uses 5 for all four.
            h.put("mod.facnum.txt_margeG",3);
            h.put("mod.facnum.txt_margeD",1);
            h.put("mod.facnum.txt_fromH",20);
            h.put("mod.facnum.txt_taille",14);
            h.put("mod.facnum.txt_align",0);
            h.put("mod.facnum.txt_bold",1);
            h.put("mod.facdate.txt_margeG",3);
            h.put("mod.facdate.txt_margeD",1);
            h.put("mod.facdate.txt_fromH",35);
            h.put("mod.facdate.txt_taille",12);
            h.put("mod.facdate.txt_align",0);
            h.put("mod.facdate.txt_bold",1);
            h.put("mod.blacadre.txt_margeG",0);
            h.put("mod.blacadre.txt_margeD",0);
            h.put("mod.blacadre.txt_fromH",0);
            h.put("mod.blacadre.txt_taille",11);
            h.put("mod.blacadre.txt_align",2);
            h.put("mod.blacadre.txt_bold",1);
            h.put("mod.chcadre.txt_margeG",0);
            h.put("mod.chcadre.txt_margeD",0);
            h.put("mod.chcadre.txt_fromH",0);
            h.put("mod.chcadre.txt_taille",10);
            h.put("mod.chcadre.txt_align",0);
            h.put("mod.chcadre.txt_bold",0);
        }

        // Model 3 starts from model 1's document values, except m5 (50 instead of 60),
        // effetSpecial 3 and yMax 140. Its element values differ more widely.
        if (modele==3) {
            h.put("mod.doc.mg_eloigPx",30);
            h.put("mod.doc.md_eloigPx",30);
            h.put("mod.doc.m1_eloig0Pourc",51);
            h.put("mod.doc.m2_eloig0Pourc",59);
            h.put("mod.doc.m3_eloig0Pourc",68);
            h.put("mod.doc.m4_eloig0Pourc",60);
            h.put("mod.doc.m5_eloig0Pourc",50);
            h.put("mod.doc.m6_eloig0Pourc",76);
            h.put("mod.doc.m7_eloig0Pourc",83.5f);
            h.put("mod.doc.m8_eloig0Pourc",1);
            h.put("mod.doc.yDebA4",255);
            h.put("mod.doc.yDebLETTER",255);
            h.put("mod.doc.effetSpecial",3);
            h.put("mod.doc.yMaxA4",140);
            h.put("mod.doc.yMaxLETTER",140);
            h.put("mod.contact.txt_margeG",0);
            h.put("mod.contact.txt_margeD",2);
            // Model 3 sets contact txt_fromH to 60. Models 1 and 2 both use 20.
            h.put("mod.contact.txt_fromH",60);
            h.put("mod.contact.txt_taille",12);
            h.put("mod.contact.txt_align",0);
            h.put("mod.contact.txt_bold",1);
            // The blaImmat and blaSpecif margins are swapped relative to model 1. Model 1 has
            // blaImmat 6/1 and blaSpecif 0/6, while model 3 has blaImmat 0/6 and blaSpecif 6/1.
            h.put("mod.blaImmat.txt_margeG",0);
            h.put("mod.blaImmat.txt_margeD",6);
            h.put("mod.blaImmat.txt_fromH",810);
            h.put("mod.blaImmat.txt_taille",8);
            h.put("mod.blaImmat.txt_align",0);
            h.put("mod.blaImmat.txt_bold",0);
            h.put("mod.blaSpecif.txt_margeG",6);
            h.put("mod.blaSpecif.txt_margeD",1);
            h.put("mod.blaSpecif.txt_fromH",810);
            h.put("mod.blaSpecif.txt_taille",8);
            h.put("mod.blaSpecif.txt_align",0);
            h.put("mod.blaSpecif.txt_bold",0);
            h.put("mod.cli1.txt_margeG",5);
            h.put("mod.cli1.txt_margeD",1);
            h.put("mod.cli1.txt_fromH",135);
            h.put("mod.cli1.txt_taille",13);
            h.put("mod.cli1.txt_align",0);
            h.put("mod.cli1.txt_bold",1);
            h.put("mod.cli2.txt_margeG",5);
            h.put("mod.cli2.txt_margeD",1);
            h.put("mod.cli2.txt_fromH",0);
            h.put("mod.cli2.txt_taille",12);
            h.put("mod.cli2.txt_align",0);
            h.put("mod.cli2.txt_bold",0);
            h.put("mod.factit.txt_margeG",0);
            h.put("mod.factit.txt_margeD",1);
            h.put("mod.factit.txt_fromH",210);
            h.put("mod.factit.txt_taille",12);
            h.put("mod.factit.txt_align",0);
            h.put("mod.factit.txt_bold",1);
            // facnum moves to margeG 0 / margeD 2 with txt_fromH 34. facdate uses txt_fromH 29 and
            // size 11, and blacadre's size becomes 12.
            h.put("mod.facnum.txt_margeG",0);
            h.put("mod.facnum.txt_margeD",2);
            h.put("mod.facnum.txt_fromH",34);
            h.put("mod.facnum.txt_taille",14);
            h.put("mod.facnum.txt_align",0);
            h.put("mod.facnum.txt_bold",1);
            h.put("mod.facdate.txt_margeG",5);
            h.put("mod.facdate.txt_margeD",1);
            h.put("mod.facdate.txt_fromH",29);
            h.put("mod.facdate.txt_taille",11);
            h.put("mod.facdate.txt_align",0);
            h.put("mod.facdate.txt_bold",1);
            h.put("mod.blacadre.txt_margeG",0);
            h.put("mod.blacadre.txt_margeD",0);
            h.put("mod.blacadre.txt_fromH",0);
            h.put("mod.blacadre.txt_taille",12);
            h.put("mod.blacadre.txt_align",2);
            h.put("mod.blacadre.txt_bold",1);
            h.put("mod.chcadre.txt_margeG",0);
            h.put("mod.chcadre.txt_margeD",0);
            h.put("mod.chcadre.txt_fromH",0);
            h.put("mod.chcadre.txt_taille",10);
            h.put("mod.chcadre.txt_align",0);
            h.put("mod.chcadre.txt_bold",0);
        }
        // The table is built per call and returned directly, so a caller may change it without
        // affecting later calls or other callers.
        return h;
    }

}
