/*
 * Keeps the user id, auth code and API URL in the private "auth_data" preferences file. saveAuth
 * normalizes the URL before storing it, and getApiUrl hands it back for ApiHelper.
 */
package app.api;

import android.content.Context;

public class AuthPrefs {

    private static String normalizeUrl(String API) {
        if (API != null && !API.isEmpty()) {
            if (!API.startsWith("http")) {
                API = "https://" + API;
            }
            if (!API.endsWith("/")) {
                API = API + "/";
            }
            return API;
        }
        return API;
    }

    public static String getAuthCode(Context ctx) {
        return ctx.getSharedPreferences("auth_data", Context.MODE_PRIVATE)
                .getString("CODE_AUTH", null);
    }

    public static String getApiUrl(Context ctx, String defaultAPI) {
        // defaultAPI is returned only when no API_URL has been saved.
        return ctx.getSharedPreferences("auth_data", Context.MODE_PRIVATE).getString("API_URL", defaultAPI);
    }

    public static void saveAuth(Context ctx, String API, String userId, String Code) {
        String normalizedUrl = normalizeUrl(API);
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getApiUrl already sees the new URL.
        ctx.getSharedPreferences("auth_data", Context.MODE_PRIVATE).edit()
                .putString("USER_ID", userId)
                .putString("CODE_AUTH", Code)
                .putString("API_URL", normalizedUrl)
                .apply();
    }
}
