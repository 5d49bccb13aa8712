package com.galvevia.browser;

import java.util.ArrayList;

/**
 * A group of the new-tab list: its heading and its rows.
 */
public class HeaderInfo {
    private String name;
    private ArrayList<SearchHistory> historyList = new ArrayList<SearchHistory>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<SearchHistory> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<SearchHistory> historyList) {
        this.historyList = historyList;
    }
}
