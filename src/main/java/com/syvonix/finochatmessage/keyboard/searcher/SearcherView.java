/*
 * Builds a search panel with group tabs and a horizontal result list. setSearcherGroup fills the
 * tabs. Selecting a tab queries the knowledge search API with the tab's text and the key from
 * setKey, and feeds the outcome into SearcherAdapter on the main thread. A new selection disposes
 * the previous request, so one request at a time is in flight. The send/forward callback and the
 * web listener are handed to the adapter.
 */
package com.syvonix.finochatmessage.keyboard.searcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.model.knowledge.Result;
import com.syvonix.finochatmessage.rest.ChatApi;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SearcherView {
	protected SearcherAdapter mAdapter;
	private View mView;
	private TextView mCancel;
	private TabLayout mTabLayout;
	private String mKey;
	private Disposable mSearch;

	@SuppressLint("InflateParams")
	public SearcherView(Context context, LayoutInflater llfInflater, SearcherAdapter.WebListener webListener) {
		// Inflated without a parent; the caller attaches the returned view from getView().
		mView = llfInflater.inflate(R.layout.view_searcher, null);
		mTabLayout = mView.findViewById(R.id.searcher_group);
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				String text = tab.getText().toString();

				// Disposing the pending request keeps a slower earlier search from overwriting
				// results for the newly selected tab.
				if (mSearch != null) {
					mSearch.dispose();
				}
				// Uses mKey as last set by setKey; the call runs on an IO thread and results
				// arrive on the main thread.
				mSearch = RetrofitUtil.retrofit().create(ChatApi.class)
						.knowledgeSearchWithGroup(text, mKey, 10, 1)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(knowledge -> {
							Result result = knowledge.getResult();
							// A zero total passes no list with code -1 and the key, a nonzero
							// total passes the sources with code 1, and any error passes no list,
							// an empty key and code -2.
							if (result.getTotal() == 0) {
								mAdapter.addAll(null, mKey, -1);
							} else {
								mAdapter.addAll(result.getSource(), mKey, 1);
							}
						}, throwable -> {
							mAdapter.addAll(null, "", -2);
						});
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		mCancel = mView.findViewById(R.id.searcher_cancel);
		mAdapter = new SearcherAdapter(context);
		mAdapter.setWebListener(webListener);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		RecyclerView recyclerView = mView.findViewById(R.id.searcher_list);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(mAdapter);
	}

	public SearcherAdapter getAdapter() {
		return mAdapter;
	}

	public View getView() {
		return this.mView;
	}

	public void setCallback(SearcherCallback callback) {
		mAdapter.setCallback(callback);
	}

	public void setCancelClickListener(View.OnClickListener onClickListener) {
		mCancel.setOnClickListener(onClickListener);
	}

	public void setKey(String mKey) {
		this.mKey = mKey;
	}

	/**
	 * Replaces all tabs with a fixed first tab followed by one tab per service name. TabLayout
	 * selects the first tab added to an empty layout, which fires onTabSelected and starts a
	 * search, so setKey should be called first.
	 */
	public void setSearcherGroup(List<String> service) {
		mTabLayout.removeAllTabs();
		TabLayout.Tab all = mTabLayout.newTab();
		all.setText("全部");
		mTabLayout.addTab(all);
		for (String s : service) {
			TabLayout.Tab tab = mTabLayout.newTab();
			tab.setText(s);
			mTabLayout.addTab(tab);
		}
	}
}
