package com.priravex.passengerapp.util;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled to its last row. The caller loads the start
 * page itself; each further page is asked for once, after the previous one has added rows.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	private int currentPage;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	public EndlessScrollListener(int startPage) {
		this.currentPage = startPage;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}
		if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount && hasMoreDataToLoad()) {
			loading = true;
			currentPage++;
			loadMoreData(currentPage);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	protected abstract void loadMoreData(int nextPage);

	protected abstract boolean hasMoreDataToLoad();
}
