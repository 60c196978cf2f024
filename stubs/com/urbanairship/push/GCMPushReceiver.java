/*
 * Stand-in for the push service library's receiver, which no registry serves: it logs what it is
 * handed.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMPushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("GCMPushReceiver", "received " + intent + " " + intent.getExtras());
	}
}
