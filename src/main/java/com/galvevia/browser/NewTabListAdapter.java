/*
 * Backs an expandable list of headed groups, each holding SearchHistory rows, and draws group
 * headings plus child rows with title, URL, favicon and a delete button. Each delete button
 * carries the row's id in its tag, with rows of group 1 flagged in the high bits. One shared click
 * handler reads that tag and calls either deleteBookmark or deleteHistory on the owning
 * BrowserMain. Callers swap data with setList, and every adapter method reads headerList at call
 * time, so the list view shows the new data once it is told to refresh.
 */
package com.galvevia.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NewTabListAdapter extends BaseExpandableListAdapter {

	private ArrayList<HeaderInfo> headerList;
	private BrowserMain mBrowserMain;

	/**
	 * The context must be a BrowserMain, or the cast throws ClassCastException; it is used both
	 * for inflating rows and for the delete callbacks.
	 */
	public NewTabListAdapter(Context context, ArrayList<HeaderInfo> headerList) {
		mBrowserMain = (BrowserMain) context;
		this.headerList = headerList;
	}

	public void setList(ArrayList<HeaderInfo> headerList) {
		this.headerList = headerList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<SearchHistory> historyList = headerList.get(groupPosition).getHistoryList();
		return historyList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final SearchHistory history = (SearchHistory) getChild(groupPosition,
				childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mBrowserMain
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.child_row, null);
		}
		ViewHolder holder = new ViewHolder();
		holder.tvTitle = (TextView) convertView
				.findViewById(R.id.web_title);
		holder.tvUrl = (TextView) convertView
				.findViewById(R.id.web_url);
		holder.ivIcon = (ImageView) convertView.findViewById(R.id.list_image);
		String title = history.getTitle();
		// Long text is cut to its first 99 characters, so a 150-character title shows characters 0
		// to 98.
		if (title.length() > 100)
			title = title.substring(0, 99);
		String url = history.getUrl();
		if (url.length() > 100)
			url = url.substring(0, 99);
		holder.tvTitle.setText(title);
		holder.tvUrl.setText(url);

		// code for image loading from url
		Bitmap iconBmp = FileUtils.getIconBitmapForUrl(url);
		if (iconBmp != null)
			holder.ivIcon.setImageBitmap(iconBmp);
		else
			holder.ivIcon.setImageResource(R.drawable.ic_menu_compass);

		// bookmarks (group 1) are marked by setting the high bits of the tag
		Button delBtn = (Button) convertView.findViewById(R.id.delete_hist_btn);
		// Setting every bit from 31 upward marks a bookmark: id 5 in group 1 becomes
		// 0xffffffff80000005, while id 5 in any other group stays 5. Ids must fit in 31 bits for
		// this round trip to hold.
		long tag = history.getId();
		if (groupPosition == 1)
			tag |= (0xffffffff80000000L);
		delBtn.setTag(tag);
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long id = (Long) v.getTag();
				// Any set bit above bit 30 means a bookmark; masking with 0x7FFFFFFF then restores
				// the original id, so 0xffffffff80000005 yields 5.
				boolean isBookmark = ((id & ~0x7FFFFFFFL) != 0);
				id &= 0x7FFFFFFFL;
				if (isBookmark) {
					Log.v("ZK", "delete bookmark id = " + id);
					mBrowserMain.deleteBookmark(id);
				} else {
					Log.v("ZK", "delete history id = " + id);
					mBrowserMain.deleteHistory(id);
				}
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<SearchHistory> historyList = headerList.get(groupPosition).getHistoryList();
		return historyList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headerList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return headerList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		HeaderInfo headerInfo = (HeaderInfo) getGroup(groupPosition);
		// A recycled heading view is reused, and only its text is replaced.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mBrowserMain
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_heading, null);
		}
		TextView heading = (TextView) convertView.findViewById(R.id.heading);
		heading.setText(headerInfo.getName().trim());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvUrl;
		ImageView ivIcon;
	}
}
