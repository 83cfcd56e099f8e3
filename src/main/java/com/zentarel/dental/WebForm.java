package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zentarel.dental.data.FormDB;
import com.zentarel.dental.intents.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class displays the form.
 */
public class WebForm extends MainActivity {

	WebView webView;
	public static final String tag = WebForm.class.getSimpleName();

	Button btnNext;
	String result = "false";
	String validateGood = "false";
	String content = "";

	/**
	 * Returns the given text as a JavaScript string literal for a
	 * javascript: URL.
	 */
	private static String toJsString(String text) {
		return JSONObject.quote(text).replace("%", "\\u0025");
	}

	/**
	 * Saves instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("accountID", myAccount.getID());
		outState.putInt("stateChanged", 1);

	}

	/**
	 * Restore instance state.
	 */
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == App.FINISH_RESULT) {
			setResult(App.FINISH_RESULT);
			finish();
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		String userpass;
		int accountID = this.getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		Log.d(tag, "Account ID onPageFinished: " + accountID);

		// Get the index or the form packages html file to load.
		int currentIndex = this.getIntent().getIntExtra("formIndex", 0);

		// Gets password to be used for encryption/decryption
		userpass = this.getIntent().getStringExtra("formPass");

		// Gets current page to be loaded.
		String pageName = this.getIntent().getStringExtra("formPageName");

		// Gets document directory where data is stored and create the absolute
		// path to file to read.
		String docDir = this.getDir("formdata", Context.MODE_PRIVATE)
				.getAbsolutePath();
		// Gets the package name used for database and for url for html path.
		String packageName = this.getIntent().getStringExtra(
				"formPackageName");

		String userContent = "";
		String infoContent = "";

		// Decrypting of info stored in the storage.
		try {
			userContent = Util
					.decryptFormData(docDir, "userInfo", accountID,
							userpass);
		} catch (Exception e) {
			Log.d(tag, "Decryption Exception: " + e.getMessage());
		}

		// Decrypting of info stored in the storage.

		try {
			infoContent = Util.decryptFormData(docDir, packageName,
					accountID, userpass);
		} catch (Exception e) {
			Log.d(tag, "Decryption Exception: " + e.getMessage());
		}

		// Serialize the info information
		JSONArray infoArr = new JSONArray();
		if (!infoContent.equals("")) {
			try {
				infoArr = new JSONArray(infoContent);
			} catch (JSONException e) {
				Log.d(tag, "InfoArr Exception" + e.getMessage());
			}
		}

		// Gets the section info: the current section, or all sections on
		// the review page.
		String sectionInfo = "";
		if (!infoContent.equals("")) {
			if (currentIndex >= infoArr.length()
					|| pageName.equals("review.html")) {
				sectionInfo = infoArr.toString();
			} else {
				try {
					sectionInfo = infoArr.get(currentIndex).toString();
				} catch (JSONException e) {
					Log.d(tag, "OnResume JSONArray Section Info Exception: "
							+ e.getMessage());
				}
			}
		}

		if (sectionInfo.equals("")) {
			sectionInfo = "[]";
		}

		// Get the patient information for load html page.
		JSONArray userArr = new JSONArray();
		try {
			userArr = new JSONArray(userContent);
		} catch (JSONException e) {
			Log.d(tag, "JSONArray User Arr Exception: " + e.getMessage());
		}

		String patientInfo = "";

		try {
			patientInfo = userArr.get(0).toString();
		} catch (JSONException e) {
			Log.d(tag, "patientInfo: " + e.getMessage());
		}

		
		String jcallInput = "{\"Patient\":"+patientInfo+", \"Section\":"+sectionInfo+"}";
		if (!pageName.equals("review.html")) {

			String jcall = "setContent(" + toJsString(jcallInput) + ")";

			webView.loadUrl("javascript:" + jcall);
		} else {

			if (infoArr != null) {

				for (int i = 0; i < infoArr.length(); i++) {

					try {
						sectionInfo = infoArr.get(i).toString();
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(tag, "SectionInfo Exception: " + e.getMessage());
					}
					
					String jcallInput1 = "{\"Patient\":"+patientInfo+", \"Section\":"+sectionInfo+"}";

					String jcall = "setContent(" + toJsString(jcallInput1) + ")";

					webView.loadUrl("javascript:" + jcall);

				}

			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.web_form);
		super.onCreate(savedInstanceState);

		String userpass;
		String uriPath = "";
		int accountID = this.getIntent().getIntExtra("accountID", 0);
		refreshAccount(accountID);
		Log.d(tag, "Account ID onCreate: " + accountID);

		// Gets document directory where the file loaded.
		String docDir = this.getDir("forms", Context.MODE_PRIVATE)
				.getAbsolutePath();
		// Gets package name so that I can load the file from the saved
		// location.
		uriPath = "file://" + docDir + "/pages/"
				+ this.getIntent().getStringExtra("formPackageName") + "/"
				+ this.getIntent().getStringExtra("formPageName");

		Log.d(tag, "Web Form Path: " + uriPath);

		// Gets password for decryption and encryption of files saved.
		userpass = this.getIntent().getStringExtra("formPass");

		// Loads the button. Listener for the button click.
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(nextListener);

		// Loads the html file into the webview and saves any incoming data
		// in the webview.
		webView = (WebView) findViewById(R.id.webForm);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(uriPath);

		webView.setWebChromeClient(new MyWebChromeClient());

		webView.setWebViewClient(new WebViewClient() {

			/**
			 * Fills the loaded form page with the stored patient and section
			 * info.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {

				String userpass;

				// Check to ensure that user info was loaded into account.

				int accountID = WebForm.this.getIntent().getIntExtra(
						"accountID", 0);
				refreshAccount(accountID);
				Log.d(tag, "Account ID onPageFinished: " + accountID);

				// Get the index of the form packages html file to load.
				int currentIndex = getIntent().getIntExtra("formIndex", 0);

				// Gets password to be used for encryption/decryption
				userpass = getIntent().getStringExtra("formPass");

				// Gets current page to be loaded.
				String pageName = getIntent().getStringExtra("formPageName");

				// Gets document directory where data is stored and create
				// the
				// absolute path to file to read.
				String docDir = getDir("formdata", Context.MODE_PRIVATE)
						.getAbsolutePath();
				// Gets the package name used for database and for url for
				// html
				// path.
				String packageName = getIntent().getStringExtra(
						"formPackageName");

				String userContent = "";
				String infoContent = "";

				// Decrypting of info stored in the storage.

				try {
					userContent = Util.decryptFormData(docDir,
							"userInfo", accountID, userpass);
				} catch (Exception e) {
					Log.d(tag, "Decryption Exception: " + e.getMessage());
				}

				// Decrypting of info stored in the storage.

				try {
					infoContent = Util.decryptFormData(docDir, packageName,
							accountID, userpass);
				} catch (Exception e) {
					Log.d(tag, "Decryption Exception: " + e.getMessage());
				}

				// Serialize the info information
				JSONArray infoArr = new JSONArray();
				if (!infoContent.equals("")) {
					try {
						infoArr = new JSONArray(infoContent);
					} catch (JSONException e) {
						Log.d(tag, "InfoArr Exception" + e.getMessage());
					}
				}

				// Gets the section info: the current section, or all
				// sections on the review page.
				String sectionInfo = "";
				if (!infoContent.equals("")) {
					if (currentIndex >= infoArr.length()
							|| pageName.equals("review.html")) {
						sectionInfo = infoArr.toString();
					} else {
						try {
							sectionInfo = infoArr.get(currentIndex)
									.toString();
						} catch (JSONException e) {
							Log.d(tag,
									"JSONArray Section Info Exception: "
											+ e.getMessage());
						}
					}
				}

				if (sectionInfo.equals("")) {
					sectionInfo = "[]";
				}

				// Get the patient information for load html page.
				JSONArray userArr = new JSONArray();
				try {
					userArr = new JSONArray(userContent);
				} catch (JSONException e) {
					Log.d(tag, "Onreate JSONArray User Arr Exception: "
							+ e.getMessage());
				}

				String patientInfo = "";

				try {
					patientInfo = userArr.get(0).toString();
				} catch (JSONException e) {
					Log.d(tag, "patientInfo: " + e.getMessage());
				}


				// Passes the patient and section info to the page.
				
				String jcallInput = "{\"Patient\":"+patientInfo+", \"Section\":"+sectionInfo+"}";
				if (!pageName.equals("review.html")) {

					String jcall = "setContent(" + toJsString(jcallInput) + ")";

					webView.loadUrl("javascript:" + jcall);
				} else {

					if (infoArr != null) {

						for (int i = 0; i < infoArr.length(); i++) {

							try {
								sectionInfo = infoArr.get(i).toString();
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(tag,
										"SectionInfo Exception: "
												+ e.getMessage());
							}

							
							String jcallInput1 = "{\"Patient\":"+patientInfo+", \"Section\":"+sectionInfo+"}";
							
							String jcall = "setContent(" + toJsString(jcallInput1) + ")";

							webView.loadUrl("javascript:" + jcall);

						}

					}
				}

			}
		});

	}

	class MyWebChromeClient extends WebChromeClient {

		/**
		 * Receives the validation result and the form content from the page
		 * through alerts, saves the content and opens the next page.
		 */
		@Override
		public boolean onJsAlert(WebView view, final String url,
				final String message, final JsResult results) {

			int currentIndex = 0;
			String pageName = "";
			String packageName = "";
			String userpass = "";
			int accountID = WebForm.this.getIntent().getIntExtra("accountID",
					0);
			refreshAccount(accountID);

			Log.d(tag, "ACCOUNT ID MyWebChromeClient: " + accountID);

			// Get the index or the form packages html file to load.
			currentIndex = WebForm.this.getIntent().getIntExtra("formIndex",
					0);

			// Gets password to be used for encryption/decryption
			userpass = WebForm.this.getIntent().getStringExtra(
					"formPass");

			// Gets current page to be loaded.
			pageName = WebForm.this.getIntent()
					.getStringExtra("formPageName");

			// Gets document directory where data is stored and create the
			// absolute path to file to read.
			String docDir = WebForm.this
					.getDir("formdata", Context.MODE_PRIVATE)
					.getAbsolutePath();
			// Gets the package name used for database and for url for html
			// path.
			packageName = WebForm.this.getIntent().getStringExtra(
					"formPackageName");

			if (message.equals("true")) {
				result = "true";
				webView.loadUrl("javascript:alert(getContent())");
			} else if (result.equals("true")) {
				content = message;
				validateGood = "true";
			}

			// Saves the page content and loads the next page once the form
			// was validated.
			if (validateGood.equals("true")) {

				Log.d(tag, "Result true function initiated.");
				String jsonContent = "";

				try {
					jsonContent = Util.decryptFormData(docDir, packageName,
							accountID, userpass);
				} catch (Exception e) {
					Log.d(tag,
							"Decrypt jsonContent Exception: "
									+ e.getMessage());
				}

				// Serialize the info information in file and the contents
				// returned from the webpage.
				JSONArray jsonArr = new JSONArray();

				if (!jsonContent.equals("")) {
					try {
						jsonArr = new JSONArray(jsonContent);
					} catch (JSONException e) {
						Log.d(tag, "JSONArray Exception: " + e.getMessage());
					}

				}

				JSONObject info = null;
				try {
					info = new JSONObject(content);
				} catch (JSONException e) {
					Log.d(tag, "JSONObject Exception: " + e.getMessage());
					results.cancel();
					return true;
				}

				try {

					if (info.has("Patient")) {
						jsonArr.put(currentIndex, info.get("Patient"));
					} else if (!pageName.equals("review.html")) {
						Log.d(tag, "currentIndex: " + currentIndex);
						jsonArr.put(currentIndex, info.get("Info"));
					}

				} catch (JSONException e) {
					Log.d(tag, "JSONArray Exception: " + e.getMessage());
				}

				// Method to save the information in the web view to the
				// internal storage.

				try {
					Util.encryptFormData(docDir, jsonArr.toString(),
							packageName, accountID, userpass);
				} catch (Exception e) {
					Log.d(tag, "Encrypt Exception: " + e.getMessage());
					showAlert("Your answers could not be saved. Please try again.");
					results.cancel();
					return true;
				}

				String nextPage = "";

				try {

					nextPage = info.getString("NextSection");

				} catch (JSONException e) {
					Log.d(tag, "JSONException : " + e.getMessage());
				}

				Log.d(tag, "Next Page: " + nextPage);

				if (nextPage.equals("")) {

					FormDB fdb = new FormDB(getApplicationContext());
					fdb.open();
					Log.d(tag, "updateCompleted: " + packageName);
					fdb.updateCompleted(1, packageName);
					int forms = fdb.countValidForms();
					Log.d(tag, "valid forms: " + forms);

					fdb.close();

					Intent intent = new Intent();
					String ns = WebForm.this.getApplicationContext()
							.getPackageName();
					String intentName = "FormsMenu";
					intent.setClassName(ns, ns + "." + intentName);
					intent.putExtra("accountID", accountID);
					intent.putExtra("formPackageName", packageName);
					intent.putExtra("formIndex", 0);
					intent.putExtra("formPageName", "index.html");
					intent.putExtra("formPass", userpass);

					startActivityForResult(intent, App.MAIN_MENU_CODE);

				} else {

					Intent intent = new Intent();
					String ns = WebForm.this.getApplicationContext()
							.getPackageName();
					String intentName = "WebForm";
					intent.setClassName(ns, ns + "." + intentName);
					intent.putExtra("accountID", WebForm.this.getIntent()
							.getIntExtra("accountID", 0));
					intent.putExtra("formPackageName", packageName);
					intent.putExtra("formIndex", currentIndex + 1);
					intent.putExtra("formPageName", nextPage);
					intent.putExtra("formPass", userpass);

					startActivityForResult(intent, App.MAIN_MENU_CODE);

				}
			}

			results.cancel();
			return true;
		}
	}

	/**
	 * Asks the page to validate the form; the answer arrives as an alert.
	 */
	public final View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			result = validateGood = "false";
			webView.loadUrl("javascript:alert(validate())");

		}
	};

}
