package com.galvevia.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserMainTest {
    @Test
    public void startShowsNewTabPage() {
        BrowserMain main = Robolectric.buildActivity(BrowserMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.newTabList);
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, main.mBrowserTabs.size());
    }
}
