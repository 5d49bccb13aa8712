// Stand-in for the device's WebView icon database, which Robolectric has no provider for:
// getInstance() hands out one that keeps nothing. Pages' icons reach the app through
// WebChromeClient.onReceivedIcon instead.
package com.galvevia.browser.stubs;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    private static final WebIconDatabase DATABASE = new WebIconDatabase() {
        public void open(String path) {}
        public void close() {}
        public void removeAllIcons() {}
        // The listener is never called, so no icon arrives this way.
        public void requestIconForPageUrl(String url, IconListener listener) {}
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
        public void retainIconForPageUrl(String url) {}
        public void releaseIconForPageUrl(String url) {}
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return DATABASE;
    }
}
