/*
 * Sends a real request to an in-process HTTP server through a two-interceptor chain,
 * ConnectInterceptor followed by the OkHttp CallServerInterceptor, and checks the status and body.
 * The call is put into its network interceptor exchange before the chain proceeds, and the chain
 * starts at index 0 so ConnectInterceptor runs first.
 */
package t9;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectInterceptorTest {

    @Test
    public void connectsTheCallSoTheNextInterceptorTalksToTheServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            // Declaring the exact body length lets the client read the four bytes without waiting
            // for the connection to close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/ping").build();
            RealCall call = new RealCall(new OkHttpClient(), request, false);
            // Readies the call for an exchange before any interceptor runs.
            call.enterNetworkInterceptorExchange(request, true);
            // ConnectInterceptor opens the exchange; CallServerInterceptor only writes and reads through it.
            RealInterceptorChain chain = new RealInterceptorChain(call,
                    Arrays.asList(ConnectInterceptor.INSTANCE, new CallServerInterceptor(false)), 0, null, request, 10000, 10000, 10000);

            // try-with-resources closes the response body and releases its connection.
            try (Response response = chain.proceed(request)) {
                assertEquals(200, response.code());
                assertEquals("pong", response.body().string());
            }
        } finally {
            // Stopping with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }
}
