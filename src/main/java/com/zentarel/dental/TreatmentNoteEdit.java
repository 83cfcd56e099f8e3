/*
 * Edits one treatment note. onCreate reads the account, note ID and owning treatment ID from the
 * intent, fills the title and content fields from TreatmentDB when the note ID is positive, and
 * wires both buttons to one listener. That listener adds, updates or deletes the note, then
 * finishes back to the notes list. A note ID of 0 means a new note, so nothing is loaded and
 * delete is hidden. Typed text and the account ID survive recreation through the saved-state
 * bundle.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.AptTreatmentNote;

public class TreatmentNoteEdit extends MainActivity {
	private final String tag = TreatmentNoteEdit.class.getName();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID", myAccount.getID());
		outState.putString("noteTitle", ((EditText)findViewById(R.id.inpNoteTitle)).getText().toString());
		outState.putString("noteContent", ((EditText)findViewById(R.id.inpNoteContent)).getText().toString());
	}
	
	/**
	 * Android calls this after onCreate, so on recreation the saved text replaces whatever
	 * onCreate loaded from the database, keeping unsaved edits.
	 */
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	    int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
		
		EditText titleInput=(EditText)findViewById(R.id.inpNoteTitle);
		titleInput.setText(inState.getString("noteTitle"));

		EditText contentInput=(EditText)findViewById(R.id.inpNoteContent);
		contentInput.setText(inState.getString("noteContent"));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "request code: " + requestCode);
		// A finish result is passed up whatever the request code. A main-menu result is passed up
		// only for a main-menu request. Any other result leaves this screen open.
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			//We are finished
			finish();
		}
		else if (requestCode == App.MAIN_MENU_CODE) {
			if (resultCode == App.MAIN_MENU_RESULT) {
				//Pass it on to the parent
				setResult(App.MAIN_MENU_RESULT);
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.treatment_note_edit_screen);
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.title_treatment_note);
		
		int accountID = getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		
		int noteID = getIntent().getIntExtra("aptTreatmentNoteID", 0);
		// Only a positive ID loads a stored note. The default of 0 from a missing extra leaves
		// both fields empty for a new note.
		if (noteID > 0) {
			TreatmentDB tdb = new TreatmentDB(this);
			tdb.open();
			AptTreatmentNote note = tdb.getAptTreatmentNote(noteID);
			tdb.close();
			
			EditText titleInput=(EditText)findViewById(R.id.inpNoteTitle);
			titleInput.setText(note.getName());
			EditText contentInput=(EditText)findViewById(R.id.inpNoteContent);
			contentInput.setText(note.getContent());
		}
		
		Button saveButton=(Button)findViewById(R.id.saveNote);
		saveButton.setOnClickListener(continueListener);
		
		Button deleteButton = (Button)findViewById(R.id.deleteNote);
		deleteButton.setOnClickListener(continueListener);
		
		if (noteID == 0) {
			deleteButton.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Shared by the save and delete buttons, which are told apart by the clicked view's tag
	 * string. The database is opened once per click and closed before any finish.
	 */
	public final View.OnClickListener continueListener = new View.OnClickListener() {
		public void onClick(View v) {
			int aptTreatmentID = getIntent().getIntExtra("aptTreatmentID", 0);
			int noteID = getIntent().getIntExtra("aptTreatmentNoteID", 0);
			
			TreatmentDB tdb = new TreatmentDB(getApplicationContext());
			tdb.open();
			
			boolean doContinue = true;
			
			if (v.getTag().equals("saveNote")) {
				EditText titleInput=(EditText)findViewById(R.id.inpNoteTitle);
				String name = titleInput.getText().toString();
				EditText contentInput=(EditText)findViewById(R.id.inpNoteContent);
				String content = contentInput.getText().toString();
				
				// An empty title shows the alert, writes nothing and keeps the screen open. Empty
				// content is accepted.
				if (name.equals("")) {
					showAlert(getResources().getString(R.string.alert_provide_title_for_note));
					doContinue = false;
				}
				else {
					Log.d(tag, "note id" + noteID);
					// Example: launched with note ID 7, that row is rewritten. Launched with 0, a
					// new note is attached to the treatment ID from the intent.
					if (noteID > 0) {
						tdb.updateAptTreatmentNote(noteID, name, content);
					}
					else {
						//Saving a completely new note
						tdb.addAptTreatmentNote(aptTreatmentID, name, content);
					}
				}
				
				
			}
			else if (v.getTag().equals("deleteNote")) {
				// Reached only with a real note ID, since the delete button is hidden when the ID
				// is 0.
				tdb.deleteAptTreatmentNote(noteID);
			}
			tdb.close();
			
			if (doContinue) {
				//When we are all done save data, finish so the previous activity is back on the stack
				finish();
			}
		}
	};

}
