/*
 * Checks the URL bar's suggestion list. A local SuggestServer answers suggestion queries, and
 * AsyncTasks run on the calling thread, so replies are in place before each assert. type() focuses
 * the input, sends a touch, sets the text and idles the looper; shown() reads the URL of each
 * listed item. The tests cover history rows listed before suggestions, the list clearing when
 * focus is lost, a click on a suggestion starting a search, how replies are parsed, and a new
 * reply replacing the old suggestions.
 */
package com.galvevia.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvevia.browser.stubs.SuggestServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = SuggestServer.start();
        // Runnable::run executes each AsyncTask inline instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A zero delay stops the server at once, before the next test starts another.
        server.stop(0);
    }

    static EditText type(BrowserRun run, String text) {
        EditText input = (EditText) run.view(R.id.urlinput);
        input.requestFocus();
        long now = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.setText(text);
        BrowserRun.idle();
        return input;
    }

    static List<String> shown(BrowserRun run) {
        ListAdapter adapter = ((ListView) run.view(R.id.resultlist)).getAdapter();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            urls.add(((SearchHistory) adapter.getItem(i)).getUrl());
        return urls;
    }

    @Test
    public void typingListsHistoryThenSuggestions() {
        BrowserMainTest.addHistory("Example one", "http://one.example/", false);
        BrowserMainTest.addHistory("Example two", "http://two.example/", false);
        BrowserMainTest.addHistory("Example three", "http://three.example/", false);
        BrowserRun run = new BrowserRun();
        EditText input = type(run, "exa");
        List<String> shown = shown(run);
        // Three history rows match "exa" but only two are listed, then four suggestions, which
        // carry the suggested words as their URL.
        assertEquals(6, shown.size());
        assertTrue(shown.get(0).endsWith(".example/"));
        assertTrue(shown.get(1).endsWith(".example/"));
        assertEquals(List.of("example", "examples", "example domain", "exam"), shown.subList(2, 6));

        input.clearFocus();
        // Losing focus empties the list.
        assertEquals(0, shown(run).size());

        type(run, "wik");
        ListView results = (ListView) run.view(R.id.resultlist);
        // With no history matching "wik", item 0 is the first suggestion, and clicking it loads a
        // Google search for that word.
        results.performItemClick(null, 0, 0);
        assertEquals("http://www.google.com/search?q=wikipedia", shadowOf(run.webView()).getLastLoadedUrl());
        assertEquals(0, shown(run).size());
    }

    @Test
    public void replyIsReadAsUpToFourSuggestions() {
        SearchSuggest suggest = new SearchSuggest(null);
        // A reply becomes a flat list that alternates a "Search -" label and a term: four pairs
        // for "e", one for "and", and none for "zzz".
        assertEquals(List.of("Search -", "example", "Search -", "examples", "Search -", "example domain", "Search -", "exam"),
                suggest.query("e"));
        assertEquals(List.of("Search -", "android"), suggest.query("and"));
        assertEquals(List.of(), suggest.query("zzz"));
    }

    @Test
    public void newSuggestionsReplaceTheLastAndKeepHistory() {
        BrowserMainTest.addHistory("Example one", "http://one.example/", false);
        BrowserRun run = new BrowserRun();
        type(run, "exa");
        // One history row plus four suggestions makes five.
        assertEquals(5, shown(run).size());
        run.fragment().processFreebaseResult(new ArrayList<String>(List.of("Search -", "exact")));
        // The new reply drops the four earlier suggestions for "exact" and keeps the history row
        // in first place.
        assertEquals(List.of("http://one.example/", "exact"), shown(run));
    }
}
