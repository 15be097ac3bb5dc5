// Stand-in for the VelneRix website: the plug-in's three upload calls, in memory on loopback, each
// behind the dashboard token printed at start.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Website {
    public final String token = UUID.randomUUID().toString();
    public final Map<String, JsonObject> maps = new ConcurrentHashMap<>();
    private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Website(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        System.out.println("Stand-in website on http://localhost:" + port() + ", dashboard token: " + token);
    }

    public static void main(String[] args) throws IOException { new Website(Integer.parseInt(args[0])); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), answer;
        String[] parts = call.split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 201;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = "Invalid dashboard token.";
            } else if (call.startsWith("PUT /api/assets/")) {
                if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)).equals(parts[3])) throw new IllegalArgumentException("SHA-256 does not match.");
                assets.put(parts[3], body);
                answer = "Stored " + body.length + " bytes.";
            } else if (call.equals("POST /api/maps")) {
                JsonObject map = accepted(body);
                map.addProperty("visibility", "private");
                map.add("panoramas", new JsonArray());
                answer = UUID.randomUUID().toString();
                maps.put(answer, map);
            } else if (call.matches("POST /api/maps/[^/]+/panoramas") && maps.containsKey(parts[3])) {
                JsonArray viewpoints = accepted(body).getAsJsonArray("viewpoints");
                maps.get(parts[3]).getAsJsonArray("panoramas").addAll(viewpoints);
                answer = "Added " + viewpoints.size() + " panoramas.";
            } else {
                status = 404;
                answer = "Not found: " + call;
            }
        } catch (Exception ex) {
            status = 400;
            answer = ex.getMessage();
        }
        System.out.println(call + " -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (exchange) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** The manifest, when its format is velnerix-dataset/v1 and every asset arrived with its size. */
    private JsonObject accepted(byte[] body) {
        JsonObject manifest = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!manifest.get("format").getAsString().equals("velnerix-dataset/v1")) throw new IllegalArgumentException("format must be velnerix-dataset/v1");
        for (JsonElement element : manifest.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            byte[] stored = assets.get(asset.get("sha256").getAsString());
            if (stored == null || stored.length != asset.get("bytes").getAsLong()) throw new IllegalArgumentException(asset.get("path").getAsString() + " was not uploaded");
        }
        return manifest;
    }
}
