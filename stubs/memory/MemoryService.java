// Stand-in for the CraftGPT memory service (HTTP + an LLM), used by the start and the tests.
package memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MemoryService {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern TOOL_ID = Pattern.compile("\\b(?:query|action)\\.[a-z_]+");
    private static final Pattern ARG = Pattern.compile("(?<!\\S)([A-Za-z_]\\w*)=(\\S+)");
    private static final String FOLLOWUP = "The player asked:";
    private static final String RESULT = "The tool returned:";
    private final String apiKey;
    private final HttpServer server;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger requestIds = new AtomicInteger();
    private volatile JsonObject lastPresence;

    private MemoryService(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MemoryService start(int port, String apiKey) {
        try {
            return new MemoryService(port, apiKey);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject lastPresence() {
        return lastPresence;
    }

    public List<JsonObject> events() {
        return events;
    }

    public static void main(String[] args) {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("CRAFTGPT_MEMORY_PORT", "8080");
        String key = args.length > 1 ? args[1] : System.getenv("CRAFTGPT_API_KEY");
        if (key == null || key.isBlank()) {
            System.err.println("memory service: set CRAFTGPT_API_KEY or pass the key as the second argument");
            System.exit(2);
        }
        System.out.println("memory service listening on http://127.0.0.1:" + start(Integer.parseInt(port.trim()), key.trim()).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        JsonObject out = new JsonObject();
        String note = "";
        int status = 200;
        try {
            JsonObject in = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            if (route.startsWith("POST") && (apiKey == null || !apiKey.equals(ex.getRequestHeaders().getFirst("X-CraftGPT-API-Key")))) {
                status = 401;
                out.addProperty("error", "unauthorized");
            } else {
                switch (route) {
                    case "GET /health" -> { }
                    case "POST /chat" -> out.addProperty("reply", reply(in));
                    case "POST /activity/presence" -> lastPresence = in;
                    case "POST /activity/event" -> events.add(in);
                    default -> status = 404;
                }
                if (in != null) note = text(in, "message") + text(in, "event_type");
            }
        } catch (Exception e) {
            status = 400;
            out.addProperty("error", "bad request: " + e.getMessage());
        }
        if (status == 404) out.addProperty("error", "not found");
        if (status == 200 && !out.has("reply")) out.addProperty("ok", true);
        note = note.replaceAll("\\R", " ");
        System.out.println(("memory " + route + " " + status + " " + note.substring(0, Math.min(80, note.length()))).trim());
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String reply(JsonObject in) {
        String message = text(in, "message").trim();
        List<String> history = messages.computeIfAbsent(text(in, "player_uuid"), k -> new CopyOnWriteArrayList<>());
        String earlier = history.stream().filter(m -> !m.startsWith(FOLLOWUP)).reduce((a, b) -> b).orElse(null);
        history.add(message);
        if (message.startsWith(FOLLOWUP) && message.contains(RESULT)) return toolFollowup(message);
        Matcher tool = TOOL_ID.matcher(message);
        if (tool.find()) {
            JsonObject args = new JsonObject();
            for (Matcher arg = ARG.matcher(message); arg.find(); ) args.addProperty(arg.group(1), arg.group(2));
            return String.format("{\"tool\":\"%s\",\"args\":%s,\"request_id\":\"req-%d\"}",
                    tool.group(), GSON.toJson(args), requestIds.incrementAndGet());
        }
        JsonObject context = object(in, "server_context");
        JsonObject player = object(context, "player");
        JsonObject pos = object(player, "pos");
        String name = text(player, "name");
        String reply = (name.isEmpty() ? "You" : name + ", you") + " said: " + message.replaceAll("[.!?]+$", "") + ".";
        if (pos.has("x")) {
            reply += String.format(" You are at %s, %s, %s in %s (biome %s).", text(pos, "x"), text(pos, "y"), text(pos, "z"),
                    text(player, "dimension"), text(object(context, "world"), "biome"));
        }
        return earlier == null ? reply : reply + " Earlier you said: " + earlier.replaceAll("[.!?]+$", "") + ".";
    }

    private static String toolFollowup(String message) {
        int start = message.indexOf(RESULT) + RESULT.length();
        int end = message.indexOf("\n\nReply to the player", start);
        JsonObject result = GSON.fromJson(message.substring(start, end < 0 ? message.length() : end).trim(), JsonObject.class);
        String tool = text(result, "tool");
        if (result.get("ok").getAsBoolean()) {
            List<String> fields = new ArrayList<>();
            flatten("", object(result, "result"), fields);
            return tool + ": " + String.join(", ", fields);
        }
        JsonObject error = object(result, "error");
        JsonObject details = object(error, "details");
        String reply = tool + " failed: " + text(error, "code") + " - " + text(error, "message");
        if (details.has("confirmation_token")) {
            reply += " Planned: " + text(details, "planned_action") + " Confirm with confirm_token=" + text(details, "confirmation_token");
        }
        return reply;
    }

    private static void flatten(String key, JsonElement value, List<String> out) {
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                flatten(key.isEmpty() ? entry.getKey() : key + "." + entry.getKey(), entry.getValue(), out);
            }
        } else if (value.isJsonArray()) {
            List<String> names = new ArrayList<>();
            value.getAsJsonArray().forEach(item -> {
                if (item.isJsonObject() && item.getAsJsonObject().has("name")) names.add(text(item.getAsJsonObject(), "name"));
            });
            out.add(key + "=" + value.getAsJsonArray().size() + (names.isEmpty() ? "" : " (" + String.join(" ", names) + ")"));
        } else {
            out.add(key + "=" + (value.isJsonNull() ? "null" : value.getAsString()));
        }
    }

    private static JsonObject object(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
