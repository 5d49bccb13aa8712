/*
 * Feeds a list of SearchHistory entries to an Android list view, one row per entry. getCount and
 * getItem read the shared list, which setList can replace. getView inflates or recycles a row,
 * shortens long text and picks a suggestion look or a history look by the entry's id.
 */
package com.galvevia.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	Context mContext;
	private ArrayList<SearchHistory> mSearchHistoryArrayList;

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show up
	 * when rows are next drawn.
	 */
	public SearchAdapter(Context context, ArrayList<SearchHistory> results) {
		mContext = context;
		mSearchHistoryArrayList = results;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the reference; rows reflect the new list once the view asks the adapter for them
	 * again.
	 */
	public void setList(ArrayList<SearchHistory> results) {
		mSearchHistoryArrayList = results;
	}

	@Override
	public int getCount() {
		return mSearchHistoryArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchHistoryArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Layout Widgets.
	static class ViewHolder {
		TextView tvTitle;
		TextView tvUrl;
		TextView tvSuggest;
		ImageView ivIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row exists, so one is inflated and its widgets are
		// looked up once and kept in the tag; recycled rows reuse that holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.web_title);
			holder.tvUrl = (TextView) convertView.findViewById(R.id.web_url);
			holder.tvSuggest = (TextView) convertView
					.findViewById(R.id.search_suggest);
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.list_image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String title = mSearchHistoryArrayList.get(position).getTitle();
		// Titles and URLs longer than 100 characters are shortened before display.
		if (title.length() > 100)
			title = title.substring(0, 99);
		String url = mSearchHistoryArrayList.get(position).getUrl();
		if (url.length() > 100)
			url = url.substring(0, 99);
		holder.tvTitle.setText(title);
		holder.tvUrl.setText(url);

		// An id of -1, SearchHistory's default, marks a suggestion: the search icon shows and only
		// the suggest text holds the URL, while history rows clear it and show title and URL.
		if (mSearchHistoryArrayList.get(position).getId() == -1) {
			holder.ivIcon.setImageResource(R.drawable.ic_menu_search);
			holder.tvTitle.setText("");
			holder.tvUrl.setText("");
			holder.tvSuggest.setText(url);
		} else {
			holder.ivIcon.setImageResource(R.drawable.ic_menu_recent_history);
			holder.tvTitle.setText(title);
			holder.tvUrl.setText(url);
			holder.tvSuggest.setText("");
		}
		return convertView;
	}
}
