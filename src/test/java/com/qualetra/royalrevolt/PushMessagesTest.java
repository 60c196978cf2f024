/*
 * Robolectric tests of GCM push handling. Registration ids must reach Native and be stored per app
 * version, and message intents must become notifications that open KnightsActivity. Some intents
 * go through the app's receivers as ordered broadcasts, while handle runs GCMIntentService on an
 * intent directly. Results are read from Native, the shared preferences, the notification manager
 * and the log.
 */
package com.qualetra.royalrevolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaldevan.knights.KnightsActivity;
import com.keengames.gameframework.Native;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest
{
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	
	private Application m_application;
	
	@Before
	public void setUp()
	{
		m_application = RuntimeEnvironment.getApplication();
	}
	
	@Test
	public void registrationIsStoredPerAppVersion() throws Exception
	{
		sendOrdered(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
		
		// Native is static, so this is the value this broadcast set.
		assertEquals("reg-42", Native.getGCMToken());
		assertEquals("reg-42", GCMBroadcastReceiver.getRegistrationId(m_application));
		
		// Without an id the engine gets null, and the stored id stays.
		sendOrdered(new Intent(REGISTRATION));
		// A registration without an id sets the engine's token to null.
		assertNull(Native.getGCMToken());
		assertEquals("reg-42", GCMBroadcastReceiver.getRegistrationId(m_application));
		
		// After an update the stored id is dropped.
		shadowOf(m_application.getPackageManager())
				.getInternalMutablePackageInfo(m_application.getPackageName()).versionCode = 2;
		// A changed version gives an empty id and records version 2 under app_version in
		// gcm_preferences.
		assertEquals("", GCMBroadcastReceiver.getRegistrationId(m_application));
		assertEquals(2, m_application.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE)
				.getInt("app_version", 0));
	}
	
	@Test
	public void messageTextIsShownAsNotification()
	{
		// The message extra is JSON; its text field becomes the notification text.
		sendOrdered(new Intent(RECEIVE).putExtra("message", "{\"text\":\"Castle attacked\"}"));
		
		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Castle attacked",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The content intent is read back from the PendingIntent's shadow and must target
		// KnightsActivity.
		assertEquals(KnightsActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
	}
	
	@Test
	public void messageWithoutTextIsLoggedAndNotShown()
	{
		sendOrdered(new Intent(RECEIVE).putExtra("message", "not json"));
		sendOrdered(new Intent(RECEIVE).putExtra("message", "{\"title\":\"Castle attacked\"}"));
		
		assertTrue(notifications().isEmpty());
		// One log line for each rejected message: the invalid JSON and the JSON without text.
		assertEquals(2, ShadowLog.getLogsForTag("keen").size());
	}
	
	@Test
	public void registrationAndErrorReachTheirCallbacks()
	{
		handle(new Intent(REGISTRATION).putExtra("registration_id", "reg-7"));
		assertEquals("reg-7", Native.getGCMToken());
		
		handle(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// An error extra without a registration id goes to onError, which logs it.
		assertEquals("gcm onError: SERVICE_NOT_AVAILABLE", lastLog("keen"));
	}
	
	@Test
	public void messageReachesTheServiceThroughTheLibraryReceiver()
	{
		// Here the extra is msg, not message; the receiver only starts the service, whose intent
		// is checked first.
		sendOrdered(new Intent(RECEIVE).putExtra("msg", "Gold arrived"));
		Intent started = shadowOf(m_application).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		
		handle(started);
		
		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		assertEquals("Gold arrived",
				notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
	
	@Test
	public void messageWithoutMsgGoesToThePushLibrary()
	{
		// With neither msg nor message, the service logs the intent and GCMPushReceiver gets it,
		// as its log line with the extras shows.
		handle(new Intent(RECEIVE).putExtra("alert", "Gold arrived"));
		
		assertTrue(notifications().isEmpty());
		assertEquals("received GCM message without msg data", lastLog("keen"));
		assertTrue(lastLog("GCMPushReceiver").contains("alert=Gold arrived"));
	}
	
	private void sendOrdered(Intent intent)
	{
		// No receiver permission is required; the idle makes the queued receivers run.
		m_application.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void handle(Intent intent)
	{
		// Calls onHandleIntent with the intent without starting the service.
		Robolectric.buildIntentService(GCMIntentService.class, intent).handleIntent();
	}
	
	private String lastLog(String tag)
	{
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		return items.get(items.size() - 1).msg;
	}
	
	private List<Notification> notifications()
	{
		NotificationManager manager =
				(NotificationManager) m_application.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}
}
