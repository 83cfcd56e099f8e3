/*
 * Robolectric tests that drive the account screens from the home menu. They cover saving the main
 * account against a practice key, which runs AccountProcessing and changes the menu; the recall
 * reminder file, its alarm and the notification the alarm posts; and adding and deleting family
 * members. Each test first registers its own account through AppRun.register, then checks results
 * in the database, the reminder file and the shadowed system services.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.AppointmentDB;
import com.zentarel.dental.items.AccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** My account, family members and the recall reminder, run from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The application context, used for the database, the app's private reminder folder, and the
	 * alarm and notification services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static Activity open(Activity home, String title) {
		// Clicks the home-menu entry with this title; the intent it starts is taken first, before
		// the queue is emptied below.
		FacebookTest.menu((MobileDentist) home, title).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		// Forget what was started before (the home screen's own update on start).
		while (shadowOf(home).getNextStartedActivity() != null || shadowOf(home).getNextStartedActivityForResult() != null)
			;
		try {
			// Runs the started intent's class through AppRun so the screen actually runs; a class
			// the test classpath cannot load fails the test.
			return AppRun.start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> titles(MobileDentist home) {
		List<String> titles = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.main_menu_layout);
		// Each menu row holds two titles, so a menu of n rows yields 2n strings in row order.
		for (int i = 0; i < rows.getChildCount(); i++)
			for (int id : new int[] { R.id.menuTitle1, R.id.menuTitle2 })
				titles.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
		return titles;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void pick(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Idling lets the spinner's selection listener run before the test goes on.
		AppRun.idle();
	}

	/** The alert the screen shows, dismissed with its button. */
	private static String alert() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(d).getMessage().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		return message;
	}

	private String reminderLine() throws Exception {
		// The first line of reminders.txt is comma-separated: field 0 is the interval in months
		// ("0" when off) and field 1 is the save time in milliseconds that the alarm is counted
		// from.
		return Files.readAllLines(new File(app.getDir("reminder", Context.MODE_PRIVATE), "reminders.txt").toPath()).get(0);
	}

	private List<ScheduledAlarm> reminderAlarms() {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (ReminderAlarm.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				found.add(a);
		return found;
	}

	private static long monthsAfter(long time, int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar month arithmetic, so a day past the end of the target month moves back to that
		// month's last day: the 31st plus one month into a 30-day month gives the 30th.
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	/** Saves the main account on the My Account screen and follows the update it reruns. */
	private static Activity saveAndUpdate(Activity edit) {
		edit.findViewById(R.id.btnAccountSave).performClick();
		// The save must start AccountProcessing; the helper waits until it finishes, and the
		// caller checks the activity that back returns to.
		final Activity processing = AppRun.next(edit);
		assertEquals(AccountProcessing.class, processing.getClass());
		AppRun.waitFor("the update", processing::isFinishing);
		return AppRun.back(processing);
	}

	@Test
	public void myAccountSwitchesPracticeAndSetsTheRecallReminderThatOpensHome() throws Exception {
		AppRun.register("demo", "someone@demo.test");
		ActivityController<MobileDentist> homeRun = Robolectric.buildActivity(MobileDentist.class).setup();
		MobileDentist home = homeRun.get();
		// Before the save, the menu for the "demo" key contains "Share on Facebook"; after the
		// save it must not.
		assertTrue(titles(home).contains("Share on Facebook"));

		Activity edit = open(home, "My Account");
		AppRun.idle();
		// An empty name is rejected with an alert, and nothing is started.
		type(edit, R.id.inpName, "");
		edit.findViewById(R.id.btnAccountSave).performClick();
		assertEquals("Please enter a name for this account.", alert());
		assertNull(shadowOf(edit).getNextStartedActivity());
		// an alert closed with the back key gives way to the next one's own message
		edit.findViewById(R.id.btnAccountSave).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		type(edit, R.id.inpName, "Ann");
		type(edit, R.id.inpEmail, "");
		edit.findViewById(R.id.btnAccountSave).performClick();
		assertEquals("Please enter an email address for this account.", alert());

		type(edit, R.id.inpName, "Ann");
		type(edit, R.id.inpEmail, "ann@demo.test");
		type(edit, R.id.inpPhone, "5550000");
		// Position 2 of the interval spinner is the choice checked below as "6" in the reminder
		// file; position 1 of the location spinner becomes the practice with key "smile".
		pick(edit, R.id.selectRecallReminderInterval, 2);
		pick(edit, R.id.selectLocation, 1);
		saveAndUpdate(edit);
		assertTrue(edit.isFinishing());

		AccountDB adb = new AccountDB(app);
		adb.open();
		AccountItem main = adb.getAccount();
		adb.close();
		assertEquals("smile", main.getKey());
		assertEquals("ann@demo.test", main.getEmail());
		// After pause and resume the home menu must reflect the new practice: no Facebook entry,
		// but My Account present.
		homeRun.pause().resume();
		assertFalse(titles(home).contains("Share on Facebook"));
		assertTrue(titles(home).contains("My Account"));

		// The 6-month reminder, armed from the time of the save.
		String[] saved = reminderLine().split(",");
		assertEquals("6", saved[0]);
		List<ScheduledAlarm> alarms = reminderAlarms();
		assertEquals(1, alarms.size());
		assertEquals(monthsAfter(Long.parseLong(saved[1]), 6), alarms.get(0).triggerAtTime);

		// The alarm's broadcast goes to the receiver it names, as Android delivers it.
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
		AppRun.idle();
		// it keeps the chosen interval over the default the home screen armed at start
		saved = reminderLine().split(",");
		assertEquals("6", saved[0]);
		assertEquals(monthsAfter(Long.parseLong(saved[1]), 6), reminderAlarms().get(0).triggerAtTime);
		// The reminder notification is looked up by the ID passed here, 92, and must carry the
		// check-up title.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(92);
		assertEquals("Time for your check-up", shadowOf(n).getContentTitle().toString());
		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MobileDentist.class.getName(), opened.getComponent().getClassName());
		AppRun.start(MobileDentist.class, opened);

		// The account screen opens again on the practice now chosen.
		edit = open(home, "My Account");
		AppRun.idle();
		// Reopened, the screen shows location position 1 and the key "smile", so the save stored
		// both.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.selectLocation)).getSelectedItemPosition());
		assertEquals("smile", ((EditText) edit.findViewById(R.id.inpKey)).getText().toString());
	}

	@Test
	public void unknownPracticeShowsDentistNotFoundAndNoneTurnsTheReminderOff() throws Exception {
		AccountItem main = AppRun.register("demo", "ann@demo.test");
		// Opened before any reminder is stored, the screen shows the 4-month default that it keeps.
		Activity first = AppRun.start(AccountEdit.class, new Intent().putExtra("accountID", main.getID()));
		AppRun.idle();
		assertEquals("4 Months", ((Spinner) first.findViewById(R.id.selectRecallReminderInterval)).getSelectedItem().toString());
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		// Home arms the default reminder at start, giving one alarm before any save.
		assertEquals(1, reminderAlarms().size());

		Activity edit = open(home, "My Account");
		AppRun.idle();
		// Position 3 is the choice that turns the reminder off; it is stored as "0".
		pick(edit, R.id.selectRecallReminderInterval, 3);
		type(edit, R.id.inpKey, "nobody");
		// With an unknown key the update fails, and back lands on the same edit screen, which
		// stays open and shows the dentist-not-found alert.
		assertTrue(saveAndUpdate(edit) == edit);
		assertFalse(edit.isFinishing());
		assertEquals(app.getString(R.string.dentist_not_found), alert());
		assertEquals("0", reminderLine().split(",")[0]);
		// The interval is saved as "0" even though the practice was not found, and the alarm armed
		// at start is gone.
		assertTrue(reminderAlarms().isEmpty());
	}

	@Test
	public void familyMembersAreAddedWithTheirAgeOfferedAndDeletedWithTheirAppointments() {
		AppRun.register("kids", "mom@kids.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		AccountSelect select = (AccountSelect) open(home, "My Family");
		ListView members = (ListView) select.findViewById(R.id.member_list);
		assertEquals(1, members.getAdapter().getCount());

		// Each row holds a first name, an e-mail, and the age spinner position to pick.
		String[][] added = { { "Tim", "P-7", "1" }, { "Sue", "P-8", "0" } };
		for (String[] member : added) {
			select.findViewById(R.id.memberListAdd).performClick();
			Activity edit = AppRun.next(select);
			AppRun.idle();
			assertEquals(View.VISIBLE, edit.findViewById(R.id.selectAgeHolder).getVisibility());
			Spinner age = (Spinner) edit.findViewById(R.id.selectAge);
			assertEquals("Child", age.getAdapter().getItem(0).toString());
			assertEquals("Teenager", age.getAdapter().getItem(1).toString());
			// On the first pass, saving before a name is typed must raise the name alert.
			if (member[0].equals("Tim")) {
				edit.findViewById(R.id.btnAccountSave).performClick();
				assertEquals("Please enter a name for this account.", alert());
			}
			type(edit, R.id.inpName, member[0]);
			type(edit, R.id.inpLastName, "Lee");
			type(edit, R.id.inpEmail, member[1]);
			pick(edit, R.id.selectAge, Integer.parseInt(member[2]));
			edit.findViewById(R.id.btnAccountSave).performClick();
			// AppRun.back returns to the list; refreshData then reloads the rows before the next
			// add or the count check.
			AppRun.back(edit);
			select.refreshData();
		}
		assertEquals(3, members.getAdapter().getCount());
		AccountItem sue = (AccountItem) members.getAdapter().getItem(1);
		AccountItem tim = (AccountItem) members.getAdapter().getItem(2);
		// The stored age type is not the spinner position: Tim picked position 1 (Teenager) and
		// stores 1, while Sue picked position 0 (Child) and stores 2. The list also puts Sue at
		// index 1, ahead of Tim.
		assertEquals("Tim P-7 1", tim.getName() + " " + tim.getEmail() + " " + tim.getAgeType());
		assertEquals("Sue P-8 2", sue.getName() + " " + sue.getEmail() + " " + sue.getAgeType());

		MemberSelect offer = AppRun.start(MemberSelect.class, new Intent());
		ListView offered = (ListView) offer.findViewById(R.id.item_list);
		// The member picker lists four rows for the three accounts, and clicking the row at
		// position 3 returns Tim's account ID as the result code.
		assertEquals(4, offered.getAdapter().getCount());
		offered.performItemClick(null, 3, 3);
		assertEquals(tim.getID(), shadowOf(offer).getResultCode());

		AppointmentDB apts = new AppointmentDB(RuntimeEnvironment.getApplication());
		apts.open();
		// One appointment each for Tim and Sue, so the checks below can show that the delete
		// removes only Tim's.
		apts.addApt(tim.getID(), 2000000000);
		apts.addApt(sue.getID(), 2000000000);
		apts.close();
		members.performItemClick(null, 2, 2);
		Activity edit = AppRun.next(select);
		edit.findViewById(R.id.btnAccountDelete).performClick();
		AppRun.back(edit);
		select.refreshData();
		assertEquals(2, members.getAdapter().getCount());
		assertEquals("Sue", ((AccountItem) members.getAdapter().getItem(1)).getName());
		apts.open();
		// Tim's appointments go with his account, while Sue's single appointment remains.
		assertTrue(apts.getAllApts(tim.getID()).isEmpty());
		assertEquals(1, apts.getAllApts(sue.getID()).size());
		apts.close();
	}
}
