/*
 * Shows each AptTreatmentItem as a card with its name, an appointment button and a list of note
 * rows built inline, plus an add-note row when the item has a treatment ID. The context must be a
 * TreatmentNotes activity, whose appointment and note listeners are attached to the button and
 * rows. Note rows carry their note ID as tag and the add-note row carries 0, so the one note
 * listener can tell them apart. When the device language is Spanish, convert swaps known note
 * titles for Spanish strings.
 */
package com.zentarel.dental.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.R;
import com.zentarel.dental.TreatmentNotes;
import com.zentarel.dental.items.AptTreatmentItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TreatmentItemAdapter extends ArrayAdapter<AptTreatmentItem> {
	Activity context;
	private Calendar cal = Calendar.getInstance();
	public static final String tag = TreatmentItemAdapter.class.getSimpleName();

	public TreatmentItemAdapter(Activity context, ArrayList<AptTreatmentItem> menu) {
		super(context, R.layout.treatment_item, menu);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AptTreatmentItem item = getItem(position);
			
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.treatment_item, null);
		
		// The appointment time is taken as seconds and multiplied by 1000 for milliseconds, so 1.5
		// becomes 1500.
		cal.setTimeInMillis((long) (item.getAptTime() * 1000.0));
		
		TextView tv = (TextView) view.findViewById(R.id.treatmentItemTitle);
		tv.setText(item.getName());
		
		LinearLayout aptAdd = (LinearLayout) view.findViewById(R.id.btnApt);
		// Throws ClassCastException unless the hosting activity is TreatmentNotes.
		aptAdd.setOnClickListener(((TreatmentNotes)context).aptButtonListener);
				
		LinearLayout listHolder = (LinearLayout) view.findViewById(R.id.notesList);
		// Each note adds one row to the notes container; because the card is newly inflated each
		// time, rows from an earlier bind never pile up.
		for (int i=0; i<item.getNotes().size(); i++) {
			View listItem = inflater.inflate(R.layout.treatment_note_item, null);
			Locale current = context.getResources().getConfiguration().locale;
			String title = item.getNotes().get(i).getName();
			// The language code is compared ignoring case, so only Spanish locales run the title
			// through convert.
			if (current.getLanguage().equalsIgnoreCase("es")) {
				title = convert(title);
			}
			TextView tv2 = (TextView) listItem.findViewById(R.id.treatmentNoteTitle);
			tv2.setText(title);
			TextView tv3 = (TextView) listItem.findViewById(R.id.treatmentNoteContent);
			String content = item.getNotes().get(i).getContent();
			// The note content is parsed as HTML, so its markup shows as styled text rather than
			// raw tags.
			Spanned sp = Html.fromHtml(content);
			tv3.setText(sp);
		    listItem.setTag(item.getNotes().get(i).getAptTreatmentNoteID());
		    listItem.setOnClickListener(((TreatmentNotes)context).noteButtonListener);
			listHolder.addView(listItem);
		}
		
		// The add-note row appears only for items with a positive treatment ID; its title gets a
		// leading space, its content view is hidden, and it gets extra top and bottom padding of
		// 40 and 30 pixels.
		if (item.getAptTreatmentID() > 0) {
			View listItem = inflater.inflate(R.layout.treatment_note_item, null);
			TextView tv2 = (TextView) listItem.findViewById(R.id.treatmentNoteTitle);
			tv2.setText(" "+context.getResources().getString(R.string.add_note));
			listItem.setPadding(listItem.getPaddingLeft(), 40, listItem.getPaddingRight(), 30);
		    TextView tv3 = (TextView) listItem.findViewById(R.id.treatmentNoteContent);
		    tv3.setVisibility(View.GONE);
		    listItem.setTag(0);
		    listItem.setOnClickListener(((TreatmentNotes)context).noteButtonListener);
			listHolder.addView(listItem);
		}
		
		return view;
	}
	
	/**
	 * Compares the title, ignoring case, against six English note-heading strings and returns the
	 * matching Spanish string; a title that matches none comes back unchanged.
	 */
	private String convert(String s) {
		if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_general_desc))) {
			s = context.getResources().getString(R.string.tdt_general_desc_es);
		} else if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_before))) {
			s = context.getResources().getString(R.string.tdt_before_es);
		} else if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_after))) {
			s = context.getResources().getString(R.string.tdt_after_es);
		} else if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_pain))) {
			s = context.getResources().getString(R.string.tdt_pain_es);
		} else if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_care))) {
			s = context.getResources().getString(R.string.tdt_care_es);
		} else if (s.equalsIgnoreCase(context.getResources().getString(R.string.tdt_avoid))) {
			s = context.getResources().getString(R.string.tdt_avoid_es);
		}
		return s;
	}
}
