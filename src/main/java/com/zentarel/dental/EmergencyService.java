package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.zentarel.dental.configurations.API;
import com.zentarel.dental.data.AccountDB;
import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.data.JSONClient;
import com.zentarel.dental.data.NameFilter;
import com.zentarel.dental.data.PainDB;
import com.zentarel.dental.items.AccountItem;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.EmailHelper;
import com.zentarel.dental.items.LocationItem;
import com.zentarel.dental.items.PainType;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * A plain class, not an Android Service. go() runs on the AsyncTask worker thread of
 * EmergencyProcessing and sends the emergency request, or the photo consult when isEmergency is
 * false, to the practice. A photo left in the "tmp" dir by TakePhoto is uploaded first.
 */
public class EmergencyService {
	
	private final String tag = EmergencyService.class.getSimpleName();
	private Context ctx = DentalAnywhereApplication.getAppContext();
	
	protected void go(Intent intent) {
		
		InfoDB idb = new InfoDB(ctx);
		idb.open();
		int processing = idb.getSetting("processing");
		idb.close();
		
		Log.d(tag, "processing: " + processing);
		
		// Runs only while "processing" is 0 or less, and sets it to 1 first. EmergencyComments
		// resets the flag before each send.
		if (processing <= 0) {
			
			InfoDB idb2 = new InfoDB(ctx);
			idb2.open();
			idb2.setSetting("processing", 1);
			idb2.close();
			
			int accountID = intent.getIntExtra("accountID", 0);
			
			AccountDB adb = new AccountDB(ctx);
			adb.open();
			AccountItem myAccount;
			if (accountID > 0) {
				myAccount = adb.getAccount(accountID);
			} else {
				myAccount = adb.getAccount();
			}
			adb.close();
			
			ClientDB cdb = new ClientDB(ctx);
			cdb.open();
			ClientItem client = cdb.getClient();
			LocationItem location = null;
			if (myAccount.getLocationID() > 0) {
				location = cdb.getLocation(myAccount.getLocationID());
			}
			cdb.close();
			
			boolean isEmergency = intent.getBooleanExtra("isEmergency", true);
			
			try {
				String attachment = uploadPhoto(myAccount.getKey());
				
				String body = getEmailBody(intent, myAccount, isEmergency);
				
				EmailHelper helper = new EmailHelper(EmailHelper.TYPE_EMERGENCY_REQUEST, myAccount, body);
				
				// EmailHelper sets no subject and no recipient for this type.
				String subject = ctx.getResources().getString(R.string.emergency_request_subject);
				if (!isEmergency) {
					subject = ctx.getResources().getString(R.string.photo_consult_subject);
				}
				helper.setSubject(subject + " - " + myAccount.getName() + " " + myAccount.getLastName());
				
				// The account's own location overrides the practice address when it has one.
				String toEmail = client.getEmergencyEmail();
				if (location != null && location.getEmergencyEmail() != null && !location.getEmergencyEmail().equals("")) {
					toEmail = location.getEmergencyEmail();
				}
				helper.setToEmail(toEmail);
				
				JSONObject packet = JSONClient.getPacket("Emails", "SendEmail");
				JSONObject p = helper.getJSON();
				if (!attachment.equals("")) {
					p.put("Attachment", attachment);
				}
				packet.put("Param", p);
				
				JSONClient jclient = new JSONClient(ctx);
				JSONObject results = jclient.Com(packet);
				Log.d(tag, "results: " + results);
				
				// The next pain center visit starts with no pain type ticked.
				if (results.getBoolean("IsSuccess")) {
					PainDB pdb = new PainDB(ctx);
					pdb.open();
					pdb.clearPainTypeSelection();
					pdb.close();
				}
			} catch (Exception e) {
				Log.e(tag, "send: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Posts the raw bytes of the tmpImage file to the file endpoint. Returns the name the server
	 * stored it under, or "" when there is no photo or the upload failed.
	 */
	private String uploadPhoto(String key) {
		String storedName = "";
		
		try {
			File dir = ctx.getDir("tmp", Context.MODE_PRIVATE);
			File[] files = dir.listFiles(new NameFilter("tmpImage"));
			
			if (files != null && files.length > 0) {
				byte[] data = Util.fileToByteArray(files[0]);
				
				String url = new API(ctx).endpoint(API.POST_FILE_URL)
						+ "?Key=" + URLEncoder.encode(key, "UTF-8")
						+ "&FileName=" + URLEncoder.encode(files[0].getName(), "UTF-8");
				
				Log.d(tag, "uploading " + data.length + " bytes to " + url);
				
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(data);
				entity.setContentType("application/octet-stream");
				post.setEntity(entity);
				
				HttpResponse response = client.execute(post);
				JSONObject result = new JSONObject(JSONClient.toString(response.getEntity().getContent()));
				
				if (result.getBoolean("IsSuccess")) {
					storedName = result.getString("Data");
				}
			}
		} catch (Exception e) {
			Log.e(tag, "upload: " + e.getMessage());
		}
		
		return storedName;
	}
	
	/**
	 * Lists the teeth, pain types and pain level for an emergency, then the comments and the
	 * account's contact details. A photo consult carries only the comments and contact details.
	 */
	private String getEmailBody(Intent intent, AccountItem account, boolean isEmergency) {
		Resources res = ctx.getResources();
		StringBuilder sb = new StringBuilder();
		
		if (isEmergency) {
			PainDB pdb = new PainDB(ctx);
			pdb.open();
			ArrayList<Integer> teeth = pdb.getSelectedTeeth();
			ArrayList<PainType> painTypes = pdb.getSelectedPainTypes();
			pdb.close();
			
			if (teeth.size() > 0) {
				sb.append(res.getString(R.string.teeth_w_colon));
				for (int i = 0; i < teeth.size(); i++) {
					sb.append(i == 0 ? " " : ", ");
					// Adult teeth are numbered 1-32. The 20 primary teeth of the child chart are
					// lettered A-T.
					if (account.getAgeType() == 1) {
						sb.append(teeth.get(i));
					} else {
						sb.append((char) ('A' + teeth.get(i) - 1));
					}
				}
				sb.append("\n");
			}
			
			if (painTypes.size() > 0) {
				sb.append(res.getString(R.string.pain_types_w_colon));
				for (int i = 0; i < painTypes.size(); i++) {
					sb.append(i == 0 ? " " : ", ");
					sb.append(painTypes.get(i).getName());
				}
				sb.append("\n");
			}
			
			// contentID holds the pain intensity 1-10, or -1/0 when it is unknown.
			int painLevel = intent.getIntExtra("contentID", 0);
			if (painLevel > 0) {
				sb.append(res.getString(R.string.pain_level_w_colon) + " " + painLevel + " " + res.getString(R.string.pain_level_out_of) + "\n");
			}
			
			sb.append("\n");
		}
		
		String comments = intent.getStringExtra("emergencyComments");
		if (comments == null) {
			comments = "";
		}
		sb.append(res.getString(R.string.comments_w_colon) + " " + comments + "\n\n");
		
		sb.append(res.getString(R.string.name_w_colon) + " " + account.getName() + " " + account.getLastName() + "\n");
		sb.append(res.getString(R.string.phone_w_colon) + " " + account.getPhone() + "\n");
		sb.append(res.getString(R.string.email_w_colon) + " " + account.getEmail());
		
		return sb.toString();
	}
	
}
