/*
 * Runs HttpGetRequest against a local HTTPS server built for each test with a fresh self-signed
 * key from the JDK's keytool. The server echoes the raw query and the X-Token header as its body
 * and answers 200 only for /devices. The JVM-wide default HTTPS socket factory is switched to one
 * that trusts the server, and put back afterwards.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestTest {

    private HttpsServer server;
    /**
     * Saved so stopServer can put back the default that later tests expect.
     */
    private SSLSocketFactory defaultFactory;

    /** A loopback HTTPS server with a fresh self-signed certificate that the client trusts. */
    @Before
    public void startServer() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // The IP subject alternative name lets hostname verification accept URLs that name the
        // loopback IP, which the CN alone would not match.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1").start();
        // A non-zero exit stops the test before it loads a store that was never written.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the store that holds the server's own certificate is what makes the self-signed
        // chain acceptable to the client.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, read back in url(); backlog 0 leaves the queue
        // length to the system.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/devices");
            // getRawQuery keeps the percent-encoding as sent, so the body shows the client's
            // encoding unchanged.
            byte[] body = (exchange.getRequestURI().getRawQuery() + " token="
                    + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This factory applies to every HttpsURLConnection in the JVM until stopServer restores
        // it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    private String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getsWithEncodedQueryAndHeaders() throws Exception {
        // LinkedHashMap keeps model before empty, and the expected query depends on that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("model", "Pixel 7&8");
        params.put("empty", null);

        HttpResponse response = new HttpGetRequest(url("/devices?v=1"), params).addHeader("X-Token", "abc").execute();

        assertEquals(200, response.code);
        // The parameters follow the URL's own v=1 after an &; the space becomes +, & becomes %26,
        // and the null value is sent empty.
        assertEquals("v=1&model=Pixel+7%268&empty= token=abc", response.body);
    }

    @Test
    public void errorStatusEndsInAnException() {
        HttpGetRequest request = new HttpGetRequest(url("/missing"), new LinkedHashMap<>());
        // HttpURLConnection raises FileNotFoundException when the body of a 404 is read, and
        // execute lets it through.
        assertThrows(FileNotFoundException.class, request::execute);
    }
}
