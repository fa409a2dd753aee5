/*
 * A SwipeRefreshLayout whose refreshFinish stops the spinner for whatever state value is passed.
 */
package com.fenbera.mall.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshFinish(int state) {
        setRefreshing(false);
    }
}
