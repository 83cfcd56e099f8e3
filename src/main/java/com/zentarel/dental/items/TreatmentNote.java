/*
 * Immutable note with its own ID, a treatment ID, a note type ID, a name and content. All five are
 * set once by the constructor and only read afterwards.
 */
package com.zentarel.dental.items;

public class TreatmentNote {
	
    private int noteID = 0;
    private int treatmentID = 0;
    private int noteTypeID = 0;
    private String name = "";
    private String content = "";

    /**
     * The three int arguments are positional and share a type, so passing them in the wrong order
     * compiles but mislabels the note.
     */
    public TreatmentNote(int noteID, int treatmentID, int noteTypeID, String name, String content){
        this.noteID = noteID;
        this.treatmentID = treatmentID;
        this.noteTypeID = noteTypeID;
        this.name = name;
        this.content = content;
    }

    public int getNoteID() {
        return noteID;
    }

    public int getTreatmentID() {
        return treatmentID;
    }

    public int getNoteTypeID() {
        return noteTypeID;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
