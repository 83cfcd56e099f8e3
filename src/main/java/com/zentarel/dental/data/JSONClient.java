/*
 * Sends a JSON request to the server as a form-encoded POST and parses the reply as a JSON object.
 * getPacket builds a header with ClassName, MethodName and zeroed CallID and UserID. Callers add a
 * "Param" object before calling Com or ComSecure, which stamp it with DataVersion and Device. The
 * data version is read from a string resource into a static field shared by all instances. Both
 * send methods return a fallback object rather than throwing when the request or parsing fails.
 */
package com.zentarel.dental.data;

import android.content.Context;
import android.util.Log;

import com.zentarel.dental.R;
import com.zentarel.dental.configurations.API;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class JSONClient {

	private static final String ENCODING = "UTF-8";
	public static final String tag = JSONClient.class.getSimpleName();
	/**
	 * Because this field is static, each new JSONClient overwrites it for every instance. It stays
	 * empty until the first constructor runs.
	 */
	private static String dataVersion="";
	boolean isSecure;
	Context context;
	
	public JSONClient(Context context) {
		this.context = context;
		dataVersion = context.getString(R.string.data_version);
		
	}

	/**
	 * Returns a header with no Param. On a JSON error it logs the error and returns whatever
	 * fields were already filled in.
	 */
	public static JSONObject getPacket(String className, String methodName) {

		JSONObject packet = new JSONObject();

		try {
			packet.put("ClassName", className);
			packet.put("MethodName", methodName);
			packet.put("CallID", 0);
			packet.put("UserID", "0");

		} catch (Exception x) {
			Log.e(tag, x.toString());
		}
		return packet;
	}
	
	/**
	 * Follows the same steps as Com, but with an explicitly configured client and the secure
	 * PAYMENT endpoint. If Param is missing, getJSONObject throws before the IsSuccess false
	 * fallback is filled, so a failed request then returns an empty object.
	 */
	public JSONObject ComSecure(JSONObject p) {
		JSONObject result = new JSONObject();
		try {
			JSONObject params = p.getJSONObject("Param");
			params.put("DataVersion", dataVersion);
			params.put("Device", "android");
			
			
			result.put("IsSuccess", false);
			result.put("CallID", 0);
			result.put("UserID", "0");
			result.put("Message", "");
			
			
			
			
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
		
		Log.d(tag,  "p: " + p.toString());

		try {
			// Registers plain sockets on port 80 and SSL sockets on port 443, so the client can
			// reach either scheme.
			SchemeRegistry	schemeRegistry = new SchemeRegistry();
			
	         schemeRegistry.register(
	                 new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	         schemeRegistry.register(
	                 new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	     

			HttpParams params = new BasicHttpParams();
			
			// Sets 5000 ms to connect and 10000 ms of socket inactivity. A timeout surfaces as an
			// exception caught below, and the fallback result is returned.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			
			params.setParameter("http.conn-manager.max-total", new Integer(30));
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
			// With expect-continue off, the client sends the body at once instead of waiting for a
			// 100 Continue reply.
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
			DefaultHttpClient client = new DefaultHttpClient(params);

			String url = new API(context).makeSecure().endpoint(API.PAYMENT);

			Log.d(tag, "sending: " + p.toString());
			HttpPost post = new HttpPost(url);
			ArrayList<BasicNameValuePair> varList = new ArrayList<BasicNameValuePair>();
			// The whole request travels as a single form field, jsonData, holding the serialized
			// packet.
			varList.add(new BasicNameValuePair("jsonData", p.toString()));
		
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
					varList, "ISO-8859-1");
		
			post.setEntity(p_entity);
			HttpResponse response = client.execute(post);

			InputStream is = response.getEntity().getContent();

			// A reply that is not a JSON object throws here, leaving result as the fallback built
			// earlier.
			result = new JSONObject(toString(is));
		} catch (Exception x) {
			Log.e(tag, "error2: " + x.getMessage());
		}
		return result;
		
		
	}

	/**
	 * Mirrors ComSecure, but uses a default client with no explicit timeouts and posts to the
	 * API.POST endpoint.
	 */
	public JSONObject Com(JSONObject p) {
		JSONObject result = new JSONObject();
		try {
			JSONObject params = p.getJSONObject("Param");
			params.put("DataVersion", dataVersion);
			params.put("Device", "android");
			
			
			result.put("IsSuccess", false);
			result.put("CallID", 0);
			result.put("UserID", "0");
			result.put("Message", "");
			
			
			
			
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
		
		Log.d(tag,  "p: " + p.toString());

		try {

			HttpClient client = new DefaultHttpClient();

			Log.d(tag, "sending: " + p.toString());
			HttpPost post = new HttpPost(new API(context).endpoint(API.POST));
			ArrayList<BasicNameValuePair> varList = new ArrayList<BasicNameValuePair>();
			varList.add(new BasicNameValuePair("jsonData", p.toString()));
		
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
					varList, "ISO-8859-1");
		
			post.setEntity(p_entity);
			HttpResponse response = client.execute(post);

			InputStream is = response.getEntity().getContent();

			result = new JSONObject(toString(is));

		} catch (Exception x) {
			Log.e(tag, "error1: " + x.getMessage());
			x.printStackTrace();
		}
		return result;
		
		
	}

	/**
	 * Reads the stream as UTF-8, line by line, adding a newline after each line, so any non-empty
	 * result ends with one. A null stream or a read error yields whatever was read so far, which
	 * may be empty.
	 */
	public static String toString(InputStream inputStream)
			throws Exception {
		String string;
		StringBuilder outputBuilder = new StringBuilder();
		if (inputStream != null) {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, ENCODING));
				while (null != (string = reader.readLine())) {
					outputBuilder.append(string).append('\n');
				}
			} catch (Exception ex) {
				Log.e(tag, "Error reading translation stream.", ex);
			}
		}

		Log.d(tag, "response: " + outputBuilder.toString());
		return outputBuilder.toString();
	}

	
	public void setIsSecure(boolean secure) {
		isSecure = secure;
	}
	
	
	

}
