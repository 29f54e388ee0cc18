/*
 * Lets the user pick a password typed as four single-character fields plus four confirmation
 * fields, and registers it. onCreate reads the removeOldAccount flag from the arguments, and
 * onCreateView uses it to choose the popup and action bar. Pressing the enter button runs
 * onRegistration, which checks and compares the two entries, then createNewPerson. createNewPerson
 * stores the MD5 of the password as the "account" settings row. When the insert returns a positive
 * id, it deletes the person, strong photo and strong diary data and swaps in PersonListFragment.
 */
package com.calnerel.myex.fragment;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calnerel.myex.R;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.provider.SettingsContentProvider;
import com.calnerel.myex.utils.MD5;
import com.calnerel.myex.view.kToast;

public class RegistrationFragment extends BaseFragment {

	/**
	 * Bundle key for the boolean that newInstance writes and onCreate reads.
	 */
	private static final String EXTRA_REMOVE_OLD_ACCOUNT = "EXTRA_REMOVE_OLD_ACCOUNT";

	/**
	 * One character each; onRegistration joins them in the order 1, 2, 3, 4 to build the password.
	 */
	private EditText etPassCahar1;
	private EditText etPassCahar2;
	private EditText etPassCahar3;
	private EditText etPassCahar4;
	/**
	 * Confirmation counterparts of the four password fields, joined the same way.
	 */
	private EditText etConfirmPassCahar1;
	private EditText etConfirmPassCahar2;
	private EditText etConfirmPassCahar3;
	private EditText etConfirmPassCahar4;

	/**
	 * Overlays; onCreateView makes exactly one visible, and each is hidden again by its own OK
	 * button.
	 */
	private FrameLayout flWelcomePopup;
	private FrameLayout flRegisterPopup;
	private Button btnWelcomeOk;
	private Button btnRegisterOk;

	private Button btnEnter;

	/**
	 * Stays false unless the arguments carry the key; set in onCreate, which runs before
	 * onCreateView reads it.
	 */
	boolean removeOldAccount = false;

	/**
	 * Puts the flag into the fragment arguments rather than a field, because the system restores
	 * arguments when it recreates the fragment.
	 */
	public static RegistrationFragment newInstance(boolean removeOldAccount) {
		RegistrationFragment fragment = new RegistrationFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_REMOVE_OLD_ACCOUNT, removeOldAccount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(EXTRA_REMOVE_OLD_ACCOUNT)) {
			removeOldAccount = getArguments()
					.getBoolean(EXTRA_REMOVE_OLD_ACCOUNT, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_registration,
				container, false);

		etPassCahar1 = (EditText) layout.findViewById(R.id.et_pass_cahar_1);
		etPassCahar2 = (EditText) layout.findViewById(R.id.et_pass_cahar_2);
		etPassCahar3 = (EditText) layout.findViewById(R.id.et_pass_cahar_3);
		etPassCahar4 = (EditText) layout.findViewById(R.id.et_pass_cahar_4);
		// init Confirm Pass
		etConfirmPassCahar1 = (EditText) layout
				.findViewById(R.id.et_confirm_pass_cahar_1);
		etConfirmPassCahar2 = (EditText) layout
				.findViewById(R.id.et_confirm_pass_cahar_2);
		etConfirmPassCahar3 = (EditText) layout
				.findViewById(R.id.et_confirm_pass_cahar_3);
		etConfirmPassCahar4 = (EditText) layout
				.findViewById(R.id.et_confirm_pass_cahar_4);

		flWelcomePopup = (FrameLayout) layout.findViewById(R.id.fl_welcomePopup);
		flRegisterPopup = (FrameLayout) layout.findViewById(R.id.fl_registerPopup);

		btnWelcomeOk = (Button) layout.findViewById(R.id.btn_welcomeOk);
		btnRegisterOk = (Button) layout.findViewById(R.id.btn_registerOk);

		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		
		
		// With the flag set, the register popup shows under a back-button action bar; without it,
		// the welcome popup shows and the support action bar is hidden.
		if (removeOldAccount) {
			// Register Popup
			updateActionBar();
			flRegisterPopup.setVisibility(View.VISIBLE);
			flWelcomePopup.setVisibility(View.GONE);
		} else {
			flRegisterPopup.setVisibility(View.GONE);
			flWelcomePopup.setVisibility(View.VISIBLE);
			//hide ActionBar
			if(getActivity() != null && getActivity() instanceof ActionBarActivity) {
				ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			    actionBar.hide();
			}
		}
	    

		// The enter button is the only path into onRegistration.
		btnEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRegistration();
			}
		});

		// Enter pass listener
		PasswordFragment.procesPassCahrs(etPassCahar1, etPassCahar2,
				etPassCahar3, etPassCahar4, etConfirmPassCahar1);
		// Enter confirm pass listener
		PasswordFragment.procesPassCahrs(etConfirmPassCahar1,
				etConfirmPassCahar2, etConfirmPassCahar3, etConfirmPassCahar4,
				btnEnter);
		
		//Popup
		btnWelcomeOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flWelcomePopup.setVisibility(View.GONE);
			}
		});
		
		btnRegisterOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flRegisterPopup.setVisibility(View.GONE);
			}
		});
		
		
		return layout;
	}
	
	
	/**
	 * Used only when removeOldAccount is true. It inflates actionbar_back through the base class's
	 * int overload and wires the ll_backBtn view found in the result to onBackPressed.
	 */
	private void updateActionBar() {
		if (getActivity() != null
				&& getActivity() instanceof ActionBarActivity) {
			View v = updateActionBar(R.layout.actionbar_back); 
			View llBackBtn = v.findViewById(R.id.ll_backBtn);
			llBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();

				}
			});
		}
	}

	/** Process registration confirm Pass. **/
	private void onRegistration() {
		
		// All eight fields must exist and be non-empty; if any one fails, only the errorPassEmpty
		// toast is shown.
		if(etPassCahar1 != null && !TextUtils.isEmpty(etPassCahar1.getText()) &&
				etPassCahar2 != null && !TextUtils.isEmpty(etPassCahar2.getText()) &&
				etPassCahar3 != null && !TextUtils.isEmpty(etPassCahar3.getText()) &&
				etPassCahar4 != null && !TextUtils.isEmpty(etPassCahar4.getText()) &&
				etConfirmPassCahar1 != null && !TextUtils.isEmpty(etConfirmPassCahar1.getText()) &&
				etConfirmPassCahar2 != null && !TextUtils.isEmpty(etConfirmPassCahar2.getText()) &&
				etConfirmPassCahar3 != null && !TextUtils.isEmpty(etConfirmPassCahar3.getText()) &&
				etConfirmPassCahar4 != null && !TextUtils.isEmpty(etConfirmPassCahar4.getText())) {
			
			// Field order matters: "1","2","3","4" gives "1234", and the confirmation must produce
			// the same string after filtering.
			String pass = etPassCahar1.getText().toString()
					+ etPassCahar2.getText().toString()
					+ etPassCahar3.getText().toString()
					+ etPassCahar4.getText().toString();

			String passConfirm = etConfirmPassCahar1.getText().toString()
					+ etConfirmPassCahar2.getText().toString()
					+ etConfirmPassCahar3.getText().toString()
					+ etConfirmPassCahar4.getText().toString();

			// clear all chars except digits
			pass = pass.replaceAll("[^0-9]", "");
			// Non-digits are dropped from both strings, so fields "1","a","2","3" give "123"; a
			// password made only of letters ends up empty.
			passConfirm = passConfirm.replaceAll("[^0-9]", "");
			// An empty result on either side, or any difference between the two digit strings,
			// shows errorConfirmPass and writes nothing.
			if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(passConfirm)
					|| !pass.equals(passConfirm)) {
				
				kToast.makeText(getActivity(), R.string.errorConfirmPass, Toast.LENGTH_SHORT).show();
			} else {
				// add to DB
				createNewPerson(passConfirm);
			}
		} else {
			kToast.makeText(getActivity(), R.string.errorPassEmpty, Toast.LENGTH_SHORT).show();
		}
	}

	/** Creating new Person - opening - save settings password. **/
	private void createNewPerson(String password) {
		
		// The raw digits are never stored; only their MD5 goes into the settings row named
		// "account".
		Uri uri = SettingsContentProvider.SETTINGS_URI_CONTENT;
		MD5 md5 = new MD5();
		String md5Passwd = md5.getMD5(password);
		ContentValues cv = new ContentValues();
		cv.put("st_name", "account");
		cv.put("st_val", md5Passwd);
		
		Uri insertUri = getActivity().getContentResolver().insert(uri, cv);
		
		// The new row id is taken from the digits of the returned URI's last segment; for example,
		// a segment "7" gives settingsId 7.
		String lastSegment = insertUri.getLastPathSegment();
		int settingsId = -1;
		if (lastSegment != null && !TextUtils.isEmpty(lastSegment)) {
			lastSegment = lastSegment.replaceAll("[^0-9]", "");
			if (!TextUtils.isEmpty(lastSegment)) {
				settingsId = Integer.parseInt(lastSegment);
			}
		}
		
		// Only a positive id leads to the deletes and navigation; otherwise the screen stays as it
		// is, with no message.
		if (settingsId > 0) {
			//Because password setted up OK - we have to remove all under password data
			Uri deleteUri = PersonContentProvider.PERSON_LIST_URI_CONTENT;
			// Each delete passes no selection or arguments, in the order person list, strong photo
			// list, strong diary list.
			getActivity().getContentResolver().delete(deleteUri, null, null);
			
			deleteUri = PersonContentProvider.PHOTO_STRONG_LIST_URI_CONTENT;
			getActivity().getContentResolver().delete(deleteUri, null, null);
		
			deleteUri = PersonContentProvider.DIARY_STRONG_LIST_URI_CONTENT;
			getActivity().getContentResolver().delete(deleteUri, null, null);
		
			personList();
		}
		
		

	}
	
	/**
	 * Posts the swap to PersonListFragment through runOnUiThread, so the fragment must still be
	 * attached when this is called.
	 */
	private void personList() {
		//move to Person List fragment after creating
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Fragment fragment = PersonListFragment.newInstance();
				replaceFragment(fragment);
			}
		});
				
	}

}
