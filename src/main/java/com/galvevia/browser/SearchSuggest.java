/*
 * Fetches up to four search suggestions for typed text from a remote HTTP endpoint and hands them
 * to a BrowserFragment. startQuery runs the blocking query on an AsyncTask worker thread, and the
 * result is delivered on the main thread only if the fragment still exists.
 */
package com.galvevia.browser;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class SearchSuggest {
	/**
	 * Held weakly so that a pending task does not keep a closed fragment in memory.
	 */
	WeakReference <BrowserFragment> mWeakFragRef = null;
	
	public SearchSuggest(WeakReference <BrowserFragment> frag) {
		mWeakFragRef = frag;
	}
	
	public void startQuery(String arg) {
		new SuggestTask().execute(arg);
	}
	
	/**
	 * Makes a blocking network call, so it must stay off the main thread, where Android rejects
	 * network access.
	 */
	public ArrayList<String> query(String args) {
	    ArrayList<String> freebaseResult = new ArrayList<String>();
	    
		try {
		    HttpTransport httpTransport = new NetHttpTransport();
		    HttpRequestFactory requestFactory = httpTransport.createRequestFactory();
		    GenericUrl url = new GenericUrl("http://suggest.example/suggest/suggest.php");
		    url.put("q", args);
		    // Sent as language-country, for example "en-US".
		    String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		    Log.v("ZK", lang);
		    url.put("lang", lang);
		    HttpRequest request = requestFactory.buildGetRequest(url);
		   	HttpResponse httpResponse = request.execute();
		   	String strResult = httpResponse.parseAsString();

		   	int nextPos = 0;
		   	// These two lines skip past the first two quote characters, so the first quoted text
		   	// in the response is never used. Each loop pass then takes the text between the next
		   	// pair of quotes; when indexOf finds no more quotes it returns -1, nextPos becomes 0,
		   	// and the list is returned early.
		   	nextPos = strResult.indexOf("\"", nextPos) + 1;
		   	nextPos = strResult.indexOf("\"", nextPos) + 1;
		   	for (int i = 0; i < 4; i ++) {
		   		nextPos = strResult.indexOf("\"", nextPos) + 1;
		   		if (nextPos == 0) {
		   			return freebaseResult;
		   		}
		   		int startPos = nextPos;
			   	nextPos = strResult.indexOf("\"", nextPos) + 1;
		   		if (nextPos == 0) {
		   			return freebaseResult;
		   		}
			   	int endPos = nextPos - 1;
			   	String suggestion = strResult.substring(startPos, endPos);
			   	// Each suggestion adds two entries, a "Search -" label followed by the text, so
			   	// the list holds at most 8 entries.
			   	freebaseResult.add("Search -");
			   	freebaseResult.add(suggestion);
		   	}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return freebaseResult;		
	}
	
	private class SuggestTask extends AsyncTask<String, Void, String> {

		ArrayList<String> mResult = null;
		
		@Override
		protected String doInBackground(String... params) {
			// mResult is set on the worker thread; AsyncTask makes it visible to onPostExecute,
			// which runs after this method returns.
			mResult = query(params[0]);
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// The fragment may have been collected while the request ran; in that case the result
			// is dropped.
			BrowserFragment frag = mWeakFragRef.get();
			if (frag != null) {
				frag.processFreebaseResult(mResult);
			}
		}
	}
}
