/*
 * Shows HTML content from an intent extra in a WebView, with up to two buttons whose titles,
 * contents and actions also come from intent extras. The left button leads to the links stored for
 * the menu ID. The right button either opens its content as a URI with the given action, or, when
 * there is no content, starts the activity that the action names. Result codes from screens
 * started here are passed back up so that a chain of screens can close together.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.SpecialItem;

import java.util.ArrayList;

public class LinkContent extends MainActivity {

    public final static String tag = LinkContent.class.getSimpleName();

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("accountID", myAccount.getID());
        savedInstanceState.putInt("stateChanged", 1);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int accountID = savedInstanceState.getInt("accountID");
        refreshAccount(accountID);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A FINISH_RESULT from any child is passed up whatever the request code, so every screen
        // in the chain closes.
        if (resultCode == App.FINISH_RESULT) {
            this.setResult(App.FINISH_RESULT);
            this.finish();
        }
        else if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            this.finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        this.setLayoutResource(R.layout.link_content_screen);
        super.onCreate(savedInstanceState);
        
        // FINISH_RESULT is the default result, so the caller receives it even if the user simply
        // leaves this screen.
        setResult(App.FINISH_RESULT);

        // Finds the account
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);

        Button btn = (Button) findViewById(R.id.btnLeft);
        btn.setOnClickListener(leftListener);
        
        String leftTitle = this.getIntent().getStringExtra("leftTitle");
        String leftContent = this.getIntent().getStringExtra("leftContent");
        btn.setText(leftTitle);
        
        //if this button is a phone call and the device is not a phone then hide it
        if (leftContent != null && leftContent.indexOf("tel") > -1) {
            TelephonyManager tele = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            boolean isThisActuallyAPhone = (tele.getPhoneType() == (TelephonyManager.PHONE_TYPE_NONE)) ? false : true;
            if (isThisActuallyAPhone){
                //this is a phone!
            }
            else{
                //not a phone.. hide the silly thing
                btn.setVisibility(View.GONE);
            }

            if( leftContent.equals("")){
                //if left content is blank hide it
                btn.setVisibility(View.GONE);
            }
        }
        else if (leftTitle == null) {
            btn.setVisibility(View.GONE);
        }
        
        
        String rightTitle = this.getIntent().getStringExtra("rightTitle");
        String rightContent = this.getIntent().getStringExtra("rightContent");

        btn = (Button) findViewById(R.id.btnRight);
        btn.setOnClickListener(rightListener);
        btn.setText(rightTitle);
        
        Log.d(tag,"right title: "+ rightTitle + ", right content: "+rightContent);

        Log.d(tag, "fall through: "+(rightContent != null && rightContent.indexOf("tel") > -1));
                
        //if this button is a phone call and the device is not a phone then hide it
        if (rightContent != null && rightContent.indexOf("tel") > -1) {
            TelephonyManager tele = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            boolean isThisActuallyAPhone = (tele.getPhoneType() == (TelephonyManager.PHONE_TYPE_NONE)) ? false : true;
            if (isThisActuallyAPhone){
                //this is a phone!
            }
            else{
                //not a phone.. hide the silly thing
                btn.setVisibility(View.GONE);
            }
            
            if( rightContent.equals("")){
                //if right content is blank hide it
                btn.setVisibility(View.GONE);
            }
        }
        else if (rightTitle == null) {
            btn.setVisibility(View.GONE);
        }
        

        WebView web = (WebView)findViewById(R.id.linkContent);
        String content = this.getIntent().getStringExtra("htmlContent");
        Log.d(tag, "content: "+content);
        // A null MIME type makes the WebView treat the content as HTML, and the empty base URL
        // gives the page no base address.
        web.loadDataWithBaseURL("", content, null, "UTF-8", null);

        LinearLayout btnMenu = (LinearLayout) findViewById(R.id.btnMenu);
        // The button bar is removed entirely when neither button has a title.
        if (leftTitle == null && rightTitle == null) {
            btnMenu.setVisibility(View.GONE);
        }



    }

    /**
     * Navigation here depends only on the links stored for menuID, not on leftAction or
     * leftContent. With several links it opens SpecialList; with one it opens that link's content
     * as a VIEW intent; with none it does nothing.
     */
    public final View.OnClickListener leftListener = new View.OnClickListener() {
        public void onClick(View v) {
            String leftAction = LinkContent.this.getIntent().getStringExtra("leftAction");
            String leftContent = LinkContent.this.getIntent().getStringExtra("leftContent");
            String leftTitle = LinkContent.this.getIntent().getStringExtra("leftTitle");
            Log.d(tag, "Left Content: " + leftContent);
            Log.d(tag, "Left Action: " + leftAction);

            InfoDB idb = new InfoDB(getApplicationContext());
            // The database is opened only for this one query and closed before any navigation
            // starts.
            idb.open();
            ArrayList<SpecialItem> links = idb.getLinks(LinkContent.this.getIntent().getIntExtra("menuID", 0));
            idb.close();
            Log.d(tag, "Links num: " + links.size());
            Intent intent = null;

            if (links.size() > 1) {
                // There are multiple links, so go to a special list
                intent = new Intent();
                String ns = getApplicationContext().getPackageName();
                String intentName = "SpecialList";
                intent.setClassName(ns, ns + "." + intentName);
                Log.d(tag, "NS" + ns);
                Log.d(tag, "TABLENAME" + "tableName");
                // These extras tell SpecialList to list the links table for this menu, ordered by
                // priority, and to treat each entry's content as a URL.
                intent.putExtra("tableName", "links");
                intent.putExtra("fileName", "link_mo_");
                intent.putExtra("folderName", "links");
                intent.putExtra("orderByPriority", true);
                intent.putExtra("contentIsUrl", true);
                intent.putExtra("menuID", LinkContent.this.getIntent().getIntExtra("menuID", 0));
                startActivity(intent);

            } else if (links.size() == 1) {
                Uri webUri = Uri.parse(links.get(0).getContent());
                intent = new Intent("android.intent.action.VIEW", webUri);
                startActivity(intent);
            }

        }
    };

    public final View.OnClickListener rightListener = new View.OnClickListener() {
        public void onClick(View v) {
            // if is activity
            // else is url
            String rightAction = LinkContent.this.getIntent().getStringExtra("rightAction");
            String rightContent = LinkContent.this.getIntent().getStringExtra("rightContent");

            // Uri.parse throws NullPointerException when rightContent is null, and that is what
            // sends control to the activity branch below.
            try{
                //checks to see if this is a url action first
                Uri uri = Uri.parse(rightContent);
                Intent i = new Intent(rightAction, uri);
                startActivity(i);
            }
            catch(NullPointerException npe){
                Intent i = new Intent();
                // Here rightAction is used as a class name inside the app's package. The current
                // account and content ID go with it, and the request code MAIN_MENU_CODE lets
                // onActivityResult pass the main-menu result back up.
                i.setClassName(getApplicationContext().getPackageName(), rightAction);
                i.putExtra("accountID", myAccount.getID());
                i.putExtra("contentID", LinkContent.this.getIntent().getIntExtra("contentID",0));
                startActivityForResult(i, App.MAIN_MENU_CODE);
            }

        }
    };

}
