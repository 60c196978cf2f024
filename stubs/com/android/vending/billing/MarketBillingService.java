/*
 * Stand-in for the market's billing service, a host app that is not part of this project. It
 * answers each request with RESULT_OK and a fresh request id, and REQUEST_PURCHASE with a purchase
 * intent for the market's purchase screen. It keeps the requests it got. It answers unpaid: it
 * sends no purchase broadcast of its own.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub
{
	private Context m_context;
	private long m_nextRequestId = 1;
	private List<Bundle> m_requests = new ArrayList<Bundle>();
	
	public MarketBillingService(Context context)
	{
		m_context = context;
	}
	
	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		m_requests.add(request);
		
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", m_nextRequestId++);
		
		if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")))
		{
			Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
					.setPackage("com.android.vending")
					.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(m_context, 0, purchase, 0));
		}
		
		return response;
	}
	
	/**
	 * @return The requests this service got, oldest first.
	 */
	public List<Bundle> getRequests()
	{
		return m_requests;
	}
}
