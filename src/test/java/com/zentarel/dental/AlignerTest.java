/*
 * Robolectric tests that drive the aligner-reminder screens the way a user does, building each
 * started screen from its intent and passing results back through AppRun. choose, fill, broadcast
 * and storedAligner set up state either through the screens or straight in AlignerDB plus
 * AlignerSettings, so a test can begin partway through a treatment. Checks read the AlarmManager
 * shadow, keeping only alarms aimed at AlignerAlarm and keying them by data string. Expected times
 * come from at(), which gives a local calendar day counted from today at a whole hour.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarel.dental.data.AlignerDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.AlignerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/** Aligner tracker: setup from the home menu, reminders, change and finish. */
@RunWith(RobolectricTestRunner.class)
public class AlignerTest {
	/**
	 * The Robolectric application, shared by the database helpers, the alarm and notification
	 * shadows and the package manager lookups.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Picks a spinner entry once the screen has been drawn, as the user does. */
	private static void choose(AlignerSettings s, int spinner, String label) {
		Spinner sp = (Spinner) s.findViewById(spinner);
		// Idles first so the spinner has laid out; with the property below, a selection is only
		// reported once layout has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The real selection (reported on layout, with the chosen view), only for this call.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Every entry whose label matches is selected, so the last match wins. If no label
		// matches, nothing changes and a later assertion fails.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(label))
				sp.setSelection(i);
		// Cleared straight away so spinners on other screens and in other tests keep the default
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Idles again so the spinner's selection listener has run before the next spinner or
		// button is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Hands the intent to the receivers the manifest declares for it, as Android does. */
	private void broadcast(Intent intent) throws Exception {
		// Looks up receivers through the package manager, so the manifest must declare a receiver
		// that matches this intent.
		List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Fails on no match, because otherwise the broadcast would silently do nothing and the
		// later checks would fail for a less obvious reason.
		assertFalse(receivers.isEmpty());
		for (ResolveInfo r : receivers)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(ctx, intent);
		// Runs whatever the receivers posted to the main looper, such as alarm or notification
		// work.
		AppRun.idle();
	}

	/** Sets an arch up as the user does: total, current, interval, alert time and today as start. */
	private static void fill(AlignerSettings s, String total, String current, String interval, String alert) {
		choose(s, R.id.btnTotal, total);
		choose(s, R.id.btnCurrent, current);
		choose(s, R.id.btnInterval, interval);
		choose(s, R.id.btnAlert, alert);
		// The start button opens a DatePickerDialog. Its positive button accepts the preset date,
		// which the assertions made with at(0, …) treat as today.
		s.findViewById(R.id.btnStart).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date callback and its UI updates finish before the caller presses Save.
		AppRun.idle();
	}

	private ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled aligner alarms by their data, "<alignerID>-<1..3>". */
	private Map<String, ShadowAlarmManager.ScheduledAlarm> alignerAlarms() {
		// Any alarm whose saved intent has no component, or targets a class other than
		// AlignerAlarm, is skipped. Two alarms with the same data string would keep only the last
		// one seen.
		Map<String, ShadowAlarmManager.ScheduledAlarm> found = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AlignerAlarm.class.getName()))
				found.put(i.getDataString(), a);
		}
		return found;
	}

	/**
	 * Reduces alignerAlarms to trigger times in epoch milliseconds, the unit that at() returns.
	 */
	private Map<String, Long> alarms() {
		Map<String, Long> times = new HashMap<String, Long>();
		for (Map.Entry<String, ShadowAlarmManager.ScheduledAlarm> e : alignerAlarms().entrySet())
			times.put(e.getKey(), e.getValue().triggerAtTime);
		return times;
	}

	/**
	 * Example: at(28, 8) is 08:00:00.000 local time, 28 calendar days after now, with the day
	 * carried over month ends by Calendar.add.
	 */
	private static long at(int daysFromToday, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysFromToday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Opens and closes its own AlignerDB for each lookup; the finishing test expects it to return
	 * null for a row that has been removed.
	 */
	private AlignerItem aligner(int id) {
		AlignerDB adb = new AlignerDB(ctx);
		adb.open();
		AlignerItem item = adb.selectAlignerWithID(id);
		adb.close();
		return item;
	}

	/** Stores an aligner that was started daysAgo, with its alarms set, as the settings screens leave it. */
	private int storedAligner(int accountID, int arch, int total, int current, int interval, int daysAgo) {
		AlignerDB adb = new AlignerDB(ctx);
		adb.open();
		// addAligner returns the new row's id, and the row is read back so every field can be set
		// on a complete item.
		AlignerItem item = adb.selectAlignerWithID(adb.addAligner(accountID, arch));
		item.totalAligners = total;
		item.currentAligner = current;
		item.changeInterval = interval;
		item.alertTime = 2;
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -daysAgo);
		// startDate is stored in whole seconds since the epoch, cast to int. Example: daysAgo 14
		// gives the same clock time 14 days back, divided by 1000.
		item.startDate = (int) (start.getTimeInMillis() / 1000);
		// Runs before saveAlignerSettings so the saved row already holds whatever it sets from
		// startDate and changeInterval.
		AlignerSettings.updateNextChangeDate(item);
		adb.saveAlignerSettings(item);
		adb.close();
		// Alarms are set from the in-memory item after the database is closed, as the settings
		// screens do once they have saved.
		AlignerSettings.setAlignerTimer(ctx, item);
		return item.alignerID;
	}

	private static MobileDentist home(Intent intent) {
		// The extra false is meant to keep the home screen from starting its data update, so the
		// next started screen is the one the test taps.
		intent.putExtra("shouldUpdateData", false);
		return AppRun.start(MobileDentist.class, intent);
	}

	@Test
	public void setsUpOneArchThenAddsTheOtherFromTheListWithAlarmsAtTheChosenTime() {
		AppRun.register("demo", "ann@x.test");
		MobileDentist md = home(new Intent());
		PlannerTest.tapMenu(md, "Aligner Reminders");
		AlignerStart start = (AlignerStart) AppRun.next(md);
		start.findViewById(R.id.btnLeft).performClick();
		AlignerArches arches = (AlignerArches) AppRun.next(start);
		arches.findViewById(R.id.btnUpper).performClick();
		AlignerSettings upper = (AlignerSettings) AppRun.next(arches);
		// The settings screen carries the new aligner's id in the alignerCurrent extra; that id
		// later prefixes its alarm keys.
		int upperID = upper.getIntent().getIntExtra("alignerCurrent", 0);

		// A current aligner above the total is refused and the screen stays.
		fill(upper, "20", "25", "Every 28 days", "Morning ( 8:00 AM )");
		// With a current aligner of 25 against a total of 20, Save only shows an alert and starts
		// no screen.
		upper.findViewById(R.id.btnSave).performClick();
		assertEquals("Your current aligner cannot be greater than the total number of aligners.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(upper).peekNextStartedActivityForResult());
		// Current is fixed to 1 while the other choices stay as filled, and this time Save moves
		// on to AlignerBegin.
		choose(upper, R.id.btnCurrent, "1");
		upper.findViewById(R.id.btnSave).performClick();
		AlignerBegin begin = (AlignerBegin) AppRun.next(upper);
		begin.findViewById(R.id.btnStartAligner).performClick();
		AlignerList list = (AlignerList) AppRun.next(begin);
		// Exactly one arch is listed at this point.
		assertEquals(1, ((ListView) list.findViewById(R.id.alignerList)).getAdapter().getCount());

		// From the list: edit, add the lower arch; its start returns to this list, not a second one.
		list.findViewById(R.id.btnEdit).performClick();
		upper = (AlignerSettings) AppRun.next(list);
		Button add = (Button) upper.findViewById(R.id.btnAdd);
		// The add button is labelled for the arch that is still missing, which is the lower one
		// because upper was set up first.
		assertEquals("Add Lower Arch", add.getText().toString());
		add.performClick();
		AlignerSettings lower = (AlignerSettings) AppRun.next(upper);
		int lowerID = lower.getIntent().getIntExtra("alignerCurrent", 0);
		fill(lower, "10", "3", "Every 7 days", "Evening ( 7:00 PM )");
		lower.findViewById(R.id.btnSave).performClick();
		begin = (AlignerBegin) AppRun.next(lower);
		begin.findViewById(R.id.btnStartAligner).performClick();
		// The second AlignerBegin finishes without starting a screen instead of opening another
		// list.
		assertTrue(begin.isFinishing());
		assertNull(shadowOf(begin).peekNextStartedActivityForResult());
		// Walks back begin, then lower, then upper, each of which must have finished, handing
		// results on to reach the original list.
		assertTrue(AppRun.back(begin).isFinishing());
		assertTrue(AppRun.back(lower).isFinishing());
		assertEquals(list, AppRun.back(upper));
		// The list now shows both arches after receiving the result.
		assertEquals(2, ((ListView) list.findViewById(R.id.alignerList)).getAdapter().getCount());

		// Three reminders a day apart, from the change day at the chosen time of day.
		Map<String, Long> times = alarms();
		// Three alarms for each of the two arches.
		assertEquals(6, times.size());
		// Upper: a start of today and a 28-day interval put the first reminder 28 days out at the
		// morning choice of 08:00; the next two follow a day apart.
		assertEquals(at(28, 8), (long) times.get(upperID + "-1"));
		assertEquals(at(29, 8), (long) times.get(upperID + "-2"));
		assertEquals(at(30, 8), (long) times.get(upperID + "-3"));
		// Lower: a 7-day interval with the evening choice gives 19:00 seven days from today.
		assertEquals(at(7, 19), (long) times.get(lowerID + "-1"));
	}

	@Test
	public void reminderOpensTheChangeScreenAndChangingMovesToTheNextAligner() throws Exception {
		AccountItem main = AppRun.register("demo", "ann@x.test");
		// 20 aligners, currently number 4, changed every 14 days and started 14 days ago, so the
		// next change falls today.
		int id = storedAligner(main.getID(), AlignerItem.ALIGNER_UPPER, 20, 4, 14, 14);
		assertEquals(3, alarms().size());

		// After a reboot the boot receiver sets the alarms again.
		AlignerSettings.cancelAlignerTimer(ctx, aligner(id));
		assertEquals(0, alarms().size());
		// The boot broadcast is limited to this package. Its receiver must set the first reminder
		// again for today at 12:00.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
		assertEquals(at(0, 12), (long) alarms().get(id + "-1"));

		// The reminder's notification opens home, which opens the change screen.
		broadcast(shadowOf(alignerAlarms().get(id + "-1").operation).getSavedIntent());
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(App.NOTIFY_ID);
		assertNotNull(n);
		// The content intent may carry a stack of intents; the last one is the intent the home
		// screen is started with.
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		MobileDentist md = AppRun.start(MobileDentist.class, opens[opens.length - 1]);
		// Backing out of the change screen leaves its reminders set.
		ActivityController<AlignerChange> left = Robolectric.buildActivity(AlignerChange.class, shadowOf(md).peekNextStartedActivityForResult().intent).setup();
		left.get().onBackPressed();
		// Takes this copy fully through its lifecycle to show that leaving the screen does not
		// cancel the reminders.
		left.pause().stop().destroy();
		assertEquals(3, alarms().size());
		assertEquals(at(0, 12), (long) alarms().get(id + "-1"));
		AlignerChange change = (AlignerChange) AppRun.next(md);
		// The next aligner is shown as #5, one above the stored current aligner of 4.
		assertEquals("When did you change to aligner #5?", ((TextView) change.findViewById(R.id.contentChange)).getText().toString());

		// Choosing today moves to the list and saves aligner 5.
		change.findViewById(R.id.btnToday).performClick();
		assertTrue(AppRun.next(change) instanceof AlignerList);
		AlignerItem item = aligner(id);
		assertEquals(5, item.currentAligner);
		// The change resets the cycle, so the first reminder moves to 14 days from today at 12:00.
		assertEquals(at(14, 12), (long) alarms().get(id + "-1"));
	}

	@Test
	public void finishingOneArchKeepsTheOtherArchAndItsReminders() {
		AccountItem main = AppRun.register("demo", "ann@x.test");
		// Upper is at 5 of 20, while lower is already on its last aligner, 10 of 10; both started
		// 8 days ago with a 7-day interval.
		int upperID = storedAligner(main.getID(), AlignerItem.ALIGNER_UPPER, 20, 5, 7, 8);
		int lowerID = storedAligner(main.getID(), AlignerItem.ALIGNER_LOWER, 10, 10, 7, 8);

		MobileDentist md = home(new Intent());
		PlannerTest.tapMenu(md, "Aligner Reminders");
		// Opening the reminders menu goes straight to the finish screen, for the lower arch.
		AlignerFinish finish = (AlignerFinish) AppRun.next(md);
		assertEquals(lowerID, finish.getIntent().getIntExtra("alignerCurrent", 0));
		// The lower arch's row has been removed while the upper arch's row remains.
		assertNull(aligner(lowerID));
		assertNotNull(aligner(upperID));
		Map<String, Long> times = alarms();
		// Only the upper arch's three alarms remain scheduled.
		assertEquals(3, times.size());
		assertTrue(times.containsKey(upperID + "-1"));
		assertFalse(times.containsKey(lowerID + "-1"));
	}
}
