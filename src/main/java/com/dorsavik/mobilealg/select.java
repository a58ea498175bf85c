/*
 * Maps a selected item code to a product-group key in selph and an Arabic display label in seltyp,
 * and stores the second argument unchanged in selcob.
 */
package com.dorsavik.mobilealg;

public class select {

    /**
     * Filled once by the constructor; a code with no matching case leaves selph and seltyp null.
     */
    public String selph,seltyp,selcob;

    public select(String selected, String cou) {

        // Switching on a String throws NullPointerException when selected is null, and matching is
        // exact and case-sensitive.
        switch (selected){

            case "in50b":

                selph="idoomph";
                seltyp="إدوم أنترنت 500 دج";
                break;

            case "in100b":

                selph="idoomph";
                seltyp="إدوم أنترنت 1000 دج";
                break;

            case "in200b":

                selph="idoomph";
                seltyp="إدوم أنترنت 2000 دج";
                break;

            case "or10b":

                selph="orph";
                seltyp="أوريدو 100 دج";
                break;

            case "or20b":

                selph="orph";
                seltyp="أوريدو 200 دج";
                break;

            case "or50b":

                selph="orph";
                seltyp="أوريدو 500 دج";
                break;

            case "mo10b":

                selph="mobph";
                seltyp="موبيليس 100 دج";
                break;

            case "mo20b":

                selph="mobph";
                seltyp="موبيليس 200 دج";
                break;

            case "mo50b":

                selph="mobph";
                seltyp="موبيليس 500 دج";
                break;

            case "dj10b":

                selph="djeph";
                seltyp="جازي 100 دج";
                break;

            case "dj20b":

                selph="djeph";
                seltyp="جازي 200 دج";
                break;

            case "dj50b":

                selph="djeph";
                seltyp="جازي 500 دج";
                break;
        }
        // Set after the switch, so selcob is assigned for every code, known or not.
        selcob=cou;
    }
}
