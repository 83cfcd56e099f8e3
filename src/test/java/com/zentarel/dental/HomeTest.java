/*
 * Drives the home screen under Robolectric and checks what its menu and buttons open. It also
 * checks how stored data is refreshed, both on a later start and through the Update screen. Each
 * test first calls AppRun.register with a practice key and an e-mail. The refresh tests bracket
 * their run with staleSpecials and assertUpdatedOnlySpecials, which edit and read dental.db
 * directly through SQLite. texts and opened turn views and started intents into strings, so each
 * test can compare its whole result in one assertion.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The home menu, the data update on later starts and through Update, and the horizontal home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The Robolectric application, used to open dental.db by name in the helpers below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The visible texts under a view, one per line. */
	static String texts(View v) {
		// A hidden or gone view adds nothing, and its children are not visited, so text inside a
		// hidden container never appears.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Only TextViews with non-empty text add a line, and that includes subclasses such as
		// Button. For example, a visible group holding a "Contact Us" title and an empty label
		// yields just "Contact Us\n".
		String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
		// Children are visited depth-first in index order, so the lines follow the layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** What a click started: the screen's class name, or the action and data of an outside intent. */
	private static String opened(Activity from) {
		// Each call pops one start from the shadow's queue, so a start is never reported twice.
		Intent i = shadowOf(from).getNextStartedActivity();
		// Robolectric can also record the same start in its for-result list; popping one entry
		// there keeps that list from holding old starts for later clicks.
		shadowOf(from).getNextStartedActivityForResult();
		// When the click started nothing, the literal "nothing" appears in the compared string.
		if (i == null)
			return "nothing";
		// A screen of the app gives its short class name with the dots removed, so
		// ".SelectLocation" becomes "SelectLocation". An outside intent gives its action and data
		// joined by a space.
		return i.getComponent() != null ? i.getComponent().getShortClassName().replace(".", "") : i.getAction() + " " + i.getData();
	}

	/**
	 * Returns the row count of a table; the table name is pasted into the SQL, so only fixed names
	 * are passed.
	 */
	private int count(String table) {
		SQLiteDatabase db = app.openOrCreateDatabase("dental.db", 0, null);
		android.database.Cursor c = db.rawQuery("select count(*) from " + table, null);
		// count(*) always yields exactly one row, with 0 for an empty table, so the first row is
		// always there to read.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Makes the stored data differ from the server's: specials gone with an old version, the menu renamed under a current one. */
	private void staleSpecials() {
		SQLiteDatabase db = app.openOrCreateDatabase("dental.db", 0, null);
		// With the rows gone and the stored special version set to "old", a refresh has to fetch
		// the specials again.
		db.execSQL("delete from special");
		db.execSQL("update version set value=? where name=?", new Object[] { "old", "special" });
		// If the menu were downloaded again, this title would be overwritten; finding "Kept here"
		// afterwards shows the menu was left alone.
		db.execSQL("update main_menu set name=? where value=?", new Object[] { "Kept here", "map" });
		db.execSQL("update account set location_id=1");
		db.close();
	}

	/**
	 * Checks three things after a refresh: the specials are back as two rows, both stored versions
	 * read demo.1, and the renamed menu title is still there.
	 */
	private void assertUpdatedOnlySpecials() {
		assertEquals(2, count("special"));
		ClientDB cdb = new ClientDB(app);
		// The ClientDB is opened before reading versions and closed afterwards, and the raw
		// database is opened separately.
		cdb.open();
		assertEquals("demo.1", cdb.getVersion("special").getValue());
		assertEquals("demo.1", cdb.getVersion("menu").getValue());
		cdb.close();
		SQLiteDatabase db = app.openOrCreateDatabase("dental.db", 0, null);
		android.database.Cursor c = db.rawQuery("select name from main_menu where value='map'", null);
		c.moveToFirst();
		assertEquals("Kept here", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void homeShowsTheServersMenuAndEachItemOpensItsScreen() {
		AppRun.register("demo", "ann@x.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent(app, MobileDentist.class).putExtra("isSetup", true));
		assertNotNull(((ImageView) home.findViewById(R.id.logo)).getDrawable());
		ViewGroup menu = (ViewGroup) home.findViewById(R.id.main_menu_layout);
		StringBuilder got = new StringBuilder();
		// Each menu row holds two tiles: column 0 uses the left title and container, column 1 the
		// right ones.
		for (int r = 0; r < menu.getChildCount(); r++) {
			View row = menu.getChildAt(r);
			for (int col = 0; col < 2; col++) {
				TextView title = (TextView) row.findViewById(col == 0 ? R.id.menuTitle1 : R.id.menuTitle2);
				// A tile with an empty title is blank, so it is neither clicked nor listed.
				if (title.getText().length() == 0)
					continue;
				// The tile's container is clicked, not its title, and opened() then reads what
				// that click started.
				row.findViewById(col == 0 ? R.id.menuLeft : R.id.menuRight).performClick();
				got.append(title.getText()).append(" -> ").append(opened(home)).append('\n');
			}
		}
		// The three quick buttons below the menu are clicked in order and listed as "quick".
		for (int id : new int[] { R.id.fastMenu1, R.id.fastMenu2, R.id.fastMenu3 }) {
			home.findViewById(id).performClick();
			got.append("quick -> ").append(opened(home)).append('\n');
		}
		// One string comparison checks the order and the number of entries as well as their
		// targets. Several entries lead to the same screen (SpecialList, ChoiceScreen,
		// FeedbackBegin); this test does not compare the extras that would tell them apart.
		assertEquals("Find Us -> SelectLocation\nOur Website -> android.intent.action.VIEW http://www.demo-dental.test\n"
				+ "Pain Center -> EmergencyTeeth\nRequest Appointment -> ChoiceScreen\nMy Rewards -> RewardsActivity\n"
				+ "Treatment Planner -> Treatments\nMy Account -> AccountEdit\nContact Us -> Contact\nRefer a Friend -> ChoiceScreen\n"
				+ "Aligner Reminders -> AlignerStart\nShare on Facebook -> FacebookStart\nSpecials -> SpecialList\n"
				+ "Office Hours -> WebContent\nOur Services -> Services\nRate Your Visit -> FeedbackBegin\nRate Our App -> FeedbackBegin\n"
				+ "Meet Dr. Demo -> SpecialList\nDental Education -> SpecialList\nFollow Us -> SpecialList\nUseful Links -> SpecialList\n"
				+ "Pay Your Bill -> BillPayStart\nPhoto Consult -> TakePhoto\nMy Family -> AccountSelect\nPatient Forms -> FormsInit\n"
				+ "quick -> ChoiceScreen\nquick -> Contact\nquick -> SpecialList\n", got.toString());
	}

	@Test
	public void laterStartsSendTheStoredVersionsAndTakeOnlyWhatChanged() {
		AppRun.register("demo", "ann@x.test");
		staleSpecials();
		// Without the isSetup extra, home first starts AccountProcessing, which is asserted next.
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent(app, MobileDentist.class));
		Activity processing = AppRun.next(home);
		assertEquals(AccountProcessing.class, processing.getClass());
		// Polls until the processing screen finishes itself, and only then are the results read.
		AppRun.waitFor("the update", processing::isFinishing);
		// Goes back to home before checking the database and home's menu.
		AppRun.back(processing);
		assertUpdatedOnlySpecials();
		// Home's menu shows the title changed in the table, so it is built from the stored rows
		// that the refresh left in place.
		assertTrue(texts(home.findViewById(R.id.main_menu_layout)).contains("Kept here"));
	}

	@Test
	public void updateScreenRunsTheDataServiceOverAidlAndClosesWhenItReports() {
		AppRun.register("demo", "ann@x.test");
		staleSpecials();
		// The service is named by its class name used as an action; Update must start it with that
		// same action, as asserted below.
		Intent bind = new Intent(DataService.class.getName());
		ServiceController<DataService> service = Robolectric.buildService(DataService.class, bind).create();
		// Makes any bind to this component return the service's own binder, so Update talks to a
		// real DataService in this process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class), service.get().onBind(bind));
		Update update = AppRun.start(Update.class, new Intent(app, Update.class));
		assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getAction());
		// Lets the pending binding callbacks run before the service command starts.
		AppRun.idle();
		// The service does its work on other threads, where an exception would not fail the test;
		// such exceptions are collected here and must be none. The list is copy-on-write because
		// other threads add to it.
		final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			// Delivers a start command with flags 0 and start id 1 to the service created above.
			service.startCommand(0, 1);
			AppRun.waitFor("Update to finish", update::isFinishing);
			// The wait also ends as soon as anything has been thrown, so a failure is reported by
			// the assertion below rather than by a timeout.
			AppRun.waitFor("the service to stop", () -> !thrown.isEmpty() || shadowOf(service.get()).isStoppedBySelf());
		} finally {
			// Puts back the previous handler so later tests run with it.
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals("[]", thrown.toString());
		assertUpdatedOnlySpecials();
	}

	@Test
	public void horizontalHomeOpensWhenStartedDirectly() {
		AppRun.register("demo", "ann@x.test");
		// Started with no extras right after registration, the horizontal home still shows the
		// menu titles.
		HomeHorizontalMenuActivity h = AppRun.start(HomeHorizontalMenuActivity.class, new Intent(app, HomeHorizontalMenuActivity.class));
		assertTrue(texts(h.getWindow().getDecorView()).contains("Contact Us"));
	}
}
