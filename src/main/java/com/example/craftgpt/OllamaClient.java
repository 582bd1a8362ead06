/*
 * Sends JSON requests to a remote service over one shared HTTP/1.1 client and turns the results
 * into chat text or fire-and-forget calls. Each public call first checks the current settings for
 * an API key. Without one, the call completes at once and sends nothing; the chat call returns the
 * setup message instead. A 2xx health check or chat response sets the shared warmed flag, which
 * cuts later chat timeouts from 240 to 25 seconds. Settings load when the class initializes and
 * can be replaced through configureForTests; both fields are volatile, so async callbacks see
 * updates.
 */
package com.example.craftgpt;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public final class OllamaClient {
    private OllamaClient() {}

    // Simple Gson-based client for the CraftGPT memory service.
    // Authenticates with an API key header.

    private static final Gson GSON = new Gson();
    /**
     * All requests reuse this client; its 10-second connect timeout is separate from each
     * request's own timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
      .version(HttpClient.Version.HTTP_1_1)
            .build();
    private static volatile CraftGPTConfig.Settings settings = CraftGPTConfig.load();
    private static volatile boolean warmed = false; // set after first successful request

    public static boolean isConfigured() {
        return settings.hasApiKey();
    }

    public static String setupMessage() {
        return CraftGPTConfig.setupMessage(settings.configPath());
    }

    /**
     * Pings /health with a long 300-second timeout; a non-2xx status or any failure leaves warmed
     * unchanged, and the future still completes normally with null.
     */
    public static CompletableFuture<Void> warmupAsync() {
        if (!settings.hasApiKey()) return CompletableFuture.completedFuture(null);
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(settings.memoryServiceUrl() + "/health"))
            .timeout(Duration.ofSeconds(300))
                .GET()
                .build();
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .thenAccept(resp -> {
                    if (resp.statusCode() >= 200 && resp.statusCode() < 300) warmed = true;
                })
                .exceptionally(ex -> null); // ignore warm errors
    }

    public static CompletableFuture<String> askAsync(String playerUuid, String userMessage) {
        return askAsync(playerUuid, userMessage, null);
    }

    public static CompletableFuture<String> askAsync(String playerUuid, String userMessage, JsonObject serverContext) {
      if (!settings.hasApiKey()) {
        return CompletableFuture.completedFuture(setupMessage());
      }

      JsonObject payload = new JsonObject();
      payload.addProperty("player_uuid", playerUuid);
      payload.addProperty("message", userMessage);
      if (serverContext != null) {
        payload.add("server_context", serverContext);
      }

        // Example: a chat sent before any 2xx response waits up to 240 seconds; once any call has
        // succeeded, it waits 25.
        Duration timeout = warmed ? Duration.ofSeconds(25) : Duration.ofSeconds(240);

      // orElseThrow raises NoSuchElementException on the calling thread, not through the future,
      // if the key is null or blank.
      HttpRequest req = buildJsonRequest("/chat", timeout, GSON.toJson(payload), settings.apiKey())
        .orElseThrow();

      return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
        .thenApply(resp -> {
            if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                warmed = true;
                // A parse exception here skips the remaining steps and is turned into a failure
                // message by the exceptionally stage below.
                JsonObject json = GSON.fromJson(resp.body(), JsonObject.class);
                if (json != null && json.has("reply")) {
                String out = json.get("reply").getAsString();
                // The reply is trimmed, so a whitespace-only reply also gets the fallback text.
                out = out == null ? "" : out.trim();
                return out.isEmpty() ? "...I got nothing. Try rephrasing?" : out;
                }
              return "CraftGPT replied with something weird.";
            }
        // Example: status 500 yields "CraftGPT service returned HTTP 500." and leaves warmed as it
        // was.
        return "CraftGPT service returned HTTP " + resp.statusCode() + ".";
        })
        .exceptionally(ex -> {
                String msg = ex.getMessage();
        // When the exception has no usable message, its simple class name is shown instead, so the
        // text never reads "()".
        if (msg == null || msg.isBlank()) msg = ex.getClass().getSimpleName();
        return "CraftGPT request failed (" + msg + ").";
        });
    }

  /**
   * Uses a short 5-second timeout; the response body, status and errors are all ignored.
   */
  public static CompletableFuture<Void> publishPresenceAsync(JsonObject presencePayload) {
    if (!settings.hasApiKey()) return CompletableFuture.completedFuture(null);
    HttpRequest req = buildJsonRequest("/activity/presence", Duration.ofSeconds(5), GSON.toJson(presencePayload), settings.apiKey())
      .orElseThrow();
    return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
      .thenAccept(resp -> {})
      .exceptionally(ex -> null);
  }

  public static CompletableFuture<Void> publishActivityEventAsync(String eventType, String text, String nodeId, JsonObject details) {
    if (!settings.hasApiKey()) return CompletableFuture.completedFuture(null);
    JsonObject payload = new JsonObject();
    payload.addProperty("event_type", eventType);
    payload.addProperty("text", text);
    payload.addProperty("node_id", nodeId);
    // A null details argument becomes an empty object, so the field is always present in the
    // payload.
    payload.add("details", details == null ? new JsonObject() : details);
    HttpRequest req = buildJsonRequest("/activity/event", Duration.ofSeconds(5), GSON.toJson(payload), settings.apiKey())
      .orElseThrow();
    return HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
      .thenAccept(resp -> {})
      .exceptionally(ex -> null);
  }

    // Overload without player UUID.
    public static CompletableFuture<String> askAsync(String userPrompt) {
        // Uses a constant UUID string, so every call made without a player sends the same
        // player_uuid.
        return askAsync("00000000-0000-0000-0000-000000000000", userPrompt);
    }

  /**
   * Returns empty for a null or blank key. The path is appended directly to memoryServiceUrl, so
   * "/chat" targets base + "/chat", and the key travels in a request header.
   */
  static Optional<HttpRequest> buildJsonRequest(String path, Duration timeout, String body, String apiKey) {
    if (apiKey == null || apiKey.isBlank()) return Optional.empty();
    return Optional.of(HttpRequest.newBuilder()
        .uri(URI.create(settings.memoryServiceUrl() + path))
        .timeout(timeout)
        .header("Content-Type", "application/json")
        .header("X-CraftGPT-API-Key", apiKey)
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build());
  }

  /**
   * Replaces the settings for all later calls on any thread; the warmed flag is not reset.
   */
  static void configureForTests(CraftGPTConfig.Settings nextSettings) {
    settings = nextSettings;
  }

    private static JsonArray buildSessionArray(List<Map<String, String>> session) {
        JsonArray arr = new JsonArray();
        for (Map<String, String> msg : session) {
            String role = msg.getOrDefault("role", "user");
            String content = msg.getOrDefault("content", "");
            JsonObject o = new JsonObject();
            o.addProperty("role", role);
            o.addProperty("content", content);
            arr.add(o);
        }
        return arr;
    }
}
