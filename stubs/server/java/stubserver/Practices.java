// Stand-in for the practice's server (which can't be had): the practices' records from
// stubs/server/data/practices.json, and the calls answered from them (Clients/GetInformation,
// Emails/SendEmail rewards, Rewards/*), with the patient ids and reward balances it keeps.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Practices {

	/** The lists of a GetInformation reply, in the app's order, and the version name of each. */
	static final String[] LISTS = { "ClientInfo", "ContactList", "FacebookList", "FeedbackList", "LocationList",
			"EducationList", "LinkList", "DoctorList", "SpecialList", "SocialList", "MenuList", "FormList", "ContentList",
			"EmailList", "PainTypeList", "TreatmentList", "NoteTypeList", "TreatmentNoteList", "QuickFillList",
			"PushSpecialList" };
	static final String[] VERSIONS = { "client", "contact", "facebook", "feedback", "location", "education", "links",
			"doctor", "special", "social", "menu", "form", "content", "email", "pain_type", "treatment", "note_type",
			"treatment_note", "quickfill", "push_special" };
	/** Lists whose elements carry the image triple ImageName/ImageExt/ImageUrl. */
	private static final String[] IMAGE_LISTS = { "ContactList", "LocationList", "EducationList", "LinkList",
			"DoctorList", "SpecialList", "SocialList", "MenuList" };
	/** Lists that are left out rather than sent empty when a practice has none (FormList must never be []). */
	private static final List<String> OMIT_WHEN_ABSENT = List.of("ClientInfo", "FormList", "QuickFillList", "PushSpecialList");

	record Practice(String key, JSONObject data) {
		int clientId() {
			return data.optJSONObject("ClientInfo").optInt("ClientID");
		}

		JSONObject rewards() {
			JSONObject r = data.optJSONObject("RewardSettings");
			return r == null ? new JSONObject() : r;
		}
	}

	private final Map<String, Practice> practices = new LinkedHashMap<String, Practice>();
	private final Map<String, List<String>> groups = new HashMap<String, List<String>>();
	private final Map<String, Integer> patientIds = new HashMap<String, Integer>();
	private final Map<String, Integer> balances = new HashMap<String, Integer>();

	Practices(File dataFile, String base, File filesDir) throws IOException, JSONException {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
		JSONObject doc = new JSONObject(text);
		JSONObject list = doc.getJSONObject("Practices");
		for (Iterator<String> it = list.keys(); it.hasNext();) {
			String key = it.next();
			practices.put(key.toLowerCase(Locale.ROOT), new Practice(key, list.getJSONObject(key)));
		}
		JSONObject g = doc.optJSONObject("Groups");
		for (Iterator<String> it = g == null ? new ArrayList<String>().iterator() : g.keys(); it.hasNext();) {
			String key = it.next();
			List<String> members = new ArrayList<String>();
			JSONArray arr = g.getJSONArray(key);
			for (int i = 0; i < arr.length(); i++) {
				members.add(arr.getString(i).toLowerCase(Locale.ROOT));
			}
			groups.put(key.toLowerCase(Locale.ROOT), members);
		}
		checkImages(base, filesDir);
	}

	/** Fails at start when an element lacks its image triple or names an image that is not served. */
	private void checkImages(String base, File filesDir) throws JSONException {
		for (Practice p : practices.values()) {
			JSONObject c = p.data.getJSONObject("ClientInfo");
			checkImage(p.key + " ClientInfo", c.getString("LogoUrl"), c.getString("LogoName"), c.getString("LogoExt"), base, filesDir);
			checkImage(p.key + " ClientInfo home", c.getString("LogoUrl"), "home", c.getString("HomeExt"), base, filesDir);
			for (String name : IMAGE_LISTS) {
				JSONArray arr = p.data.optJSONArray(name);
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					checkImage(p.key + " " + name + "[" + i + "]", o.getString("ImageUrl"), o.getString("ImageName"),
							o.getString("ImageExt"), base, filesDir);
				}
			}
			JSONArray catalog = p.rewards().optJSONArray("Catalog");
			for (int i = 0; catalog != null && i < catalog.length(); i++) {
				String url = catalog.getJSONObject(i).getString("img_url");
				checkImage(p.key + " Catalog[" + i + "]", url.substring(0, url.lastIndexOf('/')), url.substring(url.lastIndexOf('/') + 1), "", base, filesDir);
			}
		}
	}

	private static void checkImage(String where, String url, String name, String ext, String base, File filesDir) {
		if (ext.equals("") && !name.contains(".")) {
			return;
		}
		String prefix = base + "/files";
		if (!url.startsWith(prefix) || !new File(filesDir, url.substring(prefix.length()) + "/" + name + ext).isFile()) {
			throw new IllegalStateException(where + ": image " + url + "/" + name + ext + " is not under stubs/server/files");
		}
	}

	/** The practices a key names: one, the members of a group, or none. */
	List<Practice> find(String key) {
		String k = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
		List<Practice> found = new ArrayList<Practice>();
		if (practices.containsKey(k)) {
			found.add(practices.get(k));
		} else if (groups.containsKey(k)) {
			for (String member : groups.get(k)) {
				found.add(practices.get(member));
			}
		}
		return found;
	}

	Practice byClientId(int clientId) {
		for (Practice p : practices.values()) {
			if (p.clientId() == clientId) {
				return p;
			}
		}
		return null;
	}

	static String email(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	JSONObject getInformation(JSONObject param) throws JSONException {
		String key = param.optString("Key", "");
		int clientId = param.optInt("ClientID", 0);
		List<Practice> found = find(key);
		if (found.isEmpty()) {
			return PracticeServer.envelope(false, "Dentist not found.");
		}
		Practice practice = found.size() == 1 ? found.get(0) : null;
		for (Practice p : found) {
			if (clientId != 0 && p.clientId() == clientId) {
				practice = p;
			}
		}
		if (practice == null) {
			JSONArray clients = new JSONArray();
			for (Practice p : found) {
				clients.put(p.data.getJSONObject("ClientInfo"));
			}
			return PracticeServer.envelope(true, "select").put("Data", clients);
		}
		JSONObject user = param.optJSONObject("User");
		String email = email(user == null ? "" : user.optString("Email"));
		JSONObject have = param.optJSONObject("Versions");
		if (have == null) {
			have = new JSONObject();
		}
		JSONObject data = new JSONObject();
		JSONObject versions = new JSONObject();
		JSONObject ownVersions = practice.data.optJSONObject("Versions");
		for (int i = 0; i < LISTS.length; i++) {
			String version = ownVersions != null && ownVersions.has(VERSIONS[i]) ? ownVersions.getString(VERSIONS[i])
					: practice.key + "." + practice.data.optString("DataVersion", "1");
			versions.put(VERSIONS[i], version);
			Object list = practice.data.opt(LISTS[i]);
			if (list == null && OMIT_WHEN_ABSENT.contains(LISTS[i])) {
				continue;
			}
			if (!version.equals(have.optString(VERSIONS[i], ""))) {
				data.put(LISTS[i], list == null ? new JSONArray() : list);
			}
		}
		data.put("Rewards", balance(key, email));
		data.put("RewardsEnabled", practice.rewards().optInt("RewardsEnabled", 0));
		data.put("Versions", versions);
		data.put("PatientID", patientId(practice, email));
		return PracticeServer.envelope(true, "").put("Data", data);
	}

	private int patientId(Practice p, String email) {
		String id = p.key + "|" + email;
		Integer known = patientIds.get(id);
		if (known == null) {
			known = 1001 + patientIds.size();
			patientIds.put(id, known);
		}
		return known;
	}

	/** Reward balance per practice key (as the app sends it) and e-mail, first taken from the data. */
	private int balance(String key, String email) {
		String id = key.trim().toLowerCase(Locale.ROOT) + "|" + email;
		Integer b = balances.get(id);
		if (b == null) {
			List<Practice> found = find(key);
			JSONObject r = found.isEmpty() ? new JSONObject() : found.get(0).rewards();
			JSONObject seeded = r.optJSONObject("Points");
			b = seeded != null && seeded.has(email) ? seeded.optInt(email) : r.optInt("StartPoints", 0);
			balances.put(id, b);
		}
		return b;
	}

	private JSONObject rewardsOf(String key) {
		List<Practice> found = find(key);
		return found.isEmpty() ? new JSONObject() : found.get(0).rewards();
	}

	/** Referrals (type 0) and appointment requests (type 3) earn points; other mails answer Data {}. */
	JSONObject sendEmail(JSONObject param) throws JSONException {
		int type = param.optInt("EmailType", 2);
		if (type != 0 && type != 3) {
			return PracticeServer.envelope(true, "").put("Data", new JSONObject());
		}
		String key = param.optString("Key", "");
		String email = email(param.optString("FromEmail"));
		JSONObject r = rewardsOf(key);
		int award = r.optInt("RewardsEnabled", 0) == 1 ? r.optInt(type == 0 ? "ReferralPoints" : "AppointmentPoints", 0) : 0;
		int balance = balance(key, email) + award;
		balances.put(key.trim().toLowerCase(Locale.ROOT) + "|" + email, balance);
		return PracticeServer.envelope(true, "").put("Data", new JSONObject().put("PointsAwarded", award).put("PointBalance", balance));
	}

	JSONObject getPoints(JSONObject param) throws JSONException {
		String key = param.optString("practice_key", "");
		if (find(key).isEmpty()) {
			return PracticeServer.envelope(false, "Dentist not found.");
		}
		return PracticeServer.envelope(true, "").put("Data", balance(key, email(param.optString("email"))));
	}

	JSONObject getCatalog(JSONObject param) throws JSONException {
		String key = param.optString("practice_key", "");
		if (find(key).isEmpty()) {
			return PracticeServer.envelope(false, "Dentist not found.");
		}
		JSONObject r = rewardsOf(key);
		JSONArray catalog = r.optInt("RewardsEnabled", 0) == 1 ? r.optJSONArray("Catalog") : null;
		return PracticeServer.envelope(true, "").put("Data", catalog == null ? new JSONArray() : catalog);
	}

	JSONObject redeemPoints(JSONObject param) throws JSONException {
		String key = param.optString("practice_key", "");
		String email = email(param.optString("email"));
		JSONObject r = rewardsOf(key);
		JSONArray catalog = r.optInt("RewardsEnabled", 0) == 1 ? r.optJSONArray("Catalog") : null;
		JSONObject item = null;
		for (int i = 0; catalog != null && i < catalog.length(); i++) {
			if (catalog.getJSONObject(i).getInt("catalog_id") == param.optInt("catalog_id", -1)) {
				item = catalog.getJSONObject(i);
			}
		}
		if (item == null) {
			return PracticeServer.envelope(false, "This reward is not in the catalogue.");
		}
		int balance = balance(key, email);
		if (balance < item.getInt("points")) {
			return PracticeServer.envelope(false, "Not enough points.").put("Data", balance);
		}
		balance -= item.getInt("points");
		balances.put(key.trim().toLowerCase(Locale.ROOT) + "|" + email, balance);
		return PracticeServer.envelope(true, "").put("Data", balance);
	}
}
