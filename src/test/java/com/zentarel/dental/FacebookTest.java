/*
 * Drives the Facebook sharing screens under Robolectric: the home menu opens FacebookStart,
 * Continue opens FacebookList, and a tap on a list row posts and opens FacebookFinish. Posts are
 * collected in Facebook.posts(), which the tests read back to check what was sent. The sign-in
 * flag, that list and the token on FacebookStart.facebook are static, so all three tests share
 * them and reset() clears them after each.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/** Home menu "facebook" → FacebookStart → FacebookList → FacebookFinish, on the stand-in's posts. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * These fields are static and outlive a test, so each test starts with sign-in allowed, no
	 * recorded posts and no token.
	 */
	@After
	public void reset() {
		Facebook.cancelSignIn = false;
		Facebook.posts().clear();
		FacebookStart.facebook.setAccessToken(null);
		FacebookStart.facebook.setAccessExpires(0);
	}

	/**
	 * Registers an account on every call, so the loop in postsEachPracticePostAndSignsOut signs up
	 * again on each pass.
	 */
	private FacebookStart openFromHome() {
		AppRun.register("demo", "ann@demo.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		menu(home, "Share on Facebook").performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(FacebookStart.class.getName(), started.getComponent().getClassName());
		// Starts recorded so far are set aside, so that AppRun.next waits for the screens' next ones.
		while (shadowOf(home).getNextStartedActivityForResult() != null)
			;
		// FacebookStart is started with the home screen's own intent, so it sees whatever extras
		// the menu put there.
		return AppRun.start(FacebookStart.class, started);
	}

	/** The home menu's entry with this title (menu rows hold two entries, left and right). */
	static View menu(MobileDentist home, String title) {
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.main_menu_layout);
		// Each row holds two entries, so both titles are checked before moving on to the next row.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.menuTitle1)).getText().toString()))
				return row.findViewById(R.id.menuLeft);
			if (title.equals(((TextView) row.findViewById(R.id.menuTitle2)).getText().toString()))
				return row.findViewById(R.id.menuRight);
		}
		// A missing title fails the test here instead of as a null pointer later on.
		throw new AssertionError("no menu entry " + title);
	}

	@Test
	public void postsEachPracticePostAndSignsOut() {
		// The list has three rows and only rows 1 and 2 are tapped; pass 1 should post the
		// whitening special and pass 2 the thank-you.
		for (int pick = 1; pick <= 2; pick++) {
			FacebookStart start = openFromHome();
			start.findViewById(R.id.btnContinue).performClick();
			FacebookList list = (FacebookList) AppRun.next(start);
			ListView lv = (ListView) list.findViewById(R.id.item_list);
			assertEquals(3, lv.getAdapter().getCount());
			lv.performItemClick(null, pick, pick);
			FacebookFinish finish = (FacebookFinish) AppRun.next(list);
			finish.findViewById(R.id.btnLogout).performClick();
			// Two steps back from the finish screen pass the list and reach FacebookStart, which
			// the logout must already have set finishing.
			AppRun.back(AppRun.back(finish));
			assertTrue(start.isFinishing());
		}
		// One post per pass, kept in the order the passes ran.
		assertEquals(2, Facebook.posts().size());
		Bundle first = Facebook.posts().get(0), second = Facebook.posts().get(1);
		assertEquals("Whitening is 20% off this month at Demo Family Dental.", first.getString("message"));
		assertEquals("http://www.demo-dental.test/specials", first.getString("link"));
		assertEquals("Whitening special", first.getString("name"));
		assertEquals("Thank you for choosing Demo Family Dental!", second.getString("message"));
		assertEquals("http://www.demo-dental.test", second.getString("link"));
		assertEquals("We love our patients", second.getString("name"));
	}

	/** FacebookStart restores the token kept in its preferences: unexpired, it skips the sign-in. */
	@Test
	public void keptUnexpiredTokenSkipsSignInOtherwiseSignInMayBeCancelled() {
		// Any sign-in attempt is now cancelled, so the test can tell whether a sign-in was needed
		// at all.
		Facebook.cancelSignIn = true;
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FacebookStart", Context.MODE_PRIVATE);
		// An expiry one minute ahead makes the kept token count as valid.
		prefs.edit().putString("access_token", "kept").putLong("access_expires", System.currentTimeMillis() + 60000).commit();
		FacebookStart start = AppRun.start(FacebookStart.class, new Intent());
		assertEquals(View.VISIBLE, start.findViewById(R.id.btnLogout).getVisibility());
		start.findViewById(R.id.btnContinue).performClick();
		assertEquals(FacebookList.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertEquals("kept", FacebookStart.facebook.getAccessToken());

		// The expiry is now one second in the past, so a sign-in is needed; it is cancelled,
		// FacebookStart finishes, and no list opens.
		prefs.edit().putLong("access_expires", System.currentTimeMillis() - 1000).commit();
		start = AppRun.start(FacebookStart.class, new Intent());
		assertEquals(View.GONE, start.findViewById(R.id.btnLogout).getVisibility());
		start.findViewById(R.id.btnContinue).performClick();
		assertTrue(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(Facebook.posts().isEmpty());

		// The system restores the finish screen alone in a new process, where FacebookStart has not run.
		FacebookStart.mPrefs = null;
		// The token is put back so the logout on the finish screen has something to remove.
		prefs.edit().putString("access_token", "kept").commit();
		FacebookFinish finish = AppRun.start(FacebookFinish.class, new Intent());
		finish.findViewById(R.id.btnLogout).performClick();
		assertTrue(finish.isFinishing());
		assertNull(prefs.getString("access_token", null));
	}

	/** The post is sent off the UI thread, as Android wants of a network call; an error reply (expired token) is not taken for a post. */
	@Test
	public void postGoesOutOffTheUiThreadAndAnErrorReplyIsNoPost() throws Exception {
		// A one-element array lets the anonymous subclass see the change the test makes later; it
		// starts as an OAuth error body.
		final String[] reply = { "{\"error\":{\"message\":\"Error validating access token\",\"type\":\"OAuthException\"}}" };
		Facebook stub = FacebookStart.facebook;
		FacebookStart.facebook = new Facebook("test") {
			public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
				// A request made on the main looper fails the way Android fails it, so a post sent
				// from the UI thread could not succeed.
				if (Looper.myLooper() == Looper.getMainLooper())
					throw new NetworkOnMainThreadException();
				String posted = super.request(graphPath, parameters, httpMethod);
				return reply[0] != null ? reply[0] : posted;
			}
		};
		try {
			FacebookStart start = openFromHome();
			start.findViewById(R.id.btnContinue).performClick();
			FacebookList list = (FacebookList) AppRun.next(start);
			ListView lv = (ListView) list.findViewById(R.id.item_list);
			lv.performItemClick(null, 1, 1);
			final CountDownLatch answered = new CountDownLatch(1);
			// The serial executor runs its tasks one at a time in order, so when this task has
			// run, the post queued before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
			answered.await();
			// Runs the main-looper work that handles the reply.
			AppRun.idle();
			assertNull(shadowOf(list).getNextStartedActivityForResult());
			assertFalse(list.isFinishing());
			// With no canned reply, the real response from super.request is returned, so the
			// second tap posts.
			reply[0] = null;
			lv.performItemClick(null, 1, 1);
			assertTrue(AppRun.next(list) instanceof FacebookFinish);
		} finally {
			// Puts back the original instance so later tests use it again.
			FacebookStart.facebook = stub;
		}
	}
}
