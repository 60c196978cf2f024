/*
 * Replacement for the GCM client helper library's receiver, which no registry serves: starts the
 * app's <package>.GCMIntentService with each GCM intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Holds no wake lock, unlike the library.
		context.startService(intent);
	}
}
