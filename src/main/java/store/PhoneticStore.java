package store;

import java.util.ArrayList;

import models.WordItem2;

/** The phonetic symbol being studied, as PhoneticHome loaded it, shared by the phonetic pages. */
public final class PhoneticStore {
    /** Item 0 is the symbol itself, items 1..3 its sub-symbols; item 0 keeps the practice items (recorder). */
    public static ArrayList<WordItem2> currentItems;
    /** Folder of the recordings under the book folder. */
    public static String unitDir = "phonetic";

    private PhoneticStore() {
    }
}
