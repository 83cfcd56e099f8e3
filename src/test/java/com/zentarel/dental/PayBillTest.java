/*
 * Drives bill payment end to end against the stub PracticeServer. The screens are chained with
 * AppRun.next, fields are filled in and buttons clicked. Each run reads the page BillPayComplete
 * shows once the processing screen ends, and checks the payment calls the server recorded by
 * method name and parameters. PracticeServer.setPaymentsPaid switches the server between declining
 * and approving; it is set back to unpaid after each test. The last tests call the card validator,
 * the card screen and PaymentService on their own.
 */
package com.zentarel.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarel.dental.items.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.PracticeServer;

/** Paying a bill once, with Quick Pay and by a payment plan, from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class PayBillTest {

	/**
	 * The paid flag lives on the server beyond a single test, so it is reset here to stop
	 * approvals carrying over into the next test.
	 */
	@After
	public void unpaid() {
		PracticeServer.setPaymentsPaid(false);
	}

	// --- driving the screens ---

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Idles after the click so posted work and any dialog are done before the next step.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppRun.idle();
	}

	/** The message of the alert on show, which is then dismissed with its button. */
	static String alert() {
		// Takes the latest dialog and fails if none was shown.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("an alert", d);
		String message = String.valueOf(shadowOf(d).getMessage());
		// Presses the positive button to dismiss the dialog, then resets the shadow so the next
		// call does not find this same dialog again.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		ShadowAlertDialog.reset();
		return message;
	}

	static String page(Activity a, int webId) {
		// The text last loaded into the WebView with loadDataWithBaseURL.
		return shadowOf((WebView) a.findViewById(webId)).getLastLoadDataWithBaseURL().data;
	}

	/** Home screen, then its menu entry "Pay Your Bill": the screen BillPayStart opens. */
	static Activity payFromHome() {
		Intent i = new Intent();
		i.putExtra("shouldUpdateData", false);
		MobileDentist home = AppRun.start(MobileDentist.class, i);
		// Two next steps follow the tap: the screen it opens, then the one that screen starts.
		// That second screen is BillPaySplash for "smile" and a menu for "demo".
		AppRun.tap(home.getWindow().getDecorView(), "Pay Your Bill");
		return AppRun.next(AppRun.next(home));
	}

	static List<String> menu(Activity billPayMenu) {
		ListView lv = (ListView) billPayMenu.findViewById(R.id.item_list);
		List<String> names = new ArrayList<String>();
		// Position 0 is skipped; the names are read from position 1 on.
		for (int p = 1; p < lv.getAdapter().getCount(); p++)
			names.add(((MenuItem) lv.getAdapter().getItem(p)).name);
		return names;
	}

	static Activity choose(Activity billPayMenu, String name) {
		ListView lv = (ListView) billPayMenu.findViewById(R.id.item_list);
		// indexOf gives -1 for a missing name, so p becomes 0 and the assertion fails with that
		// name. For example, "Setup Quick Pay" at index 1 is clicked at position 2.
		int p = menu(billPayMenu).indexOf(name) + 1;
		assertTrue(name + " offered", p > 0);
		// The row's real view is passed, so the click listener receives a view and not null.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
		return AppRun.next(billPayMenu);
	}

	static Activity card(Activity creditCard, String number) {
		// The expiry is always 8/2030, sent as "08/2030" for a single payment and "2030-08" when a
		// card is saved.
		type(creditCard, R.id.inp_Credit_Card_Number, number);
		type(creditCard, R.id.inp_Exp_Date_Month, "8");
		type(creditCard, R.id.inp_Exp_Date_Year, "2030");
		type(creditCard, R.id.inp_Security_Code, "123");
		type(creditCard, R.id.inp_Last_Name, "Lee");
		click(creditCard, R.id.btn_CC_Save);
		return AppRun.next(creditCard);
	}

	static Activity billing(Activity billing, String email, String notes) {
		type(billing, R.id.inp_Address, "1 Elm");
		type(billing, R.id.inp_Zip_Code, "75001");
		type(billing, R.id.inp_email, email);
		type(billing, R.id.inp_Contact_Phone_Number, "5551234");
		type(billing, R.id.inp_Payment_Notes, notes);
		click(billing, R.id.btn_Billing_Next);
		return AppRun.next(billing);
	}

	/** Presses the screen's button and returns what the complete screen shows at the end. */
	static String submit(Activity screen, int button) {
		click(screen, button);
		return done(screen);
	}

	/** What BillPayComplete shows once the processing screen that the screen started is over. */
	static String done(Activity screen) {
		// The processing screen started by the screen; its intents are polled until
		// BillPayComplete shows up.
		final Activity processing = AppRun.next(screen);
		final Intent[] complete = new Intent[1];
		// PaymentService may also start an intent with no target (after VerifyExistingPin): skip it.
		AppRun.waitFor("BillPayComplete", () -> {
			org.robolectric.shadows.ShadowActivity.IntentForResult i;
			// Each poll drains the for-result queue and keeps the last BillPayComplete intent.
			while ((i = shadowOf(processing).getNextStartedActivityForResult()) != null)
				if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(BillPayComplete.class.getName()))
					complete[0] = i.intent;
			return complete[0] != null;
		});
		// BillPayComplete is then started from the captured intent, and the page it loads is
		// returned.
		return page(AppRun.start(BillPayComplete.class, complete[0]), R.id.billPayComplete);
	}

	/**
	 * The server's list of calls spans earlier tests, so only the calls from index from on are
	 * returned, as method names.
	 */
	static List<String> calls(int from) {
		List<String> m = new ArrayList<String>();
		List<JSONObject> all = AppRun.server().paymentCalls();
		for (int i = from; i < all.size(); i++)
			m.add(all.get(i).optString("MethodName"));
		return m;
	}

	/** The last Payments packet of that method: its Param. */
	static JSONObject sent(String method) {
		List<JSONObject> all = AppRun.server().paymentCalls();
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).optString("MethodName").equals(method))
				return all.get(i).optJSONObject("Param");
		return null;
	}

	/** Drops what was started so far; the next screen started from the application context is read with fromApp. */
	static void drainStarted() {
		// Empties the application context's queue of started screens, so fromApp sees only starts
		// made after this point.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/**
	 * Waits until PaymentService starts the given screen from the application context, then starts
	 * it.
	 */
	static Activity fromApp(final Class<? extends Activity> screen) {
		final Intent[] found = new Intent[1];
		AppRun.waitFor(screen.getSimpleName() + " started by PaymentService", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		// A screen started from the application context and not from an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((found[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity started = AppRun.start(screen, found[0]);
		// Robolectric also lists it among the screens started for a result: drop it there.
		while (shadowOf(started).getNextStartedActivityForResult() != null)
			;
		return started;
	}

	// --- the jobs ---

	@Test
	public void oneTimePaymentIsDeclinedThenPaid() {
		// Only the payment calls after this count are compared at the end.
		int before = AppRun.server().paymentCalls().size();
		AppRun.register("smile", "once@x.test");
		Activity splash = payFromHome();
		assertEquals(BillPaySplash.class, splash.getClass());
		click(splash, R.id.btnLeft);
		Activity howMuch = AppRun.next(splash);
		// An amount of zero is refused with an alert, and no call is made.
		type(howMuch, R.id.inp_how_Much, "0");
		click(howMuch, R.id.btn_How_Much);
		assertEquals("Enter an amount greater than zero.", alert());
		type(howMuch, R.id.inp_how_Much, "42.50");
		click(howMuch, R.id.btn_How_Much);
		Activity creditCard = AppRun.next(howMuch);
		// This card number is refused by the card screen; the number accepted next differs only in
		// its last digit.
		type(creditCard, R.id.inp_Credit_Card_Number, "4111111111111112");
		type(creditCard, R.id.inp_Exp_Date_Month, "8");
		type(creditCard, R.id.inp_Exp_Date_Year, "2030");
		type(creditCard, R.id.inp_Security_Code, "123");
		type(creditCard, R.id.inp_Last_Name, "Lee");
		click(creditCard, R.id.btn_CC_Save);
		assertEquals("Please enter a valid credit card number.", alert());
		Activity review = billing(card(creditCard, "4111111111111111"), "once@x.test", "May visit");
		assertTrue(page(review, R.id.billPayReview).contains("$42.50"));
		String shown = submit(review, R.id.btnLeft);
		// With payments unpaid, ProcessPayment is still sent, but the page reports the payment as
		// not processed.
		assertTrue(shown, shown.contains("Payment Results") && shown.contains("Your payment has not been processed."));
		JSONObject p = sent("ProcessPayment");
		// Amount is sent as typed, with payment type single, expiry in MM/YYYY form and the notes
		// as comments.
		assertEquals("42.50 single 08/2030 123 May visit", p.optString("Amount") + " " + p.optString("PaymentType") + " "
				+ p.optString("ExpDate") + " " + p.optString("CardCode") + " " + p.optString("Comments"));

		// Another practice, with Quick Pay and plans: One Time Payment from its menu, and the charge goes through.
		PracticeServer.setPaymentsPaid(true);
		AppRun.register("demo", "once@x.test");
		Activity menu = payFromHome();
		assertEquals("[One Time Payment, Setup Quick Pay, Setup Payment Plan]", menu(menu).toString());
		howMuch = choose(menu, "One Time Payment");
		// "$1,200" is accepted and sent as "1200", as asserted below.
		type(howMuch, R.id.inp_how_Much, "$1,200");
		click(howMuch, R.id.btn_How_Much);
		review = billing(card(AppRun.next(howMuch), "5555555555554444"), "once@x.test", "");
		assertTrue(page(review, R.id.billPayReview).contains("************4444"));
		shown = submit(review, R.id.btnLeft);
		// On success the page ends with the transaction number: TX1 followed by five digits.
		assertTrue(shown, shown.contains("Payment Successful") && shown.matches("(?s).*Your payment has been processed.*<br>Transaction #: TX1\\d{5}"));
		assertEquals("1200", sent("ProcessPayment").optString("Amount"));
		// On a device that writes decimals with a comma, the amount offered again is still 1200.
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			howMuch = choose(payFromHome(), "One Time Payment");
			assertEquals("1,200.00", ((EditText) howMuch.findViewById(R.id.inp_how_Much)).getText().toString());
		} finally {
			java.util.Locale.setDefault(locale);
		}
		// Exactly two ProcessPayment calls were made across both practices; the refused amount and
		// card sent nothing.
		assertEquals("[ProcessPayment, ProcessPayment]", calls(before).toString());
	}

	/** Enters the PIN on QuickPin and returns the screen it opens. */
	static Activity pin(Activity quickPin, String pin) {
		type(quickPin, R.id.inp_pin, pin);
		click(quickPin, R.id.btn_quick_pin_next);
		return AppRun.next(quickPin);
	}

	/** Opens a Start screen (QuickPayStart, PlanPayStart) of the menu and presses Begin. */
	static Activity begin(String entry) {
		Activity start = choose(payFromHome(), entry);
		click(start, R.id.btnLeft);
		return AppRun.next(start);
	}

	@Test
	public void quickPaySetUpPaidRestoredAndReset() {
		int before = AppRun.server().paymentCalls().size();
		AppRun.register("demo", "quick@x.test");
		Activity quickPin = begin("Setup Quick Pay");
		// PIN 0000 is refused with an alert before any call.
		type(quickPin, R.id.inp_pin, "0000");
		click(quickPin, R.id.btn_quick_pin_next);
		assertEquals("Please enter a pin other than 0000.", alert());
		Activity review = billing(card(pin(quickPin, "1234"), "5555555555554444"), "quick@x.test", "");
		assertTrue(page(review, R.id.billPayReview).contains("<b>Exp. Date</b>: 08/2030"));
		String shown = submit(review, R.id.btnLeft);
		assertTrue(shown, shown.contains("Card Saved!"));
		// SaveCardInfo carries the expiry as year-month and the PIN as UserPass.
		assertEquals("2030-08 1234", sent("SaveCardInfo").optString("ExpDate") + " " + sent("SaveCardInfo").optString("UserPass"));

		// Pay with the saved card: a wrong PIN is refused on the phone.
		quickPin = choose(payFromHome(), "Quick Pay");
		type(quickPin, R.id.inp_pin, "9999");
		click(quickPin, R.id.btn_quick_pin_next);
		// A wrong PIN is refused on the phone; the final call list shows no verification call for
		// it.
		assertEquals("You have entered the incorrect pin.", alert());
		Activity howMuch = pin(quickPin, "1234");
		type(howMuch, R.id.inp_how_Much, "30");
		click(howMuch, R.id.btn_How_Much);
		Activity comment = AppRun.next(howMuch);
		type(comment, R.id.inp_Payment_Notes, "for the cleaning");
		// Drained first, so fromApp finds only the Review screen that PaymentService starts after
		// this click.
		drainStarted();
		click(comment, R.id.btn_Billing_Next);
		// Skips the screen the comment screen starts; the Review screen is reached through the
		// application context.
		AppRun.next(comment);
		review = fromApp(Review.class);
		String page = page(review, R.id.billPayReview);
		assertTrue(page, page.contains("$30") && page.contains("************4444") && page.contains("for the cleaning"));
		PracticeServer.setPaymentsPaid(true);
		shown = submit(review, R.id.btnLeft);
		assertTrue(shown, shown.matches("(?s).*Your payment has been processed.*<br>Transaction #: TX1\\d{5}"));
		JSONObject p = sent("ProcessPayment");
		// The stored card is sent masked apart from its last four digits, with type quickpay and
		// no CardCode field.
		assertEquals("XXXXXXXXXXXX4444 30 for the cleaning quickpay false", p.optString("CardNumber") + " " + p.optString("Amount") + " "
				+ p.optString("Comments") + " " + p.optString("PaymentType") + " " + p.has("CardCode"));

		// A new phone: the card is restored by e-mail and PIN; a wrong PIN is refused by the server.
		RuntimeEnvironment.getApplication().deleteDatabase("dental.db");
		AppRun.register("demo", "quick@x.test");
		quickPin = begin("Setup Quick Pay");
		click(quickPin, R.id.btn_quick_pin_reset);
		Activity verify = AppRun.next(quickPin);
		type(verify, R.id.inpVerifyPinEmail, "quick@x.test");
		type(verify, R.id.inpVerifyPin, "4321");
		// A wrong PIN is sent to the server with VerifyExistingPin, and the server refuses it.
		assertTrue(submit(verify, R.id.btnVerifyNext).contains("Your information could not be validated."));
		type(verify, R.id.inpVerifyPin, "1234");
		assertTrue(submit(verify, R.id.btnVerifyNext).contains("Your information was successfully validated and saved."));

		// Reset: the card is removed from the server.
		quickPin = choose(payFromHome(), "Quick Pay");
		// Resetting from Quick Pay first asks for confirmation, which alert() accepts; the
		// processing screen then runs ResetInfo.
		click(quickPin, R.id.btn_quick_pin_reset);
		alert();
		shown = done(quickPin);
		assertTrue(shown, shown.contains("Account Reset Results") && shown.contains("Your payment information has been removed from our system."));
		// After the reset the menu offers the setup entries again.
		assertEquals("[One Time Payment, Setup Quick Pay, Setup Payment Plan]", menu(payFromHome()).toString());
		assertEquals("[SaveCardInfo, GetCardInfo, ProcessPayment, VerifyExistingPin, VerifyExistingPin, ResetInfo]", calls(before).toString());
	}

	@Test
	public void paymentPlanSetUpViewedAndCancelled() {
		int before = AppRun.server().paymentCalls().size();
		AppRun.register("demo", "plan@x.test");
		String shown = "";
		// declined first: no plan is offered to view; then paid
		for (boolean paid : new boolean[] { false, true }) {
			PracticeServer.setPaymentsPaid(paid);
			Activity plan = pin(begin("Setup Payment Plan"), "2468");
			type(plan, R.id.inp_how_Much, "75.50");
			// This button sets a monthly amount of 100, sent as "100.0". A total of 75.50 is then
			// below the monthly amount and is refused.
			click(plan, R.id.btn_amount_to_pay_100);
			click(plan, R.id.btn_how_much_plan_next);
			assertEquals("You must enter an amount greater than the monthly amount.", alert());
			type(plan, R.id.inp_how_Much, "1250.50");
			// 1250.50 at 100 a month is 12.505 payments, shown rounded up to 13.
			assertEquals("13", ((TextView) plan.findViewById(R.id.total_payments)).getText().toString());
			click(plan, R.id.btn_how_much_plan_next);
			Activity review = billing(card(AppRun.next(plan), "4111111111111111"), "plan@x.test", "");
			assertTrue(page(review, R.id.billPayReview).contains("<b>Total Payments:</b> 13"));
			shown = submit(review, R.id.btnLeft);
			// The third menu entry becomes "View Payment Plan" only after a paid plan; after the
			// declined one it stays "Setup Payment Plan".
			assertEquals(paid ? "View Payment Plan" : "Setup Payment Plan", menu(payFromHome()).get(2));
		}
		assertTrue(shown, shown.contains("Your payment plan has been processed."));
		JSONObject p = sent("ProcessPayment");
		// The plan call carries the monthly amount, the month count, the year-month expiry, type
		// planpay and the PIN.
		assertEquals("100.0 13 2030-08 planpay 2468", p.optString("Amount") + " " + p.optString("Months") + " " + p.optString("ExpDate") + " "
				+ p.optString("PaymentType") + " " + p.optString("UserPass"));

		// View the plan, then cancel it twice: the second time the server has none to cancel.
		Activity quickPin = choose(payFromHome(), "View Payment Plan");
		// Drained so that the Review screen started after the PIN is the one found.
		drainStarted();
		pin(quickPin, "2468");
		Activity review = fromApp(Review.class);
		String page = page(review, R.id.billPayReview);
		// The server reports the plan as active with one payment fewer than the total, here 12.
		assertTrue(page, page.contains("Active") && page.contains("<b>Remaining Payments:</b> 12"));
		click(review, R.id.btnLeft);
		alert();
		shown = done(review);
		assertTrue(shown, shown.contains("Payment Plan Canceled"));
		// The second cancel finds no plan on the server and reports failure, though both calls are
		// made.
		click(review, R.id.btnLeft);
		alert();
		shown = done(review);
		assertTrue(shown, shown.contains("Failed to Cancel Plan"));
		assertEquals("[ProcessPayment, ProcessPayment, GetPlanInfo, CancelPlan, CancelPlan]", calls(before).toString());
	}

	// --- the rules they rest on ---

	@Test
	public void cardTypeAndLuhnCheck() {
		CreditCardValidator ccv = new CreditCardValidator();
		String types = "";
		// The type and length come from the number. "9999" matches no type and gives na with
		// length 0.
		for (String n : new String[] { "4111111111111111", "5555555555554444", "378282246310005", "6011111111111117", "9999" }) {
			ccv.processCardNumber(n);
			types += ccv.getCardType() + ccv.getCardLength() + " ";
		}
		assertEquals("visa16 mastercard16 amex15 discover16 na0 ", types);
		// The Luhn check passes the given number and fails it with the last digit raised by one.
		assertTrue(CreditCardValidator.luhnTest("378282246310005") && !CreditCardValidator.luhnTest("378282246310006"));
		// For amex, a three-digit security code is refused and a four-digit one passes with an
		// empty message.
		assertEquals("Please enter a valid security code.", ccv.finalCreditCardValidation("amex", "378282246310005", "08", "30", "123", 4, "Ann", "Lee"));
		assertEquals("", ccv.finalCreditCardValidation("amex", "378282246310005", "08", "30", "1234", 4, "Ann", "Lee"));
	}

	/** The card screen opened without a billing item starts from the stored one, saves the names into it and goes on to Billing. */
	@Test
	public void cardScreenWithoutBillingItem() {
		AppRun.register("demo", "nobill@x.test");
		com.zentarel.dental.data.BillingDB bdb = new com.zentarel.dental.data.BillingDB(RuntimeEnvironment.getApplication());
		bdb.open();
		com.zentarel.dental.items.BillingItem stored = bdb.getBilling();
		// The stored billing item gets an e-mail first, so the test can show it survives the card
		// screen.
		stored.email = "nobill@x.test";
		bdb.saveBilling(stored);
		// Only a processType is passed and no billing item, so the card screen works from the
		// stored one.
		Intent i = new Intent().putExtra("processType", RuntimeEnvironment.getApplication().getString(R.string.PAY_SUBMIT_PAYMENT));
		assertEquals(Billing.class, card(AppRun.start(CreditCard.class, i), "4111111111111111").getClass());
		// the names typed are saved into the stored item, which keeps what it held
		stored = bdb.getBilling();
		bdb.close();
		// The last name typed is written into the stored item, and its e-mail is kept.
		assertEquals("Lee nobill@x.test", stored.lastName + " " + stored.email);
	}

	/** With the server unreachable, nothing is reported as saved or processed. */
	@Test
	public void failedRequestIsNotReportedAsDone() throws Exception {
		AppRun.register("demo", "down@x.test");
		com.zentarel.dental.items.BillingItem item = new com.zentarel.dental.items.BillingItem();
		item.email = "down@x.test";
		item.pin = 1357;
		item.paymentType = "planpay";
		android.os.Bundle b = new android.os.Bundle();
		b.putSerializable("billingItemBundle", item);
		// With the server stopped, each of the three process types has to write a failure result;
		// the finally block starts the server again.
		PracticeServer.stop();
		try {
			for (int type : new int[] { R.string.PAY_SUBMIT_SAVE_CARD, R.string.PAY_SUBMIT_PLAN_PAYMENT, R.string.PAY_REQUEST_PLAN_PAYMENT }) {
				// The result file in the app's "info" directory is deleted before each run, so a
				// file left by an earlier run cannot pass the check.
				java.io.File result = new java.io.File(RuntimeEnvironment.getApplication().getDir("info", android.content.Context.MODE_PRIVATE), "paymentsuccess.txt");
				result.delete();
				AppRun.resetSettings();
				Intent i = new Intent();
				i.putExtra("processType", RuntimeEnvironment.getApplication().getString(type));
				i.putExtra("paymentType", "quickpay");
				i.putExtra("creditCardNumber", "4111111111111111");
				i.putExtra("expirationDate", "08/2030");
				i.putExtra("securityCode", "123");
				i.putExtra("billingItem", b);
				// The file is read right after go returns, so go must have written it by then.
				new PaymentService().go(i);
				String text = new String(java.nio.file.Files.readAllBytes(result.toPath()));
				// Each result has to begin with "false", meaning nothing is reported as saved or
				// processed.
				assertTrue(text, text.startsWith("false"));
			}
		} finally {
			PracticeServer.start();
		}
	}
}
