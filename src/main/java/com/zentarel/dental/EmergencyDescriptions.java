/*
 * Shows the descriptions of the pain types the user selected, then lets them go back to the main
 * menu or send the request. onCreate reads the selected types from PainDB into painTypes, builds
 * one HTML page from bundled style strings, a title and each type's name and content, and loads it
 * into a WebView. One listener serves both buttons and tells them apart by view tag: "menu" closes
 * with MAIN_MENU_RESULT. "send" either opens the phone dialer or starts TakePhoto, depending on
 * the configured send value. The pain intensity from EmergencyScale travels onward as the
 * contentID extra.
 */
package com.zentarel.dental;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentarel.dental.data.ClientDB;
import com.zentarel.dental.data.PainDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.ClientItem;
import com.zentarel.dental.items.PainType;

import java.util.ArrayList;

public class EmergencyDescriptions extends MainActivity {
    public static final String tag = EmergencyDescriptions.class.getSimpleName();

    /**
     * Filled in onCreate with the pain types PainDB reports as selected; empty until then.
     */
    public ArrayList<PainType> painTypes = new ArrayList<PainType>();

    // Save the account
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account is saved; painTypes are read again from PainDB whenever onCreate runs.
        outState.putInt("accountID", this.myAccount.getID());
        outState.putInt("stateChanged", 1);
    }

    // Restore the account
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        this.refreshAccount(accountID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "request code: " + requestCode);
        // Only MAIN_MENU_RESULT is passed up; any other result, FINISH_RESULT included, leaves
        // this screen open.
        if (requestCode == App.MAIN_MENU_CODE && resultCode == App.MAIN_MENU_RESULT) {
            setResult(App.MAIN_MENU_RESULT);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setLayoutResource(R.layout.emergency_description_screen);
        super.onCreate(savedInstanceState);
        trackPage(MobileDentist.currentPath + "/PainCenter/Descriptions");

        // set the account
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        this.refreshAccount(accountID);

        // get the selected pain types
        PainDB pdb = new PainDB(this);
        pdb.open();
        this.painTypes = pdb.getSelectedPainTypes();
        pdb.close();

        // show the information on the screen
        StringBuilder sbuilder = new StringBuilder();
        // The page's CSS is the three WEB_* resource strings joined inside one style element.
        sbuilder.append("<html><head><title>Dental Anywhere</title><style>");
        sbuilder.append(getString(R.string.WEB_HEADING) + getString(R.string.WEB_SUBHEADING) + getString(R.string.WEB_CONTENT));
        sbuilder.append("</style></head><body>");

        // get the title
        String txt = getContent(R.string.KEY_EMERGENCY_PAIN_RESULTS_TITLE, R.string.EMERGENCY_PAIN_RESULTS_TITLE);
        sbuilder.append("<h3>" + txt + "</h3>");

        // show the descriptions
        for (int i = 0; i < this.painTypes.size(); i++) {
            sbuilder.append("<h2>" + this.painTypes.get(i).getName() + "</h2>" + this.painTypes.get(i).getContent() + "<br><br><br>");
        }

        sbuilder.append("</body></html>");

        WebView web = (WebView) this.findViewById(R.id.painInformation);
        // Empty base URL, null MIME type and null history URL; the text is declared as UTF-8.
        web.loadDataWithBaseURL("", sbuilder.toString(), null, "UTF-8", null);

        // click handler for the send button
        LinearLayout lv = (LinearLayout) findViewById(R.id.btnSend);
        lv.setOnClickListener(continueListener);

        // The send button label comes through getContent like the other texts on this screen.
        String txtSend = getContent(R.string.KEY_EMERGENCY_SEND_TITLE, R.string.EMERGENCY_SEND_TITLE);
        TextView txtView = (TextView) findViewById(R.id.txtSend);
        txtView.setText(txtSend);

        // click handler for the main menu button
        LinearLayout lv1 = (LinearLayout) findViewById(R.id.btnMainMenu);
        lv1.setOnClickListener(continueListener);
    }

    // create the listener for continuing
    public final View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag().equals("menu")) {
                // back to the main menu
                setResult(App.MAIN_MENU_RESULT);
                finish();
            } else if (v.getTag().equals("send")) {
                // send value 3 dials the practice, otherwise take a photo
                int sendValue = Integer.parseInt(getContent(R.string.KEY_EMERGENCY_SEND_VALUE, R.string.EMERGENCY_SEND_VALUE));
                Log.d(tag, "send value: " + sendValue);
                if (sendValue == 3) {
                    ClientDB cdb = new ClientDB(getApplicationContext());
                    cdb.open();
                    ClientItem client = cdb.getClient();
                    cdb.close();
                    Uri uri = Uri.parse("tel:" + client.getEmergencyPhone());
                    // ACTION_DIAL only fills the number into the dialer; the user still places the
                    // call, and this screen stays open.
                    Intent i = new Intent(Intent.ACTION_DIAL, uri);

                    startActivity(i);
                } else {
                    String ns = getApplicationContext().getPackageName();
                    Intent i = new Intent();
                    i.setClassName(ns, TakePhoto.class.getName());
                    i.putExtra("accountID", myAccount.getID());
                    i.putExtra("isEmergency", true);
                    // nextIntent names the screen for TakePhoto to open next; the pain intensity
                    // from EmergencyScale (-1 if this screen got none) is passed on as contentID.
                    i.putExtra("nextIntent", "EmergencyComments");
                    i.putExtra("contentID", getIntent().getIntExtra("emergencyScale", -1));
                    startActivityForResult(i, App.MAIN_MENU_CODE);
                }
            }
        }
    };

}
