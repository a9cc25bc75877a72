package app.api;

import e5.f_2;
import e5.g_2;

import ha.w_2;

import java.util.concurrent.TimeUnit;

import o9.a0_2;
import o9.d0_2;

/**
 * Shared gson and retrofit objects are built once in the static initializer and reused by every
 * service this class creates.
 */
public final class ApiClient {
    private static final f_2 gson;
    private static final ia.a_2 retrofit;

    @SuppressWarnings("unchecked")
    public static <T> T create2(String API, Class<T> cls) {

        // Flag 4 makes createDefault ignore the interceptor argument.
        return (T) createDefault(API, cls, null, 4, null);
    }

    static {
        g_2 builder = new g_2();
        builder.e();
        // The date pattern has no time zone and no fractional seconds.
        builder.d("yyyy-MM-dd'T'HH:mm:ss");
        JsonObjectAdapter.registerAdapter(builder);
        gson = builder.b();
        retrofit = ia.a_2.f(gson);
    }

    public static f_2 getGson() {
        return gson;
    }

    /**
     * Bit 4 of i discards the interceptor; any other bits leave it in place.
     */
    public static Object createDefault(String API, Class cls, a0_2 interceptor, int i, Object obj) {
        return createWithInterceptor(API, cls, (i & 4) != 0 ? null : interceptor);
    }

    public static <T> T createWithInterceptor(String API, Class<T> cls, a0_2 interceptor) {
        d0_2.a_2 builder = new d0_2.a_2();
        if (interceptor != null) {
            builder.a(interceptor);
        }
        ba.a_2 logging = new ba.a_2(null, 1, null);
        logging.c(ba.a_2.a_3.BODY);
        builder.a(logging);
        // All three durations are in seconds. The middle one is always 30, because a non-null 30
        // is passed to orDefaultTimeout.
        d0_2 client = builder
                .d(10L, TimeUnit.SECONDS)
                .I(INSTANCE.orDefaultTimeout(30), TimeUnit.SECONDS)
                .c(45L, TimeUnit.SECONDS)
                .b();
        w_2 client1 = new w_2.b_2()
                .b(API)
                .a(retrofit)
                .f(client)
                .d();
        Object result = client1
                .b( cls);
        return (T)result;

    }

    private ApiClient(){}

    /**
     * A null timeout falls back to 30.
     */
    public final long orDefaultTimeout(Integer timeout) {
        return (timeout != null ? (long)timeout.intValue() : 30L);
    }

    /**
     * This is assigned after the static block runs, so that block must not use INSTANCE.
     */
    public static final ApiClient INSTANCE = new ApiClient();
}
