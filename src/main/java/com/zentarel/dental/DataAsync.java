/*
 * Runs one sync pass with the server. It reads the local version stamps and the stored account,
 * posts them through JSONClient as a "Clients"/"GetInformation" packet, and writes whatever the
 * reply carries into the local database helpers and app-private folders. The reply's Message picks
 * one of three paths: a marker file when no dentist matches, a list of candidate clients for the
 * user to pick from, or a full data set. In the full data set, each list present replaces its
 * table and its image folder. An InfoDB setting named "processing" guards the pass, so a call made
 * while it is above zero does nothing. Each DB helper is opened just before its work and closed
 * right after.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.BillingDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.data.UpdateDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.BillingItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.EmailHelper;
import com.zentarel.dental.items.RewardHandler;
import com.zentarel.dental.items.VersionItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the application context and exposes go(Intent) as the entry point for a sync pass; the
 * shown code never assigns clientsReturned.
 */
public class DataAsync {

	/**
	 * Taken once in the constructor from DentalAnywhereApplication; every DB helper, resource
	 * lookup and getDir call in the pass goes through it.
	 */
	private Context ctx;
	String regid;

	public DataAsync() {
		ctx = DentalAnywhereApplication.getAppContext();
	}

	private final String tag = DataAsync.class.getSimpleName();

	public JSONArray clientsReturned = null;

	/**
	 * Returns the private preferences file named after the MobileDentist class, resolved through
	 * the field ctx.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return ctx.getSharedPreferences(MobileDentist.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Reads the installed package's versionCode and wraps NameNotFoundException in an unchecked
	 * exception, so callers need no throws clause.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Reads these Intent extras: "version" (string array limiting which stored version stamps are
	 * sent; null sends all of them), "clientID" (int, default 0), and the booleans
	 * "agreementChecked" and "sendSignupEmail".
	 */
	protected void go(Intent intent) {

		InfoDB idb = new InfoDB(ctx);
		idb.open();
		// The guard value is read in its own open/close, so InfoDB is not held open during the
		// network call that follows.
		int processing = idb.getSetting("processing");
		idb.close();

		Log.d(tag, "processing: " + processing);

		// Only run when no update is already in progress
		if(processing<=0) {

			idb = new InfoDB(ctx);
			idb.open();
			// Marks the pass as running before any network work, so another call to go sees a
			// value above zero and skips.
			idb.setSetting("processing", 1);
			idb.close();

			ClientDB cdb = new ClientDB(ctx);
			cdb.open();

			// Each named version is looked up one by one; with no extra, the whole stored version
			// list from ClientDB is used instead.
			String[] versionValues = intent.getStringArrayExtra("version");
			ArrayList<VersionItem> versions = new ArrayList<VersionItem>();
			if(versionValues==null) {
				versions = cdb.getVersions();
			} else {
				for(int i = 0; i<versionValues.length; i++) {
					versions.add(cdb.getVersion(versionValues[i]));
				}
			}
			Log.d(tag, "versions: "+versions);
			cdb.close();

			AccountDB adb = new AccountDB(ctx);
			adb.open();
			AccountItem account = adb.getAccount();
			adb.close();

			// The Param object built below carries four keys: Versions, User, Key and ClientID.
			JSONObject packet = JSONClient.getPacket("Clients", "GetInformation");
			JSONObject p = new JSONObject();

			try {

				JSONObject vrObj = new JSONObject();
				// Maps each version name to its value, so stored items A and B give {A: valueA, B:
				// valueB}; a repeated name keeps the last value, because put overwrites.
				for(int i = 0; i<versions.size(); i++) {
					VersionItem item = versions.get(i);
					vrObj.put(item.getName(), item.getValue());
				}
				p.put("Versions", vrObj);

				JSONObject userInfo = new JSONObject();

				Log.d(tag, "ex external ID: "+account.getExternalID());
				Log.d(tag, "ex patient ID: "+account.getExternalID());
				Log.d(tag, "ex first name: "+account.getFirstName());
				Log.d(tag, "ex last name: "+account.getLastName());
				Log.d(tag, "ex email: "+account.getEmail());
				Log.d(tag, "ex phone: "+account.getPhone());
				Log.d(tag, "ex quickfill: "+account.getPushQuickfill());
				Log.d(tag, "ex specials: "+account.getPushSpecials());

				userInfo.put("PatientID", account.getExternalID());
				userInfo.put("FirstName", account.getFirstName());
				userInfo.put("LastName", account.getLastName());
				userInfo.put("Email", account.getEmail());
				userInfo.put("Phone", account.getPhone());
				userInfo.put("DeviceToken", account.getDeviceToken());
				userInfo.put("Quickfill", account.getPushQuickfill());
				userInfo.put("Specials", account.getPushSpecials());

				p.put("User", userInfo);
				String key = account.getKey();
				// A key of "#" or an empty key falls back to the first entry of
				// R.array.location_key, so the server always receives some location key.
				if(key.equals("#") || key.equals("")) {
					key = ctx.getResources().getStringArray(R.array.location_key)[0];
				}
				p.put("Key", key);


				// Defaults to 0 when the caller sent no "clientID" extra.
				int clientID = intent.getIntExtra("clientID", 0);
				p.put("ClientID", clientID);
				packet.put("Param", p);
				Log.d(tag, "sending to: "+p);

				JSONClient client = new JSONClient(ctx);
				JSONObject results = client.Com(packet);
				Log.d(tag, "results: "+results);

				// The reply must contain Message; getString throws JSONException when it is
				// missing, and the outer catch then logs it and ends the pass.
				String message = results.getString("Message");
				Log.d(tag, "Return message: "+results.getString("Message"));

				// When no dentist matches, an empty nodentist.txt is created in the private temp
				// folder and the pass returns; the file's presence is the signal, so it is created
				// only if absent.
				if((message!=null) && message.equals("Dentist not found.")) {
					File dir = ctx.getDir("temp", Context.MODE_PRIVATE);
					File f = new File(dir.getAbsolutePath()+"/nodentist.txt");
					if(!f.exists()) {
						f.createNewFile();
					}
					return;
				}
				else if((message.equals("select"))) {
					Util.deleteFilesInDir(ctx.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
					UpdateDB udb = new UpdateDB(ctx);
					udb.open();
					JSONArray dataArr = results.getJSONArray("Data");
					for(int i=0; i<dataArr.length(); i++) {
						JSONObject item = dataArr.getJSONObject(i);
						udb.updateClient(item, (i==0));

						final String logoName = item.getString("LogoName");
						final String logoExt = item.getString("LogoExt");
						final String logoUrl = item.getString("LogoUrl");

						if(!logoExt.equals("")) {
							Util.downloadAndSaveFile(logoUrl, logoName+":"+item.getInt("ClientID"), logoExt, ctx.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
						}

					}
					udb.close();

					Log.d(tag, "Found multiple clients");
					// Returns before versions, account or billing are touched, so the stored
					// version stamps stay as they were.
					return;

				} else {

					// Every list key below is optional. isNull is true for both a missing key and
					// a JSON null, so a list the server leaves out keeps its current table and
					// folder.
					UpdateDB udb = new UpdateDB(ctx);
					// Stays empty unless ClientInfo is present; an empty value makes the billing
					// step near the end do nothing.
					String cardTypesToSave = "";

					JSONObject data = results.getJSONObject("Data");

					if(intent.hasExtra("ClientID")) {
						intent.removeExtra("ClientID");
					}

					// The client row is written before its images. The logos folder is cleared
					// after the DB write and before the downloads, so old images never sit beside
					// new ones.
					if(!data.isNull("ClientInfo")) {
						JSONObject clientObj = data.getJSONObject("ClientInfo");

						udb.open();
						udb.updateClient(clientObj, true);
						udb.close();

						final String logoName = clientObj.getString("LogoName");
						final String logoExt = clientObj.getString("LogoExt");
						final String logoUrl = clientObj.getString("LogoUrl");
						final String homeExt = clientObj.getString("HomeExt");
						cardTypesToSave = clientObj.getString("Cards");

						Util.deleteFilesInDir(ctx.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());

						// An empty extension means the server has no image for this item, so
						// nothing is downloaded.
						if(!logoExt.equals("")) {
							Util.downloadAndSaveFile(logoUrl, logoName, logoExt, ctx.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
						}
						if(!homeExt.equals("")) {
							Util.downloadAndSaveFile(logoUrl, "home", homeExt, ctx.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
						}
					}

					// The list pattern used from here on: replace the table, wipe the matching
					// folder, then download each record's image when its ImageExt is non-empty,
					// passing name, extension and folder to Util.downloadAndSaveFile.
					if(!data.isNull("ContactList")) {
						JSONArray contacts = data.getJSONArray("ContactList");
						udb.open();
						udb.updateContacts(contacts);
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<contacts.length(); i++) {
							JSONObject contact = contacts.getJSONObject(i);

							String cName = contact.getString("ImageName");
							String cExt = contact.getString("ImageExt");
							String cUrl = contact.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					}

					// The Facebook and feedback lists only touch the database; they have no image
					// folder.
					if(!data.isNull("FacebookList")) {
						JSONArray records = data.getJSONArray("FacebookList");
						udb.open();
						udb.updateFacebook(records, "facebook");
						udb.close();
						Log.d(tag, "Facebook List being run");
					} 
					if(!data.isNull("FeedbackList")) {
						JSONArray feedback = data.getJSONArray("FeedbackList");
						udb.open();
						udb.updateFeedback(feedback, "feedback");
						udb.close();
						Log.d(tag, "Feedback List being run");
					} 
					if(!data.isNull("LocationList")) {
						JSONArray records = data.getJSONArray("LocationList");
						udb.open();
						udb.updateLocations(records);
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					} 
					// Education, doctor, special and social lists all go through updateSpecials;
					// the type string ("education", "doctor", "special", "social") tells their
					// rows apart, and each has its own image folder.
					if(!data.isNull("EducationList")) {
						JSONArray records = data.getJSONArray("EducationList");
						udb.open();
						udb.updateSpecials(records, "education");
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("education", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("education", Context.MODE_PRIVATE).getAbsolutePath());
							}

						}
					}
					if(!data.isNull("LinkList")) {
						JSONArray records = data.getJSONArray("LinkList");
						udb.open();
						udb.updateLinks(records, "links");
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("links", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("links", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					} 
					if(!data.isNull("DoctorList")) {
						JSONArray records = data.getJSONArray("DoctorList");
						udb.open();
						udb.updateSpecials(records, "doctor");
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					}
					if(!data.isNull("LocationList")) {
						JSONArray records = data.getJSONArray("LocationList");
						udb.open();
						udb.updateLocations(records);
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					} 
					if(!data.isNull("SpecialList")) {
						JSONArray records = data.getJSONArray("SpecialList");
						udb.open();
						udb.updateSpecials(records, "special");
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("specials", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("specials", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					}
					if(!data.isNull("SocialList")) {
						JSONArray records = data.getJSONArray("SocialList");
						udb.open();
						udb.updateSpecials(records, "social");
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("social", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("social", Context.MODE_PRIVATE).getAbsolutePath());
							}

						}
					}

					// Menu records follow the same pattern, except for the image name handled in
					// the loop.
					if(!data.isNull("MenuList")) {
						JSONArray records = data.getJSONArray("MenuList");
						udb.open();
						udb.updateMenu(records);
						udb.close();

						Log.d(tag, "MenuList JSONArray: "+records);

						Util.deleteFilesInDir(ctx.getDir("menu", Context.MODE_PRIVATE).getAbsolutePath());
						for(int i = 0; i<records.length(); i++) {
							JSONObject record = records.getJSONObject(i);

							String cName = record.getString("ImageName");
							// Menu items whose image is named "links" get the MenuID appended, so
							// MenuID 7 gives "links_7", and several link entries each keep their
							// own icon file.
							if(cName.equals("links")) {
								cName = cName+"_"+record.getString("MenuID");
							}

							String mName = record.getString("Name");

							Log.d(tag, "MenuListImageName: "+cName+" MenuListName: "+mName);

							String cExt = record.getString("ImageExt");
							String cUrl = record.getString("ImageUrl");

							if(!cExt.equals("")) {
								Util.downloadAndSaveFile(cUrl, cName, cExt, ctx.getDir("menu", Context.MODE_PRIVATE).getAbsolutePath());
							}
						}
					}

					// Points and the enabled flag go to RewardHandler under the account email.
					// RewardsEnabled must also be present, because getInt throws on a missing key,
					// and the enabled flag is true only for the value 1.
					if(!data.isNull("Rewards")) {
						int reward_points = data.getInt("Rewards");
						RewardHandler rh = new RewardHandler(ctx);
						rh.setAccount(account.email);
						rh.setPoints(reward_points);
						rh.enableRewards(data.getInt("RewardsEnabled")==1);
					}

					// Forms are rebuilt from scratch. Both forms and formstmp are wiped, and the
					// forms/pages folder is created before any package is unpacked into it.
					if(!data.isNull("FormList")) {
						JSONArray formList = data.getJSONArray("FormList");
						udb.open();
						udb.updateForms(formList);
						udb.close();

						Util.deleteFilesInDir(ctx.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath());
						Util.deleteFilesInDir(ctx.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());

						final String pathFormsPages = ctx.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
						new File(pathFormsPages).mkdirs();

						JSONObject cd;
						String commonUrl = "";
						Log.d(tag, "formListSize: "+formList.length());
						for(int i = 0; i<formList.length(); i++) {
							cd = formList.getJSONObject(i);

							// Source is split at dots, so "intake.zip" gives name "intake" and
							// extension ".zip", while "a.b.zip" gives "a" and ".b". A Source with
							// no dot makes index 1 throw, the outer catch ends the pass, and later
							// steps are skipped.
							String[] fileNameArr = cd.getString("Source").split("\\.");
							Log.d(tag, "Source: "+cd.getString("Source"));
							Log.d(tag, "fileNameArrSize: "+fileNameArr.length);
							Log.d(tag, "fileNameArrText: "+fileNameArr[0]+" "+fileNameArr[1]);
							String cName = fileNameArr[0];
							String cExt = "."+fileNameArr[1];

							String packageName = cd.getString("Package");
							String packageUrl = cd.getString("PackageUrl")+"/"+packageName;
							commonUrl = cd.getString("PackageUrl");

							// Each form package is fetched from PackageUrl/Package into formstmp,
							// then unpacked into forms/pages only if the zip file now exists.
							Util.downloadAndSave(packageUrl, cName, cExt, ctx.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());

							final String tmpPath = ctx.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath();
							final String packagePath = ctx.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
							String zipFilename = tmpPath + "/" + cd.getString("Source");

							if(new File(zipFilename).exists()) {
								UnZip unZip = new UnZip(zipFilename, packagePath);
								unZip.unZipIt();
							}
						}
						// The shared bundle comes from commonUrl, which holds the last form's
						// PackageUrl; with an empty FormList it is still the empty string here.
						// The bundle unpacks into the forms root rather than pages.
						Util.downloadAndSave(commonUrl, "common", ".zip", ctx.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());
						String zipFilename = ctx.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath() + "/common.zip";
						String unzipLocation = ctx.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
						UnZip unZip = new UnZip(zipFilename, unzipLocation);
						unZip.unZipIt();

					}

					// The content, email, pain type, treatment, note type and treatment note lists
					// are database-only updates, with no files.
					if(!data.isNull("ContentList")) {
						JSONArray records = data.getJSONArray("ContentList");
						udb.open();
						udb.updateContent(records);
						udb.close();
					}

					if(!data.isNull("EmailList")) {
						udb.open();
						udb.updateEmails(data.getJSONArray("EmailList"));
						udb.close();
					}

					if(!data.isNull("PainTypeList")) {
						udb.open();
						udb.updatePainTypes(data.getJSONArray("PainTypeList"));
						udb.close();
					}

					if(!data.isNull("TreatmentList")) {
						udb.open();
						udb.updateTreatments(data.getJSONArray("TreatmentList"));
						udb.close();
					}

					if(!data.isNull("NoteTypeList")) {
						udb.open();
						udb.updateNoteTypes(data.getJSONArray("NoteTypeList"));
						udb.close();
					}

					if(!data.isNull("TreatmentNoteList")) {

						Log.d(tag, "notes: "+data.getJSONArray("TreatmentNoteList"));
						udb.open();
						udb.updateTreatmentNotes(data.getJSONArray("TreatmentNoteList"));
						udb.close();
					}

					// Versions is required, because getJSONObject throws when it is absent. It is
					// stored only after every list above, so a failure earlier leaves the old
					// stamps in place for the next pass.
					JSONObject newVersions = data.getJSONObject("Versions");

					// Stamps the local time of this update as a 12-hour clock with an AM/PM marker
					// and an hour without a leading zero.
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
					newVersions.put("local_update",formatter.format(new Date()));

					udb.open();
					udb.updateVersions(newVersions);
					udb.close();

					// One InfoDB connection serves both the quick-fill and the push-special loops,
					// and is closed after the second.
					idb = new InfoDB(ctx);
					idb.open();


					if((data.isNull("QuickFillList"))==false) {
						
						JSONArray quickFillList = data.getJSONArray("QuickFillList");
						
						Date curDate = new Date();
						
						// Each entry has its own try, so one malformed item is logged and skipped
						// while the rest are still stored. All entries share a single millisecond
						// timestamp taken before the loop.
						for(int k = 0; k<quickFillList.length(); k++) {
							try {					
								
								JSONObject item = quickFillList.getJSONObject(k);
								Log.d(tag, "QFID:"+item.getInt("QuickfillID"));
								
								idb.updateOrAddQuickFill(
										item.getInt("QuickfillID"), 
										item.getString("Message"), 
										curDate.getTime());
								
							}catch(JSONException ex) {
								Log.d(tag,ex.toString());
							}
						}
					}
					
					if((data.isNull("PushSpecialList"))==false) {
						
						JSONArray pushSpecialList = data.getJSONArray("PushSpecialList");
						
						Date curDate = new Date();
						
						for(int k = 0; k<pushSpecialList.length(); k++) {
							try {					
								
								JSONObject item = pushSpecialList.getJSONObject(k);								
								
								idb.updateOrAddPushMessage(
										item.getInt("SpecialID"), 
										item.getString("Message"), 
										curDate.getTime());
								
							}catch(JSONException ex) {
								Log.d(tag,ex.toString());
							}
						}
					}
					
					idb.close();

					cdb = new ClientDB(ctx);
					cdb.open();
					// The client is read back after updateClient, so its type reflects the data
					// just received.
					ClientItem cInfo = cdb.getClient();
					cdb.close();

					adb = new AccountDB(ctx);
					adb.open();

					// Age type is 2 for a pediatric client type and 1 for every other type.
					int ageType = 1;
					if(cInfo.getTypeID() == ClientItem.CLIENT_TYPE_PEDO) {
						ageType = 2;
					}

					// PatientID is required in the reply; without it, getInt throws and the
					// account is not updated.
					int patientID = data.getInt("PatientID");

					// Copies the stored account but marks the location as selected and replaces
					// the age type and patient ID with the new values.
					AccountItem valuesToSave = new AccountItem(
							account.getID(), 
							account.getName(), 
							account.getEmail(),
							account.getPhone(),
							account.getKey(),
							account.getAgreement(),
							true, //Set the location selected
							ageType,
							account.getLocationID(),
							account.getFirstName(),
							account.getLastName(),
							account.getDeviceToken(),
							patientID,
							account.getPushQuickfill(),
							account.getPushSpecials()
							);

					adb.updateAccount(valuesToSave);

					// Reloads the account so the agreement update below starts from the row just
					// saved, including locationSelected and ageType.
					account = adb.getAccount();

					boolean agreementChecked = intent.getBooleanExtra("agreementChecked", false);
					Log.d(tag, "agreement in dataservice: " + agreementChecked);

					// Sets the agreement flag only when the caller asked for it; otherwise the
					// stored flag is kept.
					if(agreementChecked) {		
						valuesToSave = new AccountItem(
								account.getID(), 
								account.getName(), 
								account.getEmail(),
								account.getPhone(),
								account.getKey(),
								true, //Set the agreement
								account.getLocationSelected(),
								account.getAgeType(),
								account.getLocationID(),
								account.getFirstName(),
								account.getLastName(),
								account.getDeviceToken(),
								patientID,
								account.getPushQuickfill(),
								account.getPushSpecials()
								);

						adb.updateAccount(valuesToSave);
					}
					adb.close();

					Log.d(tag, "cardTypesToSave string: "+cardTypesToSave);
					// Card types are saved into the existing billing row, or into a new
					// BillingItem when none exists yet.
					if(!cardTypesToSave.equals("")) {
						BillingDB bdb = new BillingDB(ctx);
						bdb.open();
						BillingItem bi = bdb.getBilling();
						if(bi==null)
							bi = new BillingItem();

						bi.cards = cardTypesToSave;
						bdb.saveBilling(bi);
						bdb.close();
					}

					// Builds the registration notice from the account's name, phone and email plus
					// localized labels, and sends it as a second "Emails"/"SendEmail" request; its
					// reply is not read.
					if(intent.getBooleanExtra("sendSignupEmail", false)) {
						JSONObject emailPacket = JSONClient.getPacket("Emails", "SendEmail");
						String body = account.getName()+" "+ctx.getResources().getString(R.string.has_registered_using_app)+"\n\n"+ctx.getResources().getString(R.string.phone_w_colon)+" "+account.getPhone()+"\n\n"+ctx.getResources().getString(R.string.email_w_colon)+" "+account.getEmail();
						EmailHelper email = new EmailHelper(EmailHelper.TYPE_PATIENT_REGISTRATION, account, body);

						adb = new AccountDB(ctx);
						adb.open();
						adb.getAccount();
						adb.close();

						Log.d(tag, "contact email: "+cInfo.getSupportEmail());

						emailPacket.put("Param", email.getJSON());

						client = new JSONClient(ctx);
						client.Com(emailPacket);
					}

					// Asks SQLite to release memory it does not need, after the many open/close
					// cycles above.
					SQLiteDatabase.releaseMemory();
				}

			} catch (Exception e) {
				Log.d(tag, "EXCEPTION WHILE UPDATING: "+e.getMessage());
			}


		}

	}

}
