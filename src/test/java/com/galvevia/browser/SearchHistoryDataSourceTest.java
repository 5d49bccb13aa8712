/*
 * Checks SearchHistoryDataSource against a database opened before each test and closed after it. A
 * revisit merges into the existing row for that URL. A row can be both bookmark and history, and
 * each delete clears only its own flag. The tests also cover keyword search, bookmark sort orders,
 * and the split of history by age. createSearchHistory takes a title and URL, then either two
 * booleans (bookmark, history) or two int flags, a millisecond time string and a hit count.
 */
package com.galvevia.browser;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDataSourceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SearchHistoryDataSource db;

    @Before
    public void open() {
        db = new SearchHistoryDataSource(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    static List<String> urls(List<SearchHistory> rows) {
        List<String> urls = new ArrayList<String>();
        for (SearchHistory row : rows)
            urls.add(row.getUrl());
        return urls;
    }

    /**
     * Fails the test unless exactly one row came back, then returns that row.
     */
    private SearchHistory only(List<SearchHistory> rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void revisitBumpsHitsAndKeepsTheBookmark() {
        db.createSearchHistory("A", "http://a.example/", true, false);
        // The same URL adds no second row: hits go from 1 to 2 and the newer title replaces the
        // old one. The history flag is set, and the bookmark flag from the first call stays even
        // though this call passes false.
        db.createSearchHistory("A again", "http://a.example/", false, true);
        SearchHistory row = only(db.getBookmark("most"));
        assertEquals(2, row.getHits());
        assertEquals("A again", row.getTitle());
        assertEquals(1, row.getHistory());
    }

    @Test
    public void deletesOnARowThatIsBothDropOnlyOneFlag() {
        db.createSearchHistory("A", "http://a.example/", true, true);
        long id = only(db.getAllHistory()).getId();
        // Deleting history from a row that is also a bookmark keeps the row, with the same id, in
        // the bookmark list.
        db.deleteHistory(id);
        assertTrue(db.getAllHistory().isEmpty());
        assertEquals(id, only(db.getBookmark("most")).getId());

        db.createSearchHistory("B", "http://b.example/", true, true);
        long b = only(db.getAllHistory()).getId();
        // Dropping B's bookmark flag leaves it in history under the same id; only the later
        // deleteHistory clears it from there too.
        db.deleteBookmark(b);
        assertEquals(List.of("http://a.example/"), urls(db.getBookmark("most")));
        assertEquals(b, only(db.getAllHistory()).getId());
        db.deleteHistory(b);
        assertTrue(db.getAllHistory().isEmpty());
    }

    @Test
    public void deleteAllHistoryKeepsBookmarks() {
        db.createSearchHistory("A", "http://a.example/", true, true);
        db.createSearchHistory("B", "http://b.example/", false, true);
        // Row A survives as a bookmark with only its history flag cleared. B, which was history
        // only, is gone.
        db.deleteAllHistory();
        assertTrue(db.getAllHistory().isEmpty());
        assertEquals(List.of("http://a.example/"), urls(db.getBookmark("most")));
    }

    @Test
    public void searchMatchesTitleStartWordHostAndPathTwoAtMost() {
        db.createSearchHistory("Gardening tips", "http://one.example/", false, true);
        db.createSearchHistory("Best gardens", "http://two.example/", false, true);
        db.createSearchHistory("Other", "http://www.roses.example/x", false, true);
        db.createSearchHistory("Other", "http://x.example/tulips", false, true);
        // "garden" matches at the start of a title ("Gardening") and at the start of a later word
        // ("gardens"), ignoring case.
        assertEquals(2, db.searchByKeywords("garden").size());
        assertEquals(List.of("http://www.roses.example/x"), urls(db.searchByKeywords("roses")));
        // A prefix of a path segment matches: "tulip" finds "/tulips".
        assertEquals(List.of("http://x.example/tulips"), urls(db.searchByKeywords("tulip")));
        // A match inside a word ("arden" in "garden") finds nothing.
        assertTrue(db.searchByKeywords("arden").isEmpty());
        db.createSearchHistory("Garden party", "http://three.example/", false, true);
        // A third matching title still gives two results, so the search returns at most two.
        assertEquals(2, db.searchByKeywords("garden").size());
    }

    @Test
    public void bookmarksSortByTitleTimeOrVisits() {
        long now = System.currentTimeMillis();
        db.createSearchHistory("B", "http://b.example/", 1, 0, String.valueOf(now - DAY), 5);
        db.createSearchHistory("C", "http://c.example/", 1, 0, String.valueOf(now), 1);
        db.createSearchHistory("A", "http://a.example/", 1, 0, String.valueOf(now - 2 * DAY), 3);
        // Title sorts A, B, C. Time sorts newest first (now, one day ago, two days ago). Most
        // sorts by hits 5, 3, 1.
        assertEquals(List.of("http://a.example/", "http://b.example/", "http://c.example/"), urls(db.getBookmark("title")));
        assertEquals(List.of("http://c.example/", "http://b.example/", "http://a.example/"), urls(db.getBookmark("time")));
        assertEquals(List.of("http://b.example/", "http://a.example/", "http://c.example/"), urls(db.getBookmark("most")));
    }

    @Test
    public void historySplitsIntoTodayWeekAndOlderWithoutNewTabs() {
        long now = System.currentTimeMillis();
        db.createSearchHistory("Today", "http://today.example/", 0, 1, String.valueOf(now), 1);
        db.createSearchHistory("New Tab", "file:///new_tab_zk.html", 0, 1, String.valueOf(now), 9);
        db.createSearchHistory("Week", "http://week.example/", 0, 1, String.valueOf(now - 3 * DAY), 1);
        db.createSearchHistory("Older", "http://older.example/", 0, 1, String.valueOf(now - 10 * DAY), 1);
        db.createSearchHistory("Saved", "http://saved.example/", 1, 0, String.valueOf(now), 1);
        // "Today" is stamped now, "Week" three days back and "Older" ten days back. The new-tab
        // row and the bookmark-only "Saved" row appear in none of the three lists.
        assertEquals(List.of("http://today.example/"), urls(db.getTodayHistory()));
        assertEquals(List.of("http://week.example/"), urls(db.get7DaysHistory()));
        assertEquals(List.of("http://older.example/"), urls(db.getOlderHistory()));
        // Three rows come back, and the new-tab row is not among them despite its nine hits.
        assertEquals(3, db.mostVisited().size());
        assertFalse(urls(db.mostVisited()).contains("file:///new_tab_zk.html"));
    }
}
