/*
 * A named treatment with an ID and a list of TreatmentNote. The note list is a public field and is
 * returned directly, so callers change it in place.
 */
package com.zentarel.dental.items;

import java.util.ArrayList;

public class TreatmentItem {

    private int treatmentID = 0;
    private String name = "";
    public ArrayList<TreatmentNote> notes;

    public TreatmentItem(int treatmentID, String name) {
        this.treatmentID = treatmentID;
        this.name = name;
        this.notes = new ArrayList<TreatmentNote>();
    }

    /**
     * Stores the given list without copying, so later changes through either reference are seen by
     * both. A null argument leaves notes null.
     */
    public TreatmentItem(int treatmentID, String name, ArrayList<TreatmentNote> list) {
        this.treatmentID = treatmentID;
        this.name = name;
        this.notes = list;
    }

    public int getTreatmentID() {
        return treatmentID;
    }

    public String getName() {
        return name;
    }

    public ArrayList<TreatmentNote> getNotes() {
        return notes;
    }
}
