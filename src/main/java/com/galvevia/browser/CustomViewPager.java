/*
 * A ViewPager that clears the activity's back-key flag on every intercepted touch and lets a swipe
 * change pages only when it starts in the outer fifth on either side.
 */
package com.galvevia.browser;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager{
	private boolean enabled;
	private Context mContext;
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		enabled = true;
		mContext = context;
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		BrowserMain main = (BrowserMain)mContext;
		main.backKeyPressed = false;
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

	// Only allow paging when the touch is near the side edges of the view
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		super.canScroll(v, checkV, dx, x, y);
		// For a 1000-pixel-wide view, x = 850 or x = 150 returns false so the pager may take the
		// drag, while x = 500 returns true and leaves it to the child.
		if (x > (0.8 * v.getWidth()) || x < (0.2 * v.getWidth())){
			return false;
		}
		return true;
	}
}
