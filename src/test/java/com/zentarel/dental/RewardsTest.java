/*
 * Robolectric tests drive the rewards screens through AppRun, RewardHandler and the
 * PracticeServer, and check that the points shown on screen match the points the server reports
 * through JSONClient. Each test registers an account with AppRun.register, starts activities, and
 * follows the screens they start with AppRun.next and AppRun.back. Anything asynchronous is
 * awaited with waitFor, which moves the paused frame clock on by 100 ms before each check. The
 * helpers find list rows by their visible text, read TextViews by id, and read dialog titles.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.RewardCatalogItem;
import com.zentarel.dental.items.RewardHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import stubserver.PracticeServer;

/** Rewards: the catalogue from the home menu, progress toward a reward, redeeming. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	/** Fresh stand-in records; frames (the progress and pulse animations) run only as the clock is moved on. */
	@Before
	public void freshServerAndPausedFrames() {
		// Stopped before each test so that records changed by an earlier test are not carried
		// over; the tests call PracticeServer.start() later whenever they need its outbox.
		PracticeServer.stop();
		// While the Choreographer is paused, list layout and animations advance only when frames()
		// idles the looper, so assertions do not depend on wall-clock time.
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void redeemFromHomeMenuLowersTheBalanceOnBothSides() throws Exception {
		// The account starts with 300 points on the server, which is what home shows here and what
		// the refusal test later reads back.
		AppRun.register("demo", "ann@demo.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		assertEquals("300", text(home, R.id.tv_reward_points_home));
		EmergencyTest.tapMenu(home, "My Rewards");
		RewardsActivity rewards = (RewardsActivity) AppRun.next(home);
		assertEquals("300 points", text(rewards, R.id.tv_rewards_points));

		// The toothbrush costs 40 points: redeeming it takes the balance from 300 to 260.
		RewardDetailsActivity details = open(rewards, "Electric toothbrush");
		// Both here (40 of 300) and for the whitening below (260 of 500), the test expects
		// tv_points to show the lower of the balance and the reward's cost.
		assertEquals("40", text(details, R.id.tv_points));
		// This baseline is read before redeeming, so the checks below count only the mail that the
		// redeem adds.
		int mails = PracticeServer.start().outbox().size();
		redeem(details);
		// The title is polled until it reads "Reward Redeemed", which signals that the server
		// round trip has completed.
		waitFor("the redeem", () -> title(ShadowAlertDialog.getLatestAlertDialog()).equals("Reward Redeemed"));
		// 300 − 40 = 260 on the device; the next line checks the same figure on the server.
		assertEquals("260 total", text(details, R.id.tv_total_earned_points));
		assertEquals(260, serverPoints("ann@demo.test"));
		List<JSONObject> outbox = PracticeServer.start().outbox();
		// Exactly one new mail, addressed to the practice office, with a body that names the item.
		assertEquals(mails + 1, outbox.size());
		JSONObject mail = outbox.get(mails);
		assertEquals("office@demo-dental.test", mail.getString("ToEmail"));
		assertTrue(mail.getString("Data"), mail.getString("Data").contains("Item: Electric toothbrush"));

		// The rewards screen is opened again so that it reads the balance after the redeem.
		EmergencyTest.tapMenu(home, "My Rewards");
		rewards = (RewardsActivity) AppRun.next(home);
		assertEquals("260 points", text(rewards, R.id.tv_rewards_points));
		details = open(rewards, "Free whitening");
		assertEquals("260", text(details, R.id.tv_points));
		assertEquals("500", text(details, R.id.tv_points_total));
		// The confirmation is not pressed: with 260 < 500 the menu click shows "Not Enough Points"
		// at once, and the following lines check that no mail was sent and the server still holds
		// 260.
		shadowOf(details).clickMenuItem(R.id.action_redeem);
		assertEquals("Not Enough Points", title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(mails + 1, PracticeServer.start().outbox().size());
		assertEquals(260, serverPoints("ann@demo.test"));
	}

	/** A redeem the practice refuses keeps the stored points and sends no e-mail. */
	@Test
	public void redeemRefusedByThePracticeChangesNothing() throws Exception {
		AccountItem main = AppRun.register("demo", "ann@demo.test");
		RewardHandler rh = new RewardHandler(RuntimeEnvironment.getApplication());
		rh.setAccount("ann@demo.test");
		// The local balance of 900 covers the 500-point whitening, while the server still holds
		// 300, so the refusal can only come from the practice side.
		rh.setPoints(900);
		// The catalogue item is built by hand and passed in serialized form, so the test skips the
		// catalogue screen.
		RewardCatalogItem whitening = new RewardCatalogItem().setCatalogId(2).setTitle("Free whitening").setPoints(500);
		RewardDetailsActivity details = AppRun.start(RewardDetailsActivity.class,
				new Intent().putExtra("accountID", main.getID()).putExtra("SERIALIZED_REWARD_CATALOG_ITEM", whitening));
		int mails = PracticeServer.start().outbox().size();
		redeem(details);
		waitFor("the refusal", () -> title(ShadowAlertDialog.getLatestAlertDialog()).equals("Error"));
		// The local balance stays at 900, not 400, after the refusal.
		assertEquals(900, rh.getPoints());
		assertEquals(300, serverPoints("ann@demo.test"));
		assertEquals(mails, PracticeServer.start().outbox().size());
	}

	/** Each family member has their own points; the member picker shows them and the catalogue follows the one chosen. */
	@Test
	public void pointsAreKeptPerAccount() throws Exception {
		AccountItem main = AppRun.register("demo", "ann@demo.test");
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		// Adds a second family member, Bob, who holds 0 points on the server.
		adb.updateAccount(new AccountItem(0, "Bob", "bob@demo.test", "5551235", "demo", true, true, 1, 0, "Bob", "Lee", "", 0, 1, 1));
		adb.close();
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		// Opens rewards through the home tile, not through the menu.
		home.findViewById(R.id.ll_rewards_home).performClick();
		RewardsActivity rewards = (RewardsActivity) AppRun.next(home);
		// In this test the rewards screen opens the member picker straight away.
		Activity members = AppRun.next(rewards);
		// Without this frame step the list has no laid-out children, and row() would find nothing.
		frames();
		ListView list = (ListView) members.findViewById(R.id.item_list);
		assertEquals("300 points", rowText(list, "Ann", R.id.tv_member_points));
		assertEquals("0 points", rowText(list, "Bob", R.id.tv_member_points));
		View bob = row(list, "Bob");
		list.performItemClick(bob, list.getPositionForView(bob), 0);
		AppRun.back(members);

		assertEquals("Bob Lee", text(rewards, R.id.tv_rewards_member));
		assertEquals("0 points", text(rewards, R.id.tv_rewards_points));
		RewardDetailsActivity details = open(rewards, "Electric toothbrush");
		// With 0 points even the 40-point toothbrush is refused.
		shadowOf(details).clickMenuItem(R.id.action_redeem);
		assertEquals("Not Enough Points", title(ShadowAlertDialog.getLatestAlertDialog()));
		RewardHandler rh = new RewardHandler(RuntimeEnvironment.getApplication());
		rh.setAccount(main.getEmail());
		// Ann's own local balance is still 300, because choosing Bob did not touch it.
		assertEquals(300, rh.getPoints());
	}

	/** After sign-up (the agreement sets the award flag) home shows the points earned, once. */
	@Test
	public void signUpAwardShowsThePointsEarnedOnce() throws Exception {
		AppRun.register("demo", "ann@demo.test");
		// Sets the award flag by hand, so home has a pending sign-up award to show.
		new RewardHandler(RuntimeEnvironment.getApplication()).setShowSignupAward(true);
		// Gives every sound a known 300 ms length, so that Robolectric's MediaPlayer shadow can
		// play whatever the success screen loads.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(300, 0));
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent());
		// All started intents are drained, keeping the last one aimed at RewardSuccessActivity; if
		// none was started, award stays null and the start below fails.
		Intent award = null;
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(RewardSuccessActivity.class.getName()))
				award = i;
		Activity success = AppRun.start(RewardSuccessActivity.class, award);
		// The 300 points gained equal the balance the account was registered with.
		assertEquals("300", text(success, R.id.tv_reward_points_gained));
		assertEquals("Welcome!", text(success, R.id.tv_reward_points_success));

		home = AppRun.start(MobileDentist.class, new Intent());
		// On a second start of home, no started intent may target RewardSuccessActivity, which
		// shows the flag was cleared after the first showing.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null;)
			assertTrue(i.toString(), !i.getComponent().getClassName().equals(RewardSuccessActivity.class.getName()));
	}

	// --- helpers ---

	/** Lets 100 ms of frames run (layout passes and animations), then the main looper's due tasks. */
	private static void frames() {
		// Each call moves the paused clock on by 100 ms, so every poll inside waitFor advances
		// time by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		// The frames run before each check, because the awaited views and dialogs only appear as
		// the looper advances.
		AppRun.waitFor(what, () -> {
			frames();
			return condition.getAsBoolean();
		});
	}

	static String text(Activity screen, int id) {
		// Fails with a cast or null error if the id is missing or is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String title(AlertDialog dialog) {
		// A null dialog gives "", so the pollers can compare titles before any dialog exists.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
	}

	private static void redeem(RewardDetailsActivity details) {
		shadowOf(details).clickMenuItem(R.id.action_redeem);
		// Presses the positive button of the dialog that the menu click just raised; the tests
		// call this only where the local balance covers the cost.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the catalogue and taps the reward with this title. */
	private static RewardDetailsActivity open(RewardsActivity rewards, String title) {
		final ListView list = (ListView) rewards.findViewById(R.id.lv_rewards_catalog);
		// Waits until the adapter holds both catalogue items and a laid-out row shows the title;
		// the demo catalogue has exactly two items.
		waitFor("the catalogue", () -> list.getAdapter().getCount() == 2 && row(list, title) != null);
		View r = row(list, title);
		// The row view and its list position are passed together, as a real tap would pass them.
		list.performItemClick(r, list.getPositionForView(r), 0);
		return (RewardDetailsActivity) AppRun.next(rewards);
	}

	private static View row(ListView list, String text) {
		// Only rows currently attached as children are searched, not the adapter's items, so a row
		// that is not laid out is not found.
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.find(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		// A null result makes rowText and the performItemClick callers fail.
		return null;
	}

	private static String rowText(ListView list, String name, int id) {
		return ((TextView) row(list, name).findViewById(id)).getText().toString();
	}

	private static int serverPoints(String email) throws Exception {
		JSONObject packet = JSONClient.getPacket("Rewards", "getPoints");
		// Asks the server for the balance held under practice key "demo" for this e-mail address.
		packet.put("Param", new JSONObject().put("practice_key", "demo").put("email", email));
		// The balance comes back as the integer in the reply's "Data" field.
		return new JSONClient(RuntimeEnvironment.getApplication()).Com(packet).getInt("Data");
	}
}
