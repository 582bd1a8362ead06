/*
 * Exercises ToolCallHandler, which takes a model reply and, when it is tool-call JSON, returns a
 * JSON result for the calling player. The tests cover a full round trip through the service,
 * ignoring text that is not a tool call, and permission checks by op level and by
 * trusted_players.json. They also cover argument validation, not-found results, structure bearing,
 * single-use confirmation tokens guarding actions, and report listing. Steve joins at op 4 and
 * Alex at level 0.
 */
package com.example.craftgpt.tools;

import static com.example.craftgpt.Harness.await;
import static com.example.craftgpt.Harness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.craftgpt.Harness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ToolCallTest {
    private final Host host = Harness.host();
    /**
     * Alex starts at permission level 0, at x 3.5, z 3.5. The permission test later raises this to
     * 2.
     */
    private final ServerPlayer alex = host.join("Alex", 0, 3.5, 3.5);

    private JsonObject call(ServerPlayer player, String tool, String args) {
        // Builds the reply shape the handler accepts: tool name, an args object and a request id.
        String reply = "{\"tool\":\"" + tool + "\",\"args\":{" + args + "},\"request_id\":\"r1\"}";
        // orElseThrow turns an unhandled reply into a test failure, because these calls must
        // produce a result.
        return JsonParser.parseString(ToolCallHandler.handle(player, host.server, reply).orElseThrow()).getAsJsonObject();
    }

    private String code(ServerPlayer player, String tool, String args) {
        JsonObject out = call(player, tool, args);
        // Reduces a result to "OK" or to its error code.
        return out.get("ok").getAsBoolean() ? "OK" : out.getAsJsonObject("error").get("code").getAsString();
    }

    @Test
    void toolResultReachesThePlayerThroughTheService() {
        // Sets rain directly on the world, so the weather answer relayed to chat must report
        // is_raining=true.
        host.server.overworld().raining = true;
        run(host, "/craftgpt is it raining? query.weather");
        await(host, "[CraftGPT] query.weather: dimension=minecraft:overworld, is_raining=true, is_thundering=false");
    }

    @Test
    void onlyToolCallJsonIsHandledAndUnknownToolsAreRefused() {
        // Plain text, and JSON holding only a tool name, produce no result at all rather than an
        // error.
        assertTrue(ToolCallHandler.handle(alex, host.server, "plain words").isEmpty());
        assertTrue(ToolCallHandler.handle(alex, host.server, "{\"tool\":\"query.weather\"}").isEmpty());
        // A well-formed call to an unknown tool is answered with UNKNOWN_TOOL.
        assertEquals("UNKNOWN_TOOL", code(alex, "query.teleport", ""));
    }

    @Test
    void permissionLevelsAndTrustedPlayers() throws Exception {
        // At level 0 Alex may neither locate another player nor search for structures.
        assertEquals("PERMISSION_DENIED", code(alex, "query.locate_player", "\"player\":\"Steve\""));
        assertEquals("PERMISSION_DENIED", code(alex, "query.nearest_structure", "\"structure\":\"minecraft:village\""));
        // Listing the name in trusted_players.json grants the structure search even at level 0.
        // "ALEX" still matches Alex, so the name match ignores case. The file is deleted in
        // finally so later tests start without it.
        Path trusted = Files.createDirectories(Path.of("/data/config/craftgpt")).resolve("trusted_players.json");
        try {
            Files.writeString(trusted, "[\"ALEX\"]");
            assertEquals("OK", code(alex, "query.nearest_structure", "\"structure\":\"minecraft:village\""));
        } finally {
            Files.delete(trusted);
        }
        // Level 2 allows locating players, but the three actions stay denied at that level.
        alex.opLevel = 2;
        assertEquals("OK", code(alex, "query.locate_player", "\"player\":\"Steve\""));
        for (String tool : new String[] {"action.whitelist_add", "action.whitelist_remove", "action.trigger_backup"}) {
            assertEquals("PERMISSION_DENIED", code(alex, tool, "\"player\":\"Steve\""));
        }
    }

    @Test
    void invalidArgumentsAndNotFound() {
        // "x!" has a character a player name cannot have, and the structure id is missing or
        // malformed.
        assertEquals("INVALID_ARG", code(host.player, "query.locate_player", "\"player\":\"x!\""));
        assertEquals("INVALID_ARG", code(host.player, "query.nearest_structure", ""));
        assertEquals("INVALID_ARG", code(host.player, "query.nearest_structure", "\"structure\":\"Bad Id\""));
        // A one-letter player name is rejected as invalid before any whitelist change.
        assertEquals("INVALID_ARG", code(host.player, "action.whitelist_add", "\"player\":\"a\""));
        // The following are valid but match nothing: no such player, no stronghold, and no
        // mineshaft within maxDistance 200.
        assertEquals("NOT_FOUND", code(host.player, "query.locate_player", "\"player\":\"Nobody\""));
        assertEquals("NOT_FOUND", code(host.player, "query.nearest_structure", "\"structure\":\"minecraft:stronghold\""));
        assertEquals("NOT_FOUND", code(host.player, "query.nearest_structure", "\"structure\":\"minecraft:mineshaft\",\"maxDistance\":200"));
    }

    @Test
    void nearestStructureBearingPointsAtIt() {
        JsonObject result = call(host.player, "query.nearest_structure", "\"structure\":\"minecraft:village\"").getAsJsonObject("result");
        // From Steve's position the nearest village lies to the north-east, 189 blocks away.
        assertEquals("NE", result.get("compass").getAsString());
        assertEquals(189, result.get("distance_blocks").getAsInt());
    }

    @Test
    void actionsNeedTheirSingleUseToken() throws Exception {
        // Calling an action without a token returns CONFIRMATION_REQUIRED together with a token.
        String token = confirmationToken("action.whitelist_add", "\"player\":\"Alex\"");
        // A wrong token is refused in the same way.
        assertEquals("CONFIRMATION_REQUIRED", code(host.player, "action.whitelist_add", "\"player\":\"Alex\",\"confirm_token\":\"CONFIRM-x\""));
        token = confirmationToken("action.whitelist_add", "\"player\":\"Alex\"");
        // The fresh token lets the whitelist add go through.
        assertEquals("OK", code(host.player, "action.whitelist_add", "\"player\":\"Alex\",\"confirm_token\":\"" + token + "\""));
        assertTrue(host.server.getCommands().whitelist.contains("Alex"));
        // The same token used again is refused, so each token works only once.
        assertEquals("CONFIRMATION_REQUIRED", code(host.player, "action.whitelist_add", "\"player\":\"Alex\",\"confirm_token\":\"" + token + "\""));
        token = confirmationToken("action.whitelist_remove", "\"player\":\"Alex\"");
        assertEquals("OK", code(host.player, "action.whitelist_remove", "\"player\":\"Alex\",\"confirm_token\":\"" + token + "\""));
        assertFalse(host.server.getCommands().whitelist.contains("Alex"));
        // The backup takes no arguments besides its token. It writes a marker file recording who
        // asked and triggers exactly one server save.
        token = confirmationToken("action.trigger_backup", "");
        JsonObject backup = call(host.player, "action.trigger_backup", "\"confirm_token\":\"" + token + "\"");
        Path marker = Path.of(backup.getAsJsonObject("result").get("request_marker").getAsString());
        assertTrue(Files.readString(marker).contains("\"requested_by\":\"Steve\""));
        assertEquals(1, host.server.saves);
        // The marker file is deleted so it does not remain on disk after the test.
        Files.delete(marker);
    }

    /**
     * Makes the unconfirmed call, checks that it was refused for confirmation, and returns
     * details.confirmation_token.
     */
    private String confirmationToken(String tool, String args) {
        JsonObject error = call(host.player, tool, args).getAsJsonObject("error");
        assertEquals("CONFIRMATION_REQUIRED", error.get("code").getAsString());
        return error.getAsJsonObject("details").get("confirmation_token").getAsString();
    }

    @Test
    void reportsAreListedNewestFirstUpToTheLimit() throws Exception {
        // Reports are read from /reports, so the test writes its own files there and deletes them
        // afterwards.
        Path dir = Files.createDirectories(Path.of("/reports"));
        Path older = Files.writeString(dir.resolve("log-report-test-old.txt"), "old");
        Path newer = Files.writeString(dir.resolve("log-report-test-new.txt"), "new");
        Path other = Files.writeString(dir.resolve("other-test.txt"), "other");
        try {
            // Future modified times make these two files newer than any existing report, with
            // "new" newest of all.
            Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() + 100_000));
            Files.setLastModifiedTime(newer, FileTime.fromMillis(System.currentTimeMillis() + 200_000));
            // A limit given as the string "1" is accepted and returns only the newest log report.
            JsonObject result = call(host.player, "query.latest_reports", "\"limit\":\"1\"").getAsJsonObject("result");
            assertEquals(1, result.getAsJsonArray("reports").size());
            assertEquals("log-report-test-new.txt", result.getAsJsonArray("reports").get(0).getAsJsonObject().get("name").getAsString());
            result = call(host.player, "query.latest_reports", "\"limit\":50").getAsJsonObject("result");
            // Files not named like log reports, such as other-test.txt, are never listed, even
            // with limit 50.
            result.getAsJsonArray("reports").forEach(r -> assertNotEquals("other-test.txt", r.getAsJsonObject().get("name").getAsString()));
        } finally {
            // The test files are removed even when an assertion fails.
            for (Path path : Stream.of(older, newer, other).toList()) Files.delete(path);
        }
    }
}
