/*
 * Supplies fixed integer settings for three document layouts, keyed by dotted strings under
 * mod.doc and ten text groups such as mod.contact, mod.cli1 and mod.chcadre. Callers get one
 * shared object from getInstance, which creates it on the first call. The object keeps no other
 * state, so every lookup goes through getLayoutSettings, which builds a whole table from literals
 * on each call. Models 1, 2 and 3 each put the same 75 keys: fifteen mod.doc keys plus six per
 * text group (txt_margeG, txt_margeD, txt_fromH, txt_taille, txt_align, txt_bold). The models
 * differ only in some of the values.
 */
package com.quamelor.invoice;

import java.util.Hashtable;

public class LayoutDefaults
{

    /**
     * Holds the one instance that getInstance hands out. It stays null until the first call and
     * nothing in the class resets it afterwards.
     */
    private static LayoutDefaults instance;

    private LayoutDefaults() {
        // constructeur privé pour empêcher l'instanciation directe
    }

    /**
     * Creates the instance lazily on the first call, then returns that same object on every later
     * call. Since the class has no fields besides this one, any instance gives the same tables.
     */
    public static LayoutDefaults getInstance() {
        if (instance == null) {
            instance = new LayoutDefaults();
        }
        return instance;
    }

    /**
     * Returns a new table on every call, so a caller's changes never reach later calls. modele 1, 2
     * and 3 fill the same keys with different numbers, and any other value returns an empty table.
     */
    public Hashtable getLayoutSettings(int modele)
    {
        // At most one of the three blocks below fills this table, because the checks are separate
        // ifs on a single value. Every key and value is a non-null literal, which Hashtable
        // requires: a null key or value would throw NullPointerException.
        Hashtable<String, Integer> mappingEloignement = new Hashtable<>();

        // In model 1, m1 to m6 hold 55, 64, 74, 60, 60 and 82, while m7 and m8 hold 1.
        // mod.doc.effetSpecial equals the model number here and in models 2 and 3, so
        // getLayoutSettings(3).get("mod.doc.effetSpecial") gives 3.
        if (modele == 1)
        {
            mappingEloignement.put("mod.doc.mg_eloigPx", 30);
            mappingEloignement.put("mod.doc.md_eloigPx", 30);
            mappingEloignement.put("mod.doc.m1_eloig0Pourc", 55);
            mappingEloignement.put("mod.doc.m2_eloig0Pourc", 64);
            mappingEloignement.put("mod.doc.m3_eloig0Pourc", 74);
            mappingEloignement.put("mod.doc.m4_eloig0Pourc", 60);
            mappingEloignement.put("mod.doc.m5_eloig0Pourc", 60);
            mappingEloignement.put("mod.doc.m6_eloig0Pourc", 82);
            mappingEloignement.put("mod.doc.m7_eloig0Pourc", 1);
            mappingEloignement.put("mod.doc.m8_eloig0Pourc", 1);

            // yDebA4 and yDebLETTER share one value in every model: 255 here and in model 3, 260
            // in model 2. yMaxA4 and yMaxLETTER likewise share 110, or 120 in model 2, so both
            // page-size keys give the same number within a model.
            mappingEloignement.put("mod.doc.yDebA4", 255);
            mappingEloignement.put("mod.doc.yDebLETTER", 255);
            mappingEloignement.put("mod.doc.effetSpecial", 1);
            mappingEloignement.put("mod.doc.yMaxA4", 110);
            mappingEloignement.put("mod.doc.yMaxLETTER", 110);

            //Contact
            mappingEloignement.put("mod.contact.txt_margeG", 0);
            mappingEloignement.put("mod.contact.txt_margeD", 2);
            // mod.contact txt_fromH is 20 in models 1 and 2 and 60 in model 3. The other five
            // contact values are the same in all three models.
            mappingEloignement.put("mod.contact.txt_fromH", 20);
            mappingEloignement.put("mod.contact.txt_taille", 12);
            mappingEloignement.put("mod.contact.txt_align", 0);
            mappingEloignement.put("mod.contact.txt_bold", 1);

            //BlaImmat
            mappingEloignement.put("mod.blaImmat.txt_margeG", 6);
            // In model 1, mod.blaImmat has txt_margeG 6 and txt_margeD 1, while mod.blaSpecif has
            // 0 and 6. Model 3 swaps these two pairs, and model 2 gives both groups 0 and 5.
            mappingEloignement.put("mod.blaImmat.txt_margeD", 1);
            // Both of these groups use txt_fromH 810 and txt_taille 8 in all three models. That is
            // far above every other txt_fromH in the table, whose largest value is 210.
            mappingEloignement.put("mod.blaImmat.txt_fromH", 810);
            mappingEloignement.put("mod.blaImmat.txt_taille", 8);
            mappingEloignement.put("mod.blaImmat.txt_align", 0);
            mappingEloignement.put("mod.blaImmat.txt_bold", 0);

            mappingEloignement.put("mod.blaSpecif.txt_margeG", 0);
            mappingEloignement.put("mod.blaSpecif.txt_margeD", 6);
            mappingEloignement.put("mod.blaSpecif.txt_fromH", 810);
            mappingEloignement.put("mod.blaSpecif.txt_taille", 8);
            mappingEloignement.put("mod.blaSpecif.txt_align", 0);
            mappingEloignement.put("mod.blaSpecif.txt_bold", 0);

            //Cli1
            mappingEloignement.put("mod.cli1.txt_margeG", 5);
            // mod.cli1 uses txt_margeG 5 here, 2 in model 2 and 5 in model 3. mod.cli2 repeats the
            // same txt_margeG and txt_margeD as mod.cli1 in each model.
            mappingEloignement.put("mod.cli1.txt_margeD", 1);
            // txt_fromH for mod.cli1 is 130 in models 1 and 2 and 135 in model 3. mod.cli2 keeps
            // txt_fromH 0 in all models.
            mappingEloignement.put("mod.cli1.txt_fromH", 130);
            mappingEloignement.put("mod.cli1.txt_taille", 13);
            mappingEloignement.put("mod.cli1.txt_align", 0);
            mappingEloignement.put("mod.cli1.txt_bold", 1);

            //Cli2
            mappingEloignement.put("mod.cli2.txt_margeG", 5);
            mappingEloignement.put("mod.cli2.txt_margeD", 1);
            mappingEloignement.put("mod.cli2.txt_fromH", 0);
            mappingEloignement.put("mod.cli2.txt_taille", 12);
            mappingEloignement.put("mod.cli2.txt_align", 0);
            mappingEloignement.put("mod.cli2.txt_bold", 0);

            //Facture tit
            mappingEloignement.put("mod.factit.txt_margeG", 0);
            mappingEloignement.put("mod.factit.txt_margeD", 1);
            // mod.factit txt_fromH is 205 here, 200 in model 2 and 210 in model 3. Its other five
            // values are identical in all three models.
            mappingEloignement.put("mod.factit.txt_fromH", 205);
            mappingEloignement.put("mod.factit.txt_taille", 12);
            mappingEloignement.put("mod.factit.txt_align", 0);
            mappingEloignement.put("mod.factit.txt_bold", 1);

            //Facture num
            mappingEloignement.put("mod.facnum.txt_margeG", 5);
            // mod.facnum and mod.facdate share txt_margeG 5 and txt_margeD 1 in this model, and 3
            // and 1 in model 2. In model 3 they differ: facnum takes 0 and 2 while facdate keeps 5
            // and 1.
            mappingEloignement.put("mod.facnum.txt_margeD", 1);
            mappingEloignement.put("mod.facnum.txt_fromH", 20);
            // A txt_taille of 14 for mod.facnum is the largest size in every model. mod.cli1 uses
            // 13 and every other group uses 12 or less.
            mappingEloignement.put("mod.facnum.txt_taille", 14);
            mappingEloignement.put("mod.facnum.txt_align", 0);
            mappingEloignement.put("mod.facnum.txt_bold", 1);

            //Facture date
            mappingEloignement.put("mod.facdate.txt_margeG", 5);
            mappingEloignement.put("mod.facdate.txt_margeD", 1);
            // mod.facdate txt_fromH is 35 in models 1 and 2 and 29 in model 3. In model 3 its
            // txt_taille also drops from 12 to 11.
            mappingEloignement.put("mod.facdate.txt_fromH", 35);
            mappingEloignement.put("mod.facdate.txt_taille", 12);
            mappingEloignement.put("mod.facdate.txt_align", 0);
            mappingEloignement.put("mod.facdate.txt_bold", 1);

            //BlaCadre
            mappingEloignement.put("mod.blacadre.txt_margeG", 0);
            mappingEloignement.put("mod.blacadre.txt_margeD", 0);
            mappingEloignement.put("mod.blacadre.txt_fromH", 0);
            // mod.blacadre txt_taille is 11 in models 1 and 2 and 12 in model 3.
            mappingEloignement.put("mod.blacadre.txt_taille", 11);
            // In all three models, txt_align is 2 only for mod.blacadre; every other group uses 0.
            mappingEloignement.put("mod.blacadre.txt_align", 2);

            mappingEloignement.put("mod.blacadre.txt_bold", 1);

            //ChCadre
            mappingEloignement.put("mod.chcadre.txt_margeG", 0);
            mappingEloignement.put("mod.chcadre.txt_margeD", 0);
            mappingEloignement.put("mod.chcadre.txt_fromH", 0);
            mappingEloignement.put("mod.chcadre.txt_taille", 11);
            mappingEloignement.put("mod.chcadre.txt_align", 0);

            mappingEloignement.put("mod.chcadre.txt_bold", 0);
        }

        // Model 2 departs most from the others in the mod.doc keys. m3 and m6 drop to 12 and 5, m7
        // rises to 82, and m1, m2, m4 and m5 become 60, 65, 61 and 73.
        if (modele == 2)
        {
            mappingEloignement.put("mod.doc.mg_eloigPx",30); //MARGE GAUCHE
            mappingEloignement.put("mod.doc.md_eloigPx",30); //MARGE DROITE
            mappingEloignement.put("mod.doc.m1_eloig0Pourc",60);
            mappingEloignement.put("mod.doc.m2_eloig0Pourc",65);
            mappingEloignement.put("mod.doc.m3_eloig0Pourc",12);
            mappingEloignement.put("mod.doc.m4_eloig0Pourc",61);
            mappingEloignement.put("mod.doc.m5_eloig0Pourc",73);
            mappingEloignement.put("mod.doc.m6_eloig0Pourc",5);
            mappingEloignement.put("mod.doc.m7_eloig0Pourc",82);
            mappingEloignement.put("mod.doc.m8_eloig0Pourc",1);
            mappingEloignement.put("mod.doc.yDebA4",260);
            mappingEloignement.put("mod.doc.yDebLETTER",260);
            mappingEloignement.put("mod.doc.effetSpecial",2);
            mappingEloignement.put("mod.doc.yMaxA4",120);
            mappingEloignement.put("mod.doc.yMaxLETTER",120);

            //Contact
            mappingEloignement.put("mod.contact.txt_margeG",0);
            mappingEloignement.put("mod.contact.txt_margeD",2);
            mappingEloignement.put("mod.contact.txt_fromH",20);
            mappingEloignement.put("mod.contact.txt_taille",12);
            mappingEloignement.put("mod.contact.txt_align",0);
            mappingEloignement.put("mod.contact.txt_bold",1);

            //BlaImmat
            mappingEloignement.put("mod.blaImmat.txt_margeG",0);
            mappingEloignement.put("mod.blaImmat.txt_margeD",5);
            mappingEloignement.put("mod.blaImmat.txt_fromH",810);
            mappingEloignement.put("mod.blaImmat.txt_taille",8);
            mappingEloignement.put("mod.blaImmat.txt_align",0);
            mappingEloignement.put("mod.blaImmat.txt_bold",0);

            mappingEloignement.put("mod.blaSpecif.txt_margeG",0);
            mappingEloignement.put("mod.blaSpecif.txt_margeD",5);
            mappingEloignement.put("mod.blaSpecif.txt_fromH",810);
            mappingEloignement.put("mod.blaSpecif.txt_taille",8);
            mappingEloignement.put("mod.blaSpecif.txt_align",0);
            mappingEloignement.put("mod.blaSpecif.txt_bold",0);

            //Cli1
            mappingEloignement.put("mod.cli1.txt_margeG",2);
            mappingEloignement.put("mod.cli1.txt_margeD",1);
            mappingEloignement.put("mod.cli1.txt_fromH",130);
            mappingEloignement.put("mod.cli1.txt_taille",13);
            mappingEloignement.put("mod.cli1.txt_align",0);
            mappingEloignement.put("mod.cli1.txt_bold",1);

            //Cli2
            mappingEloignement.put("mod.cli2.txt_margeG",2);
            mappingEloignement.put("mod.cli2.txt_margeD",1);
            mappingEloignement.put("mod.cli2.txt_fromH",0);
            mappingEloignement.put("mod.cli2.txt_taille",12);
            mappingEloignement.put("mod.cli2.txt_align",0);
            mappingEloignement.put("mod.cli2.txt_bold",0);

            //Facture tit
            mappingEloignement.put("mod.factit.txt_margeG",0);
            mappingEloignement.put("mod.factit.txt_margeD",1);
            mappingEloignement.put("mod.factit.txt_fromH",200);
            mappingEloignement.put("mod.factit.txt_taille",12);
            mappingEloignement.put("mod.factit.txt_align",0);
            mappingEloignement.put("mod.factit.txt_bold",1);

            //Facture num
            mappingEloignement.put("mod.facnum.txt_margeG",3);
            mappingEloignement.put("mod.facnum.txt_margeD",1);
            mappingEloignement.put("mod.facnum.txt_fromH",20);
            mappingEloignement.put("mod.facnum.txt_taille",14);
            mappingEloignement.put("mod.facnum.txt_align",0);
            mappingEloignement.put("mod.facnum.txt_bold",1);

            //Facture date
            mappingEloignement.put("mod.facdate.txt_margeG",3);
            mappingEloignement.put("mod.facdate.txt_margeD",1);
            mappingEloignement.put("mod.facdate.txt_fromH",35);
            mappingEloignement.put("mod.facdate.txt_taille",12);
            mappingEloignement.put("mod.facdate.txt_align",0);
            mappingEloignement.put("mod.facdate.txt_bold",1);

            //BlaCadre
            mappingEloignement.put("mod.blacadre.txt_margeG",0);
            mappingEloignement.put("mod.blacadre.txt_margeD",0);
            mappingEloignement.put("mod.blacadre.txt_fromH",0);
            mappingEloignement.put("mod.blacadre.txt_taille",11);
            mappingEloignement.put("mod.blacadre.txt_align",2);
            mappingEloignement.put("mod.blacadre.txt_bold",1);

            //ChCadre
            mappingEloignement.put("mod.chcadre.txt_margeG",0);
            mappingEloignement.put("mod.chcadre.txt_margeD",0);
            mappingEloignement.put("mod.chcadre.txt_fromH",0);
            mappingEloignement.put("mod.chcadre.txt_taille",11);
            mappingEloignement.put("mod.chcadre.txt_align",0);
            mappingEloignement.put("mod.chcadre.txt_bold",0);
        }

        // Model 3 stays close to model 1 in the mod.doc keys, with m1 to m6 at 53, 63, 73, 60, 50
        // and 83. m7 and m8 stay at 1, and the yDeb and yMax values match model 1.
        if (modele == 3)
        {
            mappingEloignement.put("mod.doc.mg_eloigPx",30); //MARGE GAUCHE
            mappingEloignement.put("mod.doc.md_eloigPx",30); //MARGE DROITE
            mappingEloignement.put("mod.doc.m1_eloig0Pourc",53);
            mappingEloignement.put("mod.doc.m2_eloig0Pourc",63);
            mappingEloignement.put("mod.doc.m3_eloig0Pourc",73);
            mappingEloignement.put("mod.doc.m4_eloig0Pourc",60);
            mappingEloignement.put("mod.doc.m5_eloig0Pourc",50);
            mappingEloignement.put("mod.doc.m6_eloig0Pourc",83);
            mappingEloignement.put("mod.doc.m7_eloig0Pourc",1);
            mappingEloignement.put("mod.doc.m8_eloig0Pourc",1);
            mappingEloignement.put("mod.doc.yDebA4",255);
            mappingEloignement.put("mod.doc.yDebLETTER",255);
            mappingEloignement.put("mod.doc.effetSpecial",3);
            mappingEloignement.put("mod.doc.yMaxA4",110);
            mappingEloignement.put("mod.doc.yMaxLETTER",110);

            //Contact
            mappingEloignement.put("mod.contact.txt_margeG",0);
            mappingEloignement.put("mod.contact.txt_margeD",2);
            mappingEloignement.put("mod.contact.txt_fromH",60);
            mappingEloignement.put("mod.contact.txt_taille",12);
            mappingEloignement.put("mod.contact.txt_align",0);
            mappingEloignement.put("mod.contact.txt_bold",1);

            //BlaImmat
            mappingEloignement.put("mod.blaImmat.txt_margeG",0);
            mappingEloignement.put("mod.blaImmat.txt_margeD",6);
            mappingEloignement.put("mod.blaImmat.txt_fromH",810);
            mappingEloignement.put("mod.blaImmat.txt_taille",8);
            mappingEloignement.put("mod.blaImmat.txt_align",0);
            mappingEloignement.put("mod.blaImmat.txt_bold",0);

            mappingEloignement.put("mod.blaSpecif.txt_margeG",6);
            mappingEloignement.put("mod.blaSpecif.txt_margeD",1);
            mappingEloignement.put("mod.blaSpecif.txt_fromH",810);
            mappingEloignement.put("mod.blaSpecif.txt_taille",8);
            mappingEloignement.put("mod.blaSpecif.txt_align",0);
            mappingEloignement.put("mod.blaSpecif.txt_bold",0);

            //Cli1
            mappingEloignement.put("mod.cli1.txt_margeG",5);
            mappingEloignement.put("mod.cli1.txt_margeD",1);
            mappingEloignement.put("mod.cli1.txt_fromH",135);
            mappingEloignement.put("mod.cli1.txt_taille",13);
            mappingEloignement.put("mod.cli1.txt_align",0);
            mappingEloignement.put("mod.cli1.txt_bold",1);

            //Cli2
            mappingEloignement.put("mod.cli2.txt_margeG",5);
            mappingEloignement.put("mod.cli2.txt_margeD",1);
            mappingEloignement.put("mod.cli2.txt_fromH",0);
            mappingEloignement.put("mod.cli2.txt_taille",12);
            mappingEloignement.put("mod.cli2.txt_align",0);
            mappingEloignement.put("mod.cli2.txt_bold",0);

            //Facture tit
            mappingEloignement.put("mod.factit.txt_margeG",0);
            mappingEloignement.put("mod.factit.txt_margeD",1);
            mappingEloignement.put("mod.factit.txt_fromH",210);
            mappingEloignement.put("mod.factit.txt_taille",12);
            mappingEloignement.put("mod.factit.txt_align",0);
            mappingEloignement.put("mod.factit.txt_bold",1);

            //Facture num
            mappingEloignement.put("mod.facnum.txt_margeG",0);
            mappingEloignement.put("mod.facnum.txt_margeD",2);
            // mod.facnum moves down to txt_fromH 34 in this model, against 20 in models 1 and 2.
            mappingEloignement.put("mod.facnum.txt_fromH",34);
            mappingEloignement.put("mod.facnum.txt_taille",14);
            mappingEloignement.put("mod.facnum.txt_align",0);
            mappingEloignement.put("mod.facnum.txt_bold",1);

            //Facture date
            mappingEloignement.put("mod.facdate.txt_margeG",5);
            mappingEloignement.put("mod.facdate.txt_margeD",1);
            mappingEloignement.put("mod.facdate.txt_fromH",29);
            mappingEloignement.put("mod.facdate.txt_taille",11);
            mappingEloignement.put("mod.facdate.txt_align",0);
            mappingEloignement.put("mod.facdate.txt_bold",1);

            //BlaCadre
            mappingEloignement.put("mod.blacadre.txt_margeG",0);
            mappingEloignement.put("mod.blacadre.txt_margeD",0);
            mappingEloignement.put("mod.blacadre.txt_fromH",0);
            mappingEloignement.put("mod.blacadre.txt_taille",12);
            mappingEloignement.put("mod.blacadre.txt_align",2);
            mappingEloignement.put("mod.blacadre.txt_bold",1);

            //ChCadre
            mappingEloignement.put("mod.chcadre.txt_margeG",0);
            mappingEloignement.put("mod.chcadre.txt_margeD",0);
            mappingEloignement.put("mod.chcadre.txt_fromH",0);
            mappingEloignement.put("mod.chcadre.txt_taille",11);
            mappingEloignement.put("mod.chcadre.txt_align",0);
            mappingEloignement.put("mod.chcadre.txt_bold",0);
        }

        // The table is returned as a raw Hashtable, so callers see Object values and must cast
        // each one to Integer.
        return mappingEloignement;
    }
}
