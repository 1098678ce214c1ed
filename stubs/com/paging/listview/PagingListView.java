/*
 * Stand-in for com.paging.listview.PagingListView of the PagingListView library, which no
 * registry here serves: a ListView with the one call the app makes. The app pages the list
 * itself from its own scroll listener and tells the list when a page has arrived.
 */
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.List;

public class PagingListView extends ListView {

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A page has arrived; the list shows no loading row, so nothing is left to change. */
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems) {
    }
}
