package com.calnerel.myex.view;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Inflates a menu resource into any Menu, e.g. a MenuBuilder that is shown by CustomActionBarMenu
 */
public class CustomMenuInflater {
	private final MenuInflater inflater;

	public CustomMenuInflater(Context context) {
		inflater = new MenuInflater(context);
	}

	public void inflate(int menuRes, Menu menu) {
		inflater.inflate(menuRes, menu);
	}
}
