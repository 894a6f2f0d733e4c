/*
 * Forwards every horizontal scroll change, after the base view has applied it, to one optional
 * listener, which can then move another view to the same offset.
 */
package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll to its ScoreListener, so that two of them can be
 * kept in step.
 */
public class ObservableScrollView extends HorizontalScrollView {

    private ScoreListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScoreListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, which is the default, the view scrolls like a plain
        // HorizontalScrollView and nothing is reported.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
