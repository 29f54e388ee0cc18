/*
 * A ViewPager whose two touch entry points run the base handling inside try/catch, log any
 * exception and then report the event as not handled.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Stays false if the base call throws, so the event is not consumed.
		boolean result = false;
		
		// exceptions from ViewPager touch handling are logged and swallowed
	    try { 
	      result = super.onTouchEvent(ev); 
	    } catch (Exception e) { 
	      Log.e("FixedViewPager", "onTouchEvent", e); 
	    } 
	    
		return result;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// False on failure means the pager does not take the gesture from its children.
		boolean result = false;

		// exceptions from ViewPager touch handling are logged and swallowed
	    try { 
	      result = super.onInterceptTouchEvent(ev); 
	    } catch (Exception e) { 
	      Log.e("FixedViewPager", "onInterceptTouchEvent", e); 
	    } 
	    
		return result;
	}

}
