/*
 * Chooses the API base URL and builds an ApiService for it. A saved URL takes precedence over the
 * built-in default.
 */
package app.api;

import android.content.Context;

import logging.AppLog;

public class ApiHelper {
    private static String endpoint = "https://api.prod.example/";

    public static void useStagingEndpoint() {
        // This only changes the fallback that createService uses when no API_URL is saved.
        endpoint = "https://api.test.example/";
    }

    public static ApiService createService(Context ctx) {
        String API = AuthPrefs.getApiUrl(ctx, endpoint);
        AppLog.i("APIHelper", "Using endpoint " + API);
        return ApiClient.create(API, ApiService.class);
    }
}
