/*
 * Resolves the memory service URL and API key: for each, a non-blank environment variable wins
 * over the string in the JSON config file, and both come back in a Settings record. A missing,
 * empty or unparsable file is swallowed and read as an empty object. The URL defaults to
 * localhost:8080 and loses trailing slashes; a missing key stays null, which hasApiKey reports and
 * setupMessage explains.
 */
package com.example.craftgpt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class CraftGPTConfig {
    private static final Gson GSON = new Gson();
    private static final Path CONFIG_PATH = Path.of("/data/config/craftgpt/craftgpt.json");
    private static final String DEFAULT_URL = "http://localhost:8080";

    private CraftGPTConfig() {
    }

    public record Settings(Path configPath, String memoryServiceUrl, String apiKey) {
        public boolean hasApiKey() {
            return apiKey != null && !apiKey.isBlank();
        }
    }

    public static Settings load() {
        return load(CONFIG_PATH, System.getenv());
    }

    static Settings load(Path file, Map<String, String> env) {
        JsonObject json = new JsonObject();
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject parsed = GSON.fromJson(reader, JsonObject.class);
            if (parsed != null) json = parsed;
        } catch (Exception ignored) {
            // missing or broken file: defaults
        }
        String url = pick(env.get("CRAFTGPT_MEMORY_SERVICE_URL"), json.get("memory_service_url"));
        String key = pick(env.get("CRAFTGPT_API_KEY"), json.get("api_key"));
        // Every trailing slash is stripped, so a value ending in "//" loses both.
        url = url == null ? DEFAULT_URL : url;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return new Settings(file, url, key);
    }

    public static String setupMessage(Path configPath) {
        return "CraftGPT has no API key set: put \"api_key\" (and \"memory_service_url\" if the service is not at "
                + DEFAULT_URL + ") into " + configPath
                + ", or set CRAFTGPT_API_KEY (and CRAFTGPT_MEMORY_SERVICE_URL).";
    }

    private static String pick(String envValue, JsonElement fileValue) {
        if (envValue != null && !envValue.isBlank()) return envValue.trim();
        // Blank environment values fall through to the file; a file null, object or array gives
        // null, and a number or boolean comes back as its text.
        if (fileValue == null || !fileValue.isJsonPrimitive()) return null;
        String value = fileValue.getAsString().trim();
        return value.isEmpty() ? null : value;
    }
}
