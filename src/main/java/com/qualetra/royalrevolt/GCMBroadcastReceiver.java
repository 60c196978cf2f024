package com.qualetra.royalrevolt;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.jaldevan.knights.KnightsActivity;
import com.keengames.gameframework.Native;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores GCM registration IDs per app version and turns GCM messages into status bar
 * notifications.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	/**
	 * Same text as the extra name, but this is the preferences key; the two can change
	 * independently.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Called when a new GCM registration ID is available or when a new message
	 * is available
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(INTENT_FROM_GCM_REGISTRATION_CALLBACK)) {
			// Intent regarding GCM registration (granted or revoked)
			final String registration_id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registration_id != null) {
				// Store the new registration ID together with the app version
				setRegistrationId(context, registration_id);
			}
			
			// This runs even when no ID came with the intent, so a null token is passed to the
			// native side while the stored ID is left as it was.
			Native.setGCMToken(registration_id);
		} else if (action.equals(INTENT_FROM_GCM_MESSAGE)) {
			// Message from GCM!
			String message_string = intent.getStringExtra("message");
			if (message_string != null) {
				try {
					JSONObject message = new JSONObject(message_string);
					// A payload that is not JSON, or has no string "text" field, throws here and
					// ends up in the log; no notification is shown.
					message_string = message.getString("text");
					
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context);
                    mBuilder.setSmallIcon(R.drawable.icon);
                    mBuilder.setContentTitle("Royal Revolt!");
                    mBuilder.setContentText(message_string);
                    mBuilder.setAutoCancel(true);
                    // Creates an Intent for the Activity
                    Intent notifyIntent = new Intent(context, KnightsActivity.class);
                    // Builds the back stack for the Activity
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    // Parents come first, so Back from the opened activity follows the declared
                    // parent chain.
                    stackBuilder.addParentStack(KnightsActivity.class);
                    stackBuilder.addNextIntent(notifyIntent);
                    // Creates the PendingIntent
                    PendingIntent notifyPendingIntent =
                        stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    // Puts the PendingIntent into the notification builder
                    mBuilder.setContentIntent(notifyPendingIntent);
                    // Notifications are issued by sending them to the
                    // NotificationManager system service.
                    NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Builds an anonymous Notification object from the builder, and
                    // passes it to the NotificationManager
                    mNotificationManager.notify(0, mBuilder.build());
				} catch (JSONException e) {
					Log.e("keen", "Error parsing JSON from GCM message: " + e);
				}
			}
		}

		// Set for every action, including ones this receiver ignores.
		setResultCode(Activity.RESULT_OK);
	}
	
	/**
	 * @return The stored GCM registration ID, or an empty string if none is
	 *         stored for the current app version.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		// The MIN_VALUE default makes a missing entry count as a version change, so nothing is
		// returned until an ID has been stored.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// IDs are kept per version code; after any update the stored ID is dropped and the empty
		// string is written under the new version.
		if (registeredVersion != currentVersion) {
			// App version changed, clear registration id
			setRegistrationId(context, "");
			registrationId = "";
		}
		
		return registrationId;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
	}
	
	private static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
		editor.putString(PROPERTY_REG_ID, registrationId);
		// commit() writes synchronously, so a getRegistrationId() call right after sees the new
		// values.
		editor.commit();
	}
	   
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Coudn't find package: " + e);
		}
	}
}
