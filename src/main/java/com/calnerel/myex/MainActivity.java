package com.calnerel.myex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.calnerel.myex.fragment.LoginFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Hosts the app's screens as fragments in one container. Back is handed to the shown fragment.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		if (savedInstanceState == null) {
			openFragment(LoginFragment.newInstance());
		}
	}

	/** Makes _fragment the new root screen: the back stack is cleared. */
	public void openFragment(Fragment _fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.fl_container, _fragment).commit();
	}

	/** Shows _fragment over the current screen; back returns to it. */
	public void addFragment(Fragment _fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, _fragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_BACK_PRESSED"));
	}
}
