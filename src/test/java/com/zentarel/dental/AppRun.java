package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.items.AccountItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.PracticeServer;

/**
 * Drives the app's screens as Android would, against the in-process practice-server stand-in:
 * a screen is built from the intent that another one started, and its result goes back to the
 * screen that asked for it.
 */
public final class AppRun {
	private static final Map<Activity, Object[]> parents = new IdentityHashMap<Activity, Object[]>();

	private AppRun() {}

	public static PracticeServer server() {
		return PracticeServer.start();
	}

	/**
	 * Stores the main account under the practice key, agreed to the terms, and runs the data update
	 * that AccountProcessing runs.
	 */
	public static AccountItem register(String key, String email) {
		server();
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		AccountItem main = adb.getAccount();
		adb.updateAccount(new AccountItem(main.getID(), "Ann", email, "5551234", key, true, true, 1, 0, "Ann", "Lee", "", 0, 1, 1));
		adb.close();
		resetSettings();
		Intent update = new Intent(DataService.class.getName());
		update.putExtra("accountID", main.getID());
		new DataAsync().go(update);
		resetSettings();
		adb.open();
		main = adb.getAccount();
		adb.close();
		return main;
	}

	/** Clears the processing and finished settings, as each screen does before it sends. */
	public static void resetSettings() {
		InfoDB idb = new InfoDB(RuntimeEnvironment.getApplication());
		idb.open();
		idb.setSetting("processing", 0);
		idb.setSetting("finished", 0);
		idb.close();
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits until the screen starts another one, then builds that one from the intent it was given. */
	public static Activity next(final Activity from) {
		final IntentForResult[] started = new IntentForResult[1];
		waitFor("a screen started by " + from.getClass().getSimpleName(), new BooleanSupplier() {
			public boolean getAsBoolean() {
				return (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null;
			}
		});
		Intent intent = started[0].intent;
		Activity screen;
		try {
			screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		parents.put(screen, new Object[] { from, started[0] });
		return screen;
	}

	/** Hands a finished screen's result to the screen that started it, and returns that one. */
	public static Activity back(Activity screen) {
		assertTrue(screen.getClass().getSimpleName() + " finished", screen.isFinishing());
		Object[] parent = parents.remove(screen);
		Activity from = (Activity) parent[0];
		IntentForResult started = (IntentForResult) parent[1];
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		return from;
	}

	/** The view under root that shows exactly this text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the nearest clickable view around the one that shows this text. */
	public static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks go on; fails after 120 s (the host may be slow). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Presses the screen's send button with the stand-in stopped: the processing screen that it opens
	 * tells the failure with this message, opens nothing and closes back to the screen. The stand-in
	 * is then started again.
	 */
	public static void failedSend(Activity screen, int button, String message) {
		PracticeServer.stop();
		ShadowAlertDialog.reset();
		screen.findViewById(button).performClick();
		Activity processing = next(screen);
		waitFor("the failed send", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(processing).getNextStartedActivityForResult());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(processing);
		server();
	}
}
