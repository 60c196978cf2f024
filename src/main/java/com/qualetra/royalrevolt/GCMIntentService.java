/*
 * Handles GCM callbacks for the game. The registration ID is passed to Native. A message with a
 * msg extra becomes a notification that opens KnightsActivity above its parent task stack. Any
 * other message is handed to Urban Airship's GCMPushReceiver.
 */
package com.qualetra.royalrevolt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.jaldevan.knights.KnightsActivity;
import com.keengames.gameframework.Native;
import com.urbanairship.push.GCMPushReceiver;

public class GCMIntentService extends GCMBaseIntentService
{
	@Override
	public void onRegistered(Context context, String regId)
	{
		Log.d("keen", "gcm onRegistered: " + regId);
		Native.setGCMToken(regId);
	}

	@Override
	public void onUnregistered(Context context, String regId)
	{
	}

	@Override
	public void onMessage(Context context, Intent intent)
	{
		String msg = intent.getStringExtra("msg");
		
		if (msg != null)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			
			builder.setSmallIcon(R.drawable.icon);
			builder.setContentTitle("Royal Revolt!");
			builder.setContentText(msg);
			// The notification disappears once tapped.
			builder.setAutoCancel(true);

			Intent launchIntent = new Intent(context, KnightsActivity.class);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(KnightsActivity.class);
			stackBuilder.addNextIntent(launchIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes
			// its extras.
			PendingIntent pendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			NotificationManager notifyMgr =
				(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			
			// The fixed ID 0 makes each new message replace the previous notification.
			notifyMgr.notify(0, builder.build());
		}
		else
		{
			Log.e("keen", "received GCM message without msg data");
			(new GCMPushReceiver()).onReceive(context, intent);
		}
	}

	@Override
	public void onError(Context context, String errorId)
	{
		Log.d("keen", "gcm onError: " + errorId);
	}
}
