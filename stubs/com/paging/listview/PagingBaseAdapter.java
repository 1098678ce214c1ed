/*
 * Stand-in for com.paging.listview.PagingBaseAdapter of the PagingListView library, which no
 * registry here serves. The app's adapter only extends it and keeps its own rows, so this is just
 * the generic abstract BaseAdapter.
 */
package com.paging.listview;

import android.widget.BaseAdapter;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {
}
