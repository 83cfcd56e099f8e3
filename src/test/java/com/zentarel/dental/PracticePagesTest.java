/*
 * Opens the practice's content screens from the home menu under Robolectric and checks what each
 * one shows or starts. These cover the specials list and its HTML pages, the doctor and education
 * lists, social and link rows that start browser intents, and services. home() registers under a
 * practice key, stores the location and drains the intents the home screen starts when it opens.
 * tap, click and started then walk the menus and lists. MobileDentist.specialsUpdated is a static
 * flag shared by every test in the process, so it is reset before each test and set directly where
 * a test needs it.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.items.MenuItem;
import com.zentarel.dental.items.SpecialItem;
import com.zentarel.dental.items.TreatmentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Specials and the practice's pages (doctors, education, social, links, services), from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class PracticePagesTest {

	@Before
	public void firstOpening() {
		// Reset before each test because the static flag carries over between tests in the same
		// process, so each test starts as a first specials opening.
		MobileDentist.specialsUpdated = false;
	}

	/** Registers with the practice (its first location chosen at setup) and opens the home screen. */
	static MobileDentist home(String key) {
		AppRun.register(key, "ann@" + key + ".test");
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		// Location 1 is stored for the account before the home screen opens.
		adb.updateLocationID(1);
		adb.close();
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent().putExtra("shouldUpdateData", false));
		while (started(home) != null);
		return home;
	}

	/** Taps the home menu item with this title. */
	static void tap(MobileDentist home, String title) {
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.main_menu_layout);
		// Each menu row holds a left and a right item. The title is matched against both sides and
		// the matching side is clicked.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.menuTitle1)).getText().toString())) {
				row.findViewById(R.id.menuLeft).performClick();
				return;
			} else if (title.equals(((TextView) row.findViewById(R.id.menuTitle2)).getText().toString())) {
				row.findViewById(R.id.menuRight).performClick();
				return;
			}
		}
		// Fails the test when no item has this title, rather than silently clicking nothing.
		throw new AssertionError("no menu item " + title);
	}

	/** The next intent any screen started, or null. */
	static Intent started(Activity any) {
		// Idling first lets queued work run so that pending starts are recorded. Each call takes
		// the intent it returns, so the next call sees the following one or null.
		AppRun.idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(any).getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	static String page(Activity webContent) {
		// Fails unless the screen is WebContent, then returns the HTML it was given in the
		// htmlContent extra.
		assertEquals(WebContent.class, webContent.getClass());
		return webContent.getIntent().getStringExtra("htmlContent");
	}

	static String row(Activity list, int position) {
		return ((SpecialItem) ((ListView) list.findViewById(R.id.item_list)).getAdapter().getItem(position)).getTitle();
	}

	static Activity click(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.item_list);
		// Passes null for the view and the position as the item ID.
		lv.performItemClick(null, position, position);
		return AppRun.next(list);
	}

	/** Runs the data update the screen started and hands its result back. */
	static void update(Activity from) {
		final Activity update = AppRun.next(from);
		assertEquals(AccountProcessing.class, update.getClass());
		// The helper waits until AccountProcessing finishes by itself and only then goes back, so
		// the list receives its result after the data is updated.
		AppRun.waitFor("the update", update::isFinishing);
		AppRun.back(update);
	}

	@Test
	public void specialsOpenFromTheMenuAfterAnUpdateAndFromThePushedRow() {
		MobileDentist home = home("demo");
		tap(home, "Specials");
		Activity list = AppRun.next(home);
		update(list);
		assertEquals(2, ((ListView) list.findViewById(R.id.item_list)).getCount());
		assertEquals("Whitening 20% off", row(list, 0));
		assertEquals("Free check-up", row(list, 1));
		// binding the rows, as scrolling does, leaves no file open
		ListView rows = (ListView) list.findViewById(R.id.item_list);
		// Counts this process's open file descriptors before and after binding a row 100 times. A
		// growth under 20 means row binding does not keep a file open each time.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++)
			rows.getAdapter().getView(0, null, rows);
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
		String html = page(click(list, 0));
		assertTrue(html, html.contains("<h2>Whitening 20% off</h2><p><b>20% off</b> whitening this month.</p>"));
		assertTrue(html, html.contains("/special_mo_1.png'"));
		assertTrue(page(click(list, 1)).contains("<h2>Free check-up</h2>"));

		// the pushed special's row opens that special, after one more update
		ViewGroup pushes = (ViewGroup) home.findViewById(R.id.push_notification_section);
		// Push rows hold their message in a button with view ID 1, and the row whose text matches
		// is clicked.
		for (int i = 0; i < pushes.getChildCount(); i++) {
			Button b = (Button) pushes.getChildAt(i).findViewById(1);
			if (b.getText().toString().equals("Whitening 20% off this month"))
				b.performClick();
		}
		Activity pushed = AppRun.next(home);
		// The pushed row opens a specials screen, which goes straight to that special's page and
		// also starts an AccountProcessing update.
		assertTrue(page(AppRun.next(pushed)).contains("<h2>Whitening 20% off</h2>"));
		assertEquals(AccountProcessing.class.getName(), started(pushed).getComponent().getClassName());
	}

	@Test
	public void aPushedSpecialMissingFromTheTableUpdatesOnceThenShowsTheList() {
		MobileDentist home = home("demo");
		// Marked as already updated, so the update this test sees can only come from the missing
		// special.
		MobileDentist.specialsUpdated = true;
		InfoDB idb = new InfoDB(home);
		idb.open();
		// Push message 99 is stored only as a push message and matches no special.
		idb.updateOrAddPushMessage(99, "A special since withdrawn", System.currentTimeMillis());
		idb.close();
		// refresh rebuilds the push rows so the new message shows up.
		home.refresh();
		ViewGroup pushes = (ViewGroup) home.findViewById(R.id.push_notification_section);
		for (int i = 0; i < pushes.getChildCount(); i++) {
			Button b = (Button) pushes.getChildAt(i).findViewById(1);
			if (b.getText().toString().equals("A special since withdrawn"))
				b.performClick();
		}
		Activity list = AppRun.next(home);
		update(list);
		// After that single update nothing else is started: no page for the missing special and no
		// second update.
		assertNull(started(list));
		assertEquals("Whitening 20% off", row(list, 0));
	}

	@Test
	public void severalRecordsOpenTheirListsAndEachRecordItsPageOrUrl() {
		MobileDentist home = home("demo");
		tap(home, "Meet Dr. Demo");
		Activity doctors = AppRun.next(home);
		// Row 1 holds the second doctor; click(doctors, 0) opens the first doctor's page.
		assertEquals("Dr. Ben Demo", row(doctors, 1));
		String html = page(click(doctors, 0));
		assertTrue(html, html.contains("<h2>Dr. Ana Demo</h2><p>General dentist, 15 years in practice.</p>"));
		assertTrue(html, html.contains("/doctor_mo_1.png'"));

		tap(home, "Dental Education");
		Activity education = AppRun.next(home);
		assertEquals("Brushing basics", row(education, 0));
		assertTrue(page(click(education, 1)).contains("<h2>Flossing</h2><p>Floss once a day.</p>"));

		tap(home, "Follow Us");
		Activity social = AppRun.next(home);
		((ListView) social.findViewById(R.id.item_list)).performItemClick(null, 1, 1);
		// A social row starts an ACTION_VIEW intent for its URL instead of opening a page.
		Intent view = started(social);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://video.demo-dental.test", view.getDataString());

		tap(home, "Useful Links");
		Activity links = AppRun.next(home);
		assertEquals("Patient portal", row(links, 1));
		((ListView) links.findViewById(R.id.item_list)).performItemClick(null, 0, 0);
		assertEquals("http://www.demo-dental.test/insurance", started(links).getDataString());

		tap(home, "Our Services");
		Activity services = AppRun.next(home);
		ListView treatments = (ListView) services.findViewById(R.id.item_list);
		int filling = -1;
		// The Filling row is found by name, so the check does not depend on the order of the
		// services list.
		for (int i = 0; i < treatments.getAdapter().getCount(); i++)
			if (((TreatmentItem) treatments.getAdapter().getItem(i)).getName().equals("Filling"))
				filling = i;
		assertTrue(page(click(services, filling)).contains("<h2>Filling</h2>A filling repairs a tooth with decay."));
	}

	@Test
	public void oneRecordOpensDirectlyAndAnEmptyListShowsItsEmptyState() {
		MobileDentist home = home("smile");
		tap(home, "Meet Dr. Smile");
		// This practice has one doctor, so the menu item opens the page directly with no list.
		assertTrue(page(AppRun.next(home)).contains("<h2>Dr. Sam Smile</h2><p>Orthodontist for kids and adults.</p>"));

		tap(home, "Braces Care");
		Activity education = AppRun.next(home);
		// The empty list shows a single row titled with the no_specials string.
		assertEquals(1, ((ListView) education.findViewById(R.id.item_list)).getCount());
		assertEquals(home.getString(R.string.no_specials), row(education, 0));

		// a single link opens in the browser, once, from its row and from its single tile
		tap(home, "Our Blog");
		Intent view = started(home);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://blog.smile-ortho.test", view.getDataString());
		// null here confirms the browser was started only once for the single link.
		assertNull(started(home));
		// The item's tile is built by getMenuItemLayout from a MenuItem; clicking it must start
		// the same URL once.
		home.getMenuItemLayout(new MenuItem("Our Blog", "links", "", "", 116)).performClick();
		assertEquals("http://blog.smile-ortho.test", started(home).getDataString());
		assertNull(started(home));

		// a links item with content shows it first; Continue opens its one link
		tap(home, "Patient Portal");
		Activity content = AppRun.next(home);
		assertEquals(LinkContent.class, content.getClass());
		assertEquals("<h2>Patient Portal</h2><p>See your visits and balance online.</p>", content.getIntent().getStringExtra("htmlContent"));
		// btnLeft is the Continue button of LinkContent.
		content.findViewById(R.id.btnLeft).performClick();
		assertEquals("http://portal.smile-ortho.test", started(content).getDataString());

		// with no rows in links (a feedback item with content), Continue leads nowhere
		Activity feedback = AppRun.start(LinkContent.class, new Intent().putExtra("menuID", 112).putExtra("leftTitle", "Continue").putExtra("htmlContent", "<h2>Tell Us How We Did</h2>"));
		feedback.findViewById(R.id.btnLeft).performClick();
		assertNull(started(feedback));
	}
}
