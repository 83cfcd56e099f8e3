/*
 * Robolectric tests of first-run setup follow the screens from the launcher onward. saveSetup
 * opens Setup from the intent SplashScreen starts for a result, fills the form and saves;
 * agreeAndProcess then presses Continue on the agreement. Each test follows the next screens with
 * AppRun.next and AppRun.back. It then checks the stored account read by account(), the stored
 * client in ClientDB, and the server's outbox and token list.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import stubserver.PracticeServer;

/** First-run setup: SplashScreen → Setup → AccountAgreement → AccountProcessing → … → home. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/** Opens Setup from the launcher, fills the form with the given key and saves. */
	static Activity saveSetup(String key) {
		// Makes sure the server is running before the splash screen starts.
		AppRun.server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(splash).getNextStartedActivity();
		// Setup is started with the intent that the splash passed to startActivityForResult.
		Setup setup = AppRun.start(Setup.class, shadowOf(splash).getNextStartedActivityForResult().intent);
		// Runs the pending main-looper work so the form has loaded before it is filled.
		AppRun.idle();
		((EditText) setup.findViewById(R.id.inpName)).setText("Ann");
		((EditText) setup.findViewById(R.id.inpLastName)).setText("Lee");
		((EditText) setup.findViewById(R.id.inpEmail)).setText("ann@x.test");
		((EditText) setup.findViewById(R.id.inpPhone)).setText("5551234");
		// A null key leaves the field as loaded: "demo" on a first run, or the key saved earlier.
		if (key != null)
			((EditText) setup.findViewById(R.id.inpKey)).setText(key);
		setup.findViewById(R.id.btnAccountSave).performClick();
		return setup;
	}

	static AccountItem account() {
		// Opens and closes a fresh AccountDB on each call, so every read sees what is stored at
		// that moment.
		AccountDB adb = new AccountDB(RuntimeEnvironment.getApplication());
		adb.open();
		AccountItem a = adb.getAccount();
		adb.close();
		return a;
	}

	/** Agreement → Continue → the update runs → the screen AccountProcessing opens next. */
	static Activity agreeAndProcess(Activity setup) {
		Activity agreement = AppRun.next(setup);
		assertEquals(AccountAgreement.class, agreement.getClass());
		agreement.findViewById(R.id.btnContinue).performClick();
		return AppRun.next(agreement);
	}

	@Test
	public void firstRunWithTheDemoKeyReachesHomeWithTheServersMenu() {
		// Baseline taken before setup, so the check below counts only the mail that setup sends.
		int mails = AppRun.server().outbox().size();
		Activity setup = saveSetup(null);
		assertEquals("demo", ((EditText) setup.findViewById(R.id.inpKey)).getText().toString());
		// the push boxes, left alone, show what is stored
		assertTrue(((CheckBox) setup.findViewById(R.id.chkQuickFill)).isChecked() && ((CheckBox) setup.findViewById(R.id.chkSpecials)).isChecked());
		Activity processing = agreeAndProcess(setup);
		Activity select = AppRun.next(processing);
		assertEquals(SelectLocation.class, select.getClass());
		ListView list = (ListView) select.findViewById(R.id.item_list);
		// Taps the second item after the list headers; the child index and the position use the
		// same offset.
		list.performItemClick(list.getChildAt(list.getHeaderViewsCount() + 1), list.getHeaderViewsCount() + 1, 0);
		// Two steps back, past the location picker and the processing screen, lead to the
		// agreement, which then starts home.
		Activity agreement = AppRun.back(AppRun.back(select));
		Activity home = AppRun.next(agreement);
		assertEquals(MobileDentist.class, home.getClass());

		AccountItem a = account();
		assertTrue(a.getAgreement());
		assertTrue(a.getLocationID() > 0);
		assertEquals("Lee", a.getLastName());
		assertEquals(1, a.getPushQuickfill());
		assertEquals(1, a.getPushSpecials());
		assertTrue(a.getExternalID() > 0);
		// The device token comes from the server, which records it among its tokens; it is also
		// stored in shared preferences under PROPERTY_REG_ID.
		assertTrue(a.getDeviceToken().startsWith("stub-token-"));
		assertTrue(AppRun.server().tokens().contains(a.getDeviceToken()));
		assertEquals(a.getDeviceToken(), home.getSharedPreferences("MobileDentist", Context.MODE_PRIVATE).getString(Setup.PROPERTY_REG_ID, ""));
		List<JSONObject> outbox = AppRun.server().outbox();
		// Setup sends exactly one mail, addressed to the practice office.
		assertEquals(mails + 1, outbox.size());
		assertEquals("office@demo-dental.test", outbox.get(mails).optString("ToEmail"));
		String menu = HomeTest.texts(home.findViewById(R.id.main_menu_layout));
		// The menu entries shown on home come from the demo practice's data.
		assertTrue(menu, menu.contains("Find Us") && menu.contains("Meet Dr. Demo") && menu.contains("Patient Forms"));
		// The practice logo is saved into the private "logos" directory.
		assertTrue(new File(home.getDir("logos", Context.MODE_PRIVATE), "logo_mo.png").exists());
	}

	@Test
	public void aKeyOfSeveralPracticesLetsTheUserPickOne() {
		// The key "group" covers several practices, so a dentist picker opens instead of a
		// location picker.
		Activity processing = agreeAndProcess(saveSetup("group"));
		Activity select = AppRun.next(processing);
		assertEquals(SelectDentist.class, select.getClass());
		ListView list = (ListView) select.findViewById(R.id.item_list);
		// The scan starts at position 1 and stops at client 202; if that client is absent, the
		// scan runs past the end and throws.
		int smile = 1;
		while (((ClientItem) list.getAdapter().getItem(smile)).getClientID() != 202)
			smile++;
		list.performItemClick(null, smile, 0);
		AppRun.back(select); // the update runs again for the chosen practice, which has one location
		AppRun.waitFor("processing to finish", processing::isFinishing);
		// On this path the processing screen finishes with result code 102, whereas the
		// unknown-key test below gets RESULT_OK.
		assertEquals(102, shadowOf(processing).getResultCode());
		assertEquals(MobileDentist.class, AppRun.next(AppRun.back(processing)).getClass());
		ClientDB cdb = new ClientDB(RuntimeEnvironment.getApplication());
		cdb.open();
		// The stored client is the practice chosen, while the account keeps the shared key.
		assertEquals("Smile Orthodontics", cdb.getClient().getName());
		cdb.close();
		assertEquals("group", account().getKey());
	}

	@Test
	public void setupOpenedAgainBeforeAgreeingKeepsThePracticeChosen() {
		saveSetup("smile");
		// Opening Setup a second time with the key left alone shows and keeps "smile".
		Activity again = saveSetup(null);
		assertEquals("smile", ((EditText) again.findViewById(R.id.inpKey)).getText().toString());
		assertEquals("smile", account().getKey());
	}

	@Test
	public void anUnknownKeyShowsDentistNotFoundInSetup() {
		Activity setup = saveSetup("nosuch");
		Activity processing = agreeAndProcess(setup);
		AppRun.waitFor("processing to finish", processing::isFinishing);
		// An unknown key still ends processing with RESULT_OK; only back in Setup does the
		// "dentist not found" dialog appear.
		assertEquals(Activity.RESULT_OK, shadowOf(processing).getResultCode());
		AppRun.back(AppRun.back(processing));
		assertEquals(setup.getString(R.string.dentist_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
