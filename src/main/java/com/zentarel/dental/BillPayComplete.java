/*
 * Shows the result of a bill payment. It reads a private "info" file whose lines are a success
 * flag, a title and a message, shows the title and message in a WebView, and records the page as
 * the end or the fail step of bill pay. The file is deleted afterwards, whatever it said. The two
 * buttons are set up from the title and content extras; only the left one has an action, bringing
 * the MobileDentist screen to the front. The result starts as FINISH_RESULT, and pressing back
 * replaces it with MAIN_MENU_RESULT.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.intents.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class BillPayComplete extends MainActivity {
	 public static final String tag = LinkContent.class.getSimpleName();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("accountID",myAccount.getID());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		int accountID = inState.getInt("accountID");
		refreshAccount(accountID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag,"request code: "+requestCode);
	       if (requestCode == App.MAIN_MENU_CODE) {
	          if (resultCode == App.MAIN_MENU_RESULT) {
	             	setResult(App.MAIN_MENU_RESULT);
	            	Log.d(tag, "BillPayComplete being killed.");
	             	finish();
	           }
	        }
	}
	
  /** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		this.setLayoutResource(R.layout.bill_pay_complete_screen);
		super.onCreate(savedInstanceState);
		// Set at creation so a caller that reads results gets FINISH_RESULT unless back is
		// pressed.
		setResult(App.FINISH_RESULT);
		int accountID = getIntent().getIntExtra("accountID",0);
		refreshAccount(accountID);
		
		Button btn = (Button) findViewById(R.id.btnLeft);
		btn.setOnClickListener(leftListener);
		String leftTitle = getIntent().getStringExtra("leftTitle");
		String leftContent = getIntent().getStringExtra("leftContent");
		btn.setText("Back to Main Menu");
		// Content that contains "tel" anywhere is treated as a phone action; phoneVal is 0 when
		// the device reports no phone type.
		if ((leftContent != null) && (leftContent.indexOf("tel") > -1)) {
			TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			int phoneVal = tele.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
			if ((phoneVal == 0) || (leftContent.equals(""))) {
				// In both branches the left button is only ever made visible, never hidden, so its
				// starting state comes from the layout.
				btn.setVisibility(View.VISIBLE);
			}
		} else {
			if (leftTitle == null) {
				btn.setVisibility(View.VISIBLE);
			}
		}
		
		String rightTitle = getIntent().getStringExtra("rightTitle");
		String rightContent = getIntent().getStringExtra("rightContent");
		btn = (Button) findViewById(R.id.btnRight);
		btn.setOnClickListener(rightListener);
		btn.setText(rightTitle);
		Log.d(tag, "right title: "+rightTitle+", right content: "+rightContent);
		Log.d(tag, "fall through: "+((rightContent != null) && (rightContent.indexOf("tel") > -1)));
		// The right button is hidden when its content is a phone action but the device has no
		// phone, or when it has no phone action and no title.
		if ((rightContent != null) && (rightContent.indexOf("tel") > -1)) {
			TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			int phoneVal = tele.getPhoneType() ==
					TelephonyManager.PHONE_TYPE_NONE ? 0 : 1;
			if ((phoneVal == 0)  || (rightContent.equals(""))) {
				btn.setVisibility(View.GONE);
			}
		} else {
			if (rightTitle == null) {
				btn.setVisibility(View.GONE);
			}
		}
		
		WebView web = (WebView) findViewById(R.id.billPayComplete);
          ArrayList <String> fileContents = new ArrayList<String>();
		  // This failure text stays in place whenever the file is missing, unreadable or has fewer
		  // than three lines.
		  String content="<center><h2>Payment Results</h2></center>There was a problem processing your payment. Please try a different card or contact your doctor's office directly to make a payment.";
		  try {
			// payment result file: success flag, title, message
			File infoDir = getDir("info",Context.MODE_PRIVATE);
            File postFile = new File(infoDir.getAbsolutePath()+"/paymentsuccess.txt");
		
			  if (postFile.exists()){
					BufferedReader br = new BufferedReader(new FileReader(postFile));
					
					String brLine;
					while ((brLine = br.readLine()) != null) {
						fileContents.add(brLine);
					}
					br.close();
            }  
            // If the file was missing, the list is empty and get(1) throws
            // IndexOutOfBoundsException, which the general catch below absorbs, so the failure
            // text is kept.
            content="<center><h2>"+fileContents.get(1)+"</center></h2>"+fileContents.get(2);
            Log.d(tag, "BILLPAYCOMPLETE CONTENT: "+content);
		} catch (IOException e) {
         e.printStackTrace();
		} catch (Exception e) {
         e.printStackTrace();
		}
          // Only a first line of exactly "true" counts as success; an empty list is tracked as a
          // failure.
          if (!fileContents.isEmpty() && fileContents.get(0).equals("true")) {
              trackPage(MobileDentist.currentPath+"/BillPay/End");
          } else {
              trackPage(MobileDentist.currentPath+"/BillPay/Fail");
          }
        
              // The file is deleted after it is read whether or not it existed, so a later visit
              // without a new file shows the failure text; delete returns false for a missing file
              // and nothing is logged.
              File infoDir = getDir("info",Context.MODE_PRIVATE);
              File postFile = new File(infoDir.getAbsolutePath()+"/paymentsuccess.txt");
              if (postFile.delete()) {
                  Log.d(tag, postFile.getName()+" is deleted!");
              }

		  Log.d(tag, "content: "+content);
		// Empty base URL and a null MIME type, which WebView treats as text/html, with UTF-8
		// encoding.
		web.loadDataWithBaseURL("",content,null,"UTF-8",null);
		
		LinearLayout btnMenu = (LinearLayout) findViewById(R.id.btnMenu);
		// The menu bar is shown only when neither a left title nor a right title was passed.
		if (leftTitle == null && rightTitle == null) {
			btnMenu.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onBackPressed() {
       setResult(App.MAIN_MENU_RESULT);
       finish();
    }

	final public View.OnClickListener continueListener =
		new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		};
		
		final public View.OnClickListener leftListener =
				new View.OnClickListener() {
		
					public void onClick(View v) {
						Intent intent = new Intent();
						String ns = getApplicationContext().getPackageName();
						String intentName = "MobileDentist";
						
						intent.setClassName(
								ns,
								ns+"."+intentName);
						
						// REORDER_TO_FRONT moves an existing MobileDentist instance in the task to
						// the top instead of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						
					}
				};
				
				final public View.OnClickListener rightListener =
						new View.OnClickListener() {
		
					public void onClick(View v) {
						
					}
				};
		
}
