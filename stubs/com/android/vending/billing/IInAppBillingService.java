/*
 * Stand-in for Google Play's in-app billing service interface (the part InAppBillingActivity binds
 * to). Google Play billing is not rebuilt here: no service on this machine answers, so a purchase
 * stays unpaid. Only a binder in the same process (a Stub) is understood.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/**
	 * Bundle with "RESPONSE_CODE" (0 = OK) and, when OK, "BUY_INTENT", a PendingIntent whose
	 * result carries "RESPONSE_CODE" and "INAPP_PURCHASE_DATA" (JSON with "productId").
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service's interface, or null when the binder is none or not of this process. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
