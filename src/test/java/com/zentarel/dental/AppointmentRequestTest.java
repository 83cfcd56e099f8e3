package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.EmailHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Requesting an appointment from the home menu, both ways, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRequestTest {

	/** Starts the home screen; the screens it starts by itself (the data update) are not run. */
	static MobileDentist home() {
		// The empty loop drains every start home has queued, so the AppRun.next call that follows
		// sees only the screen opened by the tap.
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		while (shadowOf(home).getNextStartedActivityForResult() != null)
			;
		return home;
	}

	/**
	 * Builds a new home screen on every call, so any screens started earlier are left behind.
	 */
	static Activity openMenu(String title) {
		return openMenu(home(), title);
	}

	/** Taps the home menu tile with this title; returns the screen it opens. */
	static Activity openMenu(MobileDentist home, String title) {
		// Each menu row holds two tiles, left and right. The loop does not stop at a match, so a
		// title found on several tiles clicks each of them.
		ViewGroup menu = (ViewGroup) home.findViewById(R.id.main_menu_layout);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (((TextView) row.findViewById(R.id.menuTitle1)).getText().toString().equals(title))
				row.findViewById(R.id.menuLeft).performClick();
			else if (((TextView) row.findViewById(R.id.menuTitle2)).getText().toString().equals(title))
				row.findViewById(R.id.menuRight).performClick();
		}
		// Waits for the start that the tile click queued and builds that screen.
		return AppRun.next(home);
	}

	static void tap(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// Clicks the row with no view, passing the adapter's id for that position, as the list's
		// item click listener receives it.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	static JSONObject lastMail() {
		// Takes the newest mail; an empty outbox fails here with an index error.
		List<JSONObject> outbox = AppRun.server().outbox();
		return outbox.get(outbox.size() - 1);
	}

	/** Taps a week day's row (0 = Sunday), which ticks or unticks it. */
	private static void day(RequestAptSchedule screen, int day) {
		ListView list = (ListView) screen.findViewById(R.id.scheduleList);
		// Builds the row view afresh with no convertView and clicks it; the tests rely on this
		// click toggling the day in the adapter's state.
		list.getAdapter().getView(day, null, list).performClick();
	}

	/** Checks a time-of-day button on a week day's row. */
	private static void time(RequestAptSchedule screen, int day, int timeId) {
		// Checks the radio button on a freshly built row view, and the schedule test expects the
		// choice to be kept for that day.
		ListView list = (ListView) screen.findViewById(R.id.scheduleList);
		((RadioGroup) list.getAdapter().getView(day, null, list).findViewById(R.id.timeOfDay)).check(timeId);
	}

	/** Back through the screens to the choice screen, which the Main Menu button closes too. */
	private static void mainMenu(Activity results) {
		// Continue finishes the results screen, then each back hands its result to the parent
		// until the choice screen is reached.
		results.findViewById(R.id.btnContinue).performClick();
		Activity screen = results;
		while (!(screen instanceof ChoiceScreen))
			screen = AppRun.back(screen);
		// The choice screen has to be finishing too, which shows that Main Menu closed the whole
		// flow.
		assertTrue("back at the home menu", screen.isFinishing());
	}

	@Test
	public void nextAvailableForAFamilyMember() throws Exception {
		AppRun.register("demo", "ann@demo.test");
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		// An id of 0 adds a new family member, and updateAccount returns that member's id.
		int ben = adb.updateAccount(new AccountItem(0, "Ben", "ben@demo.test", "5554321", "demo", true, true, 2, 0, "Ben", "Lee", "", 0, 1, 1));
		adb.close();

		// Reads the points on a fresh home screen before the request so the award can be checked
		// afterwards.
		int points = Integer.parseInt(RewardsTest.text(home(), R.id.tv_reward_points_home));
		ChoiceScreen choice = (ChoiceScreen) openMenu("Request Appointment");
		MemberSelect members = (MemberSelect) AppRun.next(choice);
		ListView list = (ListView) members.findViewById(R.id.item_list);
		// Starts at 1, so the entry at position 0 is never compared or tapped.
		for (int i = 1; i < list.getCount(); i++)
			if (((AccountItem) list.getAdapter().getItem(i)).getID() == ben)
				tap(members, R.id.item_list, i);
		// The member screen must have finished; its result goes back to the choice screen.
		AppRun.back(members);

		// Position 1 is the next-available option, which goes straight to choosing a treatment.
		tap(choice, R.id.choiceList, 1);
		RequestAptTreatment treatment = (RequestAptTreatment) AppRun.next(choice);
		// Treatment position 3 is reported as Filling in the mail body.
		tap(treatment, R.id.item_list, 3);
		// The first next is the screen started by the treatment choice, and the second is the
		// results screen it opens after sending.
		Activity results = AppRun.next(AppRun.next(treatment));
		assertTrue(results instanceof RequestAptResults);

		JSONObject mail = lastMail();
		// EmailType 3 is expected for an appointment request.
		assertEquals(3, mail.getInt("EmailType"));
		assertEquals("appointments@demo-dental.test", mail.getString("ToEmail"));
		assertEquals("ann@demo.test", mail.getString("FromEmail"));
		String body = mail.getString("Data");
		// The body names both the sender, Ann, and the member the request is for, Ben.
		assertTrue(body, body.startsWith("Ann Lee sent an appointment request for Ben Lee.\n\n"));
		assertTrue(body, body.contains("Treatment: Filling\n\nPreferred schedule:\nNext Available Appointment\n\nName: Ben Lee"));

		Intent award = shadowOf(results).getNextStartedActivity();
		assertEquals(RewardSuccessActivity.class.getName(), award.getComponent().getClassName());
		assertEquals(25, award.getIntExtra("points_earned", 0));
		mainMenu(results);
		// The 25 points go to the account on the home screen, which is the sender's.
		assertEquals(String.valueOf(points + 25), RewardsTest.text(home(), R.id.tv_reward_points_home)); // the sender's, not the member's
	}

	@Test
	public void fitMyScheduleSendsTheChosenDaysAndTimes() throws Exception {
		AppRun.register("demo", "ann@demo.test");
		ChoiceScreen choice = (ChoiceScreen) openMenu("Request Appointment");
		tap(choice, R.id.choiceList, 2);
		RequestAptSchedule schedule = (RequestAptSchedule) AppRun.next(choice);

		// With no day ticked, the schedule button only shows an alert and starts no screen.
		schedule.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Please select at least one day.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(schedule).getNextStartedActivityForResult());

		// Day 1 is Monday with time1 and day 3 is Wednesday with time3; the mail reports them as
		// Morning and Evening.
		day(schedule, 1);
		time(schedule, 1, R.id.time1);
		day(schedule, 3);
		time(schedule, 3, R.id.time3);
		schedule.findViewById(R.id.btnSchedule).performClick();
		RequestAptTreatment treatment = (RequestAptTreatment) AppRun.next(schedule);
		// Treatment position 2 is reported as Crown.
		tap(treatment, R.id.item_list, 2);
		Activity results = AppRun.next(AppRun.next(treatment));
		assertTrue(results instanceof RequestAptResults);

		JSONObject mail = lastMail();
		assertEquals(3, mail.getInt("EmailType"));
		assertEquals("Treatment: Crown\n\nPreferred schedule:\nMonday: Morning\nWednesday: Evening\n\n"
				+ "Name: Ann Lee\nPhone: 5551234\nEmail: ann@demo.test", mail.getString("Data"));
		mainMenu(results);
	}

	@Test
	public void scheduleTogglesDaysKeepsOneTimePerDayAndListsTheTickedDays() {
		AppRun.register("demo", "ann@demo.test");
		RequestAptSchedule schedule = AppRun.start(RequestAptSchedule.class, new Intent());
		day(schedule, 2);
		time(schedule, 2, R.id.time2);
		// Tapping day 2 a second time unticks it, so its Tuesday time choice is dropped.
		day(schedule, 2);
		day(schedule, 5);
		time(schedule, 5, R.id.time1);
		// Checking a second time on day 5 replaces time1, so Friday keeps Afternoon.
		time(schedule, 5, R.id.time2);
		// Sunday is ticked with no time chosen and is listed as Any time, ahead of Friday even
		// though it was ticked later.
		day(schedule, 0);
		schedule.findViewById(R.id.btnSchedule).performClick();

		Intent next = shadowOf(schedule).getNextStartedActivity();
		assertEquals("Sunday: Any time\nFriday: Afternoon", next.getStringExtra("requestAptSchedule"));
	}

	@Test
	public void everyEmailHelperSenderSendsItsOwnType() throws Exception {
		AccountItem ann = AppRun.register("demo", "ann@demo.test");
		int[] types = { EmailHelper.TYPE_PATIENT_REGISTRATION, EmailHelper.TYPE_EMERGENCY_REQUEST,
				EmailHelper.TYPE_APPOINTMENT_REQUEST, EmailHelper.TYPE_REWARD_REDEEM };
		// Each type passed to EmailHelper comes back unchanged in the JSON EmailType field.
		for (int type : types)
			assertEquals(type, new EmailHelper(type, ann, "").getJSON().getInt("EmailType"));
	}
}
