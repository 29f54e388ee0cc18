/*
 * PIN screen with four one-character fields; typing in a field moves focus to the next field and
 * from the fourth to the enter button. Enter joins the fields, strips everything but digits, and
 * compares the MD5 of the result with st_val of the "account" row in SettingsContentProvider. A
 * match moves on to PersonListFragment through replaceFragment; anything else shows a
 * wrong-password toast. The action bar is hidden when the host is an ActionBarActivity, and the
 * forgot button opens RegistrationFragment with true.
 */
package com.calnerel.myex.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.calnerel.myex.R;
import com.calnerel.myex.provider.SettingsContentProvider;
import com.calnerel.myex.utils.MD5;
import com.calnerel.myex.view.kToast;

/**
 * PIN screen: four digits checked against the MD5 stored under setting "account".
 */
public class PasswordFragment extends BaseFragment {

	private EditText etPassCahar1;
	private EditText etPassCahar2;
	private EditText etPassCahar3;
	private EditText etPassCahar4;

	/**
	 * Gets an empty arguments Bundle.
	 */
	public static PasswordFragment newInstance() {
		PasswordFragment fragment = new PasswordFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * A character typed into one field moves the focus to the next one, and from the fourth to
	 * next.
	 */
	public static void procesPassCahrs(EditText etChar1, EditText etChar2, EditText etChar3,
			EditText etChar4, View next) {
		// Each field passes focus to the next one; if next is null, the fourth field keeps focus.
		moveFocusOnInput(etChar1, etChar2);
		moveFocusOnInput(etChar2, etChar3);
		moveFocusOnInput(etChar3, etChar4);
		moveFocusOnInput(etChar4, next);
	}

	private static void moveFocusOnInput(EditText field, final View next) {
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on any change that leaves text, setText included; clearing a field does
				// not move focus back.
				if (s.length() > 0 && next != null) {
					next.requestFocus();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_password, container, false);

		etPassCahar1 = (EditText) layout.findViewById(R.id.et_pass_cahar_1);
		etPassCahar2 = (EditText) layout.findViewById(R.id.et_pass_cahar_2);
		etPassCahar3 = (EditText) layout.findViewById(R.id.et_pass_cahar_3);
		etPassCahar4 = (EditText) layout.findViewById(R.id.et_pass_cahar_4);
		View btnEnter = layout.findViewById(R.id.btn_enter);
		procesPassCahrs(etPassCahar1, etPassCahar2, etPassCahar3, etPassCahar4, btnEnter);

		if (getActivity() instanceof ActionBarActivity) {
			((ActionBarActivity) getActivity()).getSupportActionBar().hide();
		}

		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEnter();
			}
		});
		layout.findViewById(R.id.btn_forgotPass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFragment(RegistrationFragment.newInstance(true));
			}
		});
		return layout;
	}

	private void onEnter() {
		// Non-digits are dropped after joining. Example: fields "1", "a", "3", "4" give "134", and
		// that string is hashed.
		String pass = (etPassCahar1.getText().toString() + etPassCahar2.getText().toString()
				+ etPassCahar3.getText().toString() + etPassCahar4.getText().toString()).replaceAll("[^0-9]", "");
		// Stays null when no "account" row exists; equals(null) is then false, so any PIN is
		// rejected.
		String account = null;
		Cursor cursor = getActivity().getContentResolver().query(SettingsContentProvider.SETTINGS_URI_CONTENT,
				null, "st_name = ?", new String[] { "account" }, null);
		if (cursor != null) {
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				account = cursor.getString(cursor.getColumnIndex("st_val"));
			}
			cursor.close();
		}
		// A PIN with no digits is rejected before hashing.
		if (!pass.isEmpty() && new MD5().getMD5(pass).equals(account)) {
			replaceFragment(PersonListFragment.newInstance());
		} else {
			kToast.makeText(getActivity(), R.string.errorWrongPass, Toast.LENGTH_SHORT).show();
		}
	}
}
