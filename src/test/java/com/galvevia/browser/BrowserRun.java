package com.galvevia.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.galvevia.browser.stubs.DeviceContentHandlers;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * BrowserMain started as the device starts it; the page's part is played through the clients that
 * its fragment set on its WebView.
 */
class BrowserRun {
    final ActivityController<BrowserMain> controller = Robolectric.buildActivity(BrowserMain.class).setup();
    final BrowserMain main = controller.get();

    static {
        DeviceContentHandlers.install();
    }

    BrowserRun() {
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    BrowserFragment fragment() {
        return (BrowserFragment) ((BrowserPagerAdapter) pager().getAdapter()).getRegisteredFragment(pager().getCurrentItem());
    }

    WebView webView() {
        return fragment().mWebView;
    }

    View view(int id) {
        return fragment().getView().findViewById(id);
    }

    // The WebView's calls while it loads url, whose title is title.
    void page(String url, String title) {
        WebView webView = webView();
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        idle();
    }

    boolean menu(int id) {
        boolean done = main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
        return done;
    }
}
