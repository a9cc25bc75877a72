/*
 * Performs a blocking HTTPS GET and returns the status code and body text as an HttpResponse.
 * execute first builds the URL from baseUrl and the query params, then opens the connection and
 * applies any headers added through addHeader. It then reads the body as UTF-8 and finally closes
 * the stream and connection. Headers have to be added before execute runs.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.AppLog;

public class HttpGetRequest {
    private final String baseUrl;
    /**
     * Must not be null, because buildQuery iterates it directly. An empty map adds no query.
     */
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public HttpGetRequest(String baseUrl, Map<String, String> params) {
        this.baseUrl = baseUrl;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Only values are URL-encoded, not keys, and a null value yields "key=". For example, {q:"a
     * b", n:null} gives "q=a+b&n=", in the map's iteration order.
     */
    private String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
        if (!itr.hasNext()) {
            return "";
        }
        Map.Entry<String, String> entry = itr.next();
        result.append(entry.getKey());
        result.append("=");
        result.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        while (itr.hasNext()) {
            entry = itr.next();
            result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * If base is "x?a=1" the result is "x?a=1&" plus the query, a base ending in "&" gets none
     * added, and a base without "?" gets "?".
     */
    private String appendQuery(String base, Map<String, String> params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        if (query.isEmpty()) {
            return base;
        }
        String suffix;
        if (base.contains("?")) {
            suffix = base.endsWith("&") ? query : "&" + query;
        } else {
            suffix = "?" + query;
        }
        return base + suffix;
    }

    /**
     * Reads 8192 chars at a time until end of stream. The stream itself is closed by execute.
     */
    private String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] buffer = new char[8192];
        int read;
        StringBuilder result = new StringBuilder();
        while ((read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
        }
        return result.toString();
    }

    public HttpResponse execute() throws IOException {
        InputStream is = null;
        HttpsURLConnection con = null;
        String responseBody = null;
        int responseCode;
        try {
            String url = appendQuery(baseUrl, params);
            AppLog.i("HttpGetRequest", "GET Request URL: " + url);
            // The cast means baseUrl must be https; an http URL makes the cast throw
            // ClassCastException.
            con = (HttpsURLConnection)(new URL(url)).openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                con.addRequestProperty(entry.getKey(), entry.getValue());
            }
            con.connect();
            // getInputStream throws for statuses of 400 and above, so error responses arrive as an
            // IOException rather than as an HttpResponse.
            responseCode = con.getResponseCode();
            is = con.getInputStream();
            if (is != null) {
                responseBody = readStream(is);
            }
        }
        finally {
            // The finally block closes the stream and disconnects even when reading fails.
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return new HttpResponse(responseCode, responseBody);
    }

    public HttpGetRequest addHeader(String name, String value) {
        // A repeated name replaces the earlier value, and the builder is returned for chaining.
        this.headers.put(name, value);
        return this;
    }
}
