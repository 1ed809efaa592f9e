/*
 * A horizontal scroll view that passes every change of scroll position to listeners registered
 * through addScrollListener. onScrollChanged gives the new and old offsets to a ScrollDispatcher
 * before running the parent's own handling. The dispatcher keeps listeners in a list and calls
 * them in the order they were added.
 */
package com.caldevik.newovlinkproject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

//监听横向滑动

public class ObserverHScrollView extends HorizontalScrollView {
    /**
     * Assigned only after the HorizontalScrollView constructor returns, so onScrollChanged checks
     * it for null first.
     */
    ScrollDispatcher dispatcher = new ScrollDispatcher();

    public ObserverHScrollView(Context context) {
        this(context, null);
    }

    public ObserverHScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObserverHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {//滑动事件会触发此方法
        if (dispatcher != null) {
            dispatcher.dispatchScroll(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void addScrollListener(OnScrollListener l) {
        dispatcher.addListener(l);
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    public static class ScrollDispatcher {
        List<OnScrollListener> listeners;

        public ScrollDispatcher() {
            listeners = new ArrayList<OnScrollListener>();
        }

        /**
         * Null entries are skipped, and a listener added twice is called twice for each change.
         */
        public void dispatchScroll(int l, int t, int oldl, int oldt) {
            if (listeners != null && listeners.size() != 0)
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null)
                        listeners.get(i).onScrolled(l, t, oldl, oldt);
                }
        }

        /**
         * There is no null or duplicate check; a null entry is kept but never called.
         */
        public void addListener(OnScrollListener l) {
            listeners.add(l);
        }
    }

}
