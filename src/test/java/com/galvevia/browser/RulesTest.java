/*
 * Pins down several browser rules under Robolectric: how filenames are cleaned, which saved icons
 * a URL finds, which single URL the JavaScript video finder downloads, how the pager adapter
 * renumbers its fragments after a removal, and where a drag pages the pager. Each test builds its
 * own BrowserRun. The videoDownloads helper loads a page, calls the "Android" JavaScript
 * interface, and reads back the requests the shadow DownloadManager recorded.
 */
package com.galvevia.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void validateFilenameReplacesReservedCharactersAndSpaces() {
        // Each run of reserved characters and spaces becomes one underscore: ": " gives "_", "?"
        // gives "_", and "  <" gives "_".
        assertEquals("a_b_c_d", FileUtils.validateFilename("a: b?c  <d"));
        assertEquals("Example_Domain", FileUtils.validateFilename("Example Domain"));
    }

    @Test
    public void iconsNeedAPathAndAreNeverTheNewTabPages() {
        BrowserRun run = new BrowserRun();
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        run.main.mFileUtils.saveIconBitmap("example.com", icon);
        // The icon saved under an empty name must still not be found for the new-tab file URL
        // checked below.
        run.main.mFileUtils.saveIconBitmap("", icon);
        assertNotNull(FileUtils.getIconBitmapForUrl("http://example.com/"));
        // Without the trailing path slash, no icon is found even though one was saved for
        // example.com.
        assertNull(FileUtils.getIconBitmapForUrl("http://example.com"));
        assertNull(FileUtils.getIconBitmapForUrl("file:///data/galvevia/new_tab_zk.html"));
    }

    static List<String> videoDownloads(String html) {
        BrowserRun run = new BrowserRun();
        run.page("http://example.com/videos/index.html", "Videos");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) run.main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only requests made after this count are read, so any earlier request is kept out of the
        // result.
        int before = downloads.getRequestCount();
        ((BrowserFragment.MyJavaScriptInterface) shadowOf(run.webView()).getJavascriptInterface("Android")).downloadVideo(html);
        List<String> urls = new ArrayList<String>();
        for (int i = before; i < downloads.getRequestCount(); i++)
            urls.add(shadowOf(downloads.getRequest(i)).getUri().toString());
        return urls;
    }

    @Test
    public void videoFinderTakesTheFirstVideoThenItsSourceThenLinks() {
        // An absolute src on the first video wins over the second video and the link, and only one
        // download is requested.
        assertEquals(List.of("http://example.com/v.mp4"),
                videoDownloads("<video src=\"http://example.com/v.mp4\"></video><video src=\"w.mp4\"></video><a href=\"l.mp4\">l</a>"));
        // A video with no src falls back to its first source, resolved against the page's
        // directory /videos/.
        assertEquals(List.of("http://example.com/videos/s1.webm"),
                videoDownloads("<video><source src=\"s1.webm\"><source src=\"s2.webm\"></video><a href=\"l.mp4\">l</a>"));
        // With no video, links to non-video files are skipped, and the upper-case 3GP extension
        // still counts.
        assertEquals(List.of("http://example.com/videos/clip.3GP"),
                videoDownloads("<a href=\"notes.txt\">n</a><a href=\"clip.3GP\">c</a><a href=\"more.mkv\">m</a>"));
        // A root-relative src resolves against the host, not against /videos/.
        assertEquals(List.of("http://example.com/v/a.mp4"), videoDownloads("<video src=\"/v/a.mp4\"></video>"));
    }

    @Test
    public void removeItemShiftsTheLaterPagesDown() {
        BrowserRun run = new BrowserRun();
        run.main.addNewTab("");
        run.main.addNewTab("");
        run.pager().setCurrentItem(1);
        // After idling, pages 0 to 2 are registered, so the adapter has fragments to look up.
        BrowserRun.idle();
        BrowserPagerAdapter adapter = (BrowserPagerAdapter) run.pager().getAdapter();
        Object first = adapter.getRegisteredFragment(0);
        Object third = adapter.getRegisteredFragment(2);
        assertNotNull(third);
        // Removing page 1 moves the third fragment to key 1 and leaves key 2 empty.
        adapter.removeItem(1);
        assertSame(first, adapter.getRegisteredFragment(0));
        assertSame(third, adapter.getRegisteredFragment(1));
        assertNull(adapter.getRegisteredFragment(2));

        // Pages far from the current one were never made, so the kept keys have gaps.
        for (int i = 0; i < 5; i++)
            run.main.addNewTab("");
        run.pager().setCurrentItem(5, false);
        BrowserRun.idle();
        Object sixth = adapter.getRegisteredFragment(5);
        Object seventh = adapter.getRegisteredFragment(6);
        assertNull(adapter.getRegisteredFragment(3));
        // Key 3 was never filled, yet removing page 4 still moves keys 5 and 6 down by one and
        // leaves key 0 alone.
        adapter.removeItem(4);
        assertSame(first, adapter.getRegisteredFragment(0));
        assertSame(sixth, adapter.getRegisteredFragment(4));
        assertSame(seventh, adapter.getRegisteredFragment(5));
    }

    @Test
    public void pagerPagesOnlyFromTheEdges() {
        BrowserRun run = new BrowserRun();
        CustomViewPager pager = (CustomViewPager) run.pager();
        View page = new View(run.main);
        page.layout(0, 0, 1000, 100);
        // The page is 1000 wide. A false result at x=100 and x=900, a tenth in from each edge,
        // leaves the drag to the pager. True at x=500 means the page keeps the drag.
        assertFalse(pager.canScroll(page, false, 10, 100, 50));
        assertTrue(pager.canScroll(page, false, 10, 500, 50));
        assertFalse(pager.canScroll(page, false, 10, 900, 50));
    }
}
