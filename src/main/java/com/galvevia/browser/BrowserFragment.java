/*
 * Runs one browser tab: a WebView with a URL bar, a suggestion list and a new-tab list of history
 * and bookmarks, all hosted by a BrowserMain activity that keeps the tab records. setTabPos
 * supplies the tab index that links this fragment to mBrowserMain.mBrowserTabs, and page callbacks
 * push URL, title and icon back into that record and the activity. Typed text goes through
 * loadUrl, which turns it into a URL or a search query, while keystrokes merge local history
 * matches with online suggestions in mSearchResult. Video playback and download inject script that
 * hands the page's HTML to MyJavaScriptInterface, which parses it with Jsoup. The view tree is
 * built once and cached in mRootView, so later onCreateView calls only reattach it.
 */
package com.galvevia.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * mTabPos is -1 until a tab is assigned, and most WebView callbacks check it or tabClosed before
 * touching the activity's tab list, so events from a page that no longer has a tab record are
 * dropped.
 */
public class BrowserFragment extends Fragment   {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    private ProgressBar mProgressBar;
    private Button mReloadBtn;
    private EditText mUrlInput;
    private RelativeLayout mMainLayout;

    private ListView mListView;
    private SearchAdapter mAdapter;
    /**
     * Holds the suggestions being shown. Entries with id -1 are online suggestions and all other
     * ids are local history matches, and both onTextChanged and processFreebaseResult rely on this
     * split.
     */
    private ArrayList<SearchHistory> mSearchResult;
    /**
     * This list is only ever handed to the adapter to blank the suggestion view and is never
     * filled here, so one instance can be shared by every clear.
     */
    private ArrayList<SearchHistory> emptySearchResult = new ArrayList<SearchHistory>();

    private NewTabListAdapter mNewTabAdapter;
    private ArrayList<HeaderInfo> emptyNewTabResult = new ArrayList<HeaderInfo>();
    private ExpandableListView mNewTabList;

    private LinearLayout mTopPanel;
    private View mCustomView;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private MyWebChromeClient mWebChromeClient = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * While true, the WebView callbacks skip title, icon, progress, history and auth handling, and
     * onPageStarted skips all of its work. onCreateView resets it to false.
     */
    public boolean tabClosed;
    public WebView mWebView;
    private WebSettings mWebSettings;
    /**
     * Index into mBrowserMain.mBrowserTabs, where -1 means no tab has been assigned yet. Code that
     * reads the tab record without checking it, such as onFling and the video helpers, assumes it
     * is valid by then.
     */
    private int mTabPos = -1;

    /**
     * Becomes true only after a touch or focusUrlInput, so URL text set by page loads through
     * setUrlText does not start a suggestion search. It is reset on focus loss and in
     * restoreUrlInput.
     */
    private boolean urlInputTouched = false;

    private BrowserMain mBrowserMain;

    /**
     * Set when onCreateView gets saved state. While it is true, onResume does nothing, and the
     * first text change in the URL field clears the field and turns it off.
     */
    private boolean mProcessKilled = true;
    /**
     * Returns a fragment with no arguments; its tab position is supplied later through setTabPos.
     */
    static BrowserFragment newInstance(int webId) {
        BrowserFragment fragment = new BrowserFragment();
        return fragment;
    }

    /**
     * The first call inflates the layout, configures the WebView and wires all listeners, then
     * caches the result in mRootView. Later calls return that cached tree after detaching it from
     * its old parent. Returns null when there is no container to attach to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        if (savedInstanceState != null)
            mProcessKilled = true;
        else
            mProcessKilled = false;

        // Without a container the fragment shows no UI, so no view is built and mRootView stays
        // null.
        if (container == null)
            return null;

        // The host must be a BrowserMain, since its preferences, tab list, data source and helpers
        // are read throughout; any other activity fails at this cast.
        mBrowserMain = (BrowserMain) getActivity();


        if (mRootView == null) {
            rootView = inflater.inflate(R.layout.fragment_collection_object, container, false);
            mUrlInput = (EditText) rootView.findViewById(R.id.urlinput);
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
            // A 0 to 100 scale matches the progress values passed to onProgressChanged.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);

            mReloadBtn = (Button) rootView.findViewById(R.id.reload_btn);

            mMainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);

            if (! mBrowserMain.mLightThemePref) {
                mMainLayout.setBackgroundColor(Color.BLACK);
            }
            else {
                mMainLayout.setBackgroundColor(0xFFF0F0F0);
            }

            mTopPanel = (LinearLayout) rootView.findViewById(R.id.toplayout);
            mNewTabList = (ExpandableListView) rootView.findViewById(R.id.newTabList);
            // Both adapters start with empty lists. updateNewTab fills the new-tab list, and text
            // changes fill the suggestion list.
            mNewTabAdapter = new NewTabListAdapter(mBrowserMain, emptyNewTabResult);
            mNewTabList.setAdapter(mNewTabAdapter);
            mNewTabList.setDividerHeight(0);

            mListView = (ListView) rootView.findViewById(R.id.resultlist);
            mAdapter = new SearchAdapter(mBrowserMain, emptySearchResult);
            mListView.setAdapter(mAdapter);

            mWebView = (WebView) rootView.findViewById(R.id.webview);
            mWebSettings = mWebView.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setBuiltInZoomControls(true);
            mWebSettings.setDisplayZoomControls(false);
            mWebSettings.setUseWideViewPort(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setAppCacheEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


            // Must run after mWebSettings is assigned, because it writes the user agent and text
            // size into those settings.
            checkPrefs();

            // Exposes the interface to page script as window.Android, which is the name the
            // scripts in onShowCustomView and downloadVideos call.
            mWebView.addJavascriptInterface(new MyJavaScriptInterface(mBrowserMain), "Android");

            // resumeTimers acts on every WebView in the process, so a fresh tab restarts
            // JavaScript timers that another tab's pause may have stopped.
            mWebView.resumeTimers();
            mWebView.onResume();

            WebIconDatabase.getInstance().open(mBrowserMain.getDir("icons", Context.MODE_PRIVATE).getPath());

            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Video downloads are played rather than saved: either through a chooser of
                    // external players or in VideoPlayerActivity, with request code 3 handled by
                    // the activity.
                    if (mimetype.contains("video")) {
                        if (mBrowserMain.mExtVideoPlayer) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "video/*");
                            startActivity(Intent.createChooser(intent, "Select media player"));
                        }
                        else {
                            Intent intent = new Intent(mBrowserMain, VideoPlayerActivity.class);
                            intent.putExtra("url", url);
                            mBrowserMain.startActivityForResult(intent, 3);
                        }
                    } else {
                        String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
                        filename = FileUtils.EXT_BASE_PATH + filename;
                        File destDir = new File(filename);
                        // If the resolved path falls outside the base directory, for example
                        // because the last segment is "..", the download is dropped without any
                        // message.
                        if (!isInsideDirectory(destDir, new File(FileUtils.EXT_BASE_PATH)))
                            return;
                        DownloadManager dm = (DownloadManager) mBrowserMain.getSystemService(BrowserMain.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setDestinationUri(Uri.fromFile(destDir));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        dm.enqueue(request);
                        Toast.makeText(getActivity(), getString(R.string.file_downloading) + FileUtils.EXT_BASE_PATH, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // These callbacks keep the URL bar, the tab record and the progress bar in step with
            // the page being loaded.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (mTabPos != -1 && !tabClosed) {

                        String lowerCaseUrl = url.toLowerCase(Locale.US);
                        // Direct video-file URLs are kept out of the URL bar and the tab record,
                        // so the tab still points at the page that linked to the video.
                        if (!lowerCaseUrl.contains(".mp4") && !lowerCaseUrl.contains(".mkv")
                                && !lowerCaseUrl.contains(".3gp") && !lowerCaseUrl.contains(".webm")) {
                            setUrlText(url);

                            mBrowserMain.mBrowserTabs.get(mTabPos).setUrl(url);
                        }
                        // Each page start shows the progress bar and the top panel again, even if
                        // a swipe had hidden the panel.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mBrowserMain.setTabIcon(favicon, mTabPos);
                        mTopPanel.setVisibility(View.VISIBLE);
                        // Starting a real page load uses up this tab, so the activity is asked to
                        // add an empty tab whenever hasNewTab reports that none is left.
                        if (!mBrowserMain.hasNewTab()) {
                            mBrowserMain.addNewTab("");
                        }

                    }
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    if (!tabClosed) {
                        mBrowserMain.showUserPassDialog(handler);
                    }
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    // Form reposts are always sent again, without asking the user.
                    resend.sendToTarget();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                // Because the checks use contains, any URL with "http", "file:" or "about:"
                // anywhere in it stays in the WebView. Anything else, such as "mailto:a" or
                // "tel:123", goes to the system as a view intent, and returning true stops the
                // WebView from loading it even when no app accepts it.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (! url.contains("http") && ! url.contains("file:") && ! url.contains("about:")) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Extends MyWebChromeClient so the file-chooser and fullscreen handling defined there
            // stay in place alongside these page callbacks.
            mWebView.setWebChromeClient(new MyWebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (!tabClosed) {
                        // Every title received adds a history row with the current URL, so a page
                        // that changes its title several times is recorded several times.
                        mBrowserMain.addHistory(title, view.getUrl());
                        mBrowserMain.setTabTitle(title, mTabPos);
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (! tabClosed) {
                        // At 100 the bar is only hidden, not updated, so it keeps the last partial
                        // value until the next page start makes it visible again.
                        if (newProgress == 100)
                            mProgressBar.setVisibility(View.GONE);
                        else
                            mProgressBar.setProgress(newProgress);
                    }
                }


                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    if (! tabClosed) {
                        mBrowserMain.setTabIcon(icon, mTabPos);
                    }
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    // The permission is granted or refused for this request only, because retain
                    // is false, so the user is asked again the next time.
                    new AlertDialog.Builder(mBrowserMain)
                            .setMessage(getString(R.string.geolocation_prompt, origin))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                }
            });

            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    WebView.HitTestResult result = ((WebView)view).getHitTestResult();
                    if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        mImageUrl = result.getExtra();
                        // Short inline data URLs, under 10000 characters, get no menu; http image
                        // URLs and long data URLs do. Returning false lets the WebView's own
                        // long-press handling continue.
                        if (! mImageUrl.startsWith("data:") || mImageUrl.length() >= 10000) {
                            // The popup is anchored to the activity's overflow menu view, not to
                            // the point that was pressed.
                            showClickImagePopupMenu(mBrowserMain.findViewById(R.id.menu_more));
                        }
                    }
                    else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        // The link URL goes into the same field as image URLs, and that field is
                        // what the link popup opens.
                        mImageUrl = result.getExtra();
                        showClickLinkPopupMenu(mBrowserMain.findViewById(R.id.menu_more));
                    }
                    return false;
                }

            });

            mUrlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL covers the hardware Enter key as well as the keyboard's Go action.
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                        String url = mUrlInput.getText().toString();
                        loadUrl(url);
                    }
                    return false;

                }
            });

            mUrlInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    // After a restore, the first text change wipes the field once and clears the
                    // flag so that later changes are handled normally.
                    if (mProcessKilled) {
                        mProcessKilled = false;
                        setUrlText("");
                    }
                    else if (urlInputTouched) {
                        // keep only the online suggestions (id -1), drop local history entries
                        if (mSearchResult != null) {
                            // Walks backwards so that removing an entry does not shift the ones
                            // still to be visited.
                            for (int i = mSearchResult.size() - 1; i >= 0; i--) {
                                SearchHistory sHist = mSearchResult.get(i);
                                if (sHist.getId() != -1)
                                    mSearchResult.remove(i);
                            }
                        }
                        // The online entries left over from the last query are appended after the
                        // new local matches. For example, with [local A, online B] before and a
                        // local match C now, the list becomes [C, B].
                        ArrayList<SearchHistory> oldSuggest = mSearchResult;

                        String input = mUrlInput.getText().toString();
                        // The data source result replaces the list object, so the adapter is given
                        // the new list just below.
                        mSearchResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.searchByKeywords(input);
                        if (oldSuggest != null) {
                            for (int i = 0; i < oldSuggest.size(); i++)
                                mSearchResult.add(oldSuggest.get(i));
                        }

                        // Marks the list as visible so that processFreebaseResult will accept
                        // results for it.
                        mSearchListShown = true;
                        mAdapter.setList(mSearchResult);
                        mAdapter.notifyDataSetChanged();

                        if (input.length() >= 1) {
                            // The weak reference lets the fragment be collected while a query is
                            // still pending.
                            SearchSuggest suggest = new SearchSuggest(new WeakReference<BrowserFragment>(BrowserFragment.this));
                            suggest.startQuery(input);
                        }
                    }
                }
            });

            mUrlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Losing focus hides the suggestions and puts the current page URL back in
                    // place of any unfinished typing.
                    if (! b) {
                        clearSearchList();
                        restoreUrlInput();
                        urlInputTouched = false;
                    }
                }
            });

            mUrlInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the EditText still handle the touch, for example to
                    // place the cursor.
                    urlInputTouched = true;
                    return false;
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    final SearchHistory history = (SearchHistory) mListView.getItemAtPosition(position);
                    loadUrl(history.getUrl());
                    clearSearchList();
                }

            });

            mNewTabList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Opens the chosen history or bookmark entry; returning false leaves default
                    // child-click handling in place.
                    final SearchHistory history = (SearchHistory) mNewTabAdapter.getChild(groupPosition, childPosition);
                    loadUrl(history.getUrl());
                    return false;
                }
            });

            mReloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    reLoad();
                }
            });

            // Only reached on the first build. If the tab was assigned before the view existed,
            // its stored URL is loaded here, or the new-tab list is built for the new-tab page.
            if (mTabPos != -1) {
                String url = mBrowserMain.mBrowserTabs.get(mTabPos).getUrl();
                if (url.contains("new_tab_zk.html")) {
                    updateNewTab();
                }
                else {
                    mWebView.loadUrl(url);
                    setUrlText(url);
                }
            }

            // Gesture detection
            gestureDetector = new GestureDetector(mBrowserMain, new MyGestureDetector());
            // The detector's result is returned, and MyGestureDetector.onFling returns false, so
            // the WebView still scrolls and flings as usual.
            gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };

            mWebView.setOnTouchListener(gestureListener);

            // Cached so that later onCreateView calls reuse the same WebView and keep its page and
            // history.
            mRootView = rootView;
        }
        else {
            rootView = mRootView;
            // The cached tree may still belong to the old container, so it is detached before
            // being returned for the new one.
            mWebView.resumeTimers();
            mWebView.onResume();

            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        tabClosed = false;

        // A new view starts with no suggestion list shown, so processFreebaseResult ignores late
        // results until the user types again.
        mSearchListShown = false;
        return rootView;
    }

    /**
     * Holds the last long-pressed image or link URL, which both popup menus read when an item is
     * chosen.
     */
    private String mImageUrl;

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File file, File dir) {
        try {
            // The trailing separator stops a sibling directory from matching by prefix, for
            // example "/x/dl2/f" against "/x/dl".
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Menu items are matched by their displayed title, so each title must equal the string
     * resource it is compared with.
     */
    private void showClickImagePopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(mBrowserMain, v);
        popupMenu.getMenuInflater().inflate(R.menu.popupmenu_clickimage, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String selection = item.toString();
                if (selection.equals(getString(R.string.save_image))) {
                    // The last argument is true for saving the image and false for sharing it.
                    mBrowserMain.mFileUtils.getImageFromUrl(mWebView.getTitle(), mImageUrl, true);
                }
                else if (selection.equals(getString(R.string.share_image))) {
                    mBrowserMain.mFileUtils.getImageFromUrl(mWebView.getTitle(), mImageUrl, false);
                }
                else if (selection.equals(getString(R.string.open_in_newtab))) {
                    mBrowserMain.openUrlInNewTab(mImageUrl);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void showClickLinkPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(mBrowserMain, v);
        popupMenu.getMenuInflater().inflate(R.menu.popupmenu_clicklink, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String selection = item.toString();
                if (selection.equals(getString(R.string.open_in_newtab))) {
                    mBrowserMain.openUrlInNewTab(mImageUrl);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void loadUrl(String url) {
        if (! url.contains("new_tab_zk.html")) {
            if (!url.contains(".") || url.contains(" ")) {
                // Spaces are kept through encoding and then turned into '+', so "a&b c" becomes
                // "a%26b+c".
                url = Uri.encode(url, " ").replace(" ", "+");
                url = "http://www.google.com/search?q=" + url;
            } else {
                if (!url.contains("http://") && !url.contains("https://") && !url.contains("file:///"))
                    url = "http://" + url;
            }

            // Moving focus to the pager takes it off the URL field, which fires that field's focus
            // listener to clear suggestions and reset the input.
            getActivity().findViewById(R.id.pager).requestFocus();

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager) mBrowserMain.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUrlInput.getWindowToken(), 0);

            Log.i("ZK", "loadUrl tabPos = " + mTabPos);
            // The URL stands in as the tab title until onReceivedTitle gives the real title.
            mBrowserMain.setTabTitle(url, mTabPos);
            mNewTabList.setVisibility(View.GONE);
            mWebView.loadUrl(url);
        }
    }

    /**
     * The new-tab page shows an empty URL field. Null URLs, and calls made before the WebView
     * exists, leave the field unchanged.
     */
    private void setUrlText(String url) {
        if (mWebView != null && url != null) {
            if (url.contains("new_tab_zk.html"))
                mUrlInput.setText("");
            else
                mUrlInput.setText(url);
        }
    }

    /**
     * Returns null if memory runs out while the bitmap is allocated. Callers reject zero-size
     * pictures first, since createBitmap does not accept a zero width or height.
     */
    private static Bitmap pictureDrawable2Bitmap(PictureDrawable pictureDrawable) {
        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
                    pictureDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            if (bitmap == null)
                return bitmap;
        }
        catch (OutOfMemoryError e) {
            return bitmap;

        }

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }


    /**
     * These pixel values are for an xhdpi screen and are scaled by the density factor computed in
     * onFling.
     */
    private static final int SWIPE_UP_MIN_DISTANCE = 50;
    private static final int SWIPE_DOWN_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    public View.OnTouchListener gestureListener;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        int panelHeight = 0;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // Flings on the new-tab page are ignored, so the top panel stays in place there.
            if (! mBrowserMain.mBrowserTabs.get(mTabPos).getUrl().contains("new_tab_zk.html")) {
                // The factor is the screen density over 320 dpi. At 480 dpi it is 1.5, so a swipe
                // up needs 75 px, a swipe down 150 px, and the speed must exceed 300 px/s.
                float adjust = (float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_XHIGH;

                try {

                    // A fling that moves further sideways than the scaled limit is treated as
                    // horizontal and does nothing.
                    if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH * adjust)
                        return false;

                    // SWIPE UP
                    if ((e1.getY() - e2.getY()) > SWIPE_UP_MIN_DISTANCE * adjust
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY * adjust) {
                        // Swiping up hides the top panel and swiping down shows it; a swipe down
                        // must travel twice as far as a swipe up.
                        mTopPanel.setVisibility(View.GONE);
                    }

                    // SWIPE DOWN
                    else if ((e2.getY() - e1.getY()) > SWIPE_DOWN_MIN_DISTANCE * adjust
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY * adjust) {
                        mTopPanel.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }

            return false;
        }
    }

    /**
     * Clearing mIsActive makes processFreebaseResult ignore suggestions that arrive while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        if (mWebView != null)
            mWebView.onPause();
        mIsActive = false;
        super.onPause();
    }

    /**
     * Does nothing while mProcessKilled is set. Otherwise it resumes the WebView, reapplies
     * preferences that may have changed, and restores the URL field.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (! mProcessKilled) {
            if (mWebView != null)
                mWebView.onResume();
            mIsActive = true;

            restoreUrlInput();

            checkPrefs();

            // onShowCustomView never shows its view and passes playback to another activity
            // instead, so when the fragment returns, the page is told that fullscreen has ended.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * A null user agent restores the WebView default. Text-size values other than 1 to 5 leave the
     * current size unchanged. The cookie setting is applied to the process-wide CookieManager, so
     * it affects every tab.
     */
    private void checkPrefs() {
        if (mBrowserMain.mDesktopModePref)
            mWebSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1468.0 Safari/537.36");
        else
            mWebSettings.setUserAgentString(null);

        switch (mBrowserMain.mTextSizePref) {
            case 1:
                mWebSettings.setTextSize(WebSettings.TextSize.SMALLEST);
                break;
            case 2:
                mWebSettings.setTextSize(WebSettings.TextSize.SMALLER);
                break;
            case 3:
                mWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
                break;
            case 4:
                mWebSettings.setTextSize(WebSettings.TextSize.LARGER);
                break;
            case 5:
                mWebSettings.setTextSize(WebSettings.TextSize.LARGEST);
                break;
        }

        if (mBrowserMain.mPrivateModePref) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(false);
        }
        else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }
    }
    /**
     * Stays null until the first build that has a container; onCreateView uses it to tell a first
     * build from a reuse.
     */
    private View mRootView = null;

    /**
     * Set to true only in onResume, when mProcessKilled is false.
     */
    private boolean mIsActive;

    /**
     * Holds the fullscreen and file-chooser handling. The instance used at setup is an anonymous
     * subclass that adds the page callbacks.
     */
    private class MyWebChromeClient extends WebChromeClient {

        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view,
                                     CustomViewCallback callback) {
            // The fullscreen view is not attached. The callback is kept so that onResume can close
            // it, and the page's HTML is sent to playVideoExt, which opens a player.
            mCustomViewCallback = callback;
            mWebView.loadUrl("javascript:window.Android.playVideoExt('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            Log.v("ZK", "onShowCustomView()");
        }

        @Override
        public void onHideCustomView() {
            Log.v("ZK", "onHideCustomView()");
        }

        // WebView file chooser callbacks
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mBrowserMain.mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            mBrowserMain.startActivityForResult(Intent.createChooser(i, "File Chooser"), 4);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mBrowserMain.mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mBrowserMain.startActivityForResult(Intent.createChooser(i, "File Browser"), 4);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mBrowserMain.mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            mBrowserMain.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 4);

        }


    }

    /**
     * Drops any unfinished typing in favour of the URL the WebView is currently showing.
     */
    public void restoreUrlInput() {
        urlInputTouched = false;
        if (mWebView != null)
            setUrlText(mWebView.getUrl());
    }

    private boolean mSearchListShown;
    /**
     * Only the adapter's list is swapped; mSearchResult is kept, so the next keystroke can still
     * reuse its online entries. Clearing mSearchListShown makes late online results get dropped.
     */
    public void clearSearchList() {
        mSearchListShown = false;

        mAdapter.setList(emptySearchResult);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Setting the flag means that what the user types next will trigger suggestions.
     */
    public void focusUrlInput() {
        mUrlInput.requestFocus();
        showKeyboard();
        urlInputTouched = true;
    }

    public boolean canGoBack() {
        return mWebView != null ? mWebView.canGoBack() : false;
    }

    public boolean canGoForward() {
        return mWebView != null ? mWebView.canGoForward() : false;
    }

    // returns true if webview goes back, false if already at home page.
    public boolean goBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                WebBackForwardList bfList = mWebView.copyBackForwardList();
                // canGoBack being true means there is an entry at the current index minus one.
                WebHistoryItem hi = bfList.getItemAtIndex(bfList.getCurrentIndex() - 1);
                if (hi != null) {
                    if (!hi.getUrl().contains("new_tab_zk.html")) {
                        Toast.makeText(getActivity(), "Back", Toast.LENGTH_SHORT).show();
                        mWebView.goBack();
                        return true;
                    }
                }
            }
        }
        else
            Toast.makeText(getActivity(), "No webview", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Unlike goBack, forward steps are not limited, so moving forward onto the new-tab page is
     * allowed.
     */
    public boolean goForward() {
        if (mWebView != null) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
                return true;
            }
        }
        else
            Toast.makeText(getActivity(), "No webview", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * This method and the two below it require the view to have been built, because they use
     * mWebView without checking it.
     */
    public void reLoad() {
        mWebView.reload();
    }

    public void downloadVideos() {
        // Injects script that passes the page's HTML, wrapped in head tags, to
        // MyJavaScriptInterface.downloadVideo.
        mWebView.loadUrl("javascript:window.Android.downloadVideo('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public void hideKeyboard() {
        if (mBrowserMain != null) {
            InputMethodManager imm = (InputMethodManager) mBrowserMain.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mUrlInput.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        if (mBrowserMain != null) {
            InputMethodManager imm = (InputMethodManager) mBrowserMain.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mUrlInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Before the view exists, only the position is stored and onCreateView loads the tab later.
     * Afterwards, the tab's URL is loaded only while the URL field is empty, so a tab already
     * showing a page is not reloaded.
     */
    public void setTabPos(int position) {
        mTabPos = position;
        if (mTabPos != -1) {
            if (mUrlInput != null && mUrlInput.getText().toString().equals("")) {
                mWebView.loadUrl(mBrowserMain.mBrowserTabs.get(mTabPos).getUrl());
                setUrlText(mBrowserMain.mBrowserTabs.get(mTabPos).getUrl());

                if (mBrowserMain.mBrowserTabs.get(mTabPos).getUrl().contains("new_tab_zk.html"))
                    updateNewTab();
            }
        }
    }

    /**
     * The result is a flat list of title and URL pairs. ["Cat","u1","Dog","u2"] adds two entries,
     * and with five items the fifth is ignored because 5/2 is 2. Earlier online entries are
     * removed first; nothing changes if the fragment is inactive or the suggestion list is not
     * shown.
     */
    public void processFreebaseResult(ArrayList<String> result) {
        if (! mIsActive)
            return;

        if (result != null && result.size() > 0) {
            if (mSearchListShown) {
                for (int i = mSearchResult.size() - 1; i >= 0; i--) {
                    SearchHistory sHist = mSearchResult.get(i);
                    if (sHist.getId() == -1)
                        mSearchResult.remove(i);
                }

                for (int i = 0; i < result.size() / 2; i++) {
                    SearchHistory sh1 = new SearchHistory();
                    sh1.setTitle(result.get(i * 2));
                    sh1.setUrl(result.get(i * 2 + 1));
                    mSearchResult.add(sh1);
                }

                mAdapter.setList(mSearchResult);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds five groups in a fixed order, Most Visited, Bookmarks, then history for today, the
     * past 7 days and older, and expands group 0. The bookmark order follows the activity's
     * sorting preference.
     */
    public void updateNewTab() {
        ArrayList<SearchHistory> historyResultToday = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.getTodayHistory();
        ArrayList<SearchHistory> historyResult7Days = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.get7DaysHistory();
        ArrayList<SearchHistory> historyResultOlder = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.getOlderHistory();
        ArrayList<SearchHistory> mostVisitedResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.mostVisited();
        ArrayList<SearchHistory> bookmarkResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.getBookmark(mBrowserMain.mSortingPref);

        HeaderInfo h1 = new HeaderInfo();
        h1.setHistoryList(mostVisitedResult);
        h1.setName("Most Visited");

        HeaderInfo h2 = new HeaderInfo();
        h2.setHistoryList(bookmarkResult);
        h2.setName("Bookmarks");

        HeaderInfo h3 = new HeaderInfo();
        h3.setHistoryList(historyResultToday);
        h3.setName("History (Today)");

        HeaderInfo h4 = new HeaderInfo();
        h4.setHistoryList(historyResult7Days);
        h4.setName("History (past 7 days)");

        HeaderInfo h5 = new HeaderInfo();
        h5.setHistoryList(historyResultOlder);
        h5.setName("History (Older)");

        ArrayList<HeaderInfo> newTabResult = new ArrayList<HeaderInfo>();
        newTabResult.add(h1);
        newTabResult.add(h2);
        newTabResult.add(h3);
        newTabResult.add(h4);
        newTabResult.add(h5);

        mNewTabAdapter.setList(newTabResult);
        mNewTabAdapter.notifyDataSetChanged();

        mNewTabList.expandGroup(0);
    }

    /**
     * Without captureFullPage, the visible area is taken from the drawing cache. With it, the
     * whole page is drawn into a new bitmap, and only that case sets sharedToSelectedAppsOnly. An
     * empty or oversized page shows a toast and returns early.
     */
    public void captureWebview(boolean captureFullPage, boolean saveOnly) {

        if (mWebView == null)
            return;

        boolean sharedToSelectedAppsOnly = false;
        Bitmap bmp;

        if (! captureFullPage) {
            mWebView.setDrawingCacheEnabled(true);
            bmp = mWebView.getDrawingCache();
        }
        else {
            Picture picture = mWebView.capturePicture();
            if (picture == null || picture.getWidth() == 0 || picture.getHeight() == 0) {
                Toast.makeText(mBrowserMain, "Web page too large, try capture screen instead.", Toast.LENGTH_LONG).show();
                return;
            }
            bmp = pictureDrawable2Bitmap(new PictureDrawable(picture));
            if (bmp == null) {
                Toast.makeText(mBrowserMain, "Web page too large, try capture screen instead.", Toast.LENGTH_LONG).show();
                return;
            }
            else
                sharedToSelectedAppsOnly = true;

        }

        mBrowserMain.mFileUtils.sharePicture(bmp, mWebView.getTitle(), mWebView.getUrl(), saveOnly, sharedToSelectedAppsOnly);

        // Turns off the drawing cache that the visible-area capture turned on.
        mWebView.setDrawingCacheEnabled(false);
    }

    /**
     * Its public methods are called from page script through window.Android, using the page HTML
     * that the scripts injected by this fragment collect.
     */
    class MyJavaScriptInterface
    {
        private Context ctx;
        /**
         * Reset at the start of each scan and set by downloadVideoFile, so downloadVideo can tell
         * whether any download was queued.
         */
        boolean mVideoFound;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        private void downloadVideoFile(String inurl, int n_in_page) throws MalformedURLException {
            if (inurl == null || inurl.length() == 0)
                return;

            String url = inurl;
            if (! inurl.startsWith("http")) {
                String path = mBrowserMain.mBrowserTabs.get(mTabPos).getUrl();
                url = new URL(new URL(path), inurl).toString();
            }

            mVideoFound = true;
            DownloadManager dm = (DownloadManager) mBrowserMain.getSystemService(BrowserMain.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String title = mBrowserMain.mBrowserTabs.get(mTabPos).getTitle();
            // Titles over 30 characters are cut to their first 29; a title of exactly 30
            // characters is kept whole.
            if (title.length() > 30)
                title = title.substring(0, 29);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
            Date date = new Date();
            title = FileUtils.validateFilename(title);
            String filename = FileUtils.EXT_BASE_PATH + title + "_" + dateFormat.format(date) + "_" + n_in_page + ".mp4";
            File destDir = new File(filename);

            request.setDestinationUri(Uri.fromFile(destDir));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(request);
        }

        /**
         * n starts at 1 and increases with each download, so n - 1 is the 1-based index of the
         * file. The scan stops at the first video element that yields a URL; that element gives
         * its own src and, if its first source has one, that too. When no video element yields a
         * URL, it falls back to the first link ending in a known video extension.
         */
        public void downloadVideo(String html)
        {
            mVideoFound = false;

            try {
                // The HTML is written to a file and read back with Jsoup as UTF-8, and the same
                // file is overwritten on every scan.
                File out = new File( FileUtils.EXT_BASE_PATH, "htmlDump.txt" );

                try (FileWriter writer = new FileWriter( out )) {
                    writer.append(html);
                }

                File input = new File( FileUtils.EXT_BASE_PATH, "htmlDump.txt" );
                Document doc = Jsoup.parse(input, "UTF-8");

                int n = 1;

                Elements videos = doc.select("video");
                for (Element video: videos) {
                    String url = video.attr("src");
                    if (url != null && url.length() != 0) {
                        n++;
                        downloadVideoFile(url, n - 1);
                    }

                    Elements sources = video.select("source");
                    for (Element source: sources) {
                        url = source.attr("src");
                        if (url != null && url.length() != 0) {
                            n++;
                            downloadVideoFile(url, n - 1);
                        }
                        if (n > 1)
                            break;
                    }
                    if (n > 1)
                        break;
                }

                if (n == 1) {
                    Elements atags = doc.select("a");
                    for (Element atag: atags) {
                        String url = atag.attr("href");
                        if (url != null && url.length() != 0) {

                            String lowerCaseUrl = url.toLowerCase(Locale.US);
                            if (lowerCaseUrl.contains(".mp4") || lowerCaseUrl.contains(".mkv")
                                    || lowerCaseUrl.contains(".3gp") || lowerCaseUrl.contains(".webm")) {
                                n++;
                                downloadVideoFile(url, n - 1);
                            }
                        }
                        if (n > 1)
                            break;
                    }
                }

                // The toast reports the download folder only when at least one download was
                // queued.
                if (! mVideoFound) {
                    Toast.makeText(getActivity(), getString(R.string.no_video_found), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.video_downloading) + FileUtils.EXT_BASE_PATH, Toast.LENGTH_LONG).show();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Resolves the URL in the same way as downloadVideoFile, then opens it in a chosen
         * external player or in VideoPlayerActivity with the tab title.
         */
        private void playVideoFileExt(String inurl, int n_in_page) throws MalformedURLException {
            if (inurl == null || inurl.length() == 0)
                return;

            String url = inurl;
            if (! inurl.startsWith("http")) {
                String path = mBrowserMain.mBrowserTabs.get(mTabPos).getUrl();
                url = new URL(new URL(path), inurl).toString();
            }

            if (mBrowserMain.mExtVideoPlayer) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(Intent.createChooser(intent, "Select media player"));
            }
            else {
                String title = mBrowserMain.mBrowserTabs.get(mTabPos).getTitle();
                Intent intent = new Intent(mBrowserMain, VideoPlayerActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                mBrowserMain.startActivityForResult(intent, 3);
            }
        }


        /**
         * Selects sources by the same rules as downloadVideo but starts playback instead. There is
         * no link fallback, so a page without video elements opens nothing and shows no message.
         */
        public void playVideoExt(String html)
        {
            mVideoFound = false;

            try {
                File out = new File( FileUtils.EXT_BASE_PATH, "htmlDump.txt" );

                try (FileWriter writer = new FileWriter( out )) {
                    writer.append(html);
                }

                Document doc = Jsoup.parse(new File(FileUtils.EXT_BASE_PATH, "htmlDump.txt"), "UTF-8");

                int n = 1;

                Elements videos = doc.select("video");
                for (Element video: videos) {
                    String url = video.attr("src");
                    if (url != null && url.length() != 0) {
                        n++;
                        playVideoFileExt(url, n - 1);
                    }

                    Elements sources = video.select("source");
                    for (Element source: sources) {
                        url = source.attr("src");
                        if (url != null && url.length() != 0) {
                            n++;
                            playVideoFileExt(url, n - 1);
                        }
                        if (n > 1)
                            break;
                    }
                    if (n > 1)
                        break;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
