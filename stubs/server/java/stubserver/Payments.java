// Stand-in for the practice's server (which can't be had): the Payments/* calls of the secure base.
// Charges are declined unless a test calls PracticeServer.setPaymentsPaid(true); stored cards, PINs
// and payment plans are kept for real, per practice (found by ClientID) and e-mail.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

final class Payments {

	/** What is on file for one practice and e-mail. */
	private static final class Account {
		int pin;
		JSONObject card;
		JSONObject plan;
	}

	private final Practices practices;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private int transactions = 0;

	Payments(Practices practices) {
		this.practices = practices;
	}

	/** The record key (practice key + e-mail), or null when ClientID names no practice. */
	private String id(JSONObject p) {
		Practices.Practice practice = practices.byClientId(p.optInt("ClientID", 0));
		return practice == null ? null : practice.key() + "|" + Practices.email(p.optString("Email"));
	}

	/** The account when the PIN matches, else null. */
	private Account account(JSONObject p) {
		String id = id(p);
		Account a = id == null ? null : accounts.get(id);
		return a != null && a.pin == p.optInt("UserPass", Integer.MIN_VALUE) ? a : null;
	}

	/** A refusal: Data "" and ResponseText, so that no caller takes it for a Data object. */
	private static JSONObject refuse(String message) throws JSONException {
		return PracticeServer.envelope(false, message).put("Data", "").put("ResponseText", message);
	}

	JSONObject processPayment(JSONObject p, boolean paid) throws JSONException {
		boolean plan = p.has("Months") || p.optString("PaymentType").equals("planpay");
		boolean quick = !plan && !p.has("CardCode");
		String id = id(p);
		if (id == null) {
			return refuse("DECLINED:Practice not found.");
		}
		if (!paid) {
			return refuse("DECLINED:The charge was declined.");
		}
		Account a = accounts.get(id);
		if (quick && (account(p) == null || a.card == null)) {
			return refuse("DECLINED:No card on file for this e-mail and PIN.");
		}
		if (plan && a != null && a.pin != p.optInt("UserPass")) {
			return refuse("DECLINED:A different PIN is on file for this e-mail.");
		}
		String tx = "TX" + (100001 + transactions++);
		if (!plan) {
			return PracticeServer.envelope(true, "SUCCESS:Approved").put("Data", tx);
		}
		if (a == null) {
			a = new Account();
			a.pin = p.optInt("UserPass");
			accounts.put(id, a);
		}
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		Calendar end = Calendar.getInstance();
		int months = Math.max(1, p.optInt("Months", 1));
		end.add(Calendar.MONTH, months - 1);
		JSONObject first = new JSONObject().put("Amount", p.optString("Amount")).put("PaymentNumber", 1).put("Success", "1")
				.put("TransactionTime", new SimpleDateFormat("MM/dd/yyyy h:mm a").format(Calendar.getInstance().getTime()));
		a.plan = new JSONObject().put("Status", "Active").put("StartDate", day.format(Calendar.getInstance().getTime()))
				.put("EndDate", day.format(end.getTime())).put("Payments", months).put("Amount", p.optString("Amount"))
				.put("History", new JSONArray().put(first));
		return PracticeServer.envelope(true, "").put("Data", tx);
	}

	JSONObject saveCardInfo(JSONObject p) throws JSONException {
		String id = id(p);
		if (id == null) {
			return refuse("Practice not found.");
		}
		Account a = accounts.get(id);
		if (a != null && a.pin != p.optInt("UserPass", Integer.MIN_VALUE)) {
			return refuse("A different PIN is already on file for this e-mail.");
		}
		if (!luhn(p.optString("CardNumber"))) {
			return refuse("The card number is not valid.");
		}
		if (a == null) {
			a = new Account();
			a.pin = p.optInt("UserPass");
			accounts.put(id, a);
		}
		a.card = new JSONObject().put("CardNumber", p.optString("CardNumber")).put("CardExp", p.optString("ExpDate"))
				.put("FirstName", p.optString("FirstName")).put("LastName", p.optString("LastName"))
				.put("Address", p.optString("Address")).put("Zip", p.optString("Zip")).put("Phone", p.optString("Phone"));
		return PracticeServer.envelope(true, "").put("Data", "");
	}

	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** The stored card, its number masked to the last four digits. */
	JSONObject getCardInfo(JSONObject p) throws JSONException {
		Account a = account(p);
		if (a == null || a.card == null) {
			return refuse("No card on file for this e-mail and PIN.");
		}
		JSONObject card = new JSONObject(a.card.toString());
		String n = card.getString("CardNumber");
		card.put("CardNumber", "X".repeat(n.length() - 4) + n.substring(n.length() - 4));
		return PracticeServer.envelope(true, "").put("Data", card);
	}

	JSONObject verifyExistingPin(JSONObject p) throws JSONException {
		Account a = account(p);
		if (a == null || (a.card == null && a.plan == null)) {
			return refuse("The e-mail and PIN do not match our records.");
		}
		return PracticeServer.envelope(true, "").put("Data",
				new JSONObject().put("planPay", a.plan == null ? "0" : "1").put("quickPay", a.card == null ? "0" : "1"));
	}

	JSONObject getPlanInfo(JSONObject p) throws JSONException {
		Account a = account(p);
		if (a == null || a.plan == null) {
			return refuse("No payment plan on file for this e-mail and PIN.");
		}
		return PracticeServer.envelope(true, "").put("Data", a.plan);
	}

	/**
	 * Forgotten PIN: removes the card and plan of the e-mail whatever PIN is sent. Exists is 1 when
	 * there was one; Deleted is 1 when one was removed.
	 */
	JSONObject resetInfo(JSONObject p) throws JSONException {
		String id = id(p);
		if (id == null) {
			return refuse("Practice not found.");
		}
		Account a = accounts.remove(id);
		int card = a != null && a.card != null ? 1 : 0;
		int plan = a != null && a.plan != null ? 1 : 0;
		return PracticeServer.envelope(true, "").put("Data", new JSONObject()
				.put("PaymentExists", card).put("PlanExists", plan).put("PaymentDeleted", card).put("PlanDeleted", plan));
	}

	JSONObject cancelPlan(JSONObject p) throws JSONException {
		Account a = account(p);
		if (a == null || a.plan == null) {
			return PracticeServer.envelope(false, "No payment plan on file for this e-mail and PIN.").put("Data", "0");
		}
		a.plan = null;
		return PracticeServer.envelope(true, "").put("Data", "1");
	}
}
