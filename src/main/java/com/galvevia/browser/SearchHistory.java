/*
 * Holds one search-history or suggestion entry as plain fields with getters and setters; toString
 * yields the URL, so anything that prints the object shows the address.
 */
package com.galvevia.browser;

public class SearchHistory {
	/**
	 * Stays -1 until setId runs, and SearchAdapter draws such entries as suggestions.
	 */
	private long id = -1;
	/**
	 * Text fields start empty rather than null, so SearchAdapter can call length() on them unless
	 * a setter stores null.
	 */
	private String title = "";
	private String url = "";
	private long hits = 0;
	private String date = "";
	private long bookmark = 0;
	private long history = 0;

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUrl() {
		return this.url;
	}

	public long getBookmark() {
		return this.bookmark;
	}

	public long getHistory() {
		return this.history;
	}

	public long getHits() {
		return this.hits;
	}

	public String getDate() {
		return this.date;
	}

	public void setTitle(String sTitle) {
		this.title = sTitle;
	}

	public void setUrl(String sUrl) {
		this.url = sUrl;
	}

	public void setHits(long lHits) {
		this.hits = lHits;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setBookmark(long bookmark) {
		this.bookmark = bookmark;
	}

	public void setHistory(long history) {
		this.history = history;
	}

	@Override
	public String toString() {
		return this.url;
	}
}
