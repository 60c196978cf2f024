/*
 * Stand-in for the market's billing interface (an AIDL interface that no registry serves), with
 * the members the project calls.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * @return null for null, else the binder's local interface.
		 */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			
			// Remote binders give null here, not an AIDL proxy.
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
