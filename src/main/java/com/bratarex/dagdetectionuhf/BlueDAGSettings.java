package com.bratarex.dagdetectionuhf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.widget.Toast;

public class BlueDAGSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluedag_settings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blue_dagsettings, menu);
		return true;
	}
	
	/* This class creates the BlueDAG communication service
	 * Includes the communication callback
	 */
	public static class BlueDAGService extends Service{
		private static final String TAG = "BlueDAGService";
		public BlueDAG bluedag;	/* BlueDAG instance */
	
		int mValue = 0;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

	    /* The handler for the BlueDAG : Callback when something receives a message from the BlueDAG */
		final Handler handlerBlueDAG = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // Messages from the BlueDAG are not handled here
	            }
	        };

		
			@Override
			public void onCreate() {
				Toast.makeText(this, R.string.local_service_created, Toast.LENGTH_SHORT).show();
			    showNotification("BlueDAGService", "BlueDAG Service Created", R.drawable.jaune);
			}

			@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				Toast.makeText(this, R.string.local_service_started, Toast.LENGTH_SHORT).show();
				String sDeviceName = intent.getStringExtra("BLUEDAGNAME");	
				// Create the BlueDAG link if needed
				if (bluedag == null)
				{
					bluedag = new BlueDAG(sDeviceName, handlerBlueDAG);
				}

				
				showNotification("BlueDAGService", "BlueDAG Service Start", R.drawable.vert);
				// With START_NOT_STICKY the system does not recreate the service after a kill, so
				// a delivered intent always carries the device name extra.
				return START_NOT_STICKY;
			}

			@Override
			public void onDestroy() {
				Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
				// Assumes onStartCommand ran at least once; otherwise bluedag is still null here.
				bluedag.CloseBlueDAG();
				bluedag = null;
			}

			private void showNotification(String sTitle,String sMessage,int iIcon) {
				// API 11 and above use the platform builder, older ones the support builder. Each
				// branch posts with its own id (0 or 1), so a new status replaces the previous one
				// from the same branch.
				if(Build.VERSION.SDK_INT>10){
					Notification.Builder builder = new Notification.Builder(this)
					.setContentTitle(sTitle)
					.setContentText(sMessage)
					.setSmallIcon(iIcon);
					Notification notification = builder.build();
					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(0, notification); 
				}
				else{
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
					.setSmallIcon(iIcon)
					.setContentTitle(sTitle)
					.setContentText(sMessage);

					NotificationManager mNotificationManager =            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					// mId allows you to update the notification later on.
					mNotificationManager.notify(1, mBuilder.getNotification());
				}

			}
		}

}
