/*
 * Builds server URLs from resources: the Context constructor reads the production_mode flag and
 * picks the production or development base, makeSecure swaps in the matching secure base, and
 * endpoint appends a path chosen by code. Call makeSecure before endpoint for the secure base to
 * apply.
 */
package com.zentarel.dental.configurations;

import android.content.Context;

import com.zentarel.dental.R;

public class API {
	public static final int POST = 1, ADMIN = 2, PAYMENT = 3, POST_FILE_URL = 4;
	
	private String Base="";
	private boolean production_mode = true;
	private Context ctx;
	
	/**
	 * Leaves ctx null, so makeSecure and endpoint need an instance built with a Context.
	 */
	public API(){}
	public API(Context c){
		ctx = c;
		production_mode = c.getResources().getBoolean(R.bool.production_mode);
		if(production_mode)
			Base = c.getResources().getString(R.string.prod_base);
		else
			Base = c.getResources().getString(R.string.dev_base);
	}
	
	public API makeSecure(){
		 if(production_mode)
			Base = ctx.getResources().getString(R.string.prod_base_secure);
		else
			Base = ctx.getResources().getString(R.string.dev_base_secure);
	  return this;
	}
	
	public String endpoint(int endpoint){
		String end = "";
		switch(endpoint){
		case POST:
			end = ctx.getResources().getString(R.string.POST_URL);
			break;
		case POST_FILE_URL:
			end = ctx.getResources().getString(R.string.POST_FILE_URL);
			break;
		case ADMIN:
			// the admin URL is returned as is, without the base
			end = ctx.getResources().getString(R.string.ADMIN_URL);
			return end;
		case PAYMENT:
			end = ctx.getResources().getString(R.string.PAYMENT_URL);
			break;
		}
		
		// An unrecognised code leaves end empty, so only the base is returned.
		return Base + end;
	}
}
