/*
 * Sends in-app billing requests to the market billing service over a bound connection, and queues
 * them while a bind is in progress. Each request is a PaymentRequest subclass whose run builds a
 * Bundle and sends it through the shared static m_service. Broadcasts forwarded by PaymentReceiver
 * reach onStartCommand and become requests tagged with their startId. A purchase notification is
 * first answered by GetPurchaseInformation, which records a random nonce and asks for details. The
 * signed reply is then handled by ProcessPurchaseInformation, which checks the nonce and
 * signature, books purchased orders into the local orders table and confirms the notifications.
 */
package com.jaldevan.payment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.jaldevan.payment.util.Base64;
import com.jaldevan.payment.util.Base64DecoderException;
import com.keengames.gameframework.Native;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService extends Service implements ServiceConnection
{
	/**
	 * Static, so the binder, queues and nonces are shared by the instance the framework starts and
	 * any instance created directly; null means not connected, and runRequest then rebinds.
	 */
	private static IMarketBillingService m_service;
	/**
	 * Requests that arrived while unbound; onServiceConnected runs them in arrival order.
	 */
	private static LinkedList<PaymentRequest> m_pendingRequests = new LinkedList<PaymentRequest>();
	/**
	 * Requests whose run returned a non-negative request ID, keyed by that ID.
	 */
	private static HashMap<Long, PaymentRequest> m_sentRequests = new HashMap<Long, PaymentRequest>();
	private static SecureRandom m_random = new SecureRandom();
	private static Payment m_payment;
	/**
	 * Nonces issued by GetPurchaseInformation; signed data passes only if its nonce is in this
	 * set, and the nonce is removed after one check.
	 */
	private static HashSet<Long> m_nonces = new HashSet<Long>();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable; all work arrives through onStartCommand or the public request methods.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		log("onStart action: " + action);
		
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			String notificationId = intent.getStringExtra("notification_id");
			runRequest(new GetPurchaseInformation(notificationId), startId);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// A missing extra defaults to RESULT_ERROR's ordinal; the code is only logged, so this
			// start is stopped at once.
			int rc = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			log("response code: " + rc);
			stopSelf(startId);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			runRequest(new ProcessPurchaseInformation(this, signedData, signature), startId);
		}
		
		// Compatibility sticky mode lets the system restart the service after it is killed while
		// starts are outstanding.
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service)
	{
		log("Service connected");

		m_service = IMarketBillingService.Stub.asInterface(service);
		
		// Drains the queue in order and removes a request only after it ran; a failed run has
		// already cleared m_service, so the loop stops with that request still at the head and a
		// new bind is attempted. An emptied queue returns before the rebind.
		while (true)
		{
			PaymentRequest request = m_pendingRequests.peek();
			
			if (request == null)
				return;
			
			if (!runRequestIfConnected(request))
				break;
			
			m_pendingRequests.remove();
		}
		
		bindToMarketService();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		log("Service disconnected");
		m_service = null;
	}	
	
	public void setContext(Context c)
	{
		// Gives a directly constructed instance the Context it needs for bindService,
		// getPackageName and unbindService.
		attachBaseContext(c);
	}
	
	public void setPayment(Payment payment)
	{
		m_payment = payment;
	}
	
	public void checkPaymentSupported()
	{
		runRequest(new CheckPaymentSupported());
	}
	
	public void requestPurchase(String productId)
	{
		runRequest(new RequestPurchase(productId));
	}
	
	public void unbind()
	{
		try { unbindService(this); }
		catch (IllegalArgumentException e) {} // ignore: service was not bound
	}
	
	private boolean runRequest(PaymentRequest request)
	{
		return runRequest(request, -1);
	}

	/**
	 * Runs the request at once if connected, otherwise queues it and binds. Returns false only
	 * when the request was queued; when it runs now, or when binding fails and the request is
	 * dropped, it returns true.
	 */
	private boolean runRequest(PaymentRequest request, int startId)
	{
		boolean responded = true;
		
		request.startId = startId;
		
		if (!runRequestIfConnected(request))
		{
			if (bindToMarketService())
			{
				m_pendingRequests.add(request);
				responded = false;
			}
		}
		
		return responded;
	}
	
	private boolean runRequestIfConnected(PaymentRequest request)
	{
		if (m_service != null)
		{
			try
			{
				long requestId = request.run();
		
				// A negative ID means the request expects no tracked reply.
				if (requestId >= 0)
					m_sentRequests.put(requestId, request);
				
				return true;
			}
			catch (RemoteException e)
			{
				log("Go remote exception: " + e);
				// Clearing the binder makes the next runRequest bind again; the start this request
				// came from is stopped, since its work is lost.
				m_service = null;
				
				if (request.startId >= 0)
					stopSelf(request.startId);
			}
		}
		
		return false;
	}
	
	private boolean bindToMarketService()
	{
		try
		{
			log("binding to market");
			// The explicit package limits the bind to the market app's billing service.
			boolean bindResult = bindService(
					new Intent("com.android.vending.billing.MarketBillingService.BIND")
							.setPackage("com.android.vending"),
					this, Context.BIND_AUTO_CREATE);
			if (bindResult)
				return true;
			else
				log("bind failed");
		}
		catch (SecurityException e)
		{
			log("security exception: " + e); 
		}
		
		return false;
	}	

	private void log(String msg)
	{
		Log.i("keen", "Payment: " + msg);
	}
	
	abstract class PaymentRequest
	{
		public int startId = -1;
		
		public void handleResponse(Consts.ResponseCode responseCode) {}

		protected Bundle createRequest(String type)
		{			
			// Every request carries the request type, billing API version 2 and this app's package
			// name.
			Bundle request = new Bundle();
			
			request.putString("BILLING_REQUEST", type);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", getPackageName());
			
			return request;
		}
		
		protected long getRequestId(Bundle response)
		{
			// A response without REQUEST_ID yields the invalid ID, so nothing is recorded in
			// m_sentRequests.
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);			
		}
		
		public abstract long run() throws RemoteException; // returns request ID
	}
	
	class CheckPaymentSupported extends PaymentRequest
	{
		@Override
		public long run() throws RemoteException
		{
			Bundle request = createRequest("CHECK_BILLING_SUPPORTED");
			Bundle response = m_service.sendBillingRequest(request);
			int rc = response.getInt("RESPONSE_CODE");
			
			log("checkPayment responseCode: " + rc);
			
			// Support is reported as true only when the response code equals RESULT_OK's ordinal.
			if (m_payment != null)
				m_payment.setPaymentSupported(rc == Consts.ResponseCode.RESULT_OK.ordinal());
			
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	class RequestPurchase extends PaymentRequest
	{
		private String m_productId;
		
		public RequestPurchase(String productId)
		{
			m_productId = productId;
		}
		@Override
		public long run() throws RemoteException
		{
			long requestId;
			Bundle request = createRequest("REQUEST_PURCHASE");
			
			request.putString("ITEM_ID", m_productId);
			
			Bundle response = m_service.sendBillingRequest(request);
			// The market returns a PendingIntent for its purchase screen; the request ID is kept
			// only if that screen was actually handed to m_payment.
			PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
			
			if (purchaseIntent == null)
			{
				log("No purchase intent for request purchase");
				requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			else
			{
				if (m_payment != null)
				{
					m_payment.startPurchaseIntent(purchaseIntent, new Intent());
					requestId = getRequestId(response);
				}
				else
				{
					log("No payment object to open purchase intent with");
					requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
				}
			}
				
			return requestId;
		}
	}
	
	class GetPurchaseInformation extends PaymentRequest
	{
		private String m_notifyId;
		
		public GetPurchaseInformation(String notifyId)
		{
			m_notifyId = notifyId;
		}
		
		@Override
		public long run() throws RemoteException
		{
			// The random nonce is tied to this query so that the later signed reply can be matched
			// to it.
			long nonce = m_random.nextLong();
			m_nonces.add(nonce);

			Bundle request = createRequest("GET_PURCHASE_INFORMATION");

			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", new String[] { m_notifyId });
			
			Bundle response = m_service.sendBillingRequest(request);
			
			return getRequestId(response);
		}
	}
	
	class ProcessPurchaseInformation extends PaymentRequest
	{
		private String m_data;
		private String m_signature;
		private Context m_context;
		
		public ProcessPurchaseInformation(Context context, String data, String signature)
		{
			m_context = context;
			m_data = data;
			m_signature = signature;
		}
		
		@Override
		public long run() throws RemoteException
		{
			try
			{
				JSONObject response = new JSONObject(m_data);
				// A missing nonce reads as 0, which passes only if 0 was issued; the key for the
				// signature check comes from Native.getGameId as a Base64 string.
				long nonce = response.optLong("nonce");
				String publicKey = Native.getGameId();
				boolean verified =
					m_nonces.contains(nonce) && verifySignature(publicKey);
				
				// Removed whether or not the check passed, so a replayed reply with the same nonce
				// fails.
				m_nonces.remove(nonce);
				
				if (!verified)
					log("Purchase not verified");

				SQLiteDatabase paymentDB = new PaymentDBOpenHelper(m_context).getWritableDatabase();
				// Notification IDs are collected from every order, verified or not, so that all of
				// them get confirmed.
				JSONArray orders = response.optJSONArray("orders");
				
				if (orders != null)
				{
					ArrayList<String> notificationIds = new ArrayList<String>();

					for (int i = 0; i < orders.length(); ++i)
					{
						JSONObject order = orders.getJSONObject(i);

						if (order.has("notificationId"))
						{
							String notificationId = order.getString("notificationId");
							notificationIds.add(notificationId);
						}
						
						// A missing purchaseState defaults to 1, so only orders explicitly in
						// state 0 of a verified reply are booked.
						if (verified && order.optInt("purchaseState", 1) == 0)
						{
							String orderId = order.getString("orderId");
							String productId = order.getString("productId");

							// test purchases are booked as a real product with a nonce-unique order id
							if (productId.contains("android.test"))
							{
								orderId = orderId + "." + nonce;
								productId = "royalrevolt.gold01.01";
							}

							// Parameter binding keeps the order and product IDs out of the SQL
							// text; the third column starts at 0.
							paymentDB.execSQL("INSERT INTO orders VALUES (?, ?, 0);",
							        new String[] { orderId, productId });
							
							if (m_payment != null)
								m_payment.triggerCheckOrders();
						}
					}
					
					paymentDB.close();

					if (notificationIds.size() > 0)
					{
						log("confirming notifications: " + notificationIds);
						Bundle request = createRequest("CONFIRM_NOTIFICATIONS");
						String[] ids = new String[notificationIds.size()];
						notificationIds.toArray(ids);
						request.putStringArray("NOTIFY_IDS", ids);
						Bundle confirmResponse = m_service.sendBillingRequest(request);
						return getRequestId(confirmResponse);
					}
				}
			}
			catch (JSONException e)
			{
				log("JSON error: " + e);
			}
			
			// Malformed JSON, missing orders or no notification IDs all end here, with no reply
			// tracked.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
		
		private boolean verifySignature(String publicKey64)
		{
			// An absent or empty signature fails verification before any key is parsed.
			if (m_signature == null || m_signature.isEmpty())
				return false;
			else
			{
				try
				{
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					PublicKey publicKey = keyFactory.generatePublic(
							new X509EncodedKeySpec(Base64.decode(publicKey64)));

					Signature sig = Signature.getInstance("SHA1withRSA");

					sig.initVerify(publicKey);
					// The signed bytes are the raw JSON string encoded with the platform default
					// charset, and they are checked with SHA1withRSA.
					sig.update(m_data.getBytes());
					return sig.verify(Base64.decode(m_signature));
				}
				catch (NoSuchAlgorithmException e)
				{
					log("No such algorithm: " + e);
				}
				catch (Base64DecoderException e)
				{
					log("Base64 decoding failed: " + e);
				}
				catch (InvalidKeySpecException e)
				{
					log("Invalid key spec: " + e);
				}
				catch (InvalidKeyException e)
				{
					log("Invalid key: " + e);
				}
				catch (SignatureException e)
				{
					log("Signature exception: " + e);
				}
			}

			// Every crypto or decoding error is logged and treated as unverified.
			return false;
		}
	}
}
