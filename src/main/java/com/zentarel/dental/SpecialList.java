/*
 * Shows a list of specials or menu links read from InfoDB, and opens a tapped entry either as an
 * external URL or as an HTML page shown in WebContent. onCreate reads the list settings from the
 * intent extras. It then either starts AccountProcessing first (when doUpdate is set) or calls
 * refreshData directly. Every result that comes back to onActivityResult ends in another
 * refreshData call. When the intent carries the special-push flag, the first refreshData starts
 * processing and then opens the pushed special by its ID instead of binding the list.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zentarel.dental.adapters.SpecialItemAdapter;
import com.zentarel.dental.data.InfoDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.SpecialItem;

import java.io.File;
import java.util.ArrayList;

public class SpecialList extends MainActivity {
    private final String tag = SpecialList.class.getName();
    /**
     * tableName picks the table getSpecials reads when no positive menuID is given, and folderName
     * and fileName locate item images in getItemDetails.
     */
    public String tableName = "";
    public String folderName = "";
    public String fileName = "";
    public boolean orderByPriority = false;
    /**
     * When true, a tap treats the item's content as a URI to view; otherwise the tap builds an
     * HTML details page.
     */
    public boolean contentIsUrl = false;
    /**
     * Set to true before the push flow starts processing, so that flow runs at most once for this
     * instance.
     */
    public boolean fromSpecialPush = false;
    /**
     * Rows loaded by the latest refreshData; holds one placeholder with ID -1 when the query
     * returned nothing.
     */
    private ArrayList<SpecialItem> items;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the account ID and list settings so onRestoreInstanceState can rebuild the same
        // list.
        outState.putInt("accountID", myAccount.getID());
        outState.putString("folderName", folderName);
        outState.putString("tableName", tableName);
        outState.putString("fileName", fileName);
        outState.putBoolean("orderByPriority", orderByPriority);
        outState.putBoolean("contentIsUrl", contentIsUrl);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        // Reloads myAccount for the saved ID, because later steps read myAccount.getID().
        refreshAccount(accountID);
        folderName = inState.getString("folderName");
        fileName = inState.getString("fileName");
        tableName = inState.getString("tableName");
        orderByPriority = inState.getBoolean("orderByPriority");
        contentIsUrl = inState.getBoolean("contentIsUrl");
    }

    /**
     * Request 101 is the WebContent screen. Result 102 is passed up and closes this list. The
     * push-notification flow runs once (refreshData sets fromSpecialPush); later results show the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "request code: " + requestCode);
        boolean doUpdate = getIntent().getBooleanExtra("doUpdate", false);
        if (requestCode == App.MAIN_MENU_CODE) {
            if (resultCode == App.MAIN_MENU_RESULT) {
                setResult(App.MAIN_MENU_RESULT);
                finish();
            } else if (resultCode == App.FINISH_RESULT) {
                // Marks the push flow as done, so the refreshData call below binds the list
                // instead of restarting processing.
                setResult(101);
                fromSpecialPush = true;
                Log.d(tag, "fromSpecialPush: " + fromSpecialPush);
            }
        }
        // Removing the extra makes later reads of doUpdate on this intent fall back to false.
        if (getIntent().hasExtra("doUpdate")) getIntent().removeExtra("doUpdate");
        // Runs after every result, including the branch that has already called finish.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutResource(R.layout.item_list_screen);
        super.onCreate(savedInstanceState);
        // restores the action bar title passed in by the caller
        try {
            // getExtras() returns null when the screen was started with no extras; the catch
            // absorbs the resulting exception and the title is left unset.
            int title_id=getIntent().getExtras().getInt("actionbar_title_key", -1);
            setActionBarTitle(title_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        trackPage(MobileDentist.currentPath + "/Specials/List");
        tableName = getIntent().getStringExtra("tableName");
        fileName = getIntent().getStringExtra("fileName");
        folderName = getIntent().getStringExtra("folderName");
        // Defaults to true when the caller omits it, unlike the field's initial false.
        orderByPriority = getIntent().getBooleanExtra("orderByPriority", true);
        contentIsUrl = getIntent().getBooleanExtra("contentIsUrl", false);
        int accountID = getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);
        ListView itemMenu = (ListView) findViewById(R.id.item_list);
        itemMenu.setOnItemClickListener(itemMenuListener);
        boolean doUpdate = getIntent().getBooleanExtra("doUpdate", false);
        Log.d(tag, "do update " + doUpdate);
        // Both settings are reset to 0 before AccountProcessing starts. The list is then built
        // only after that screen returns, through onActivityResult.
        if (doUpdate) {
            InfoDB idb = new InfoDB(getApplicationContext());
            idb.open();
            idb.setSetting("processing", 0);
            idb.setSetting("finished", 0);
            idb.close();
            Intent i = new Intent();
            i.setClassName(getPackageName(), AccountProcessing.class.getName());
            i.putExtra("processingTitle", getResources().getString(R.string.specials_getting_latest));
            i.putExtra("accountID", myAccount.getID());
            i.putExtra("clientID", getIntent().getIntExtra("clientID", 0));
            i.putExtra("version", getIntent().getStringArrayExtra("version"));
            startActivityForResult(i, App.FINISH_UPDATE);
        } else refreshData();
    }

    public void refreshData() {
        InfoDB idb = new InfoDB(this);
        idb.open();
        int menuid = getIntent().getIntExtra("menuID", 0);
        if (menuid > 0) {
            // A positive menuID shows links for that menu; 0 or a missing extra falls back to
            // specials from tableName.
            items = idb.getLinks(menuid);
            Log.d(tag, "SpecList Menuid1: " + menuid + "Size: " + items.size());
        } else {
            items = idb.getSpecials(tableName, orderByPriority);
            Log.d(tag, "SpecList Menuid2: " + menuid);
        }
        idb.close();
        ListView itemMenu = (ListView) findViewById(R.id.item_list);
        /* A push notification was received Step - Show Processing */
        if (getIntent().getBooleanExtra("FROM_SPECIAL_PUSH_NOTIFICATION", false) && !fromSpecialPush) {
            fromSpecialPush = true;
            InfoDB idb3 = new InfoDB(getApplicationContext());
            idb3.open();
            idb3.setSetting("processing", 0);
            idb3.setSetting("finished", 0);
            idb3.close();
            Intent i = new Intent();
            i.setClassName(getPackageName(), AccountProcessing.class.getName());
            i.putExtra("processingTitle", getResources().getString(R.string.specials_getting_latest));
            i.putExtra("accountID", myAccount.getID());
            i.putExtra("clientID", getIntent().getIntExtra("clientID", 0));
            i.putExtra("version", getIntent().getStringArrayExtra("version"));
            // startActivityForResult returns at once, so the lookup below reads whatever the
            // "special" table holds at this moment.
            startActivityForResult(i, App.FINISH_UPDATE);
            /* A push notification was received Step - Show the pushed special */
            InfoDB idb2 = new InfoDB(this);
            idb2.open();
            ArrayList<SpecialItem> specialItems = idb2.getSpecials("special", orderByPriority);
            idb2.close();
            // Linear scan for the ID given in FROM_SPECIAL_PUSH_NOTIFICATION_ID (default 0). On a
            // match it opens that special and returns. With no match, no adapter is set during
            // this call.
            for (int q = 0; q < specialItems.size(); q++) {
                if (specialItems.get(q).getID() == getIntent().getIntExtra("FROM_SPECIAL_PUSH_NOTIFICATION_ID", 0)) {
                    setItemDetails(specialItems.get(q));
                    return;
                }
            }
        } else {
            itemMenu.setAdapter(new SpecialItemAdapter(this, items, folderName, fileName));
            // The placeholder uses ID -1, which the click listener ignores, so tapping "no
            // specials" does nothing.
            if (items.size() == 0) items.add(new SpecialItem(-1, getResources().getString(R.string.no_specials), "", "", ""));
        }
    }

    public final AdapterView.OnItemClickListener itemMenuListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView itemMenu = (ListView) findViewById(R.id.item_list);
            // Reads the item from the adapter by position, so the placeholder and real rows are
            // handled alike.
            SpecialItem item = (SpecialItem) itemMenu.getAdapter().getItem(position);
            if (item.getID() != -1) {
                if (contentIsUrl) {
                    try {
                        // A parse failure or a missing viewer raises an exception here or at
                        // startActivity; either way the stack trace is logged and a short toast is
                        // shown.
                        Uri webUri = Uri.parse(item.getContent());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                        trackPage("/" + MobileDentist.currentPath + "/" + item.getTitle());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DentalAnywhereApplication.getAppContext(), DentalAnywhereApplication.getAppContext().getResources().getString(R.string.open_link_error), Toast.LENGTH_SHORT).show();
                    }
                } else setItemDetails(item);
            }
        }
    };

    /**
     * Builds a complete HTML page: CSS from three string resources plus fixed image rules, then an
     * optional image, the title as h2 and the raw content. Example: fileName "sp_", ID 12 and
     * extension ".png" give an img src ending in "/sp_12.png" inside the private directory getDir
     * returns for folderName.
     */
    public static String getItemDetails(Context ctx, SpecialItem item, String folderName, String fileName) {
        String webStyle = "";
        webStyle += ctx.getString(R.string.WEB_HEADING);
        webStyle += ctx.getString(R.string.WEB_SUBHEADING);
        webStyle += ctx.getString(R.string.WEB_CONTENT);
        String content = "<html><head><style>" + webStyle + ".specialImage{width:100%;text-align:center;}img{max-width:300px;max-height:200px}</style></head><body>";
        File cDir = ctx.getDir(folderName, Context.MODE_PRIVATE);
        String docImage = "";
        // The image block is added only when the item has a non-empty file extension.
        if (!item.getFileExt().equals("")) docImage = "<div class='specialImage'><img src='file://" + cDir.getAbsolutePath() + "/" + fileName + item.getID() + item.getFileExt() + "' /></div>";
        content += docImage + "<h2>" + item.getTitle() + "</h2>" + item.getContent() + "<br><br><br><br></body></html>";
        return content;
    }

    /* opens the item's HTML details in WebContent */
    public void setItemDetails(SpecialItem item) {
        String content = SpecialList.getItemDetails(this, item, folderName, fileName);
        Intent i = new Intent();
        i.setClassName(getApplicationContext().getPackageName(), WebContent.class.getName());
        i.putExtra("accountID", myAccount.getID());
        i.putExtra("htmlContent", content);
        trackPage("/" + MobileDentist.currentPath + "/" + item.getTitle());
        // Started with MAIN_MENU_CODE, so onActivityResult handles its result and then refreshes
        // the list.
        startActivityForResult(i, App.MAIN_MENU_CODE);
    }
}
