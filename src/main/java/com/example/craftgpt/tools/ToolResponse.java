/*
 * Builds the JSON envelope that every tool reply uses: an ok flag, the tool id, an optional
 * request_id, then either a result object or an error object with code and message. The static
 * factories are the only way to create an instance, and json is public so the handler can
 * serialize it.
 */
package com.example.craftgpt.tools;

import com.google.gson.JsonObject;

public final class ToolResponse {
    public final JsonObject json;

    private ToolResponse(JsonObject json) {
        this.json = json;
    }

    public static ToolResponse ok(String tool, String requestId, JsonObject result) {
        JsonObject root = base(true, tool, requestId);
        root.add("result", result);
        return new ToolResponse(root);
    }

    public static ToolResponse error(String tool, String requestId, String code, String message) {
        JsonObject root = base(false, tool, requestId);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        root.add("error", error);
        return new ToolResponse(root);
    }

    public static ToolResponse invalidArg(String tool, String requestId, String arg) {
        return error(tool, requestId, "INVALID_ARG", "Missing or invalid argument: " + arg);
    }

    public static ToolResponse permissionDenied(String tool, String requestId) {
        return error(tool, requestId, "PERMISSION_DENIED", "You do not have permission to run this tool.");
    }

    /**
     * Reports ok as false, like an error, but adds details.confirmation_token. The caller must
     * send it back as args.confirm_token to run the planned action.
     */
    public static ToolResponse confirmationRequired(String tool, String requestId, String token, String plannedAction) {
        JsonObject root = base(false, tool, requestId);
        JsonObject error = new JsonObject();
        error.addProperty("code", "CONFIRMATION_REQUIRED");
        error.addProperty("message", "Confirmation is required before this action can run.");
        JsonObject details = new JsonObject();
        details.addProperty("confirmation_token", token);
        details.addProperty("planned_action", plannedAction);
        error.add("details", details);
        root.add("error", error);
        return new ToolResponse(root);
    }

    private static JsonObject base(boolean ok, String tool, String requestId) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", ok);
        root.addProperty("tool", tool);
        // request_id is left out entirely, not written as null or empty, when it is absent or
        // blank.
        if (requestId != null && !requestId.isBlank()) root.addProperty("request_id", requestId);
        return root;
    }
}
