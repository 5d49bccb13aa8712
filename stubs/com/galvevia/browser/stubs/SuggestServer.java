// Stand-in for the suggestion server that SearchSuggest asks
// (http://suggest.example/suggest/suggest.php?q=...&lang=...), which can't be reached here. It
// answers ["q",["s1",...]] with the words of its list that start with q, on this machine's
// loopback address; start() points the fixed host at it through the JVM's http.proxyHost and
// http.proxyPort.
package com.galvevia.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestServer {
    private static final String[] WORDS = {
        "example", "examples", "example domain", "exam", "exchange", "excel", "android", "browser",
        "bookmark", "weather", "web", "wikipedia", "news", "video", "music", "maps"
    };

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/suggest/suggest.php", SuggestServer::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String q = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("q="))
                q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        List<String> found = new ArrayList<String>();
        for (String word : WORDS)
            if (word.startsWith(q.toLowerCase(Locale.ROOT)))
                found.add(quote(word));
        byte[] body = ("[" + quote(q) + ",[" + String.join(",", found) + "]]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
