/*
 * Checks how CraftGPTConfig.load combines a JSON file with an environment map into Settings.
 * Values are trimmed and a trailing slash is dropped from the URL. Non-blank environment entries
 * override the file. A missing, malformed or non-object file falls back to the default URL with no
 * key.
 */
package com.example.craftgpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftGPTConfigTest {
    @TempDir
    Path dir;

    @Test
    void readsTrimmedValuesFromFile() throws Exception {
        Path file = write("{\"memory_service_url\":\" http://mem:9000/ \",\"api_key\":\" k1 \"}");
        // A blank CRAFTGPT_API_KEY does not override the file's key.
        CraftGPTConfig.Settings settings = CraftGPTConfig.load(file, Map.of("CRAFTGPT_API_KEY", " "));
        assertEquals(new CraftGPTConfig.Settings(file, "http://mem:9000", "k1"), settings);
    }

    @Test
    void environmentStandsOverFile() throws Exception {
        Path file = write("{\"memory_service_url\":\"http://mem:9000\",\"api_key\":\"k1\"}");
        CraftGPTConfig.Settings settings = CraftGPTConfig.load(file,
                Map.of("CRAFTGPT_MEMORY_SERVICE_URL", "http://env:1/", "CRAFTGPT_API_KEY", "k2"));
        assertEquals(new CraftGPTConfig.Settings(file, "http://env:1", "k2"), settings);
    }

    @Test
    void defaultsWhenFileMissingOrBroken() throws Exception {
        // Three cases: a path that does not exist, unparseable text, and valid JSON that is an
        // array rather than an object.
        for (Path file : new Path[] {dir.resolve("missing.json"), write("{broken"), write("[1]")}) {
            CraftGPTConfig.Settings settings = CraftGPTConfig.load(file, Map.of());
            assertEquals("http://localhost:8080", settings.memoryServiceUrl());
            assertFalse(settings.hasApiKey());
        }
    }

    private Path write(String json) throws Exception {
        // Each call writes a new uniquely named temp file inside the JUnit directory, so the cases
        // do not overwrite one another.
        return Files.writeString(Files.createTempFile(dir, "craftgpt", ".json"), json);
    }
}
