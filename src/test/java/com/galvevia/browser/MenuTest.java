package com.galvevia.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import com.galvevia.browser.stubs.ShadowRendererWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void tabsOpenCloseAndSwitchInStep() {
        BrowserRun run = new BrowserRun();
        ActionBar bar = run.main.getActionBar();
        run.page("http://one.example/", "One");
        run.menu(R.id.menu_newtab);
        assertEquals(3, bar.getTabCount());
        assertEquals(2, run.pager().getCurrentItem());
        assertEquals(2, bar.getSelectedNavigationIndex());

        bar.selectTab(bar.getTabAt(0));
        BrowserRun.idle();
        assertEquals(0, run.pager().getCurrentItem());
        run.pager().setCurrentItem(1);
        BrowserRun.idle();
        assertEquals(1, bar.getSelectedNavigationIndex());

        run.pager().setCurrentItem(0);
        BrowserRun.idle();
        assertTrue(run.menu(R.id.menu_closetab));
        assertEquals(2, run.main.mBrowserTabs.size());
        assertEquals(2, bar.getTabCount());
        assertFalse(run.main.mBrowserTabs.get(0).getUrl().contains("one.example"));
        run.page("http://two.example/", "Two");
        assertEquals("http://two.example/", run.main.mBrowserTabs.get(run.pager().getCurrentItem()).getUrl());
        assertEquals("Two", bar.getSelectedTab().getText());

        while (run.main.mBrowserTabs.size() > 1)
            run.menu(R.id.menu_closetab);
        run.menu(R.id.menu_closetab);
        assertEquals(1, bar.getTabCount());
        assertTrue(run.main.hasNewTab());
    }

    @Test
    public void backForwardAndExit() {
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        run.page("http://one.example/", "One");
        shadowOf(webView).pushEntryToHistory(run.main.mBrowserTabs.get(1).getUrl());
        shadowOf(webView).pushEntryToHistory("http://one.example/");
        run.main.onBackPressed();
        assertTrue(run.main.backKeyPressed);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(run.main.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast());
        long now = SystemClock.uptimeMillis();
        run.pager().onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(run.main.backKeyPressed);

        shadowOf(webView).pushEntryToHistory("http://two.example/");
        run.menu(R.id.menu_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        run.menu(R.id.menu_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        run.main.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        run.main.onBackPressed();
        assertFalse(run.main.isFinishing());
        run.main.onBackPressed();
        assertTrue(run.main.isFinishing());
    }

    @Test
    public void stopLoadingStopsThePage() {
        BrowserRun run = new BrowserRun();
        run.menu(R.id.stop_loading);
        assertTrue(((ShadowRendererWebView) Shadow.extract(run.webView())).isStopped());
    }

    @Test
    public void addBookmarkListsThePageUnderBookmarks() {
        BrowserRun run = new BrowserRun();
        run.page("http://example.com/", "Example");
        run.menu(R.id.add_bookmark);
        run.pager().setCurrentItem(1);
        BrowserRun.idle();
        ExpandableListView list = (ExpandableListView) run.view(R.id.newTabList);
        SearchHistory bookmark = (SearchHistory) list.getExpandableListAdapter().getChild(1, 0);
        assertEquals("http://example.com/", bookmark.getUrl());
        assertEquals(1, bookmark.getHistory());
    }

    @Test
    public void shareAndSaveThePage() {
        BrowserRun run = new BrowserRun();
        run.page("http://example.com/", "Example");
        File temp = new File(FileUtils.EXT_BASE_PATH, "temp.jpg");

        run.menu(R.id.popup_share_screen);
        ShadowActivity.IntentForResult chooser = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(temp), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(temp.delete());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        shadowOf(run.main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
        run.menu(R.id.popup_share_page);
        Intent selected = shadowOf(run.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", selected.getPackage());
        assertTrue(temp.exists());

        run.main.mKeepSharedFile = true;
        run.menu(0); // Save page: the one item without an id
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved to " + FileUtils.EXT_BASE_PATH));
        assertEquals(1, new File(FileUtils.EXT_BASE_PATH).list((dir, name) -> name.matches(".+_\\d{6}-\\d{6}\\.jpg")).length);
    }

    @Test
    public void longPressOnImagesAndLinks() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        shadowOf(webView).setHitTestResult(shadowOf(webView).createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, address));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        assertNotNull(run.main.findViewById(R.id.menu_more));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(R.id.popup_save_image, 0);
        BrowserRun.idle();
        server.stop(0);
        assertTrue(new File(FileUtils.EXT_BASE_PATH, "temp.jpg").exists());

        String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[9000]);
        shadowOf(webView).setHitTestResult(shadowOf(webView).createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_share_image, 0);
        BrowserRun.idle();
        ShadowActivity.IntentForResult chooser = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("picture"));

        shadowOf(webView).setHitTestResult(shadowOf(webView).createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/next"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(R.id.popup_open_in_newtab, 0);
        BrowserRun.idle();
        assertEquals(2, run.main.mBrowserTabs.size());
        assertEquals(1, run.pager().getCurrentItem());
        assertEquals("http://example.com/next", shadowOf(run.webView()).getLastLoadedUrl());
    }

    @Test
    public void downloadsGoToTheAppFolder() {
        BrowserRun run = new BrowserRun();
        WebView webView = run.webView();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) run.main.getSystemService(Context.DOWNLOAD_SERVICE));
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/files/doc.pdf", "", "", "application/pdf", 10);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/..", "", "", "application/pdf", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.fromFile(new File(FileUtils.EXT_BASE_PATH + "doc.pdf")), shadowOf(downloads.getRequest(0)).getDestination());

        run.menu(R.id.menu_download);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.Android.downloadVideo("));
        run.page("http://example.com/videos/index.html", "Videos");
        BrowserFragment.MyJavaScriptInterface bridge = (BrowserFragment.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridge.downloadVideo("<head></head><body><video><source src=\"a.mp4\"></video></body>");
        assertEquals(2, downloads.getRequestCount());
        assertEquals("http://example.com/videos/a.mp4", shadowOf(downloads.getRequest(1)).getUri().toString());
        assertEquals(run.main.getString(R.string.video_downloading) + FileUtils.EXT_BASE_PATH, ShadowToast.getTextOfLatestToast());

        bridge.downloadVideo("<head></head><body><a href=\"notes.txt\">notes</a></body>");
        assertEquals(2, downloads.getRequestCount());
        assertEquals(run.main.getString(R.string.no_video_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTakeEffectOnReturn() {
        BrowserMainTest.addHistory("Kept", "http://kept.example/", true);
        BrowserMainTest.addHistory("Kept", "http://kept.example/", true);
        BrowserMainTest.addHistory("Another", "http://another.example/", true);
        BrowserMainTest.addHistory("Gone", "http://gone.example/", false);
        BrowserRun run = new BrowserRun();
        CookieManager.getInstance().setCookie("http://example.com/", "a=1");
        run.menu(R.id.settings);
        ShadowActivity.IntentForResult started = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        Preferences settings = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
        for (String key : new String[] { "clear_history", "clear_cookies", "clear_cache", "show_download_manager", "show_gallery" })
            settings.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(settings.findPreference(key));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(settings).getNextStartedActivity().getAction());
        PreferenceManager.getDefaultSharedPreferences(run.main).edit()
                .putBoolean("desktop_mode", true).putBoolean("private_mode", true).putString("text_size", "5")
                .putString("sorting", "title").putBoolean("ext_video_player", true).putBoolean("keep_shared_file", true).commit();

        run.controller.pause();
        shadowOf(run.main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        run.controller.resume();
        BrowserRun.idle();
        ExpandableListView list = (ExpandableListView) run.view(R.id.newTabList);
        assertEquals("Another", ((SearchHistory) list.getExpandableListAdapter().getChild(1, 0)).getTitle());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertTrue(run.main.mSearchHistoryDataSource.getAllHistory().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
        assertTrue(shadowOf(run.webView()).wasClearCacheCalled());
        assertTrue(run.webView().getSettings().getUserAgentString().contains("Windows"));
        assertEquals(200, run.webView().getSettings().getTextZoom());
        assertFalse(CookieManager.getInstance().acceptCookie());
        shadowOf(run.webView()).getDownloadListener().onDownloadStart("http://example.com/v.mp4", "", "", "video/mp4", 1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(run.main).getNextStartedActivity().getAction());
        run.menu(R.id.popup_share_screen);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved to "));

        PreferenceManager.getDefaultSharedPreferences(run.main).edit().putBoolean("light_theme", false).commit();
        run.controller.pause();
        shadowOf(run.main).receiveResult(started.intent, Activity.RESULT_OK, null);
        run.controller.resume();
        BrowserRun.idle();
        View page = run.controller.get().findViewById(R.id.mainLayout);
        assertEquals(Color.BLACK, ((ColorDrawable) page.getBackground()).getColor());
    }
}
