/*
 * A LinearLayout that claims every touch gesture from its first event: onInterceptTouchEvent
 * always returns true, so child views never receive touches and all events go to this layout's own
 * onTouchEvent.
 */
package com.caldevik.newovlinkproject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

//拦截所有触摸事件，不交给子视图

public class ObserverHScrollViewIntercept extends LinearLayout {
    public ObserverHScrollViewIntercept(Context context) {
        this(context, null);
    }

    public ObserverHScrollViewIntercept(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObserverHScrollViewIntercept(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

}
