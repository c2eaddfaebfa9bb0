/*
 * A ScrollView that, while m_withscrollablelistviews is true (the default), never intercepts
 * touches, so child views receive every event. Down and cancel events are still passed to its own
 * onTouchEvent; when the flag is false, ScrollView's normal interception applies.
 */
package pt.elsif.elsifupdater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

@SuppressLint("ClickableViewAccessibility")
public class VerticalScrollView extends ScrollView {

	boolean m_withscrollablelistviews = true;
	
	float startY = 0;
	
	public VerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalScrollView(Context context) {
		super(context);
	}

	/**
	 * Passing false restores ScrollView's normal interception.
	 */
	public void _setScrollableListviews(boolean value){
		m_withscrollablelistviews = value;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		if (!m_withscrollablelistviews)
			return super.onInterceptTouchEvent(ev);
			
		// O toque é passado ao próprio scroll, mas nunca intercetado, para as listviews internas continuarem a receber os eventos
		switch (ev.getAction()) {
	    
	    case MotionEvent.ACTION_DOWN:
	    	// Lets the scroll view record the start of the gesture without taking it from the
	    	// child.
	    	super.onTouchEvent(ev);
	    	return false;
	    case MotionEvent.ACTION_CANCEL:
	    	super.onTouchEvent(ev);
	        break;
	    }
		
	    // Move, up and any other action are left to the child that received them.
	    return false;
	}
	
}
