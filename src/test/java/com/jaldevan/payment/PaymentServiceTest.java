/*
 * Robolectric tests of in-app billing that bind a recording market service in place of the real
 * one. They drive PaymentService through the activity, through direct calls and through the
 * market's broadcasts. Each broadcast is sent to the app, the service its receiver starts is built
 * and run, and the main looper is idled so that queued work finishes. Assertions read the bundles
 * the market got, the orders table, the log under the tag keen and the values Native keeps. Static
 * state outlives a test, so tests reset the binding and read Native's values after setting them or
 * relative to a start.
 */
package com.jaldevan.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.jaldevan.knights.KnightsActivity;
import com.keengames.gameframework.Native;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest
{
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	
	private Application m_application;
	private MarketBillingService m_market;
	
	@Before
	public void setUp()
	{
		m_application = RuntimeEnvironment.getApplication();
		// The binding is static and outlives a test: each test starts unbound.
		new PaymentService().onServiceDisconnected(null);
		
		// Binds the market stand-in for the billing action, as the system would.
		m_market = new MarketBillingService(m_application);
		// A bind to this action and package connects with m_market as its binder.
		shadowOf(m_application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				m_market);
	}
	
	@Test
	public void startChecksBillingSupportWithTheMarket()
	{
		// Native keeps its value across tests, so it is cleared first; the true below then shows
		// that the start set it.
		Native.setPaymentSupported(false);
		
		Robolectric.buildActivity(KnightsActivity.class).setup();
		idle();
		
		assertEquals("CHECK_BILLING_SUPPORTED", lastRequest().getString("BILLING_REQUEST"));
		assertEquals(2, lastRequest().getInt("API_VERSION"));
		assertEquals(m_application.getPackageName(), lastRequest().getString("PACKAGE_NAME"));
		assertTrue(Native.isPaymentSupported());
	}
	
	@Test
	public void startWithoutMarketDropsTheRequest()
	{
		// bindService now returns false for the billing action, so no market is ever connected.
		shadowOf(m_application).declareActionUnbindable(BIND);
		
		Robolectric.buildActivity(KnightsActivity.class).setup();
		idle();
		
		// The market got nothing, even after idling.
		assertTrue(m_market.getRequests().isEmpty());
		assertTrue(logged("Payment: bind failed"));
	}
	
	@Test
	public void requestPurchaseStartsThePurchaseScreen()
	{
		KnightsActivity activity = Robolectric.buildActivity(KnightsActivity.class).setup().get();
		// This instance gets only a context and no Payment.
		PaymentService service = new PaymentService();
		service.setContext(activity);
		
		service.requestPurchase("gold.pack.7");
		idle();
		
		Bundle request = lastRequest();
		assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
		assertEquals("gold.pack.7", request.getString("ITEM_ID"));
		// The market answered with a PURCHASE_INTENT, and its sender must have been started on the
		// activity with a fill-in intent.
		ShadowActivity.IntentSenderRequest started = shadowOf(activity).getLastIntentSenderRequest();
		assertNotNull(started.intentSender);
		assertNotNull(started.fillInIntent);
	}
	
	@Test
	public void inAppNotifyAsksForPurchaseInformation()
	{
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
				.putExtra("notification_id", "notify-17"), 1);
		
		Bundle request = lastRequest();
		assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
		assertArrayEquals(new String[] { "notify-17" }, request.getStringArray("NOTIFY_IDS"));
		// Only the nonce's presence is checked here; sentNonce reads its value back.
		assertTrue(request.containsKey("NONCE"));
	}
	
	@Test
	public void purchaseStateChangedBooksVerifiedOrdersAndConfirms() throws Exception
	{
		// The service verifies signatures with the key that Native.getGameId returns, which
		// useNewKey sets to this pair's public half.
		KeyPair keys = useNewKey();
		long nonce = sentNonce();
		// The counter is static and never reset, so only its rise is compared.
		int orderChecks = Native.getOrderChecks();
		// Three orders: a purchase in state 0, a test product in state 0, and an order in state 1
		// that must not be booked.
		String data = purchaseData(nonce, order("n1", "order-1", "gold.pack.7", 0),
				order("n2", "order-2", "android.test.purchased", 0),
				order("n3", "order-3", "gold.pack.7", 1));
		
		purchaseStateChanged(data, sign(keys, data));
		
		// Rows come sorted by orderId, so order-1 comes before order-2.<nonce>.
		List<String> orders = bookedOrders();
		assertEquals(2, orders.size());
		assertEquals("order-1 gold.pack.7 0", orders.get(0));
		// The test product's order id gets a dot and the nonce appended, for example order-2.42
		// for nonce 42, and its product id no longer contains android.test.
		assertTrue(orders.get(1).startsWith("order-2." + nonce + " "));
		assertFalse(orders.get(1).contains("android.test"));
		assertEquals(orderChecks + 2, Native.getOrderChecks());
		assertEquals("CONFIRM_NOTIFICATIONS", lastRequest().getString("BILLING_REQUEST"));
		// All three notification ids are confirmed, including n3, whose order was not booked.
		assertArrayEquals(new String[] { "n1", "n2", "n3" },
				lastRequest().getStringArray("NOTIFY_IDS"));
	}
	
	@Test
	public void unverifiedPurchaseDataIsConfirmedButNotBooked() throws Exception
	{
		KeyPair keys = useNewKey();
		KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		long nonce = sentNonce();
		String data = purchaseData(nonce, order("n1", "order-1", "gold.pack.7", 0));
		
		// A bad signature books nothing, and uses the nonce up.
		purchaseStateChanged(data, sign(otherKeys, data));
		assertEquals("CONFIRM_NOTIFICATIONS", lastRequest().getString("BILLING_REQUEST"));
		assertTrue(bookedOrders().isEmpty());
		
		// The nonce is not accepted again, even with a good signature.
		m_market.getRequests().clear();
		purchaseStateChanged(data, sign(keys, data));
		// n1 is confirmed again, though nothing is booked.
		assertArrayEquals(new String[] { "n1" }, lastRequest().getStringArray("NOTIFY_IDS"));
		assertTrue(bookedOrders().isEmpty());
		
		// Malformed data is neither booked nor confirmed.
		m_market.getRequests().clear();
		// The JSON is cut off after the nonce key but correctly signed, so only the parse can
		// reject it.
		purchaseStateChanged("{\"nonce\":", sign(keys, "{\"nonce\":"));
		assertTrue(m_market.getRequests().isEmpty());
		assertTrue(bookedOrders().isEmpty());
	}
	
	@Test
	public void responseCodeIsLoggedAndStopsTheService()
	{
		// RESULT_USER_CANCELED has ordinal 1, the code the log line shows; start id 5 is the one
		// stopSelf must pass on.
		PaymentService service = broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("response_code", Consts.ResponseCode.RESULT_USER_CANCELED.ordinal()), 5);
		
		assertTrue(logged("Payment: response code: 1"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(5, shadowOf(service).getStopSelfId());
	}
	
	@Test
	public void unbindReleasesTheMarketAndIgnoresAMissingBinding()
	{
		ActivityController<KnightsActivity> controller =
				Robolectric.buildActivity(KnightsActivity.class).setup();
		idle();
		
		// Runs onDestroy, which unbinds through PaymentService.
		controller.destroy();
		
		assertEquals(1, shadowOf(m_application).getUnboundServiceConnections().size());
		// PaymentService is itself the ServiceConnection, so the unbound connection is of that
		// class.
		assertSame(PaymentService.class,
				shadowOf(m_application).getUnboundServiceConnections().get(0).getClass());
		
		// As on a device, unbinding what is not bound throws IllegalArgumentException.
		shadowOf(m_application).setUnbindServiceShouldThrowIllegalArgument(true);
		PaymentService service = new PaymentService();
		service.setContext(m_application);
		// This instance never bound, and the test fails if the IllegalArgumentException escapes
		// unbind.
		service.unbind();
	}
	
	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private Bundle lastRequest()
	{
		// Throws if the market got no request at all.
		return m_market.getRequests().get(m_market.getRequests().size() - 1);
	}
	
	private boolean logged(String msg)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("keen"))
		{
			// Matches whole messages exactly, not substrings.
			if (item.msg.equals(msg))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Plays the system: the broadcast reaches PaymentReceiver, and the service it starts is run.
	 */
	private PaymentService broadcast(Intent intent, int startId)
	{
		// bindService is recorded among the started services too.
		shadowOf(m_application).clearStartedServices();
		m_application.sendBroadcast(intent);
		idle();
		
		Intent started = shadowOf(m_application).getNextStartedService();
		// Passes flags 0 and the caller's start id, so a test can check which id stopSelf gets.
		PaymentService service = Robolectric.buildService(PaymentService.class, started)
				.create().startCommand(0, startId).get();
		idle();
		
		return service;
	}
	
	private long sentNonce()
	{
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
				.putExtra("notification_id", "n1"), 1);
		
		// The nonce the service put in its GET_PURCHASE_INFORMATION request; signed purchase data
		// must carry it.
		return lastRequest().getLong("NONCE");
	}
	
	private void purchaseStateChanged(String data, String signature)
	{
		broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", signature), 2);
	}
	
	private KeyPair useNewKey() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The X.509-encoded public key, in base64 without line breaks.
		Native.setGameId(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		
		return keys;
	}
	
	private String sign(KeyPair keys, String data) throws Exception
	{
		// SHA1withRSA over the data's bytes in the default charset; good signatures pass only if
		// the service verifies with the same algorithm.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
	
	private String order(String notificationId, String orderId, String productId, int state)
	{
		// For example, n1, order-1, gold.pack.7 and 0 give
		// {"notificationId":"n1","orderId":"order-1","productId":"gold.pack.7","purchaseState":0}.
		return "{\"notificationId\":\"" + notificationId + "\",\"orderId\":\"" + orderId
				+ "\",\"productId\":\"" + productId + "\",\"purchaseState\":" + state + "}";
	}
	
	private String purchaseData(long nonce, String... orders)
	{
		// For example, nonce 42 with no orders gives {"nonce":42,"orders":[]}.
		return "{\"nonce\":" + nonce + ",\"orders\":[" + String.join(",", orders) + "]}";
	}
	
	private List<String> bookedOrders()
	{
		List<String> orders = new ArrayList<String>();
		// A fresh helper on the same payment.db the service writes; SELECT * returns columns in
		// table order: orderId, productId, state.
		Cursor cursor = new PaymentDBOpenHelper(m_application).getReadableDatabase()
				.rawQuery("SELECT * FROM orders ORDER BY orderId", null);
		
		while (cursor.moveToNext())
			orders.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
		
		cursor.close();
		return orders;
	}
}
