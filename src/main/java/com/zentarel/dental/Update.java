package com.zentarel.dental;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dentalanywhere.dental.UpdateListener;
import com.dentalanywhere.dental.UpdaterApi;
import com.zentarel.dental.intents.MainActivity;

/**
 * Starts DataService and waits for it to report that an update finished, then closes.
 */
public class Update extends MainActivity {

	private UpdateListener.Stub collectorListener = new UpdateListener.Stub() {
		@Override
		public void handleUpdated() throws RemoteException {
			// Posted, so that the listener is removed after the service has notified them all.
			handler.post(new Runnable() {
				public void run() {
					handleUpdateDone();
				}
			});
		}
	};
	
	private UpdaterApi api;
	private Handler handler;
	
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(Update.tag, "Service connection established");
			
			// The listener is registered only once the binder exists. If registering fails, the
			// error is only logged and no completion will arrive.
			api = UpdaterApi.Stub.asInterface(service);
			try {
				api.addListener(collectorListener);
			}
			catch (RemoteException e) {
				Log.e(Update.tag, "Failed to add listener", e);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(Update.tag, "Service connection closed");
		}
	};
	
	private void handleUpdateDone() {
		
		try {
			// The listener is removed before unbinding. A failure in either step is logged, and
			// the screen finishes anyway.
			api.removeListener(collectorListener);
			unbindService(serviceConn);
		}
		catch (Throwable t) {
			Log.w(Update.tag, "Failed to unbind from service", t);
		}
		
		Log.i(Update.tag, "update complete");
		
		finish(); // All done
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Left before the update reported: the binding and the listener go with the screen. After
		// handleUpdateDone both are released already; unbinding again throws, which is ignored.
		try {
			unbindService(serviceConn);
			api.removeListener(collectorListener);
		}
		catch (Throwable t) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLayoutResource(R.layout.update_view);
		super.onCreate(savedInstanceState);
		handler = new Handler();
		Intent intent = new Intent(DataService.class.getName());
		intent.setClass(this, DataService.class); // service intents must name their class (Android 5+)
		// Starting the service keeps it alive after this screen unbinds. Without BIND_AUTO_CREATE,
		// bindService alone would not create it.
		startService(intent);
		bindService(intent, serviceConn, 0); // don't auto create
	}
}
