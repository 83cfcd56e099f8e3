/*
 * Drives the treatment planner from the home screen under Robolectric. A registered account opens
 * Treatments, adds a template through TreatmentSelect and then works on the TreatmentNotes screen
 * that follows. The results are checked straight in TreatmentDB and AppointmentDB. The helpers
 * chain screens with AppRun.next and AppRun.back, so each step depends on the previous screen
 * having started the next one. One test edits and deletes the copied care notes and then the
 * treatment itself. The other picks a family member first, schedules the planned appointment
 * through the date, time and information screens, and checks the e-mail and calendar intents they
 * start.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.data.TreatmentDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.AptItem;
import com.zentarel.dental.items.AptTreatmentItem;
import com.zentarel.dental.items.AptTreatmentNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;

/** Treatment planner and scheduling a planned appointment, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

	/** Clicks the home menu entry with this title, as the user taps it. */
	static void tapMenu(Activity home, String title) {
		AppRun.tap(home.getWindow().getDecorView(), title);
	}

	/**
	 * Builds the real row view from the adapter and passes it with its position and item ID, so
	 * the list's click listener gets the same arguments a tap would give instead of a null view.
	 */
	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The treatment row of TreatmentNotes, built as its list builds it. */
	private static View treatmentRow(TreatmentNotes notes) {
		ListView list = (ListView) notes.findViewById(R.id.treatmentList);
		// Position 0 is read because the treatment added by plan() is the row checked here. A
		// fresh view is built on every call, so callers fetch it again after the screen reloads.
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * Note rows are children of a LinearLayout inside the treatment row, not ListView items, so
	 * they are reached by child index. The child after the last note is the entry the test clicks
	 * to create a new note.
	 */
	private static LinearLayout noteRows(TreatmentNotes notes) {
		return (LinearLayout) treatmentRow(notes).findViewById(R.id.notesList);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.treatmentNoteTitle)).getText().toString();
	}

	private static Treatments openPlanner() {
		Intent home = new Intent();
		// Passed as false before the home screen opens; the activity AppRun.next returns after the
		// menu tap is then cast to Treatments.
		home.putExtra("shouldUpdateData", false);
		MobileDentist md = AppRun.start(MobileDentist.class, home);
		tapMenu(md, "Treatment Planner");
		return (Treatments) AppRun.next(md);
	}

	/** Picks a treatment template by its row in TreatmentSelect (row 0 is the header). */
	private static TreatmentNotes plan(Treatments treatments, int row) {
		treatments.findViewById(R.id.treatmentAdd).performClick();
		TreatmentSelect select = (TreatmentSelect) AppRun.next(treatments);
		clickRow((ListView) select.findViewById(R.id.item_list), row);
		return (TreatmentNotes) AppRun.next(select);
	}

	/**
	 * Reads the account's first planned treatment and its notes directly from TreatmentDB, with 0
	 * as the second argument. It returns null when no planned treatment is left, and the deletion
	 * check at the end relies on that.
	 */
	private static ArrayList<AptTreatmentNote> storedNotes(int accountID) {
		TreatmentDB tdb = new TreatmentDB(RuntimeEnvironment.getApplication());
		tdb.open();
		ArrayList<AptTreatmentItem> items = tdb.getAptTreatmentsAndNotes(accountID, 0);
		tdb.close();
		return items.isEmpty() ? null : items.get(0).getNotes();
	}

	@Test
	public void mainAccountPlansTreatmentEditsItsNotesAndDeletesIt() {
		AccountItem main = AppRun.register("demo", "ann@x.test");
		Treatments treatments = openPlanner();
		TreatmentNotes notes = plan(treatments, 1); // Cleaning

		// The care notes of types 1-5 are copied in priority order; the description (type 6) is not.
		LinearLayout rows = noteRows(notes);
		// Six children: the five copied notes plus the entry that opens a new note, which is
		// clicked below.
		assertEquals(6, rows.getChildCount());
		String[] titles = new String[5];
		for (int i = 0; i < 5; i++)
			titles[i] = title(rows.getChildAt(i));
		assertArrayEquals(new String[] { "Appointment", "Before your visit", "After your visit", "Eating and drinking", "Home care" }, titles);
		// The copies are already stored when the screen opens, before any note is touched.
		assertEquals(5, storedNotes(main.getID()).size());

		// A new note: an empty title is refused and the screen stays; a titled one is stored.
		rows.getChildAt(5).performClick();
		TreatmentNoteEdit edit = (TreatmentNoteEdit) AppRun.next(notes);
		// A new note has nothing stored yet, so its delete button is expected to be hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.deleteNote).getVisibility());
		edit.findViewById(R.id.saveNote).performClick();
		assertEquals(edit.getString(R.string.alert_provide_title_for_note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refused save the editor must not be finishing; the title is then filled in on
		// the same screen.
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.inpNoteTitle)).setText("Ask");
		((EditText) edit.findViewById(R.id.inpNoteContent)).setText("About the x-ray");
		edit.findViewById(R.id.saveNote).performClick();
		AppRun.back(edit);
		// onResume is called by hand so TreatmentNotes reloads its notes. rows is fetched again
		// because each noteRows call builds a new view from the adapter.
		notes.onResume();
		rows = noteRows(notes);
		// The new note is added after the five copies, at index 5.
		assertEquals("Ask", title(rows.getChildAt(5)));

		// Edit the copied "Before your visit" note, then delete "Eating and drinking".
		rows.getChildAt(1).performClick();
		edit = (TreatmentNoteEdit) AppRun.next(notes);
		// The editor opens with the template content that was copied into the note.
		assertEquals("Brush before you come.", ((EditText) edit.findViewById(R.id.inpNoteContent)).getText().toString());
		((EditText) edit.findViewById(R.id.inpNoteContent)).setText("Brush and floss.");
		edit.findViewById(R.id.saveNote).performClick();
		AppRun.back(edit);
		// Index 3 is "Eating and drinking" in the priority order asserted above. The edit at index
		// 1 does not change the order.
		rows.getChildAt(3).performClick();
		edit = (TreatmentNoteEdit) AppRun.next(notes);
		edit.findViewById(R.id.deleteNote).performClick();
		AppRun.back(edit);

		ArrayList<AptTreatmentNote> stored = storedNotes(main.getID());
		// Five remain: the five copies plus "Ask", less the deleted note.
		assertEquals(5, stored.size());
		for (AptTreatmentNote n : stored) {
			assertFalse(n.getName().equals("Eating and drinking"));
			if (n.getName().equals("Before your visit"))
				assertEquals("Brush and floss.", n.getContent());
		}

		// Deleting the treatment removes it and its appointment, and closes the picker as well.
		notes.findViewById(R.id.btnDeleteTreatment).performClick();
		// Backing out of TreatmentNotes returns to TreatmentSelect, which is already finishing
		// because deleting the treatment closes it as well.
		TreatmentSelect select = (TreatmentSelect) AppRun.back(notes);
		assertTrue(select.isFinishing());
		AppRun.back(select);
		assertNull(storedNotes(main.getID()));
		treatments.onResume();
		ListView list = (ListView) treatments.findViewById(R.id.treatmentList);
		// Only one row is left, and its AptItem has appointment ID 0, so no planned appointment
		// remains in the list.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, ((AptItem) list.getAdapter().getItem(0)).getAptID());
	}

	@Test
	public void memberSchedulesPlannedAppointmentEmailsItAndAddsItToTheCalendar() {
		AppRun.register("demo", "ann@x.test");
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		// Its ID is 0, and the value returned by updateAccount is kept as memberID. That value is
		// used to find the member in MemberSelect and to check who owns the appointment.
		int memberID = adb.updateAccount(new AccountItem(0, "Ben", "P-1002", "", "demo", true, true, 3, 0, "Ben", "Lee", "", 0, 1, 1));
		adb.close();

		// The header row opens MemberSelect, which answers with the member's account ID.
		Treatments treatments = openPlanner();
		clickRow((ListView) treatments.findViewById(R.id.treatmentList), 0);
		MemberSelect members = (MemberSelect) AppRun.next(treatments);
		ListView memberList = (ListView) members.findViewById(R.id.item_list);
		// The member row is found by comparing account IDs, not by a fixed position. The loop
		// starts at 1 and never looks at position 0.
		for (int i = 1; i < memberList.getAdapter().getCount(); i++)
			if (((AccountItem) memberList.getAdapter().getItem(i)).getID() == memberID)
				clickRow(memberList, i);
		AppRun.back(members);

		TreatmentNotes notes = plan(treatments, 1); // Cleaning
		// btnApt on the treatment row starts the scheduling chain: date screen, then time screen,
		// then information screen.
		treatmentRow(notes).findViewById(R.id.btnApt).performClick();
		AptSetDate date = (AptSetDate) AppRun.next(notes);
		((DatePicker) date.findViewById(R.id.selectDate)).updateDate(2027, Calendar.MARCH, 17);
		// The date display follows the picker without another tap and shows month and day only.
		assertEquals("March 17", ((TextView) date.findViewById(R.id.dateDisplay)).getText().toString());
		date.findViewById(R.id.btnDate).performClick();
		AptSetTime time = (AptSetTime) AppRun.next(date);
		TimePicker picker = (TimePicker) time.findViewById(R.id.selectTime);
		picker.setCurrentHour(15);
		picker.setCurrentMinute(30);
		// 15:30 set on the picker must read as "3:30 PM" in the 12-hour display.
		assertEquals("3:30 PM", ((TextView) time.findViewById(R.id.timeDisplay)).getText().toString());
		time.findViewById(R.id.btnTime).performClick();
		AptInformation info = (AptInformation) AppRun.next(time);

		// The appointment is stored at the chosen date and time (in seconds) under the member.
		int aptID = info.getIntent().getIntExtra(App.APPOINTMENT_ID, 0);
		AppointmentDB apdb = new AppointmentDB(RuntimeEnvironment.getApplication());
		apdb.open();
		AptItem apt = apdb.getApt(aptID);
		apdb.close();
		assertEquals(memberID, apt.getAccountID());
		Calendar at = Calendar.getInstance();
		// The stored time is in seconds. Multiplying by the long literal 1000L gives milliseconds
		// in long arithmetic.
		at.setTimeInMillis(apt.getAptTime() * 1000L);
		assertEquals(2027, at.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, at.get(Calendar.MONTH));
		assertEquals(17, at.get(Calendar.DAY_OF_MONTH));
		assertEquals(15, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals("Cleaning", ((TextView) info.findViewById(R.id.treatmentName)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.displayTime)).getText().toString().endsWith("\n3:30 PM"));

		// The e-mail names the member, the treatment, the date, time and the office address.
		info.findViewById(R.id.btnSendEmail).performClick();
		// The send button starts a chooser, so the ACTION_SEND intent itself is read from the
		// chooser's EXTRA_INTENT.
		Intent send = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The recipient is "P-1002", the value given in the email position of the member's
		// AccountItem above.
		assertArrayEquals(new String[] { "P-1002" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Dentist appointment for Ben at 3:30 PM on Wednesday, March 17, 2027", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Appointment with Demo Family Dental\n\nTreatment: Cleaning"));
		assertTrue(body, body.endsWith(": 100 Main Street, Springfield, IL 62701"));

		// The calendar event starts at the appointment and lasts one hour.
		info.findViewById(R.id.btnSyncCalendar).performClick();
		Intent event = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		// The event's begin time is whole minutes, so seconds and milliseconds are cleared before
		// comparing. The end is 3,600,000 ms later, which is one hour.
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(at.getTimeInMillis(), event.getLongExtra("beginTime", 0));
		assertEquals(at.getTimeInMillis() + 3600000L, event.getLongExtra("endTime", 0));
		assertEquals("Dentist appointment for Ben", event.getStringExtra("title"));
		assertEquals("Cleaning", event.getStringExtra("description"));

		// Edit goes back to the date screen; done there, Main Menu closes the whole chain.
		info.findViewById(R.id.btnEdit).performClick();
		// Edit is followed by two backs, out of AptInformation and then out of AptSetTime,
		// reaching the date screen, which must still be open.
		AppRun.back(AppRun.back(info));
		assertFalse(date.isFinishing());
		date.findViewById(R.id.btnDate).performClick();
		time = (AptSetTime) AppRun.next(date);
		time.findViewById(R.id.btnTime).performClick();
		info = (AptInformation) AppRun.next(time);
		info.findViewById(R.id.btnMainMenu).performClick();
		Activity screen = info;
		// Main Menu finishes the whole chain, so walking back from info must reach Treatments,
		// which stays open.
		while (screen != treatments)
			screen = AppRun.back(screen);
		assertFalse(treatments.isFinishing());

		// A new appointment: continue, back from the time screen, continue again; one row is added.
		apdb.open();
		// The count before is kept so that only the increase is checked, whatever earlier steps
		// stored.
		int before = apdb.getAllApts(memberID).size();
		apdb.close();
		date = AppRun.start(AptSetDate.class, new Intent().putExtra(App.ACCOUNT_ID, memberID));
		// Each pass continues to the time screen and then finishes it without confirming. The
		// assertion below expects the two passes together to add exactly one appointment row.
		for (int n = 0; n < 2; n++) {
			date.findViewById(R.id.btnDate).performClick();
			AppRun.next(date).finish();
		}
		apdb.open();
		assertEquals(before + 1, apdb.getAllApts(memberID).size());
		apdb.close();
	}
}
