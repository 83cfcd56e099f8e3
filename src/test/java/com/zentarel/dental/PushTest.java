/*
 * Checks push handling from broadcast to home screen under Robolectric. push() sends a message the
 * way the push service would and captures the GcmIntentService intent the receiver starts. The
 * tests then run those services themselves and inspect the home screen's push rows, the push and
 * quick-fill tables, the stored quick-fill version and the posted notification. Probe records, at
 * the moment the service sends the home refresh, whether its message is already stored. The second
 * test seeds old and recent rows directly to check five-day expiry and the time format.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Push messages: broadcast to the app → PushBroadcastReceiver → GcmIntentService → home rows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The Robolectric application, used as the context for broadcasts, databases and shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts a push message as the push service does (ordered, to the receiver the manifest names for it) and
	 * returns the service intent the app starts for it. Robolectric doesn't register the manifest's receivers
	 * here, so the receiver the package manager resolves is registered for the broadcast, as Android would.
	 */
	private Intent push(String id, String type, String message) throws Exception {
		// The action, category and package match what the push service sends this app, so the
		// manifest's receiver resolves for it.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		// time is the id with a "qf" prefix, which the quick-fill version check matches later.
		i.putExtra("message_type", "gcm").putExtra("id", id).putExtra("type", type).putExtra("time", "qf" + id).putExtra("message", message);
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(i, 0);
		// The first resolved receiver must be PushBroadcastReceiver, which is then created by
		// reflection from that class name.
		assertEquals(PushBroadcastReceiver.class.getName(), found.get(0).activityInfo.name);
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance();
		app.registerReceiver(receiver, new IntentFilter(i.getAction()));
		app.sendOrderedBroadcast(i, null);
		// Idling delivers the ordered broadcast before the receiver is unregistered, so no
		// receiver is left behind for the next push() call.
		AppRun.idle();
		app.unregisterReceiver(receiver);
		// The started service is only recorded here; the test builds and runs it afterwards.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The app's GcmIntentService, noting whether its message is stored when it broadcasts the home refresh. */
	public static class Probe extends GcmIntentService {
		/**
		 * volatile because it is written on the service's worker thread and read on the test
		 * thread; it stays null until a refresh is seen.
		 */
		static volatile Boolean storedAtRefresh;

		@Override
		public void sendBroadcast(Intent intent) {
			// Only the home-refresh broadcast is checked, by scanning the stored messages for the
			// text it carries.
			if ("PushNotificationItem".equals(intent.getAction())) {
				boolean found = false;
				for (MessageItem m : stored())
					found |= m.message.equals(intent.getStringExtra("pushNotificationMessage"));
				storedAtRefresh = found;
			}
			// The broadcast is still sent, so the home screen refreshes as it would without Probe.
			super.sendBroadcast(intent);
		}
	}

	private static ArrayList<MessageItem> stored() {
		InfoDB idb = new InfoDB(RuntimeEnvironment.getApplication());
		idb.open();
		ArrayList<MessageItem> m = idb.getPushMessages();
		idb.close();
		return m;
	}

	private static ViewGroup rows(MobileDentist home) {
		return (ViewGroup) home.findViewById(R.id.push_notification_section);
	}

	private static String text(MobileDentist home, int row, int id) {
		return ((TextView) rows(home).getChildAt(row).findViewById(id)).getText().toString();
	}

	private MobileDentist home() {
		Intent i = new Intent(app, MobileDentist.class).putExtra("isSetup", true);
		return AppRun.start(MobileDentist.class, i);
	}

	@Test
	public void pushMessagesBecomeHomeRowsAndANotificationThatOpensHome() throws Exception {
		AccountItem a = AppRun.register("demo", "ann@x.test");
		AccountDB adb = new AccountDB(app);
		adb.open();
		// Rewrites the registered account with its own ID, name, email, phone, key, token and
		// external ID, then stores location 1 before home opens.
		adb.updateAccount(new AccountItem(a.getID(), a.getName(), a.getEmail(), a.getPhone(), a.getKey(), true, true, 1, 0, "Ann", "Tester", a.getDeviceToken(), a.getExternalID(), 1, 1));
		adb.updateLocationID(1);
		adb.close();
		final MobileDentist home = home();
		assertEquals(2, rows(home).getChildCount()); // special 1 and quick fill 1 from the update

		List<Intent> intents = new ArrayList<Intent>();
		intents.add(push("1", "1", "Whitening now 30% off"));
		intents.add(push("2", "1", "Free check-up: book now"));
		intents.add(push("5", "2", "A slot opened at 10 am"));
		intents.add(push("6", "2", "TEST slot for testers"));
		for (int n = 0; n < intents.size(); n++) // each on its own worker thread, as four deliveries would
			Robolectric.buildService((Class<? extends GcmIntentService>) (n == 1 ? Probe.class : GcmIntentService.class), intents.get(n)).create().startCommand(0, n + 1);
		// The home screen refreshes on the service's broadcast, so the rows must be stored by then.
		long end = System.currentTimeMillis() + 120000;
		// Polls for up to 120000 ms, two minutes, until five rows show, idling the main looper so
		// broadcasts reach the home screen.
		while (rows(home).getChildCount() < 5 && System.currentTimeMillis() < end) {
			AppRun.idle();
			Thread.yield();
		}
		// Push id 1 replaces special 1, so four pushes add three rows to the two already there.
		assertEquals(5, rows(home).getChildCount());
		assertEquals(5, stored().size());
		assertEquals(Boolean.TRUE, Probe.storedAtRefresh);

		List<String> shown = new ArrayList<String>();
		int width = home.getWindow().getDecorView().getWidth();
		for (int r = 0; r < 5; r++) {
			shown.add(text(home, r, 1));
			android.view.View message = rows(home).getChildAt(r).findViewById(1);
			// Each message view must start inside the window's width and have a width of its own,
			// so it is laid out on screen.
			assertTrue(message.getLeft() + " of " + width, message.getLeft() >= 0 && message.getLeft() < width && message.getWidth() > 0);
			// The time column reads MM/dd/yyyy, two spaces, then a 12-hour hh:mm with AM or PM.
			assertTrue(text(home, r, 3), text(home, r, 3).matches("\\d\\d/\\d\\d/\\d{4}  (0[1-9]|1[0-2]):\\d\\d[AP]M"));
		}
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Whitening now 30% off", "Free check-up: book now",
				"A slot opened at 10 am", "TEST slot for testers", "A cleaning slot opened today at 3 pm. Call us to take it.")));
		ClientDB cdb = new ClientDB(app);
		cdb.open();
		// The version is the time of one of the two quick-fill pushes, qf5 or qf6, because their
		// services run at the same time.
		assertTrue(cdb.getVersion("quickfill").getValue().matches("qf[56]"));
		cdb.close();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// Four pushes leave exactly one posted notification, and its text is one of the shown
		// messages.
		assertEquals(1, posted.size());
		assertTrue(shown.contains(shadowOf(posted.get(0)).getContentText().toString()));
		// The last intent saved in the notification's PendingIntent is the one it opens.
		Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntents()[shadowOf(posted.get(0).contentIntent).getSavedIntents().length - 1];
		assertEquals(MobileDentist.class.getName(), opens.getComponent().getClassName());

		// the special's row opens that special; a quick fill row opens nothing
		int special = shown.indexOf("Free check-up: book now");
		rows(home).getChildAt(shown.indexOf("A slot opened at 10 am")).findViewById(1).performClick();
		// A quick-fill row starts no activity.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		rows(home).getChildAt(special).findViewById(1).performClick();
		Intent list = shadowOf(home).getNextStartedActivity();
		// The specials intent carries the pushed special's ID, 2.
		assertEquals(2, list.getIntExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", 0));
		SpecialList specials = AppRun.start(SpecialList.class, list);
		if (list.getBooleanExtra("doUpdate", false)) { // the process's first specials opening updates them first
			android.app.Activity refresh = AppRun.next(specials);
			AppRun.waitFor("the specials update", refresh::isFinishing);
			AppRun.back(refresh);
		}
		// SpecialList opens the pushed special's page with a start for result.
		Intent details = shadowOf(specials).getNextStartedActivityForResult().intent;
		assertEquals(WebContent.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getStringExtra("htmlContent").contains("<h2>Free check-up</h2>"));

		// ✕ removes the row and the stored message
		rows(home).getChildAt(special).findViewById(2).performClick();
		assertEquals(4, rows(home).getChildCount());
		assertEquals(4, stored().size());
	}

	@Test
	public void rowsGoAfterFiveDaysAndShowTwelveHourTimes() {
		AppRun.register("demo", "ann@x.test");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -4);
		c.set(Calendar.HOUR_OF_DAY, 15);
		c.set(Calendar.MINUTE, 5);
		// Four days ago at 15:05, which checks that the 12-hour format keeps a leading zero:
		// 03:05PM.
		long fourDays = c.getTimeInMillis();
		// Six days ago, past the five-day limit.
		long sixDays = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
		InfoDB idb = new InfoDB(app);
		idb.open();
		// The update's own special 1 and quick fill 1 are removed so that only the seeded rows
		// remain.
		idb.deletePushSpecial(1);
		idb.deleteQuickFill(1);
		idb.updateOrAddPushMessage(7, "recent special", fourDays);
		idb.updateOrAddPushMessage(8, "old special", sixDays);
		idb.updateOrAddQuickFill(9, "old quick fill", sixDays);
		idb.close();

		MobileDentist home = home();
		// Only the recent special shows; the six-day-old special and quick fill are dropped.
		assertEquals(1, rows(home).getChildCount());
		assertEquals("recent special", text(home, 0, 1));
		assertTrue(text(home, 0, 3), text(home, 0, 3).endsWith("  03:05PM"));
		// The expired special is removed from the table as well, not just hidden.
		assertEquals(1, stored().size());
		assertFalse(stored().get(0).message.startsWith("old"));
	}
}
