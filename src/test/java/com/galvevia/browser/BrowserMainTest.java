package com.galvevia.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserMainTest {

    static void addHistory(String title, String url, boolean bookmark) {
        SearchHistoryDataSource db = new SearchHistoryDataSource(RuntimeEnvironment.getApplication());
        db.open();
        db.createSearchHistory(title, url, bookmark, !bookmark);
        db.close();
    }

    @Test
    public void startShowsTheNewTabPageFromTheDatabase() throws Exception {
        addHistory("Example", "http://example.com/", false);
        BrowserRun run = new BrowserRun();
        ExpandableListView list = (ExpandableListView) run.view(R.id.newTabList);
        NewTabListAdapter adapter = (NewTabListAdapter) list.getExpandableListAdapter();
        String[] names = { "Most Visited", "Bookmarks", "History (Today)", "History (past 7 days)", "History (Older)" };
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((HeaderInfo) adapter.getGroup(i)).getName());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(2));
        assertTrue(list.isGroupExpanded(0));
        assertEquals(1, run.main.mBrowserTabs.size());
        assertTrue(run.main.mBrowserTabs.get(0).getUrl().endsWith("/galvevia/new_tab_zk.html"));
        String page = new String(Files.readAllBytes(new File(FileUtils.INT_BASE_PATH, "new_tab_zk.html").toPath()));
        assertTrue(page.contains("http://example.com/"));
    }

    @Test
    public void addressBarLoadsAddressesAndSearches() {
        BrowserRun run = new BrowserRun();
        EditText input = (EditText) run.view(R.id.urlinput);
        input.setText("example.com");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        BrowserRun.idle();
        assertEquals("http://example.com", shadowOf(run.webView()).getLastLoadedUrl());
        assertEquals("http://example.com", run.main.getActionBar().getTabAt(0).getText());
        assertEquals(View.GONE, run.view(R.id.newTabList).getVisibility());

        input.setText("two words");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        BrowserRun.idle();
        assertEquals("http://www.google.com/search?q=two+words", shadowOf(run.webView()).getLastLoadedUrl());
        input.setText("a&b #c+d");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        BrowserRun.idle();
        assertEquals("http://www.google.com/search?q=a%26b+%23c%2Bd", shadowOf(run.webView()).getLastLoadedUrl());

        run.view(R.id.reload_btn).performClick();
        assertEquals(1, shadowOf(run.webView()).getReloadInvocations());
    }

    @Test
    public void pageEventsReachTheTabAndTheHistory() {
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        run.page("http://example.com/", "Example");
        assertEquals("http://example.com/", ((EditText) run.view(R.id.urlinput)).getText().toString());
        assertEquals("http://example.com/", run.main.mBrowserTabs.get(0).getUrl());
        assertEquals(View.VISIBLE, run.view(R.id.progressbar).getVisibility());
        assertEquals(2, run.main.mBrowserTabs.size());
        assertTrue(run.main.hasNewTab());
        assertEquals("Example", run.main.getActionBar().getTabAt(0).getText());
        assertEquals("http://example.com/", run.main.mSearchHistoryDataSource.searchByKeywords("Exam").get(0).getUrl());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onReceivedIcon(webView, icon);
        assertNotNull(run.main.getActionBar().getTabAt(0).getIcon());
        assertTrue(new File(FileUtils.INT_BASE_PATH, "example.com.png").exists());
        assertNotNull(FileUtils.getIconBitmapForUrl("http://example.com/page"));

        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, run.view(R.id.progressbar).getVisibility());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:me@example.com"));
        Intent view = shadowOf(run.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:me@example.com", view.getDataString());

        List<Boolean> granted = new ArrayList<Boolean>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.add(allow);
        chrome.onGeolocationPermissionsShowPrompt("http://example.com/", callback);
        assertTrue(granted.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("http://example.com/", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowserRun.idle();
        assertEquals(List.of(false, true), granted);
    }

    @Test
    public void newTabListsOpenAndDeleteEntries() {
        addHistory("Example", "http://example.com/", false);
        addHistory("Both", "http://both.example/", false);
        addHistory("Both", "http://both.example/", true);
        BrowserRun run = new BrowserRun();
        ExpandableListView list = (ExpandableListView) run.view(R.id.newTabList);
        NewTabListAdapter adapter = (NewTabListAdapter) list.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(1));

        View row = adapter.getChildView(1, 0, false, null, list);
        row.findViewById(R.id.delete_hist_btn).performClick();
        adapter = (NewTabListAdapter) list.getExpandableListAdapter();
        assertEquals(0, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildrenCount(2));

        SearchHistory deleted = (SearchHistory) adapter.getChild(2, 1);
        adapter.getChildView(2, 1, false, null, list).findViewById(R.id.delete_hist_btn).performClick();
        assertEquals(1, adapter.getChildrenCount(2));
        SearchHistory left = (SearchHistory) adapter.getChild(2, 0);
        assertNotEquals(deleted.getUrl(), left.getUrl());

        list.expandGroup(2);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        BrowserRun.idle();
        assertEquals(left.getUrl(), shadowOf(run.webView()).getLastLoadedUrl());
    }

    static void fling(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        float[] ys = { fromY, (2 * fromY + toY) / 3, (fromY + 2 * toY) / 3, toY };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < ys.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], 100, ys[i], 0));
    }

    @Test
    public void swipesHideAndShowTheAddressBarOverAPage() {
        BrowserRun run = new BrowserRun();
        fling(run.webView(), 400, 100);
        assertEquals(View.VISIBLE, run.view(R.id.toplayout).getVisibility());
        run.page("http://example.com/", "Example");
        fling(run.webView(), 400, 100);
        assertEquals(View.GONE, run.view(R.id.toplayout).getVisibility());
        fling(run.webView(), 100, 400);
        assertEquals(View.VISIBLE, run.view(R.id.toplayout).getVisibility());
    }

    @Test
    public void videoDownloadOpensThePlayer() throws Exception {
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/v.mp4", "", "", "video/mp4", 100);
        ShadowActivity.IntentForResult started = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoSurface);
        assertEquals("http://example.com/v.mp4", shadowOf(video).getVideoURIString());

        run.main.mExtVideoPlayer = true;
        run.page("http://example.com/videos/", "Videos");
        BrowserFragment.MyJavaScriptInterface bridge = (BrowserFragment.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridge.playVideoExt("<head></head><body><video src=\"clip.webm\"></video></body>");
        Intent chooser = shadowOf(run.main).getNextStartedActivity();
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://example.com/videos/clip.webm", play.getDataString());
        bridge.playVideoExt("<video src=\"//cdn.example.com/clip.webm\"></video>");
        play = shadowOf(run.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://cdn.example.com/clip.webm", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    static class Handler extends HttpAuthHandler {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void proceed(String user, String password) {
            calls.add(user + ":" + password);
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    @Test
    public void loginDialogProceedsOrCancels() {
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        Handler handler = new Handler();
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "example.com", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.EditText_Pwd)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowserRun.idle();

        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "example.com", "realm");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        BrowserRun.idle();
        assertEquals(List.of("ann:secret", "cancel"), handler.calls);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        BrowserRun run = new BrowserRun();
        WebChromeClient chrome = shadowOf(run.webView()).getWebChromeClient();
        Method open = chrome.getClass().getSuperclass().getDeclaredMethod("openFileChooser", ValueCallback.class, String.class);
        open.setAccessible(true);
        List<Uri> received = new ArrayList<Uri>();
        ValueCallback<Uri> callback = received::add;

        open.invoke(chrome, callback, "*/*");
        ShadowActivity.IntentForResult chooser = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(4, chooser.requestCode);
        Uri picked = Uri.parse("content://files/1");
        shadowOf(run.main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        open.invoke(chrome, callback, "*/*");
        shadowOf(run.main).receiveResult(shadowOf(run.main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertEquals(picked, received.get(0));
        assertNull(received.get(1));
    }
}
