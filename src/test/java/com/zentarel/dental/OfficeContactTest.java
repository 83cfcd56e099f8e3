/*
 * Tests referring a friend, writing to the office and contacting it, all started from the home
 * menu. The tests use PracticePagesTest's home, tap and started helpers and the stub server's
 * outbox from AppRun.server(). The practices "demo" and "smile" differ in contacts, locations,
 * subjects and awards, and the tests check both. Mail is checked field by field on the newest
 * outbox packet. PhoneBook serves as the device's contacts provider for the phone-book referral.
 */
package com.zentarel.dental;

import static com.zentarel.dental.PracticePagesTest.home;
import static com.zentarel.dental.PracticePagesTest.started;
import static com.zentarel.dental.PracticePagesTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zentarel.dental.data.MenuDB;
import com.zentarel.dental.items.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Refer a friend, e-mail the office and contact the office, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class OfficeContactTest {

	/** A phone book with one contact, Bea, as ReferralFind reads it. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Returning true lets Robolectric set the provider up and route contact queries to it.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Phone and e-mail lookups are told apart by their URI path, and any other URI gets the
		 * contact row: id 7 with a phone number. The selection and arguments are ignored, so every
		 * lookup gets the same single contact.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c;
			if (uri.getPath().contains("phones")) {
				c = new MatrixCursor(new String[] { Phone.TYPE, Phone.NUMBER, Phone.DISPLAY_NAME });
				c.addRow(new Object[] { "2", "5557777", "Bea Friend" });
			} else if (uri.getPath().contains("emails")) {
				c = new MatrixCursor(new String[] { Email.TYPE, Email.DATA });
				c.addRow(new Object[] { "1", "bea@friend.test" });
			} else {
				c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { "7", "1" });
			}
			return c;
		}

		/**
		 * Only queries are served; writes and type lookups return null or 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Returns the newest packet on the stub server's outbox; it fails when nothing has been sent
	 * yet.
	 */
	private static JSONObject lastMail() {
		List<JSONObject> outbox = AppRun.server().outbox();
		return outbox.get(outbox.size() - 1);
	}

	/**
	 * Reads the message of the most recent dialog without dismissing it; it fails if no dialog was
	 * shown.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Clicks the choice at list position choice + 1 with id choice. In these tests choice 1 leads
	 * to typing a friend by hand and choice 0 to the phone book.
	 */
	private static Activity refer(MobileDentist home, int choice) {
		tap(home, "Refer a Friend");
		Activity choices = AppRun.next(home);
		((ListView) choices.findViewById(R.id.choiceList)).performItemClick(null, choice + 1, choice);
		return AppRun.next(choices);
	}

	@Test
	public void aTypedFriendGetsThePracticesRecommendationByMailAndTheAwardIsShown() throws Exception {
		MobileDentist home = home("demo");
		Activity edit = refer(home, 1);
		((EditText) edit.findViewById(R.id.inpName)).setText("Cal Friend");
		((EditText) edit.findViewById(R.id.inpPhone)).setText("5556666");
		((EditText) edit.findViewById(R.id.inpEmail)).setText("cal@friend.test");
		// Continuing from the typed friend opens ReferralFind, asserted next.
		edit.findViewById(R.id.btnContinue).performClick();
		Activity find = AppRun.next(edit);
		assertEquals(ReferralFind.class, find.getClass());
		find.findViewById(R.id.btnRight).performClick();
		// Sending goes through one screen in between before ReferralResults.
		Activity results = AppRun.next(AppRun.next(find));
		assertEquals(ReferralResults.class, results.getClass());

		JSONObject mail = lastMail();
		assertEquals("Cal Friend", mail.getString("ToName"));
		assertEquals("cal@friend.test", mail.getString("ToEmail"));
		assertEquals("5556666", mail.getString("ToPhone"));
		assertEquals("ann@demo.test", mail.getString("FromEmail"));
		assertEquals("demo", mail.getString("Key"));
		assertEquals("Try my dentist", mail.getString("Subject"));
		assertEquals(0, mail.getInt("EmailType"));
		String body = mail.getString("Data");
		// The body must start with the practice's recommendation and contain no HTML tags.
		assertTrue(body, body.startsWith("I go to Demo Family Dental and I think you would like it too.") && !body.contains("<"));

		Intent award = started(results);
		assertEquals(RewardSuccessActivity.class.getName(), award.getComponent().getClassName());
		// For this practice the results screen starts the award screen with 50 points.
		assertEquals(50, award.getIntExtra("points_earned", 0));
	}

	@Test
	public void aFriendFromThePhoneBookIsSentOnceChosenAndNoAwardShowsWhenThePracticeGivesNone() throws Exception {
		// Registers PhoneBook under the contacts authority, so the picker's result is resolved
		// through it.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		MobileDentist home = home("smile");
		// The outbox size is taken first, so the count check below shows exactly one mail was sent
		// despite the refused attempt.
		int sent = AppRun.server().outbox().size();
		Activity find = refer(home, 0);
		Intent pick = started(find);
		// ReferralFind opens the contact picker as soon as it starts.
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// no friend chosen yet: Send is refused
		find.findViewById(R.id.btnRight).performClick();
		assertEquals("Please provide an email address or a phone number to send this referral to.", alert());
		assertNull(started(find));

		// Returns contact 7 as the picked contact, which PhoneBook answers for.
		shadowOf(find).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		find.findViewById(R.id.btnRight).performClick();
		Activity results = AppRun.next(AppRun.next(find));
		assertEquals(ReferralResults.class, results.getClass());
		// No award screen is started for this practice.
		assertNull(started(results));

		assertEquals(sent + 1, AppRun.server().outbox().size());
		JSONObject mail = lastMail();
		assertEquals("Bea Friend", mail.getString("ToName"));
		assertEquals("bea@friend.test", mail.getString("ToEmail"));
		assertEquals("5557777", mail.getString("ToPhone"));
		assertEquals("Straight teeth, happy smile", mail.getString("Subject"));
		assertEquals("smile", mail.getString("Key"));
	}

	/** Writes to the office from the contact's page; empty comments are refused. */
	private static JSONObject email(Activity page, int subject, String comments) throws Exception {
		// The right button on a contact page opens the e-mail screen.
		page.findViewById(R.id.btnRight).performClick();
		Activity send = AppRun.next(page);
		((Spinner) send.findViewById(R.id.selectSubject)).setSelection(subject);
		send.findViewById(R.id.btnSend).performClick();
		// Sending with empty comments shows an alert and starts nothing.
		assertEquals(send.getString(R.string.alert_provide_comments), alert());
		assertNull(started(send));
		((EditText) send.findViewById(R.id.inpComments)).setText(comments);
		// with the server unreachable the e-mail is told as not sent, and can be sent again
		AppRun.failedSend(send, R.id.btnSend, "Your email could not be sent. Please try again.");
		send.findViewById(R.id.btnSend).performClick();
		// A sent mail passes through one screen in between and then reaches SendEmailResults.
		assertEquals(SendEmailResults.class, AppRun.next(AppRun.next(send)).getClass());
		return lastMail();
	}

	@Test
	public void severalContactsListFirstAndTheChosenOneIsCalledOrWrittenTo() throws Exception {
		MobileDentist home = home("demo");
		tap(home, "Contact Us");
		Activity contacts = AppRun.next(home);
		ListView list = (ListView) contacts.findViewById(R.id.contact_list);
		// This practice has two contacts, so a list appears before any page.
		assertEquals(2, list.getAdapter().getCount());
		// The click at position 1 opens the Billing contact's page.
		list.performItemClick(null, 1, 1);
		Activity page = AppRun.next(contacts);
		String html = page.getIntent().getStringExtra("htmlContent");
		// The page HTML holds the contact's name, department, e-mail and phone in that order.
		assertTrue(html, html.contains("<h3>Billing</h3><div>Accounts</div><div>billing@demo-dental.test</div><div>5550103</div>"));
		// The left button dials the contact's phone number.
		page.findViewById(R.id.btnLeft).performClick();
		Intent dial = started(page);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550103", dial.getDataString());

		JSONObject mail = email(page, 1, "Why was I billed twice?");
		assertEquals("billing@demo-dental.test", mail.getString("ToEmail"));
		assertEquals("Billing", mail.getString("ToName"));
		assertEquals("ann@demo.test", mail.getString("FromEmail"));
		assertEquals("Billing question", mail.getString("Subject"));
		// The body is "From: " with the user's name and phone in brackets, a blank line, then the
		// comments typed.
		assertEquals("From: Ann (5551234)\n\nWhy was I billed twice?", mail.getString("Data"));
	}

	@Test
	public void theOnlyContactOpensItsPageAtOnce() throws Exception {
		MobileDentist home = home("smile");
		tap(home, "Contact Us");
		Activity page = AppRun.next(home);
		// With a single contact, its page opens directly and the tel: URI for the left button
		// travels as an extra.
		assertEquals(WebContent.class, page.getClass());
		assertTrue(page.getIntent().getStringExtra("htmlContent").contains("<h3>Reception</h3>"));
		assertEquals("tel:5550300", page.getIntent().getStringExtra("leftContent"));

		JSONObject mail = email(page, 0, "Can I come in on Saturday?");
		assertEquals("reception@smile-ortho.test", mail.getString("ToEmail"));
		assertEquals("Question about my braces", mail.getString("Subject"));
		assertEquals("From: Ann (5551234)\n\nCan I come in on Saturday?", mail.getString("Data"));
	}

	@Test
	public void hoursMapAndWebsiteCarryThePracticesData() {
		MobileDentist home = home("demo");
		tap(home, "Office Hours");
		Activity hours = AppRun.next(home);
		// The hours page carries the practice's hours as HTML, and its left button dials the
		// office.
		assertTrue(hours.getIntent().getStringExtra("htmlContent").contains("<p>Mon-Thu 8:00-17:00<br>Fri 8:00-13:00</p>"));
		hours.findViewById(R.id.btnLeft).performClick();
		assertEquals("tel:5550100", started(hours).getDataString());

		// two locations: the user picks one
		tap(home, "Find Us");
		Activity select = AppRun.next(home);
		assertEquals(SelectLocation.class, select.getClass());
		((ListView) select.findViewById(R.id.item_list)).performItemClick(null, 2, 1);
		AppRun.back(select);
		// The geo query joins the location's name, street, city, state and zip with '+' and zooms
		// to 15.
		assertEquals("geo:0,0?q=North Office+9 North Road+Springfield+IL+62702&z=15", started(home).getDataString());

		tap(home, "Our Website");
		Intent web = started(home);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.demo-dental.test", web.getDataString());
	}

	@Test
	public void oneLocationMapsAtOnceAndNoContactOpensTheEmptyList() {
		MobileDentist home = home("smile");
		tap(home, "Find Us");
		// With one location, Find Us starts the map at once without a selection screen.
		assertEquals("geo:0,0?q=Riverton Office+7 Oak Avenue+Riverton+WY+82501&z=15", started(home).getDataString());

		// The contact rows are deleted straight from the database; Contact Us then opens the
		// Contact list screen instead of a page.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("dental.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.delete("contact", null, null);
		db.close();
		tap(home, "Contact Us");
		assertEquals(Contact.class.getName(), started(home).getComponent().getClassName());

		HomeHorizontalMenuActivity horizontal = AppRun.start(HomeHorizontalMenuActivity.class, new Intent().putExtra("shouldUpdateData", false));
		while (started(horizontal) != null);
		MenuDB mdb = new MenuDB(RuntimeEnvironment.getApplication());
		mdb.open();
		// The "contact" menu item is handed to toMenu directly, and it must also open the Contact
		// screen.
		for (MenuItem mi : mdb.getMenuItems())
			if (mi.getValue().equals("contact"))
				horizontal.toMenu(mi);
		mdb.close();
		assertEquals(Contact.class.getName(), started(horizontal).getComponent().getClassName());
	}
}
