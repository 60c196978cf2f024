/*
 * Forwards every broadcast it receives, with its action and extras, to PaymentService by
 * retargeting the same intent.
 */
package com.jaldevan.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaymentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		intent.setClass(context, PaymentService.class);
		context.startService(intent);
	}
}
