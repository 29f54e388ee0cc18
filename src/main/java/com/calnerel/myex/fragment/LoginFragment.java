/*
 * Decides on first display whether the user goes to password entry or to registration.
 * onCreateView first makes sure the person-limit setting exists, then queries the settings rows
 * named account. Exactly one row leads to PasswordFragment, and zero or several lead to
 * RegistrationFragment. The login layout is returned in every case, even when the query fails.
 */
package com.calnerel.myex.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnerel.myex.R;
import com.calnerel.myex.provider.SettingsContentProvider;

public class LoginFragment extends BaseFragment {
    private final int LOADER_ACCOUNT = 1234;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_login, container, false);

        // Seeds the MAX_PERSON setting with its default before anything else reads it.
        PayVersion.firstInit(getActivity());

        Uri uri = SettingsContentProvider.SETTINGS_URI_CONTENT;
        String selection = "st_name = ? ";
        String[] selectionArgs = new String[] {"account"};
        Cursor data = null;
        try {
            data = getActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);
            // A null cursor makes getCount throw. The catch only logs it, so no fragment
            // replacement happens and the login layout stays shown.
            if (data.getCount() == 1) {
                password();
            } else {
                register();
            }
        } catch (Exception e) {
            Log.e("LoginFragment", "CURSOR", e);
        }  finally {
            if (data != null) data.close();
        }

        return layout;
    }

    private void register() {
        // runOnUiThread runs the swap at once when already on the UI thread, as onCreateView is,
        // so replacement happens during view creation.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = RegistrationFragment.newInstance(false);
                replaceFragment(fragment);
            }
        });
    }

    private void password() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = PasswordFragment.newInstance();
                replaceFragment(fragment);
            }
        });
    }
}
