/*
 * Base for the app's fragments, giving them shared helpers for the host activity: styling the
 * support action bar with a custom layout, opening fragments through MainActivity, building views
 * for custom action bar menu items, and hiding the soft keyboard. It also handles back presses.
 * While resumed, each instance listens on the local broadcast manager for the
 * BROADCAST_BACK_PRESSED action. It answers by popping the activity's back stack or, when the
 * stack is empty, finishing the activity. Subclasses can override onBackPressed to change that
 * answer.
 */
package com.calnerel.myex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerel.myex.MainActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.view.CustomActionBarMenu;

public class BaseFragment extends Fragment {

	private BroadcastReceiver broadcastReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_BACK_PRESSED".equals(intent.getAction())) {
				onBackPressed();
			}
		};
	};

	/** Change default action bar style
	 * @param actionBarLayoutResourceId - new view for action bar
	 * @return custom view from action bar or null
	 */
	protected View updateActionBar(int actionBarLayoutResourceId){
		// Stays null when the fragment is detached or the host is not an ActionBarActivity, so
		// callers must check the result before looking up child views in it.
		View customView = null;
		if(getActivity() != null && getActivity() instanceof ActionBarActivity){
			ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			// Inflated with no parent, so the layout root's own size attributes are not applied;
			// width and height come from the LayoutParams given next, full width by the
			// action_bar_height dimension.
			customView = LayoutInflater.from(getActivity())
					.inflate(actionBarLayoutResourceId, null);
			actionBar.setCustomView(customView,
					new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
							getResources().getDimensionPixelSize(R.dimen.action_bar_height)));
			// Setting the options replaces every earlier display flag with just the custom-view
			// one, turning off home, title and any others in one call.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
		}
		return customView;
	}

	/** Replace current fragment with _fragment using MainActivity
	 * @param _fragment - new fragment
	 */
	protected void replaceFragment(android.support.v4.app.Fragment _fragment){
		// When detached or hosted by another activity type the call does nothing and the new
		// fragment is not shown.
		if(getActivity() != null && getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).openFragment(_fragment);
		}
	}

	/** Add _fragment over current fragment using MainActivity
	 * @param _fragment - new fragment
	 */
	protected void addFragment(android.support.v4.app.Fragment _fragment){
		// Same guard as replaceFragment: outside MainActivity the request is dropped silently.
		if(getActivity() != null && getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).addFragment(_fragment);
		}
	}

	@Override
	public void onPause() {
		if(getActivity() != null){
			// Unregistering here pairs with registering in onResume, so a paused fragment no
			// longer reacts to back broadcasts.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every BaseFragment that is resumed when the broadcast is sent receives it and runs its
		// own onBackPressed.
		if(getActivity() != null){
			LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_BACK_PRESSED"));
		}
	}

	protected void onBackPressed(){
		if(getActivity() != null){
			// With no back-stack entries there is nothing to return to, so the activity closes;
			// otherwise the top transaction is undone synchronously, before this method returns.
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0){
				getActivity().finish();
			} else {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

	/**
	 * Sets the view binders for the items of the custom action bar menu
	 * @param customMenuPopup - menu to configure, may be null
	 */
	protected void setCustomMenuBinders(CustomActionBarMenu customMenuPopup){
		// A null menu is ignored. The three rules below match disjoint kinds of item: a sub-menu
		// header that is not checkable, a plain item with neither sub-menu nor checkbox, and a
		// checkable item without a sub-menu. An item with both a sub-menu and a checkbox matches
		// none, and each binder returns null for it.
		if(customMenuPopup != null){
			// clear previously added binders first
			customMenuPopup.clearBindersList();
			// add rule for menu items with sub-menu
			customMenuPopup.addViewBinder(new CustomActionBarMenu.MenuViewBinder() {
				@Override
				public View getView(MenuItem item) {
					View menuItem = null;
					// Each binder also returns null once the fragment is detached, since inflating
					// needs the activity.
					if(item.hasSubMenu() && !item.isCheckable() && getActivity() != null){
						LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						menuItem = li.inflate(R.layout.menu_item_header, null);
						TextView text = (TextView) menuItem.findViewById(R.id.tv_MenuText);
						text.setText(item.getTitle());
						// The icon view is filled and made visible only when the item has an icon;
						// otherwise it keeps the visibility the layout gives it.
						if(item.getIcon() != null){
							ImageView icon = (ImageView) menuItem.findViewById(R.id.iv_MenuIcon);
							icon.setImageDrawable(item.getIcon());
							icon.setVisibility(View.VISIBLE);
						}
					}
					return menuItem;
				}
			});
			// add rule for simple menu items
			customMenuPopup.addViewBinder(new CustomActionBarMenu.MenuViewBinder() {
				@Override
				public View getView(MenuItem item) {
					View menuItem = null;
					if(!item.hasSubMenu() && !item.isCheckable() && getActivity() != null){
						LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						menuItem = li.inflate(R.layout.menu_item, null);
						TextView text = (TextView) menuItem.findViewById(R.id.tv_MenuText);
						text.setText(item.getTitle());
						if(item.getIcon() != null){
							ImageView icon = (ImageView) menuItem.findViewById(R.id.iv_MenuIcon);
							icon.setImageDrawable(item.getIcon());
							icon.setVisibility(View.VISIBLE);
						}
					}
					return menuItem;
				}
			});
			// add rule for checkable menu items
			customMenuPopup.addViewBinder(new CustomActionBarMenu.MenuViewBinder() {
				@Override
				public View getView(MenuItem item) {
					View menuItem = null;
					if(!item.hasSubMenu() && item.isCheckable() && getActivity() != null){
						LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						menuItem = li.inflate(R.layout.menu_item_checkable, null);
						CheckBox cb = (CheckBox) menuItem.findViewById(R.id.cb_MenuCheckBox);
						cb.setText(item.getTitle());
						if(item.getIcon() != null){
							ImageView icon = (ImageView) menuItem.findViewById(R.id.iv_MenuIcon);
							icon.setImageDrawable(item.getIcon());
							icon.setVisibility(View.VISIBLE);
						}
					}
					return menuItem;
				}
			});
		}
	}

	public void closeKeyboard(IBinder _windowToken){
		// Hides the soft keyboard of the window identified by the token; flag 0 hides it without
		// the implicit-only or not-always conditions.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_windowToken, 0);
	}
}
