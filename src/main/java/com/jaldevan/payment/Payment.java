package com.jaldevan.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.keengames.gameframework.Native;

/**
 * The game's side of billing: opens the market's purchase screen from the activity and hands the
 * market's news on to the game engine.
 */
public class Payment
{
	private Activity m_activity;
	
	public Payment(Activity activity)
	{
		m_activity = activity;
	}
	
	public void setPaymentSupported(boolean supported)
	{
		Native.setPaymentSupported(supported);
	}
	
	public void startPurchaseIntent(PendingIntent purchaseIntent, Intent intent)
	{
		try
		{
			// The intent fills in the purchase intent; the zero masks and flags change none of its
			// flags.
			m_activity.startIntentSender(purchaseIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// A failed start is only logged; nothing reaches the engine.
			log("could not start purchase intent: " + e);
		}
	}
	
	/**
	 * Tells the engine that the orders table has new orders.
	 */
	public void triggerCheckOrders()
	{
		Native.checkOrders();
	}
	
	private void log(String msg)
	{
		Log.i("keen", "Payment: " + msg);
	}
}
