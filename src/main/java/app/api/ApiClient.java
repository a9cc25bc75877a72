/*
 * Builds Retrofit service proxies that share one lenient Gson setup, which also handles org.json
 * JSONObject fields. create goes through createDefault into createWithInterceptor, and each call
 * builds a new OkHttpClient and Retrofit instance. The shared gson and converter come from the
 * static initializer before any service exists.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared gson and converterFactory objects are built once in the static initializer and reused by
 * every service this class creates.
 */
public final class ApiClient {
    private static final Gson gson;
    private static final GsonConverterFactory converterFactory;

    @SuppressWarnings("unchecked")
    public static <T> T create(String API, Class<T> cls) {

        // flags is 4 here, so createDefault drops the interceptor and the service only has the
        // body-logging interceptor.
        return (T) createDefault(API, cls, null, 4, null);
    }

    static {
        GsonBuilder builder = new GsonBuilder();
        // Lenient mode lets Gson accept JSON that breaks the strict grammar instead of failing the
        // call.
        builder.setLenient();
        // The pattern has no time-zone part, so Date fields are written and read without an
        // offset.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Without this adapter, JSONObject fields in request or response models would not go
        // through the text round-trip in JsonObjectAdapter.
        JsonObjectAdapter.registerAdapter(builder);
        gson = builder.create();
        converterFactory = GsonConverterFactory.create(gson);
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * Bit 4 of flags discards the interceptor; any other bits leave it in place.
     */
    public static Object createDefault(String API, Class cls, Interceptor interceptor, int flags, Object obj) {
        // For example, flags 5 gives 5 & 4 = 4, so the interceptor is dropped, while flags 3 gives
        // 0, so it is kept.
        return createWithInterceptor(API, cls, (flags & 4) != 0 ? null : interceptor);
    }

    public static <T> T createWithInterceptor(String API, Class<T> cls, Interceptor interceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The caller's interceptor is added before logging, so the logged request already carries
        // its changes.
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs the headers and the full body of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(logging);
        // The read timeout resolves to 30 s through orDefaultTimeout, and the 45 s call timeout
        // caps the whole exchange, connect and read included.
        OkHttpClient client = builder
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(INSTANCE.orDefaultTimeout(30), TimeUnit.SECONDS)
                .callTimeout(45L, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL whose path does not end in "/"; AuthPrefs.saveAuth stores
        // URLs in that form.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API)
                .addConverterFactory(converterFactory)
                .client(client)
                .build();
        return retrofit
                .create( cls);

    }

    private ApiClient(){}

    public final long orDefaultTimeout(Integer timeout) {
        // A null timeout gives 30, and 20 gives 20L.
        return (timeout != null ? (long)timeout.intValue() : 30L);
    }

    public static final ApiClient INSTANCE = new ApiClient();
}
