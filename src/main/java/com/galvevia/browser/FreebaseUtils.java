package com.galvevia.browser;

import android.os.AsyncTask;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jayway.jsonpath.JsonPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class FreebaseUtils {
    //start query in a background task
    public void startQuery(String arg) {
        String keyword = arg;
        if (keyword.startsWith("www.")) {
            keyword = keyword.substring(4);
        }
        if (keyword.length() > 1) {
            JsonTask task = new JsonTask();
            task.execute(keyword);
        }
    }

    //private APIkey
    public static String API_KEY = "YOUR_API_KEY"; // your API KEY


    /**
     * Held weakly so a pending query does not keep a closed fragment alive; onPostExecute checks
     * for null before delivering.
     */
    WeakReference<BrowserFragment> mWeakFragRef = null;

    //task to do query
    private class JsonTask extends
            AsyncTask<String, Void, String> {
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the UI
         * thread; AsyncTask orders the two, so no locking is needed.
         */
        ArrayList<String> mResult = null;

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been collected while the query ran; the result is then
            // silently dropped.
            BrowserFragment frag = mWeakFragRef.get();
            if (frag != null)
                frag.processFreebaseResult(mResult);
        }

        @Override
        protected String doInBackground(String... params) {
            mResult = FreebaseUtils.this.query(params[0]);
            // The return value is unused; the result travels through mResult instead.
            return null;
        }

    }

    //standard constructor
    public FreebaseUtils(WeakReference<BrowserFragment> frag) {
        mWeakFragRef = frag;
    }

    //queries freebase for topics whose name (and website) match the given text
    //uses freebase's keyword matching by using wildcards (*) in query
    //args input:web url given
    public ArrayList<String> query(String args) {
        // Entries are added in pairs, a name followed by its official website, so callers read
        // them two at a time.
        ArrayList<String> freebaseResult = new ArrayList<String>();
        try {
            //basic transports for traffic
            HttpTransport httpTransport = new NetHttpTransport();
            HttpRequestFactory requestFactory = httpTransport
                    .createRequestFactory();

            //basic parser. freebase returned data in JSON
            JSONParser parser = new JSONParser();

            //freebase url for mqlread
            GenericUrl url = new GenericUrl(
                    "https://www.googleapis.com/freebase/v1/mqlread");

            //escape the input so it cannot break out of the JSON string literal
            String escapedArgs = JSONValue.escape(args);

            //query with wildcards on both the name and the official website
            String queryMatchWebsite = "[{\n" +
                    "  \"type\": \"/common/topic\",\n" +
                    "  \"name~=\": \"" + escapedArgs + "*\",\n" +
                    "  \"name\": null,\n" +
                    "  \"limit\": 4,\n" +
                    "  \"official_website\": {\n" +
                    "    \"value~=\": \"" + escapedArgs + "*\",\n" +
                    "    \"value\": null\n" +
                    "  },\n" +
                    "  \"key\": {\n" +
                    "    \"return\": \"count\"\n" +
                    "  },\n" +
                    "  \"sort\": \"-key.count\"\n" +
                    "}]";
            //query with wildcards on the name only; any official website is accepted
            String queryWithWildCards = "[{\n" +
                    "  \"type\": \"/common/topic\",\n" +
                    "  \"name~=\": \"" + escapedArgs + "*\",\n" +
                    "  \"name\": null,\n" +
                    "  \"limit\": 4,\n" +
                    "  \"official_website\": {\n" +
                    "    \"value~=\": \"*\",\n" +
                    "    \"value\": null\n" +
                    "  },\n" +
                    "  \"key\": {\n" +
                    "    \"return\": \"count\"\n" +
                    "  },\n" +
                    "  \"sort\": \"-key.count\"\n" +
                    "}]";


            //input with a space cannot be matched against a website, so only match the name
            if (args.contains(" ")) {
                // The query asks for at most 4 topics, sorted by key count in descending order, so
                // the list holds up to 8 strings.
                url.put("query", queryWithWildCards);
            } else {
                url.put("query", queryMatchWebsite);
            }

            //soft uniqueness means returned multiple topic when necessary, like in google dictionary
            url.put("uniqueness_failure", "soft");
            url.put("key", API_KEY); //api key for freebase

            //prep request
            HttpRequest request = requestFactory.buildGetRequest(url);

            //executes and get raw string result in JSON
            HttpResponse httpResponse = request.execute();
            String strResult = httpResponse.parseAsString();

            // A malformed reply, a missing "result" or a topic without a website throws here or in
            // the loop and is caught below.
            JSONObject response = (JSONObject) parser.parse(strResult);

            JSONArray jsonArray = (JSONArray) response.get("result");
            for (Object obj : jsonArray) {
                //use JSONPath to extract name and wesbiste
                String website = JsonPath.read(obj, "$.official_website.value").toString();
                freebaseResult.add(JsonPath.read(obj, "$.name").toString());
                freebaseResult.add(website);
            }
        } catch (Exception e) {
            // Any failure returns whatever was collected so far, which is often an empty list,
            // never null.
            e.printStackTrace();
        }
        return freebaseResult;
    }
}
