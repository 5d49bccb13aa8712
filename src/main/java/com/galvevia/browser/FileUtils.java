/*
 * Manages the browser's files under a galvevia folder. It creates the internal and external
 * folders, copies bundled assets, and builds the local new-tab HTML page from most-visited,
 * bookmark and history rows. It stores and looks up favicon PNGs by domain, imports the platform
 * browser history once on first run, and saves or shares web images. The constructor sets the
 * static base paths that the static icon helpers also read, so one instance must exist before
 * those are called. Image sharing runs a background task that fetches or decodes the picture, then
 * passes the bitmap to sharePicture on the UI thread.
 */
package com.galvevia.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUtils  {
	/**
	 * Set only by the constructor; it falls back to INT_BASE_PATH when external storage is not
	 * mounted writable.
	 */
	public static String EXT_BASE_PATH;
	public static String INT_BASE_PATH;
	BrowserMain mBrowserMain;
	static String extStorageDirectory;
	static String intStorageDirectory;
	public static String ZK_DIR = "/galvevia/";
	/**
	 * Path of the last image written to temp.jpg for sharing, or null once a kept copy has been
	 * saved instead.
	 */
	public String mLastSharedFile = null;
	
    
	public FileUtils(Context context) {
		mBrowserMain = (BrowserMain)context;
		intStorageDirectory = mBrowserMain.getFilesDir().toString();
		INT_BASE_PATH = intStorageDirectory +  ZK_DIR;
		if (externalStorageAvailable())
		{
			extStorageDirectory = Environment.getExternalStorageDirectory().toString();
			EXT_BASE_PATH = extStorageDirectory + ZK_DIR;
		}
		else
		{
			Toast.makeText(mBrowserMain, context.getString(R.string.insert_sd), Toast.LENGTH_LONG).show();
			// Later writes to EXT_BASE_PATH then land in the app's internal folder.
			EXT_BASE_PATH = INT_BASE_PATH;
		}	
		File dir = new File(EXT_BASE_PATH);
		dir.mkdir();
		// setReadable(true, false) grants read permission to all users, not only the owner.
		dir.setReadable(true, false);
		dir = new File(INT_BASE_PATH);
		dir.mkdir();
		dir.setReadable(true, false);
		
	    FileWriter fw;
		try {
			// A blank placeholder page so a new tab has something to load before updateIndexOld
			// rewrites this file.
			File f = new File(INT_BASE_PATH, "new_tab_zk.html");
			fw = new FileWriter(f);
		    String emptyHTML = "<!doctype html>\n<html lang=\"us\">\n<head>\n<meta charset=\"utf-8\">\n<title>New Tab</title>\n</head>\n<body>\n</body>\n</html>";
			fw.append(emptyHTML);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Read-only media counts as unavailable, because files are written there.
     */
    static boolean externalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else has happened
        	mExternalStorageAvailable = false;   
        }
        return mExternalStorageAvailable;
    }
    
	private String formatEntry(String url, String title, int id)
	{
		// Null values become empty strings; both values are HTML-escaped so they cannot break the
		// markup.
		String encodedUrl = url == null ? "" : TextUtils.htmlEncode(url);
		String encodedTitle = title == null ? "" : TextUtils.htmlEncode(title);
		// Each entry has the page link and a second link that carries the row id in its query, for
		// example id 7 gives delete?id=7.
		return "<li><a href=\"" + encodedUrl + "\">" + encodedTitle + "</a><a href=\"http://delete?id=" + id + "\" class=\"bt\"><span class=\"ui-icon ui-icon-circle-minus\"></span></a></li>";
	}

	/**
	 * Rewrites new_tab_zk.html with three ordered lists in a fixed order: most visited, bookmarks,
	 * then history.
	 */
	public void updateIndexOld() {
		String startHTML = "<!doctype html><html lang=\"us\"><head><meta charset=\"utf-8\"><title>New Tab</title><script type=\"text/javascript\" src=\"a.js\"></script><link rel=\"stylesheet\" href=\"a.css\"></head><body><div id=\"accordion\"><h3>Most Visited</h3><div><ol>";
		String mediumHTML = "\t</ol></div><h3>Bookmark</h3><div><ol>";
		String mediumHTML2 = "</ol></div><h3>History</h3><div><ol>";
		String endHTML = "</ol></div></div></body></html>";

		ArrayList<SearchHistory> historyResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.getHistory();
		ArrayList<SearchHistory> mostVisitedResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.mostVisited();
		ArrayList<SearchHistory> bookmarkResult = (ArrayList<SearchHistory>) mBrowserMain.mSearchHistoryDataSource.getBookmark("most");
		FileWriter fw;

		try {
			File f = new File(INT_BASE_PATH, "new_tab_zk.html");
			fw = new FileWriter(f);
			fw.append(startHTML);
			for (int i=0; i<mostVisitedResult.size();i++) {
				// The row id is narrowed to int for the delete link.
				fw.append(formatEntry(mostVisitedResult.get(i).getUrl(), mostVisitedResult.get(i).getTitle(),(int)mostVisitedResult.get(i).getId()));
			}
			fw.append(mediumHTML);
			for (int i=0; i<bookmarkResult.size();i++) {
				fw.append(formatEntry(bookmarkResult.get(i).getUrl(), bookmarkResult.get(i).getTitle(),(int)bookmarkResult.get(i).getId()));
			}
			fw.append(mediumHTML2);
			for (int i=0; i<historyResult.size();i++) {
				fw.append(formatEntry(historyResult.get(i).getUrl(), historyResult.get(i).getTitle(),(int)historyResult.get(i).getId()));
			}
			fw.append(endHTML);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * The page written last refers to a.js and a.css by relative path, so the top-level assets are
     * copied next to it first.
     */
    public void copyAssets() {
        AssetManager assetManager = mBrowserMain.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("ZK", "Failed to get asset file list.", e);
        }
        // A file that fails to copy is skipped, and the rest are still copied.
        for(String filename : files) {
            try {
              InputStream in = assetManager.open(filename);
              OutputStream out = new FileOutputStream(INT_BASE_PATH + filename);
              copyFile(in, out);
              in.close();
              out.flush();
              ((FileOutputStream) out).getFD().sync();
              out.close();
            } catch(IOException e) {
                // NOOP
            }       
        }
    	copyFolder("images");
    	// Runs after the copy so the fresh page is written over any asset of the same name.
    	updateIndexOld();
    }

	private void copyFolder(String folder) {
		AssetManager assetManager = mBrowserMain.getAssets();
		String[] files = null;
		String state = Environment.getExternalStorageState();
		// The folder is copied only when external storage is mounted writable, though its target
		// is the internal base path.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media	
		        try {
		            files = assetManager.list(folder);
		        } catch (IOException e) {
		            Log.e("ZK", "Failed to get asset file list.", e);
		        }
		        for(String filename : files) {
		        	
		        	// The target folder is made on the first pass; later passes see it exists, so
		        	// success stays true.
		        	File newFolder = new File(INT_BASE_PATH + folder);
		        	boolean success = true;
		        	if (!newFolder.exists()) {
		        	    success = newFolder.mkdir();
		        	}
		        	if (success) {
		                try {
		                  	InputStream in = assetManager.open(folder + "/" + filename);
							OutputStream out = new FileOutputStream(INT_BASE_PATH + folder + "/" + filename);
							Log.i("ZK", INT_BASE_PATH + folder + "/" + filename);
							copyFile(in, out);
							in.close();
							out.flush();
							out.close();
		                  }catch(IOException e) {}
		      			}      
		      		}
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		}
	}
	
	/**
	 * Copies in 10 KB chunks until read returns -1; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[10240];
		int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }

	public void saveIconBitmap(String filename, Bitmap bmp)
	{
		File file = new File(INT_BASE_PATH, filename + ".png");
		try (FileOutputStream fOut = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 90 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no PNG exists for the name or the file does not decode.
	 */
	public static Bitmap loadIconBitmap(String filename)
	{
		Bitmap b = null;
		File f = new File(INT_BASE_PATH + filename + ".png");
		if (f.exists())
			b = BitmapFactory.decodeFile(INT_BASE_PATH + filename + ".png");
		return b;
	}

	public static Bitmap getIconBitmapForUrl(String url)
	{
		String domain = null;
		try {
			int schemeEnd = url.indexOf("://");
			int end = url.indexOf("/", schemeEnd + 3);
			if (schemeEnd != -1 && end != -1)
				domain = url.substring(schemeEnd + 3, end); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap b;
		if (domain == null)
			b = null;
		else if (url.contains("new_tab_zk.html"))
			b = null;
		else
			b = loadIconBitmap(domain);
		return b;
	}
	
	private void saveIconBitmapForUrl(String url, byte[] favicon)
	{
		String domain = null;
		try {
			int start = url.indexOf("://")+3;
			int end = url.indexOf("/", start);
			// With no slash after the host, end is -1 and substring throws; the catch leaves
			// domain null and nothing is saved.
			domain = url.substring(start, end); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap b;
		if (domain == null || favicon == null)
			return;
		// Bytes that don't decode leave b null, and no icon is saved.
		b = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
		if (b != null)
			saveIconBitmap(domain, b);
	}

	private boolean iconBitmapExists(String url)
	{
		String domain = null;
		try {
			int start = url.indexOf("://")+3;
			int end = url.indexOf("/", start);
			// Same domain rule as saveIconBitmapForUrl, so checks and saves name the same file.
			domain = url.substring(start, end); 
		}catch (Exception e) {
			e.printStackTrace();
		}
		boolean result;
		if (domain == null)
			return false;
		
		File f = new File(INT_BASE_PATH + domain + ".png");
		if (f.exists())
			result = true;
		else
			result = false;
		return result;
	}
	
	
	/**
	 * Returns true when the import was started and false when the flag shows it already ran.
	 */
	public boolean checkFirstRun()
	{
		// getPreferences is scoped to this activity, so the flag lives in its private preferences.
		int n = mBrowserMain.getPreferences(Context.MODE_PRIVATE).getInt("firstrun", 0);
		
		if (n == 0) {
			// The import runs off the UI thread; the method returns before it finishes.
			Thread t = new Thread() {
				public void run()
				{
					String[] proj = {
			    			Browser.BookmarkColumns.TITLE,
			    			Browser.BookmarkColumns.URL,
			    			Browser.BookmarkColumns.DATE,
			    			Browser.BookmarkColumns.VISITS,
			    			Browser.BookmarkColumns.FAVICON,
			    			Browser.BookmarkColumns.BOOKMARK
			        	};
					// Only rows that are not bookmarks are imported, that is, history entries.
					String sel = Browser.BookmarkColumns.BOOKMARK + " = 0";
					Cursor mCur = mBrowserMain.getContentResolver().query(Browser.BOOKMARKS_URI, proj, sel, null, null);
					if (mCur!=null) {
						mCur.moveToFirst();
						int i = 0;
						if (mCur.moveToFirst() && mCur.getCount() > 0) {
							while (mCur.isAfterLast() == false) {
								// At most 500 rows are imported, stopping before row 501.
								if (i >= 500)
									break;
								i++;
								String title = mCur.getString(mCur.getColumnIndex(Browser.BookmarkColumns.TITLE));
								String url = mCur.getString(mCur.getColumnIndex(Browser.BookmarkColumns.URL));
								String date = mCur.getString(mCur.getColumnIndex(Browser.BookmarkColumns.DATE));
								String visits = mCur.getString(mCur.getColumnIndex(Browser.BookmarkColumns.VISITS));
								String bookmark = mCur.getString(mCur.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));
								mBrowserMain.mSearchHistoryDataSource.createSearchHistory(title, url, Integer.parseInt(bookmark), 1, date, Integer.parseInt(visits));	
								
								// A favicon is saved only when no PNG for that domain exists yet,
								// so the first row seen for a domain sets its icon.
								if (!iconBitmapExists(url)) {
									byte[] favicon = mCur.getBlob(mCur.getColumnIndex(Browser.BookmarkColumns.FAVICON));
									saveIconBitmapForUrl(url, favicon);
								}
								mCur.moveToNext();
							}
						}
						mCur.close();
					}
					// The flag is written only after the loop, so until then a further call still
					// reads 0.
					SharedPreferences settings = mBrowserMain.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("firstrun", 1); // value to store
					// Commit to storage
					editor.commit();
				}
			};
			t.start();
			return true;
		}
		// Return FALSE if check for first run already done
		return false;
	}

	/**
	 * Replaces each of ? \ / : | < > * with a space, then each run of whitespace with one
	 * underscore: "a/b: c" becomes "a b  c" and then "a_b_c".
	 */
	public static String validateFilename(String name) {
		String u = name;
		try {
			// Re-decodes the platform-encoded bytes as UTF-8 and keeps the original name if that
			// encoding is unsupported.
			u = new String(name.getBytes(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return u.replaceAll("[\\?\\\\/:|<>\\*]", " ").replaceAll("\\s+", "_");
	}
	
	
	/**
	 * A null bitmap only logs; otherwise the picture is written as JPEG and then shared, broadcast
	 * as saved, or both, by the two flags.
	 */
	public void sharePicture(Bitmap bmp, String in_title, String url, boolean saveOnly, boolean shareToSelectedAppsOnly) {
		if (bmp == null) {
			Log.v("ZK", "Bitmap is null");
		}
		else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            
    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String title = in_title;
            if (title == null)
            	title = "web_picture";
    		// A title longer than 30 characters is cut to its first 29.
    		if (title.length() > 30)
    			title = title.substring(0, 29);
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
    		Date date = new Date();    		
    		String formattedTitle = FileUtils.validateFilename(title);
	    	String filename;
    		
    		// Without keep-shared-file, every share overwrites one temp.jpg; with it, the name
    		// adds a timestamp, for example title_240115-093000.jpg.
    		if (!mBrowserMain.mKeepSharedFile)
    			filename = FileUtils.EXT_BASE_PATH + "temp.jpg";
    		else
    			filename = FileUtils.EXT_BASE_PATH + formattedTitle + "_" + dateFormat.format(date) + ".jpg";
    		
    		File f = new File(filename);
			try {
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(bytes.toByteArray());
				fo.close();
	            fo.flush();
	            
	            if (!mBrowserMain.mKeepSharedFile) {
	            	// Remembers the temporary file so it can be found after sharing.
	            	mLastSharedFile = filename;
	            }
	            else {
					Toast.makeText(mBrowserMain, "Image saved to "+ filename, Toast.LENGTH_LONG).show();
					mLastSharedFile = null;
	            	// Asks the media scanner to index the kept file so it shows in galleries.
	            	mBrowserMain.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(f)));
	            }
	            
	            if (!saveOnly) {
	            	if (shareToSelectedAppsOnly) {
	            		shareToSelectedApps(Uri.fromFile(f), url + "\n\nSent by Galvevia Browser");
	            	}
	            	else {
				        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
						share.putExtra(Intent.EXTRA_TEXT, url + "\n\nSent by Galvevia Browser");
			        	// Request code 2 tags this chooser's result for the activity.
			        	mBrowserMain.startActivityForResult(Intent.createChooser(share, "Share Web Content"),2);
	            	}	
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				Toast.makeText(mBrowserMain, "Image creation error, check if you have SDCARD installed.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Offers the image only to apps whose package or activity name, in lower case, contains one of
	 * the four strings; when none matches, nothing is started.
	 */
	private void shareToSelectedApps(Uri uri, String text) {
		String nameApp1 = "mail";
		String nameApp2 = "evernote";
		String nameApp3 = "dropbox";
		String nameApp4 = "com.google.android.apps.docs";
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = mBrowserMain.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");
                // Matching is by substring, so any package containing "mail" qualifies.
                if (info.activityInfo.packageName.toLowerCase().contains(nameApp1) || 
                		info.activityInfo.name.toLowerCase().contains(nameApp1) ||
                		info.activityInfo.packageName.toLowerCase().contains(nameApp2) || 
                		info.activityInfo.name.toLowerCase().contains(nameApp2) || 
                		info.activityInfo.packageName.toLowerCase().contains(nameApp3) || 
                		info.activityInfo.name.toLowerCase().contains(nameApp3) || 
                		info.activityInfo.packageName.toLowerCase().contains(nameApp4) || 
                		info.activityInfo.name.toLowerCase().contains(nameApp4)) {
                	targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, text);
                	targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            if (targetedShareIntents.isEmpty())
            	return;
            // The chooser needs one main intent, so the first match becomes it and the rest become
            // extra choices.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            mBrowserMain.startActivity(chooserIntent);
        }
	}
	
	/**
	 * The flag travels as the string "true" or "false", because the task takes only string
	 * parameters.
	 */
	public void getImageFromUrl(String title, String url, boolean saveOnly) {
		if (saveOnly)
			new getNetworkImageTask().execute(url, title, "true");
		else
			new getNetworkImageTask().execute(url, title, "false");
	}

	/**
	 * Parameters are url, title and the save-only flag as a string; doInBackground fills the
	 * fields that onPostExecute then reads on the UI thread.
	 */
	private class getNetworkImageTask extends AsyncTask<String, Void, String> {
		Bitmap bm = null;
		String url;
		String title;
		boolean saveOnly;
		@Override
		protected void onPostExecute(String result) {
			// If loading failed, bm is still null and sharePicture only logs.
			sharePicture(bm, title, url, saveOnly, false);
		}

		@Override
		protected String doInBackground(String... params) {
			url = params[0];
			title = params[1];
			// Any value other than "true" means share as well as save.
			if (params[2].equals("true"))
				saveOnly = true;
			else
				saveOnly = false;
			try {
				// A data URI's payload after "base64," is decoded; other URLs are fetched.
				if (!url.startsWith("data:")) {
						URL imageurl = new URL(url);
						InputStream is = (InputStream) imageurl.getContent();
						byte[] buffer = new byte[8192];
						int bytesRead;
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						while ((bytesRead = is.read(buffer)) != -1)
						{
						  output.write(buffer, 0, bytesRead);
						}
						is.close();
						byte[] byteArray = output.toByteArray();
						bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);					
				}
				else {
					// The payload starts 7 characters past "base64,", the length of that marker.
					int start = url.indexOf("base64,") + 7;
					byte[] decodedString = Base64.decode(url.substring(start), Base64.DEFAULT);
					bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);	
					// A data URI is replaced by "picture" so that text, not the encoded data, goes
					// into the shared message.
					url = "picture";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
		}
	}

	
	/**
	 * Returns true for any URL; the argument is not read.
	 */
	public static boolean canDownloadVideo(String url) {
		return true;
	}
	
}
