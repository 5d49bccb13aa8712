package com.galvevia.browser;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Browser;

import com.galvevia.browser.stubs.BrowserHistoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class FirstRunImportTest {

    static void addSystemRow(String url, int bookmark, byte[] favicon) {
        ContentValues row = new ContentValues();
        row.put(Browser.BookmarkColumns.TITLE, "Page " + url);
        row.put(Browser.BookmarkColumns.URL, url);
        row.put(Browser.BookmarkColumns.DATE, System.currentTimeMillis());
        row.put(Browser.BookmarkColumns.VISITS, 3);
        row.put(Browser.BookmarkColumns.BOOKMARK, bookmark);
        row.put(Browser.BookmarkColumns.FAVICON, favicon);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Browser.BOOKMARKS_URI, row);
    }

    static void waitForImport(BrowserMain main) throws InterruptedException {
        for (int i = 0; i < 200 && main.getPreferences(Context.MODE_PRIVATE).getInt("firstrun", 0) == 0; i++)
            Thread.sleep(50);
    }

    @Test
    public void firstStartImportsUpTo500HistoryRowsOnce() throws Exception {
        Robolectric.setupContentProvider(BrowserHistoryProvider.class, "browser");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, png);
        addSystemRow("http://icon.example/", 0, png.toByteArray());
        addSystemRow("http://badicon.example/", 0, new byte[] { 1, 2, 3 });
        addSystemRow("http://bookmark.example/", 1, null);
        for (int i = 0; i < 500; i++)
            addSystemRow("http://site" + i + ".example/", 0, null);

        BrowserRun run = new BrowserRun();
        waitForImport(run.main);
        assertEquals(500, run.main.mSearchHistoryDataSource.getAllHistory().size());
        assertEquals(0, run.main.mSearchHistoryDataSource.getBookmark("most").size());
        assertTrue(new File(FileUtils.INT_BASE_PATH, "icon.example.png").exists());
        assertFalse(new File(FileUtils.INT_BASE_PATH, "badicon.example.png").exists());

        addSystemRow("http://later.example/", 0, null);
        BrowserRun second = new BrowserRun();
        Thread.sleep(200);
        assertEquals(500, second.main.mSearchHistoryDataSource.getAllHistory().size());
    }
}
