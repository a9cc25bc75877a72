/*
 * Stand-in for the app's server: answers the three POST calls of app/api/ApiService (Store/Auth,
 * Store/Receive, Store/ChargeLicense) on a loopback port, from a data file of known PINs, each
 * with its Mode, HelpWindow, Requirements and TestsSettings, or the Error that refuses it.
 * Store/ChargeLicense is a licence server and always refuses.
 * Run: java -cp <class path> server.StandInServer [port] [data file]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {

    public static final String DATA_FILE = "stubs/server/pins.json";

    private final HttpServer http;
    private final JsonObject pins;
    private final Map<String, JsonObject> received = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private StandInServer(int port, String dataFile) throws IOException {
        pins = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/Store/Auth", exchange -> answer(exchange, this::auth));
        http.createContext("/Store/Receive", exchange -> answer(exchange, this::receive));
        http.createContext("/Store/ChargeLicense", exchange -> answer(exchange, body -> refusal()));
        http.start();
    }

    public static StandInServer start(int port, String dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * The TestResults stored for a session, or null.
     */
    public JsonObject getReceived(String connectionId) {
        return received.get(connectionId);
    }

    public void stop() {
        http.stop(0);
    }

    private interface Handler {
        JsonObject handle(JsonObject body);
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        JsonObject reply;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            reply = handler.handle(JsonParser.parseReader(in).getAsJsonObject());
        }
        byte[] bytes = reply == null ? new byte[0] : new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject auth(JsonObject body) {
        String pin = string(body, "pin");
        JsonObject entry = pin == null || !pins.has(pin) ? null : pins.getAsJsonObject(pin);
        if (entry == null)
            return null;
        JsonObject reply = new JsonObject();
        if (entry.has("Error")) {
            reply.add("Error", entry.get("Error"));
            return reply;
        }
        JsonObject requirements = entry.getAsJsonObject("Requirements");
        if (requirements != null) {
            JsonObject properties = body.getAsJsonObject("deviceProperties");
            JsonObject device = properties == null ? null : properties.getAsJsonObject("device");
            for (JsonElement property : requirements.getAsJsonArray("Properties")) {
                String value = device == null ? null : string(device, property.getAsString());
                if (value == null || value.isEmpty() || value.equals("unknown") || value.equals("nosimslots")) {
                    reply.add("Requirements", requirements);
                    return reply;
                }
            }
        }
        String connectionId = UUID.randomUUID().toString();
        sessions.put(connectionId, pin);
        reply.addProperty("ConnectionID", connectionId);
        reply.add("Mode", entry.get("Mode"));
        reply.add("HelpWindow", entry.get("HelpWindow"));
        reply.add("TestsSettings", entry.get("TestsSettings"));
        return reply;
    }

    private JsonObject receive(JsonObject body) {
        String connectionId = string(body, "ConnectionID");
        if (connectionId == null || !sessions.containsKey(connectionId))
            return null;
        JsonObject results = body.getAsJsonObject("TestResults");
        received.put(connectionId, results);
        int areas = 0, items = 0;
        for (Map.Entry<String, JsonElement> area : results.entrySet()) {
            areas++;
            for (Map.Entry<String, JsonElement> group : area.getValue().getAsJsonObject().entrySet()) {
                JsonArray groupItems = group.getValue().getAsJsonArray();
                items += groupItems.size();
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Message", "Received " + items + " results in " + areas + " areas");
        return reply;
    }

    private static JsonObject refusal() {
        JsonObject error = new JsonObject();
        error.addProperty("Message", "No licence is available to wipe this device");
        JsonObject reply = new JsonObject();
        reply.add("Error", error);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("Serving " + server.getUrl());
    }
}
