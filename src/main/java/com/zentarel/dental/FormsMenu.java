/*
 * Lists every form stored in FormDB and opens the one the user taps in WebForm, passing along the
 * account and the password this screen was started with. The list is loaded again each time the
 * screen resumes, so changes made in WebForm show up on return. Finish results from WebForm are
 * passed up to the screen that started this one.
 */
package com.zentarel.dental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentarel.dental.adapters.FormsItemAdapter;
import com.zentarel.dental.data.FormDB;
import com.zentarel.dental.intents.MainActivity;
import com.zentarel.dental.items.FormsItem;

import java.util.ArrayList;

public class FormsMenu extends MainActivity {
    public static final String tag = FormsMenu.class.getSimpleName();

    ListView lv;
    /**
     * Replaced on each refreshData call by a fresh getForms result, which backs the list's
     * adapter.
     */
    ArrayList<FormsItem> items;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("accountID", myAccount.getID());
        outState.putInt("stateChanged", 1);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        int accountID = inState.getInt("accountID");
        refreshAccount(accountID);
    }

    /**
     * A MAIN_MENU_RESULT is passed up before finishing. FormsInit then closes on it too, so
     * completing a form unwinds both screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == App.FINISH_RESULT){
            this.setResult(App.FINISH_RESULT);
            finish();
        }
        else{
            if(requestCode == App.MAIN_MENU_CODE){
                if(resultCode == App.MAIN_MENU_RESULT){
                    //Set ResultCode when the form is completed
                    this.setResult(App.MAIN_MENU_RESULT);
                    finish();
                }
            }
        }
    }

    /**
     * On first start, refreshData runs here and again in onCreate, so the list is loaded twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutResource(R.layout.item_list_screen);
        super.onCreate(savedInstanceState);
        int accountID = this.getIntent().getIntExtra("accountID", 0);
        refreshAccount(accountID);

        refreshData();

    }

    /**
     * Builds a new adapter from the current DB rows each time, rather than updating the old one.
     */
    public void refreshData(){

        lv = (ListView) findViewById(R.id.item_list);

        FormDB fdb = new FormDB(this);
        fdb.open();
        items = fdb.getForms();
        fdb.close();

        lv.setAdapter(new FormsItemAdapter(this, items));
        lv.setOnItemClickListener(selectListener);

    }

    /**
     * Opens the tapped form on its first page, index.html, with form index 0.
     */
    public AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            ListView itemList = (ListView) FormsMenu.this.findViewById(R.id.item_list);
            FormsItem item = (FormsItem) itemList.getAdapter().getItem(position);
            //get absolute path on file system of the document directory for that DB
            String pName = item.source.split(".zip")[0];
            String docDir = FormsMenu.this.getDir("forms", Context.MODE_PRIVATE).getAbsolutePath();
            // This path is only logged; WebForm receives the package and page name instead.
            String path = "file://" +docDir + "/pages/" + pName + "/index.html";
            Log.d(tag, "Form Item Path: " + path);

            Intent intent = new Intent();
            String ns = FormsMenu.this.getApplicationContext().getPackageName();
            String intentName = "WebForm";
            intent.setClassName(ns, ns + "." + intentName);

            Log.d(tag, "Form Selection Item PName: " + pName);

            intent.putExtra("accountID", FormsMenu.this.getIntent().getIntExtra("accountID", 0));
            intent.putExtra("formPackageName", pName);
            intent.putExtra("formIndex", 0);
            intent.putExtra("formPageName", "index.html");
            // Forwards the password that FormsInit put in this screen's intent.
            intent.putExtra("formPass", getIntent().getStringExtra("formPass"));

            FormsMenu.this.startActivityForResult(intent, App.MAIN_MENU_CODE);

        }
    };


}
