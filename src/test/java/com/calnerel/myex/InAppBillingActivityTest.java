/*
 * Robolectric tests that drive the app through AppDriver. Each test registers PIN 1234, stores one
 * person, logs in, waits for the list and chooses the add-contact menu item. They check that this
 * starts InAppBillingActivity for a result, then build that activity from the started intent.
 * Without a bound service a buy tap only toasts and leaves the limit at 1. With a stub service
 * that grants the buy intent, a simulated purchase result raises the limit to 4 and finishes the
 * activity.
 */
package com.calnerel.myex;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.calnerel.myex.fragment.PayVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A full list opens the offers; without a billing service nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

	@Test
	public void aFullListOpensTheOffersAndAnUnpaidTapKeepsTheLimit() {
		InAppBillingActivity billing = openBillingFromAFullList();
		tap(billing.getWindow().getDecorView(), R.id.btn_buyAddPersons);
		assertEquals(billing.getString(R.string.errorBillingUnavailable), lastToast());
		// The limit stays 1, the value that one stored person already fills.
		assertEquals(Integer.valueOf(1), PayVersion.getMaxPerson(billing));
		assertFalse(billing.isFinishing());
	}

	@Test
	public void aCompletedPurchaseAddsThreePeople() {
		// The stub answers with response 0 and a pending intent, so buy reaches
		// startIntentSenderForResult.
		IInAppBillingService.Stub paid = new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 0);
				// Newer Android versions require a mutability flag on every PendingIntent.
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
						RuntimeEnvironment.getApplication(), 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}
		};
		// Same action and package as the activity's bind intent, so the shadow resolves the bind
		// to the stub.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "Billing"), paid);

		InAppBillingActivity billing = openBillingFromAFullList();
		tap(billing.getWindow().getDecorView(), R.id.btn_buyAddPersons);
		// Simulates Play's reply for a completed purchase of the add-persons product.
		Intent purchase = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + InAppBillingActivity.SKU_ADD_PERSONS + "\"}");
		// Takes the request code that buy recorded, which is REQUEST_BUY.
		shadowOf(billing).callOnActivityResult(shadowOf(billing).getLastIntentSenderRequest().requestCode,
				InAppBillingActivity.RESULT_OK, purchase);
		// 1 + 3 = 4.
		assertEquals(Integer.valueOf(4), PayVersion.getMaxPerson(billing));
		assertTrue(billing.isFinishing());
	}

	private static InAppBillingActivity openBillingFromAFullList() {
		MainActivity activity = restartWithPeople("Anna");
		login(activity, "1234");
		// Waits until the list adapter holds the one stored person, because loading runs off the
		// main thread.
		settle(() -> ((android.widget.ListView) shown(activity).getView().findViewById(R.id.lv_personList)).getCount() == 1);
		chooseMenuItem(activity, R.string.addContact);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric does not launch a started activity by itself, so it is built from the
		// recorded intent.
		InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class, started).setup().get();
		idle();
		return billing;
	}
}
