/*
 * Continues an OkHttp call's interceptor chain with a connection exchange attached. intercept has
 * the call set up an exchange for the current chain, builds a copy of the chain carrying it
 * through a MethodHandle looked up once at class load, and proceeds with the chain's own request
 * on that copy. Nothing is stored between calls.
 */
package t9;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.http.RealInterceptorChain;

public final class ConnectInterceptor implements Interceptor {
    /**
     * Single shared instance; the private constructor keeps it the only one, and it holds no
     * state.
     */
    public static final ConnectInterceptor INSTANCE = new ConnectInterceptor();

    // RealInterceptorChain.copy$okhttp$default is synthetic, so javac cannot call it by its name.
    private static final MethodHandle COPY;

    static {
        try {
            // The method type must match the synthetic method exactly; a mismatch fails at class
            // load, not on the first request.
            COPY = MethodHandles.lookup().findStatic(RealInterceptorChain.class, "copy$okhttp$default",
                    MethodType.methodType(RealInterceptorChain.class, RealInterceptorChain.class, int.class,
                            Exchange.class, Request.class, int.class, int.class, int.class, int.class, Object.class));
        } catch (ReflectiveOperationException e) {
            // The class then cannot be initialised, and later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private ConnectInterceptor() {
    }

    // Proceeds with a copy of the chain that carries the exchange from the call's initExchange$okhttp(chain).
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // A chain that is not a RealInterceptorChain fails here with ClassCastException.
        RealInterceptorChain real = (RealInterceptorChain) chain;
        // Kotlin $default methods use a parameter's default wherever its bit is set in the mask,
        // and ignore the trailing marker argument.
        return copy(
                real, 0, real.getCall$okhttp().initExchange$okhttp(real), null, 0, 0, 0, 61, null
        ).proceed(real.getRequest$okhttp());
    }

    private static RealInterceptorChain copy(RealInterceptorChain chain, int index, Exchange exchange, Request request,
            int connectTimeout, int readTimeout, int writeTimeout, int mask, Object marker) {
        try {
            // invoke is declared to throw Throwable: unchecked ones pass through unchanged,
            // checked ones are wrapped so callers need not declare them.
            return (RealInterceptorChain) COPY.invoke(chain, index, exchange, request, connectTimeout, readTimeout,
                    writeTimeout, mask, marker);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
