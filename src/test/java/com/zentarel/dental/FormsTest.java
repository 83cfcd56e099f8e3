package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.data.FormDB;
import com.zentarel.dental.data.UpdateDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.FormsItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	/** Finds the view showing this text and clicks the nearest clickable view around it. */
	private static void click(View root, String text) {
		AppRun.tap(root, text);
		AppRun.idle();
	}

	/** Taps the row of the forms list that shows this form. */
	private static void pick(Activity menu, String name) {
		ListView list = (ListView) menu.findViewById(R.id.item_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FormsItem) list.getAdapter().getItem(i)).name.equals(name))
				list.performItemClick(null, i, i);
		AppRun.idle();
	}

	private static void pass(Activity init, String pass, String again) {
		((EditText) init.findViewById(R.id.inpPass)).setText(pass);
		((EditText) init.findViewById(R.id.inpRePass)).setText(again);
		init.findViewById(R.id.btnNext).performClick();
		AppRun.idle();
	}

	private static WebView web(Activity form) {
		return (WebView) form.findViewById(R.id.webForm);
	}

	/** The page answers through alert(), as validate() and getContent() do in the form pages. */
	private static void alert(Activity form, String message) {
		shadowOf(web(form)).getWebChromeClient().onJsAlert(web(form), "", message, new JsResult(r -> {}));
		AppRun.idle();
	}

	/** What WebForm last handed to the page's setContent(text), as JSON. */
	private static JSONObject handed(Activity form) throws Exception {
		String url = shadowOf(web(form)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:setContent("));
		String text = (String) new JSONTokener(url.substring(22, url.length() - 1)).nextValue();
		return new JSONObject(text.replace("\"Patient\":,", "\"Patient\":null,"));
	}

	/** Validates and sends the page's content, as a tap on Next does with a page that passes validate(). */
	private static Activity submit(Activity form, String content) {
		form.findViewById(R.id.btnNext).performClick();
		assertEquals("javascript:alert(validate())", shadowOf(web(form)).getLastLoadedUrl());
		alert(form, "true");
		assertEquals("javascript:alert(getContent())", shadowOf(web(form)).getLastLoadedUrl());
		alert(form, content);
		assertFalse("a page stays under the next one", form.isFinishing());
		return AppRun.next(form);
	}

	/** The page has finished loading, as the WebView tells WebForm's client. */
	private static void loaded(Activity form) {
		shadowOf(web(form)).getWebViewClient().onPageFinished(web(form), "file://" + page(form));
	}

	private static File page(Activity form) {
		Intent i = form.getIntent();
		return new File(form.getDir("forms", Context.MODE_PRIVATE), "pages/" + i.getStringExtra("formPackageName") + "/" + i.getStringExtra("formPageName"));
	}

	@Test
	public void patientFormsFromTheHomeMenu() throws Exception {
		AccountItem ann = AppRun.register("demo", "ann@x.test");
		MobileDentist home = AppRun.start(MobileDentist.class, new Intent().putExtra("isSetup", true));
		click(home.getWindow().getDecorView(), "Patient Forms");
		Activity init = AppRun.next(home);
		assertEquals(ann.getID(), init.getIntent().getIntExtra("accountID", 0));

		pass(init, "Tooth#1", "Tooth#1");
		Activity info = AppRun.next(init);
		assertTrue(page(info).exists());
		assertEquals("Ann", handed(info).getJSONObject("Patient").getString("FirstName"));

		// a required field left empty: the page's validate() answers "false" and nothing is kept
		info.findViewById(R.id.btnNext).performClick();
		alert(info, "false");
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		// a page whose getContent() gives no JSON object: nothing is kept and no page opens
		info.findViewById(R.id.btnNext).performClick();
		alert(info, "true");
		alert(info, "undefined");
		assertNull(shadowOf(info).getNextStartedActivityForResult());

		Activity menu = submit(info, "{\"Patient\":{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"BirthYear\":\"1990\"},\"NextSection\":\"\"}");
		assertTrue(menu instanceof FormsMenu);
		pick(menu, "Medical history");
		assertFalse("the menu stays under the form", menu.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
		Activity medical = AppRun.next(menu);
		assertTrue(page(medical).exists());
		assertEquals("1990", handed(medical).getJSONObject("Patient").getString("BirthYear"));

		Activity page2 = submit(medical, "{\"Info\":{\"Reason\":\"Checkup\",\"Medications\":\"\"},\"NextSection\":\"page2.html\"}");
		// back on page 1, which stays under page 2: a changed answer is kept and page 2 opens once
		page2 = submit(medical, "{\"Info\":{\"Reason\":\"Cleaning\",\"Medications\":\"\"},\"NextSection\":\"page2.html\"}");
		assertNull(shadowOf(medical).getNextStartedActivityForResult());
		assertEquals(1, page2.getIntent().getIntExtra("formIndex", 0));
		assertTrue(page(page2).exists());
		Activity done = submit(page2, "{\"Info\":{\"Allergies\":\"Penicillin\",\"Smoker\":\"no\"},\"NextSection\":\"\"}");
		ListView list = (ListView) done.findViewById(R.id.item_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertEquals(1, ((FormsItem) list.getAdapter().getItem(i)).completed);

		// later, from the home menu: a wrong password is refused, the right one reopens the answers
		click(home.getWindow().getDecorView(), "Patient Forms");
		init = AppRun.next(home);
		assertEquals(View.GONE, init.findViewById(R.id.repassHolder).getVisibility());
		pass(init, "tooth#1", "");
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(refused).getMessage().toString().startsWith("Your password could not be verified"));
		assertNull(shadowOf(init).getNextStartedActivityForResult());
		pass(init, "Tooth#1", "");
		menu = AppRun.next(init);
		pick(menu, "Medical history");
		// each page is filled with its own section, when it resumes and when it has loaded
		medical = AppRun.next(menu);
		assertEquals("Cleaning", handed(medical).getJSONObject("Section").getString("Reason"));
		loaded(medical);
		assertEquals("Cleaning", handed(medical).getJSONObject("Section").getString("Reason"));
		page2 = submit(medical, "{\"Info\":{\"Reason\":\"Cleaning\",\"Medications\":\"\"},\"NextSection\":\"page2.html\"}");
		assertEquals("Penicillin", handed(page2).getJSONObject("Section").getString("Allergies"));

		// the patient's details and answers are not written to the log
		for (String tag : new String[] { FormsInit.tag, WebForm.tag, Util.tag })
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
				for (String data : new String[] { "ann@x.test", "5551234", "Lee", "Cleaning", "Penicillin" })
					assertFalse(item.msg, item.msg.contains(data));
	}

	@Test
	public void answersAreKeptUnderTheAccountTheyWereWrittenFor() throws Exception {
		AppRun.register("demo", "ann@x.test");
		String dir = RuntimeEnvironment.getApplication().getDir("formdata", Context.MODE_PRIVATE).getAbsolutePath();
		Util.encryptFormData(dir, "[{\"Reason\":\"Checkup\"}]", "medical", 2, "pw");
		assertEquals("[{\"Reason\":\"Checkup\"}]", Util.decryptFormData(dir, "medical", 2, "pw"));
		assertEquals("", Util.decryptFormData(dir, "medical", 3, "pw"));

		// FormsInit opened without an account id (the main account): the password file it writes
		// is the one it looks for, and the one the form page decrypts
		FormsInit init = AppRun.start(FormsInit.class, new Intent());
		pass(init, "pw", "pw");
		Activity info = AppRun.next(init);
		assertEquals("Ann", handed(info).getJSONObject("Patient").getString("FirstName"));
		init = AppRun.start(FormsInit.class, new Intent());
		assertEquals(View.GONE, init.findViewById(R.id.repassHolder).getVisibility());
	}

	@Test
	public void hiddenFormsAreNotCountedAsValid() throws Exception {
		UpdateDB udb = new UpdateDB(RuntimeEnvironment.getApplication());
		udb.open();
		udb.updateForms(new JSONArray("[{FormID:1,Name:'Info',Package:'intake',Source:'userInfo.zip',Priority:'1',Visible:'1'},"
				+ "{FormID:2,Name:'Medical',Package:'history',Source:'medical.zip',Priority:'2',Visible:'1'},"
				+ "{FormID:3,Name:'Old',Package:'history',Source:'old.zip',Priority:'3',Visible:'0'}]"));
		udb.close();
		FormDB fdb = new FormDB(RuntimeEnvironment.getApplication());
		fdb.open();
		assertEquals(1, fdb.countValidForms());
		assertEquals(1, fdb.getValidForms().size());
		fdb.close();
	}
}
