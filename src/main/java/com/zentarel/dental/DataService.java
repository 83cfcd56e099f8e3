/*
 * Pulls a client's settings and content from a server on a worker thread, stores them in local
 * databases and private folders, then tells each bound listener it is done. Each intent reads a
 * "processing" setting from InfoDB and does work only when that value is zero or below, setting it
 * to 1 before any network call. It collects stored version entries and the one account, sends them
 * as a Clients/GetInformation request, and branches on the reply's Message: a "Dentist not found."
 * marker file, a "select" list of candidate clients, or a full update that walks each optional
 * list in Data. Binder calls and the worker thread share the listeners list, and both lock on it;
 * the notify loop runs after every intent, including skipped or failed ones.
 */
package com.zentarel.dental;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background intent service that requests the client information from the server, stores it
 * locally and notifies the bound listeners when it is done.  This executes on a worker thread;
 * further intents are queued until the current one has been processed.
 */
public class DataService extends IntentService {
    /**
     * Log tag for every Log call in this class, taken from the class's simple name.
     */
    private final String tag = DataService.class.getSimpleName();
    /**
     * Remote listeners that are added and removed through apiEndpoint and called at the end of
     * each onHandleIntent. Binder calls arrive on binder threads while onHandleIntent runs on the
     * service's worker thread, so every access locks on this list.
     */
    private List<UpdateListener> listeners =
            new ArrayList<UpdateListener>();
    String regid;
    public JSONArray clientsReturned = null;

    /**
     * Names the worker thread "DataService". Turning redelivery on means that if the process dies
     * before onHandleIntent returns, the system restarts the service and delivers the most recent
     * intent again.
     */
    public DataService() {
        super("DataService");
        setIntentRedelivery(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        UpdaterApi.Stub endpoint = null;
        if (DataService.class.getName().equals(intent.getAction())) {
            Log.d(tag, "Bound by intent " + intent);
            endpoint = apiEndpoint;
        }
        return endpoint;
    }

    /**
     * Binder implementation of UpdaterApi. Both methods only change listeners while holding its
     * lock. Adding the same listener twice stores and notifies it twice, and removeListener drops
     * the first entry equal to its argument.
     */
    private UpdaterApi.Stub apiEndpoint = new UpdaterApi.Stub() {
        @Override
        public void addListener(UpdateListener listener)
                throws RemoteException {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeListener(UpdateListener listener)
                throws RemoteException {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    };
    
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(MobileDentist.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }


    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    
    
    /**
     * Runs one update per queued intent. It reads the extras "version" (string array), "clientID"
     * (int), "agreementChecked" and "sendSignupEmail" (booleans). Everything from building the
     * request to the last write sits in one try block, so the first exception ends the update but
     * keeps whatever was already saved.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads the guard with a short-lived InfoDB connection, closed before the branch so that
        // the write below opens its own.
        InfoDB idb = new InfoDB(getApplicationContext());
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		Log.d(tag, "processing: " + processing);
		// Only a stored value of zero or less lets this intent fetch data. For example, a stored 1
		// means this intent only calls handleUpdated on each listener.
		if (processing <= 0) {
			InfoDB idb1 = new InfoDB(getApplicationContext());
			idb1.open();
			// The flag is set before the request so that intents queued behind this one find 1
			// while it stays set.
			idb1.setSetting("processing", 1);
			idb1.close();
			ClientDB cdb = new ClientDB(this);
			cdb.open();
			// Without a "version" extra every stored version is sent. With one, only the named
			// entries are looked up: {"a","b"} gives two VersionItems in that order.
			String[] versionNames = intent.getStringArrayExtra("version");
			ArrayList<VersionItem> items = new ArrayList<VersionItem>();
			if (versionNames == null) {
				items = cdb.getVersions();
			} else {
				for (int i = 0; i < versionNames.length; i++) {
					items.add(cdb.getVersion(versionNames[i]));
				}
			}
			Log.d(tag, "versions: " + items);
			cdb.close();
			AccountDB adb = new AccountDB(this);
			adb.open();
			// The single stored account is read once here. Its fields fill the User object and are
			// later copied into the rebuilt account records.
			AccountItem account = adb.getAccount();
			adb.close();
			
			// Param is attached to this envelope only after Versions, User, Key and ClientID are
			// all filled in.
			JSONObject outerData = JSONClient.getPacket("Clients", "GetInformation");

            /*
              [Keys for the JSON sent up to the cloud]
              Param {
                Versions {
                  <version name>: <version value>
                }
                User {
                  PatientID
                  FirstName
                  LastName
                  Email
                  Phone
                  DeviceToken
                  Quickfill
                  Specials
                }
                Key
                ClientID
              }
            */
            JSONObject versionArray = new JSONObject();
			JSONObject jsonData = new JSONObject();
			try {
                // grab the version json packets and put them all into an object
				for (int i = 0; i < items.size(); i++) {
					VersionItem tmpItem = items.get(i);
					// Version names become keys, so two items with the same name leave only the
					// later value in the object.
					versionArray.put(tmpItem.getName(), tmpItem.getValue());
				}
                // add those version packets to Param -> Versions
				jsonData.put("Versions", versionArray);

                // add User, Key and ClientID to Param
				JSONObject userArray = new JSONObject();
				Log.d(tag, "ex external ID: " + account.getExternalID());
				Log.d(tag, "ex patient ID: " + account.getExternalID());
				Log.d(tag, "ex first name: " + account.getFirstName());
				Log.d(tag, "ex last name: " + account.getLastName());
				Log.d(tag, "ex email: " + account.getEmail());
				Log.d(tag, "ex phone: " + account.getPhone());
				Log.d(tag, "ex device token: " + account.getDeviceToken());
				Log.d(tag, "ex quickfill: " + account.getPushQuickfill());
				Log.d(tag, "ex specials: " + account.getPushSpecials());
				// The User fields are copied from the account unchanged. Quickfill and Specials
				// carry the account's push preferences.
				userArray.put("PatientID", account.getExternalID());
				userArray.put("FirstName", account.getFirstName());
				userArray.put("LastName", account.getLastName());
				userArray.put("Email", account.getEmail());
				userArray.put("Phone", account.getPhone());
				userArray.put("DeviceToken", account.getDeviceToken());
				userArray.put("Quickfill", account.getPushQuickfill());
				userArray.put("Specials", account.getPushSpecials());
				jsonData.put("User", userArray);
				String dentistKey = account.getKey();
				// An account key of "#" or an empty string is replaced by the first entry of the
				// location_key resource array.
				if (dentistKey.equals("#") || dentistKey.equals("")) {
					dentistKey = getResources().getStringArray(R.array.location_key)[0];
				}
				Log.d(tag, "dataservice key: " + dentistKey);
				jsonData.put("Key", dentistKey);

				// When the "clientID" extra is missing, 0 is sent.
				int clientID = intent.getIntExtra("clientID", 0);
				jsonData.put("ClientID", clientID);
				
				outerData.put("Param", jsonData);
				Log.d(tag, "sending to: " + jsonData);
				JSONClient jClient = new JSONClient(this);
				// Com sends the request with this service as its context. The reply must contain
				// Message, because getString throws JSONException when the key is absent; the
				// catch below then ends the run before anything is stored.
				JSONObject results = jClient.Com(outerData);
				Log.d(tag, "results: " + results);

				String message = results.getString("Message");
				Log.d(tag, "Return message: " + results.getString("Message"));
				// Message picks one of three paths. The exact text "Dentist not found." only
				// leaves a marker file, "select" stores candidate clients, and any other text is
				// handled as a full update.
				if (message != null && message.equals("Dentist not found.")) {
					// Mark that the server no longer knows the dentist for this user.
					File tmp_dir = getDir("temp", Context.MODE_PRIVATE);
					// The marker is an empty nodentist.txt in the app's private temp directory. It
					// is created once and left in place if it already exists.
					File nodentist = new File(tmp_dir.getAbsolutePath() + "/nodentist.txt");					
					if (!nodentist.exists()) {
						nodentist.createNewFile();
					}
				} else if (message.equals("select")) {
					// We found multiple clients.  Store them in the clients table and then select one
					
					// if we're reselecting the client, delete the folder
					Util.deleteFilesInDir(this.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
					
					// Each candidate in the Data array goes through updateClient, and only the
					// first one gets true as the second argument.
					UpdateDB udb = new UpdateDB(this);
        			udb.open();
        			JSONArray jArray = results.getJSONArray("Data");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject temp = jArray.getJSONObject(i);
						udb.updateClient(temp, (i == 0));
						String logoName = temp.getString("LogoName");
						String logoExt = temp.getString("LogoExt");
						String logoUrl = temp.getString("LogoUrl");
						if (!logoExt.equals("")) {
							// Candidate logos are saved under name:ClientID so that clients
							// sharing a logo name get separate files: logo "logo" for client 12 is
							// saved as "logo:12". An empty LogoExt skips the download.
							Util.downloadAndSaveFile(logoUrl, logoName+":"+temp.getInt("ClientID"), logoExt, this.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
						}
					}
					udb.close();
					Log.d(tag, "Found multiple clients");

				} else {
					// All okay, go ahead and store the data.
					UpdateDB udb = new UpdateDB(this);
	        		// Stays empty unless ClientInfo supplies Cards. Only a non-empty value is
	        		// later written into billing.
	        		String cardTypesToSave = "";
	    			// Here Data must be an object, unlike the array in the select branch. If it is
	    			// missing, the whole update stops before any section is stored.
	    			JSONObject nJSON = results.getJSONObject("Data");
	    			if (intent.hasExtra("ClientID")) {
	    				intent.removeExtra("ClientID");
	    			}
	    			// Each section below runs only when its key is present and not JSON null, so a
	    			// reply may carry just some lists. The one UpdateDB is opened and closed
	    			// around each write.
	    			if (!nJSON.isNull("ClientInfo")) {
	    				JSONObject temp = nJSON.getJSONObject("ClientInfo");
	    				udb.open();
	    				// The client is stored with true, the same flag the select branch gives
	    				// its first candidate.
	    				udb.updateClient(temp, true);
	    				udb.close();
	    				
	    				String logoName = temp.getString("LogoName");
	    				String logoExt = temp.getString("LogoExt");
	    				String logoUrl = temp.getString("LogoUrl");
	    				String homeExt = temp.getString("HomeExt");
	    				cardTypesToSave = temp.getString("Cards");
	    				// The logos folder is cleared only after all ClientInfo fields have been
	    				// read, so a missing field throws before the old files are deleted.
	    				Util.deleteFilesInDir(this.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
	    				
	    				if (!logoExt.equals("")) {
	    					
	    					// Here the logo keeps its plain name, without the :ClientID suffix
	    					// used for candidates.
	    					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
	    				} 
	    				if (!homeExt.equals("")) {
	    					// The home image is fetched from LogoUrl as well and saved as "home".
	    					// It depends only on HomeExt, whatever LogoExt holds.
	    					Util.downloadAndSaveFile(logoUrl, "home", homeExt, this.getDir("logos", Context.MODE_PRIVATE).getAbsolutePath());
	    				}
	    			}
	    			
	    			// The whole contact array is written to the database before any image is
	    			// fetched.
	    			if (!nJSON.isNull("ContactList")) {
	        			JSONArray jArray = nJSON.getJSONArray("ContactList");
	        			udb.open();
	        			udb.updateContacts(jArray);
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath());
	        			// Every contact needs ImageName, ImageExt and ImageUrl, even when no image
	        			// is downloaded. If one is missing, the loop throws and the remaining
	        			// sections are skipped, though the contact rows and the cleared folder
	        			// have already changed.
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("contacts", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			
	    			if (!nJSON.isNull("FacebookList")) {
	        			JSONArray jArray = nJSON.getJSONArray("FacebookList");
	        			udb.open();
	        			// Facebook entries are stored as rows under the tag "facebook", and no
	        			// files are fetched for them.
	        			udb.updateFacebook(jArray, "facebook");
	        			udb.close();
	        			Log.d(tag, "Facebook List being run");
	    			}

                    if (!nJSON.isNull("FeedbackList")) {
                        JSONArray jArray = nJSON.getJSONArray("FeedbackList");
                        udb.open();
                        // Feedback entries are stored under the tag "feedback", again without
                        // images.
                        udb.updateFeedback(jArray, "feedback");
                        udb.close();
                        Log.d(tag, "Feedback List being run");
                    }
	    			
	    			if (!nJSON.isNull("LocationList")) {
	        			JSONArray jArray = nJSON.getJSONArray("LocationList");
	        			udb.open();
	        			// Locations have their own update method, while their images follow the
	        			// same clear-then-download pattern as contacts.
	        			udb.updateLocations(jArray);
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			if (!nJSON.isNull("EducationList")) {
	        			JSONArray jArray = nJSON.getJSONArray("EducationList");
	        			udb.open();
	        			// Education, doctor, special and social lists all go through
	        			// updateSpecials. The second argument, for example "education", tells them
	        			// apart, and each list keeps its own image folder.
	        			udb.updateSpecials(jArray, "education");
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("education", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("education", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			if (!nJSON.isNull("LinkList")) {
	        			JSONArray jArray = nJSON.getJSONArray("LinkList");
	        			udb.open();
	        			// Links use updateLinks with the tag "links" and store their images in the
	        			// links folder.
	        			udb.updateLinks(jArray, "links");
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("links", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("links", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			if (!nJSON.isNull("DoctorList")) {
	        			JSONArray jArray = nJSON.getJSONArray("DoctorList");
	        			udb.open();
	        			udb.updateSpecials(jArray, "doctor");
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("doctors", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			if (!nJSON.isNull("LocationList")) {
	        			JSONArray jArray = nJSON.getJSONArray("LocationList");
	        			udb.open();
	        			udb.updateLocations(jArray);
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("locations", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			if (!nJSON.isNull("SpecialList")) {
	        			JSONArray jArray = nJSON.getJSONArray("SpecialList");
	        			udb.open();
	        			udb.updateSpecials(jArray, "special");
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("specials", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("specials", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}
	    			
	    			if (!nJSON.isNull("SocialList")) {
	        			JSONArray jArray = nJSON.getJSONArray("SocialList");
	        			udb.open();
	        			udb.updateSpecials(jArray, "social");
	        			udb.close();
	        			
	        			// we'll need to store the images as well
	        			Util.deleteFilesInDir(this.getDir("social", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("social", Context.MODE_PRIVATE).getAbsolutePath());
	        				} 
	        			}
	    			}

	    			if (!nJSON.isNull("MenuList")) {
	        			JSONArray jArray = nJSON.getJSONArray("MenuList");
	        			udb.open();
	        			// The menu array is stored first, and its images are then fetched into the
	        			// menu folder.
	        			udb.updateMenu(jArray);
	        			udb.close();
	        			Log.d(tag, "MenuList JSONArray: "+ jArray);
	            			
	    				// we'll need to store the images as well
	    				Util.deleteFilesInDir(this.getDir("menu", Context.MODE_PRIVATE).getAbsolutePath());
	        			for (int i = 0; i < jArray.length(); i++) {
	        				JSONObject temp = jArray.getJSONObject(i);
	        				String logoName = temp.getString("ImageName");
	        				// A menu image named "links" gets its MenuID appended, so MenuID 7
	        				// gives links_7. This keeps several link entries from writing the same
	        				// file.
	        				if (logoName.equals("links")){
	        					logoName = logoName + "_" + temp.getString("MenuID");
	            			}
	        				Log.d(tag, "MenuListImageName: " + logoName + " MenuListName: " + temp.getString("Name"));
	        				String logoExt = temp.getString("ImageExt");
	        				String logoUrl = temp.getString("ImageUrl");
	        				if (!logoExt.equals("")) {
	        					Util.downloadAndSaveFile(logoUrl, logoName, logoExt, this.getDir("menu", Context.MODE_PRIVATE).getAbsolutePath());
	        				}
                        }
	        		}

                    // Rewards information
                    if(!nJSON.isNull("Rewards")) {
                        // Points and the enabled state go to RewardHandler under the account's
                        // email. RewardsEnabled must be present whenever Rewards is, because
                        // getInt throws otherwise. Only the value 1 enables rewards.
                        int reward_points = nJSON.getInt("Rewards");
                        RewardHandler rh = new RewardHandler(this);
                        rh.setAccount(account.email);
                        rh.setPoints(reward_points);
                        rh.enableRewards(nJSON.getInt("RewardsEnabled") == 1 ? true : false);
                    }

                    // Forms information
	        			if (!nJSON.isNull("FormList")) {
	        				JSONArray jArray = nJSON.getJSONArray("FormList");
	        				udb.open();
	        				udb.updateForms(jArray);
	        				udb.close();
		            			
		        			// we'll need to store the files as well
		        			Util.deleteFilesInDir(this.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath());
		        			Util.deleteFilesInDir(this.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());
		        			String formPath = this.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
		        			// The pages folder has to exist before any package is unzipped into
		        			// it.
		        			new File(formPath).mkdirs();
		        			String commonFormsUrl = "";
		        			Log.d(tag, "formListSize: " + jArray.length());
		        			for (int i = 0; i < jArray.length(); i++) {
		        				JSONObject temp = jArray.getJSONObject(i);	
	        					// Source is split on dots into a name and an extension:
	        					// "intake.zip" gives intake and ".zip". A Source with no dot makes
	        					// fileNameArr[1] throw, which ends the update.
	        					String[] fileNameArr = temp.getString("Source").split("\\.");
	        					Log.d(tag, "Source: " + temp.getString("Source"));
	        					Log.d(tag, "fileNameArrSize: " + fileNameArr.length);
	        					Log.d(tag, "fileNameArrText: " + fileNameArr[0] + " " + fileNameArr[1]);
	        					String logoName = fileNameArr[0];
	        					String logoExt = "." + fileNameArr[1];
	        					String packageName = temp.getString("Package");
	        					// Each form package is fetched from PackageUrl/Package into
	        					// formstmp. It is unzipped into forms/pages only if a file named
	        					// by Source is then found there.
	        					String logoUrl = temp.getString("PackageUrl") + "/" + packageName;
	        					// Only the last form's PackageUrl is kept, and it serves as the
	        					// base for the common download.
	        					commonFormsUrl = temp.getString("PackageUrl");
	        					Util.downloadAndSave(logoUrl, logoName, logoExt, this.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());
	        					String inputZipFile = this.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath() + "/" + temp.getString("Source");
	        					String outputFolder = this.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath() + "/pages";
	        					File inputToCheck = new File(inputZipFile);
	        					if (inputToCheck.exists()){
	        						UnZip unZip = new UnZip(inputZipFile, outputFolder);
	        						unZip.unZipIt();
	        					}
		        			}
		        			
		        			// Download and unzip the common files
		        			Util.downloadAndSave(commonFormsUrl, "common", ".zip", this.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath());
		        			// common.zip is unpacked into the forms root, not into pages. With an
		        			// empty FormList, commonFormsUrl is still an empty string at this
		        			// point.
		        			String inputZipFile = this.getDir("formstmp", Context.MODE_PRIVATE).getAbsolutePath() + "/common.zip";
		        			String outputFolder = this.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
		        			UnZip unZip = new UnZip(inputZipFile, outputFolder);
		        			unZip.unZipIt();
	        			}
	
	        			if (!nJSON.isNull("ContentList")) {
		        			// Content, email, pain type, treatment, note type and treatment note
		        			// lists are stored as rows only, and no files are fetched for them.
		        			JSONArray jArray = nJSON.getJSONArray("ContentList");
		        			udb.open();
		        			udb.updateContent(jArray);
		        			udb.close();
	        			}
	        			// update the email list
	        			if (!nJSON.isNull("EmailList")) {
	        				JSONArray jArray = nJSON.getJSONArray("EmailList");
		        			udb.open();
		        			udb.updateEmails(jArray);
		        			udb.close();
	        			}
	        			// update the pain types
	        			if (!nJSON.isNull("PainTypeList")) {
				        	JSONArray jArray = nJSON.getJSONArray("PainTypeList");
				        	udb.open();
				        	udb.updatePainTypes(jArray);
				        	udb.close();
				        }
				        // update the treatments
				        if (!nJSON.isNull("TreatmentList")) {
				        	JSONArray jArray = nJSON.getJSONArray("TreatmentList");
				        	udb.open();
				        	udb.updateTreatments(jArray);
				        	udb.close();
				        }
		
		        		// update the notetypes
				        if (!nJSON.isNull("NoteTypeList")) {
				        	JSONArray jArray = nJSON.getJSONArray("NoteTypeList");
				        	udb.open();
				        	udb.updateNoteTypes(jArray);
				        	udb.close();
				        }
				        // update the treatment notes
				        if (!nJSON.isNull("TreatmentNoteList")) {
				        	JSONArray jArray = nJSON.getJSONArray("TreatmentNoteList");
				        	Log.d(tag, "notes: " + jArray);
				        	udb.open();
				        	udb.updateTreatmentNotes(jArray);
				        	udb.close();
				        }
	        			// Update the version table
	        			JSONObject tempV = nJSON.getJSONObject("Versions");
	        			
	        			// Record the time of this local update in the version hash.
	        			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm a");
	        			tempV.put("local_update", formatter.format(new Date()));
	        			
	        			udb.open();
	        			udb.updateVersions(tempV);
	        			udb.close();
	        			
	        			// Quick fills and push specials share one InfoDB connection, which is
	        			// closed after both lists.
	        			InfoDB idb2 = new InfoDB(getApplicationContext());
	        			idb2.open();
	        			
	        			if (!nJSON.isNull("QuickFillList")) {
		        			JSONArray jArray = nJSON.getJSONArray("QuickFillList");
		        			
	        				// Every entry in the list gets the same timestamp, taken once before
	        				// the loop.
	        				Date curDate = new Date();
		        			for (int i = 0; i < jArray.length(); i++) {
	                    		// A malformed entry is logged and skipped, so the rest of the list
	                    		// is still stored.
	                    		try {
		        					JSONObject temp = jArray.getJSONObject(i);
		        					Log.d(tag, "QFID:" + temp.getInt("QuickfillID"));
		    						idb2.updateOrAddQuickFill(temp.getInt("QuickfillID"), temp.getString("Message"), curDate.getTime());
	                    		} catch (JSONException e) {
	                    			Log.d(tag, e.toString());
	                    		}
		        			}
	        			}
	        			if (!nJSON.isNull("PushSpecialList")) {
		        			JSONArray jArray = nJSON.getJSONArray("PushSpecialList");
		        			
	        				// Push specials use the same single timestamp and skip-on-error
	        				// handling, keyed by SpecialID.
	        				Date curDate = new Date();
		        			for (int i = 0; i < jArray.length(); i++) {
	                    		try {
		        					JSONObject temp = jArray.getJSONObject(i);
		    						idb2.updateOrAddPushMessage(temp.getInt("SpecialID"), temp.getString("Message"), curDate.getTime());
	                    		} catch (JSONException e) {
	                    			Log.d(tag, e.toString());
	                    		}
		        			}
	        			}
	        			
	        			idb2.close();
					
						ClientDB cidb = new ClientDB(this);
		        	    cidb.open();
		        	    // The client just stored sets the account's age type: 2 for
		        	    // CLIENT_TYPE_PEDO, otherwise 1.
		        	    ClientItem cInfo = cidb.getClient();
		        	    cidb.close();
		        	    
		        	    AccountDB aidb = new AccountDB(this);
		        	    aidb.open();
					
						// add the patient ID to the accounts DB
		        	    int ageType = 1;
		        	    if(cInfo.getTypeID() == ClientItem.CLIENT_TYPE_PEDO){
		        	    	ageType = 2;
		        	    }
	                    // PatientID is required. The rebuilt account keeps the other stored fields
	                    // but sets the argument in the location-selected position to true and
	                    // fills in the new age type and patient ID.
	                    int patient_id = nJSON.getInt("PatientID");
	                    aidb.updateAccount(new AccountItem(account.getID(), account.getName(), account.getEmail(), account.getPhone(), account.getKey(), account.getAgreement(), true, ageType, account.getLocationID(), account.getFirstName(), account.getLastName(), account.getDeviceToken(), patient_id, account.getPushQuickfill(), account.getPushSpecials()));
	                    // Reading the account again makes the agreement update below start from
	                    // the values just saved.
	                    account = aidb.getAccount();
	                    Log.d(tag, "agreement in dataservice: " + intent.getBooleanExtra("agreementChecked", false));
	                    // Only a true "agreementChecked" extra rewrites the account with its
	                    // agreement argument set to true. Otherwise the stored agreement is kept.
	                    if(intent.getBooleanExtra("agreementChecked", false) == true){
	                    	aidb.updateAccount(new AccountItem(account.getID(), account.getName(), account.getEmail(), account.getPhone(), account.getKey(), true, account.getLocationSelected(), account.getAgeType(), account.getLocationID(), account.getFirstName(), account.getLastName(), account.getDeviceToken(), patient_id, account.getPushQuickfill(), account.getPushSpecials()));
	                    }
	                    aidb.close();
	                    
	                    Log.d(tag, "cardTypesToSave string: " + cardTypesToSave);
	                    // Billing keeps the latest Cards string, and a new BillingItem is saved
	                    // when no billing row exists yet.
	                    if(!cardTypesToSave.equals("")){
	                    	BillingDB bdb = new BillingDB(this);
	                    	bdb.open();
	                    	BillingItem bi = bdb.getBilling();
	                    	if(bi == null){
	                    		bi = new BillingItem();
	                    	}
	                    	bi.cards = cardTypesToSave;
	                    	bdb.saveBilling(bi);
	                    	bdb.close();
	                    }

					// A signup email goes out only when "sendSignupEmail" is true. It is a second
					// request whose text joins the account's name, phone and email with localized
					// labels, and its reply is not read.
					if (intent.getBooleanExtra("sendSignupEmail", false)){
			        	    JSONObject outerData2 = JSONClient.getPacket("Emails", "SendEmail");
			        	    String content = account.getName() + " " + getResources().getString(R.string.has_registered_using_app) + "\n\n" + getResources().getString(R.string.phone_w_colon) + " " + account.getPhone() + "\n\n" + getResources().getString(R.string.email_w_colon) + " " + account.getEmail();
			        	    EmailHelper emailObject = new EmailHelper(EmailHelper.TYPE_PATIENT_REGISTRATION, account, content);	        	    
			        	    AccountDB adb2 = new AccountDB(this);
			        	    adb2.open();
			        	    adb2.getAccount();
			        	    adb2.close();
			        	    Log.d(tag, "contact email: " + cInfo.getSupportEmail());
			        	    outerData2.put("Param", emailObject.getJSON());
			        	    JSONClient jClient2 = new JSONClient(getApplicationContext());
			        	    jClient2.Com(outerData2);
					}
		    		
		    		// Asks SQLite to free memory it holds but does not need, once all database
		    		// writes are done.
		    		SQLiteDatabase.releaseMemory();
		    		
				}
			} catch (Exception e) {
				// Any failure (JSON, I/O or runtime) is logged and ends this run's work. Data
				// written before the failure stays in place.
				Log.d(tag, "EXCEPTION WHILE UPDATING: " + e.getMessage());
			}
		}
		
		// Listeners are notified whether the run was skipped, failed or stored data. A
		// RemoteException, including one from a listener whose process has died, is logged and the
		// loop goes on to the next listener.
		synchronized (listeners) {
            for (UpdateListener listener : listeners) { 
                try {
                    listener.handleUpdated();
                } catch (RemoteException e) {
                    Log.w(tag, "Faild to notify listner: " + listener, e);
                }
            }
        }
    }
}
