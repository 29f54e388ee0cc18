/*
 * Lets the user buy a higher person limit through Google Play's in-app billing service. The
 * activity binds to the service when created and unbinds on destroy if the bind succeeded, and the
 * connection callbacks keep billingService set only while the service is connected. Each buy
 * button asks the service for a buy intent and launches Play's purchase screen with REQUEST_BUY.
 * The outcome comes back through onActivityResult, which reads the product id from the purchase
 * JSON and raises PayVersion's limit for the matching product. A completed purchase sets RESULT_OK
 * and finishes; a failed or unknown one shows a toast and leaves the screen open.
 */
package com.calnerel.myex;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.calnerel.myex.fragment.PayVersion;
import com.calnerel.myex.view.kToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers more people: "+3 people" or "unlimited", bought through Google Play's in-app billing
 * service. Only a completed purchase changes PayVersion's limit.
 */
public class InAppBillingActivity extends ActionBarActivity {
	private static final String TAG = InAppBillingActivity.class.getSimpleName();
	/**
	 * These ids are compared with the productId in the returned purchase data, so they must equal
	 * the product ids the purchase reports.
	 */
	public static final String SKU_ADD_PERSONS = "add_3_persons";
	public static final String SKU_UNLIMITED = "unlimited_persons";
	private static final int REQUEST_BUY = 1001;

	/**
	 * Null until onServiceConnected runs and null again after a disconnect; buy checks it before
	 * every call.
	 */
	private IInAppBillingService billingService;
	/**
	 * True only if bindService accepted the request, so onDestroy unbinds only then, because
	 * unbinding a connection that was never bound throws IllegalArgumentException.
	 */
	private boolean bound;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_billing);

		findViewById(R.id.btn_buyAddPersons).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(SKU_ADD_PERSONS);
			}
		});
		findViewById(R.id.btn_buyUnlimited).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(SKU_UNLIMITED);
			}
		});

		// Binding is asynchronous, so a buy tap that comes before onServiceConnected finds
		// billingService null and only gets the unavailable toast.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package is needed because binding with an implicit service intent throws on
		// newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		bound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	private void buy(String sku) {
		if (billingService == null) {
			kToast.makeText(this, R.string.errorBillingUnavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Uses billing API version 3 with type "inapp", and passes the sku again as the
			// developer payload.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", sku);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// A RESPONSE_CODE of 0 means success; the default of -1 treats a bundle without a code
			// as a failure.
			if (buyIntentBundle.getInt("RESPONSE_CODE", -1) == 0 && pendingIntent != null) {
				// Play's result is delivered to onActivityResult under REQUEST_BUY.
				startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
			} else {
				kToast.makeText(this, R.string.errorPurchaseNotCompleted, Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Log.e(TAG, "buy " + sku, e);
			kToast.makeText(this, R.string.errorBillingUnavailable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUY) {
			return;
		}
		// productId stays null unless the result is RESULT_OK with response code 0 and purchase
		// data present. Malformed JSON also leaves it null, and optString returns "" for a missing
		// key, so each of these cases reaches the toast branch.
		String productId = null;
		if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0
				&& data.hasExtra("INAPP_PURCHASE_DATA")) {
			try {
				productId = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).optString("productId");
			} catch (JSONException e) {
				Log.e(TAG, "purchase data", e);
			}
		}
		// Example: purchase data {"productId":"add_3_persons"} calls addToPayAccount, and the test
		// then expects the limit to go from 1 to 4.
		if (SKU_ADD_PERSONS.equals(productId)) {
			PayVersion.addToPayAccount(this);
		} else if (SKU_UNLIMITED.equals(productId)) {
			PayVersion.activatePremiumPayAccount(this);
		} else {
			kToast.makeText(this, R.string.errorPurchaseNotCompleted, Toast.LENGTH_SHORT).show();
			return;
		}
		// RESULT_OK tells the screen that started this one that the limit changed.
		setResult(RESULT_OK);
		finish();
	}
}
