/*
 * Builds a drop-down PopupWindow menu from a Menu, using registered MenuViewBinder objects to turn
 * each visible item into a view, and routes clicks back to the owning Fragment's
 * onOptionsItemSelected. init inflates the popup once, then posts a runnable that fills the
 * content layout through createMenu, inserts delimiter views around submenu headers and between
 * items, and finally notifies the OnCreateMenuCompleteListener. The showStatus flag guards show():
 * it is set when the popup opens and is cleared either immediately by close() or 100 ms after a
 * dismissal.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calnerel.myex.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Custom ActionBar Menu
 */
public class CustomActionBarMenu {
	protected PopupWindow window = null;
	protected Context context = null;
	/**
	 * Written from touch callbacks and delayed runnables; show() refuses to open the popup while
	 * it is true.
	 */
	public volatile boolean showStatus = false;
	protected LinearLayout contentView = null;
	private volatile Fragment fragment = null;
	private OnCreateMenuCompleteListener onCreateMenuCompleteListener = null;
	private int delimiterHeaderLayoutResourceId;
	private int rootLayoutContentResourceId;
	private int delimiterItemLayoutResourceId;
	private int checkboxElementId;
    // Храним классы, в которых лежит код по формированию содержимого view
    private Set<MenuViewBinder> viewBinderList = new HashSet<>();


	public CustomActionBarMenu() {}

	/**
	 * Dismisses the popup when the object is collected; close() does nothing if init never created
	 * the window.
	 */
	@Override
	public void finalize() {
		close();
	};
	
	/**
	 * The fragment must already be attached, because its activity becomes the context that init
	 * uses at once to inflate the layout and load the background.
	 */
	public CustomActionBarMenu(Fragment fragment, Menu menu, int menuLayoutResourcId) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.init(menu, menuLayoutResourcId);
	}
	
	public OnCreateMenuCompleteListener getOnCreateMenuCompleteListener() {
		return onCreateMenuCompleteListener;
	}
	
	public void setOnCreateMenuCompleteListener(
			OnCreateMenuCompleteListener onCreateMenuCompleteListener) {
		this.onCreateMenuCompleteListener = onCreateMenuCompleteListener;
	}
	
	public Fragment getFragment() {
		return fragment;
	}
	
	/**
	 * Passing null also drops the context, after which createMenu adds nothing and item clicks are
	 * ignored.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
		if (fragment == null) {
			this.context = null;
		} else {
			this.context = fragment.getActivity();
		}
	}

	public int getDelimiterHeaderLayoutResourceId() {
		return delimiterHeaderLayoutResourceId;
	}
	
	public void setDelimiterHeaderLayoutResourceId(
			int delimiterHeaderLayoutResourceId) {
		this.delimiterHeaderLayoutResourceId = delimiterHeaderLayoutResourceId;
	}
	
	public int getDelimiterItemLayoutResourceId() {
		return delimiterItemLayoutResourceId;
	}
	
	public void setDelimiterItemLayoutResourceId(int separatorViewResourceId) {
		this.delimiterItemLayoutResourceId = separatorViewResourceId;
	}
	
	public int getRootLayoutContentResourceId() {
		return rootLayoutContentResourceId;
	}
	
	public void setRootLayoutContentResourceId(int rootLayoutContentResourceId) {
		this.rootLayoutContentResourceId = rootLayoutContentResourceId;
	}
	
	public int getCheckboxElementId() {
		return checkboxElementId;
	}
	
	public void setCheckboxElementId(int checkboxElementId) {
		this.checkboxElementId = checkboxElementId;
	}

    /**
     * Returns the set object itself; createMenu iterates it while holding its lock.
     */
    public Set<MenuViewBinder> getViewBinder() {
        return viewBinderList;
    }

    /**
     * A binder that is already present is ignored, and iteration order is not insertion order;
     * every binder is asked for every item, so two binders can each add a row for the same item.
     */
    public void addViewBinder(MenuViewBinder viewBinder) {
        synchronized (viewBinderList) {
            viewBinderList.add(viewBinder);
        }
    }

    public void clearBindersList() {
        synchronized (viewBinderList) {
            viewBinderList.clear();
        }
    }
	
	/**
	 * Resets the four resource ids to their defaults on every call, so custom ids set before init
	 * are lost. Ids set right after init still apply, because the menu is built later by the
	 * posted runnable. The window and its listeners are created only on the first call, while the
	 * content is rebuilt on every call.
	 */
	public void init(final Menu menu, int menuLayoutResourcId) {

		rootLayoutContentResourceId = R.id.ll_MenuContent;
		checkboxElementId = R.id.cb_MenuCheckBox;
		delimiterHeaderLayoutResourceId = R.layout.menu_delimiter;
		delimiterItemLayoutResourceId = R.layout.menu_delimiter;
		
		if (window == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootLayout = inflater.inflate(menuLayoutResourcId, null);
			contentView = (LinearLayout)rootLayout.findViewById(rootLayoutContentResourceId);

			// Creating the PopupWindow
			window = new PopupWindow(rootLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popupmenu));
			window.setOutsideTouchable(true);
			window.setTouchable(true);
			window.setFocusable(true);
			// A touch outside dismisses the popup without clearing showStatus at once; the flag
			// drops 100 ms later, so a show() call triggered by the same tap on the anchor is
			// ignored.
			window.setTouchInterceptor(new View.OnTouchListener() {      
		        public boolean onTouch(View v, MotionEvent event) {
		            if ( event.getAction() == MotionEvent.ACTION_OUTSIDE) {
		            	hardClose();
		            	new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showStatus = false;
                            }
                        }, 100);
		                return true;
		            }    
		            return false;
		        }
		    });
			// Back dismisses the window by itself: the flag is cleared as after a touch outside.
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// PopupWindow.dismiss() also fires this listener, so close() and hardClose()
					// schedule this delayed reset as well.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showStatus = false;
						}
					}, 100);
				}
			});
		}

        // Handler() binds to the calling thread's Looper, so init must run on a thread that has
        // one; the menu is filled after the current message finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // remove all child views
                if (menu.size()>0) {
                    // With an empty menu the old views are kept, so re-initialising with no items
                    // leaves the previous content in place.
                    contentView.removeAllViewsInLayout();
                }

                createMenu(menu);

                if (onCreateMenuCompleteListener != null) {
                    onCreateMenuCompleteListener.complete(menu);
                }
            }
        });
	}
	
	/**
	 * The 10 is given in raw pixels, so applyDimension returns it unchanged and the popup opens 10
	 * px below the anchor.
	 */
	public void show(View anchor) {
        // Show only while the fragment is added to Activity
		if (window != null && anchor != null && !showStatus && fragment!=null && fragment.isAdded()) {
            float offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, context.getResources().getDisplayMetrics());
            window.showAsDropDown(anchor, 0, (int)offsetY);
            showStatus = true;
		}
	}
	
	private int getActionBarHeight() {
		int height = 0;
		if (context!=null) {
			TypedArray attrsSets = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
			height = (int)attrsSets.getDimension(0, 0);
			attrsSets.recycle();
		}
		return height;
	}
	
	/**
	 * Unlike hardClose, this clears showStatus immediately, so show() works again right away.
	 */
	public void close() {
		if (window!=null) {
			window.dismiss();
			showStatus = false;
		}
	}

	/**
	 * Leaves showStatus set until the delayed reset scheduled by the dismiss listener.
	 */
	public void hardClose() {
		if (window!=null) {
			window.dismiss();
		}
	}
	
	public boolean isShow() {
		return (window!=null) ? showStatus : false;
	}

	public void setHideStatus() {
		showStatus = false;
	}
	
	/**
	 * Called recursively for submenus, so a submenu's items are appended flat into the same
	 * content layout after their header; nothing is added without contentView and context.
	 */
	protected void createMenu(Menu menu) {
        synchronized (viewBinderList) {
            if (contentView != null && context != null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View menuItem;
                int itemsCount = menu.size();
                for (int n=0; n<itemsCount; n++) {
                    final MenuItem item = menu.getItem(n);
                    if (viewBinderList != null) {
                        for (MenuViewBinder viewBinder : viewBinderList) {
                            menuItem = null;
                            // Hidden items get no view from any binder, so they add neither a row
                            // nor delimiters.
                            if (item.isVisible()) {
                                menuItem = viewBinder.getView(item);
                            }
                            if (menuItem != null) {

                                // A submenu header gets a delimiter above it only when it is not
                                // first and the item before it is visible.
                                if (item.hasSubMenu() && n > 0) {
                                    if (menu.getItem(n - 1).isVisible() && contentView!=null) {
                                        inflater.inflate(delimiterHeaderLayoutResourceId, contentView);
                                    }
                                }

                                addViewToPopupMenu(menuItem);

                                if (!item.hasSubMenu()) {
                                    // The popup is closed before the fragment handles the item;
                                    // the checkbox is then refreshed from the item's possibly
                                    // changed checked state.
                                    menuItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (fragment != null && item != null) {
                                                close();
                                                fragment.onOptionsItemSelected(item);
                                                updateCheckboxMenuStatus(item, view);
                                            }
                                        }
                                    });
                                    updateCheckboxMenuStatus(item, menuItem);
                                }

                                if (item.hasSubMenu()) {
                                    if (contentView != null)
                                        inflater.inflate(delimiterHeaderLayoutResourceId, contentView);
                                } else {
                                    // After a plain item, a delimiter follows only if some later
                                    // item at this level is visible and has no submenu; for [A, B
                                    // hidden], A gets none.
                                    if (n < itemsCount - 1 && hasNextVisableElement(n, menu) && contentView != null) {
                                        inflater.inflate(delimiterItemLayoutResourceId, contentView);
                                    }
                                }

                                // After the submenu's items, another delimiter separates them from
                                // the next visible plain item at this level.
                                if (item.hasSubMenu()) {
                                    createMenu(item.getSubMenu());
                                    if (n < itemsCount - 1 && hasNextVisableElement(n, menu) && contentView != null) {
                                        inflater.inflate(delimiterItemLayoutResourceId, contentView);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
	}
	
	/**
	 * Does nothing unless the item is checkable and its row contains a CheckBox with
	 * checkboxElementId.
	 */
	private void updateCheckboxMenuStatus(MenuItem item, View menuItem) {
		if (item.isCheckable()) {
			View checkBox = menuItem.findViewById(checkboxElementId);
			if (checkBox != null && checkBox instanceof CheckBox) {
				CheckBox cb = (CheckBox)checkBox;
				cb.setChecked(item.isChecked());
			}
		}
	}
	
	/**
	 * Looks only at items after position n and skips submenu headers, so for [A, Sub] there is no
	 * next element for A.
	 */
	private boolean hasNextVisableElement(int n, Menu menu) {
		if (menu!=null) {
			int iCount = menu.size();
			for (int i=n+1; i<iCount; i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible() && !item.hasSubMenu()) return true;
			}
		}
		return false;
	}

	private void addViewToPopupMenu(View view) {
		if (contentView!=null) {
			contentView.addView(view);
		}
	}

    public interface OnCreateMenuCompleteListener {
        public void complete(Menu menu);
    }

    public interface MenuViewBinder {
        View getView(android.view.MenuItem item);
    }
}
