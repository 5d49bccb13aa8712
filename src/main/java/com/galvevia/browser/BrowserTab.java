package com.galvevia.browser;

/**
 * One tab of BrowserMain: the page it shows and the title on its action bar tab.
 */
public class BrowserTab {
    private int id;
    private String url;
    private String title;

    public BrowserTab(int id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
