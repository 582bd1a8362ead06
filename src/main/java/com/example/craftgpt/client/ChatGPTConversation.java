/*
 * Keeps one static chat log of user and assistant lines, plus a flag that says whether a reply is
 * still pending. addUserMessage starts a request and resets the reply timing. addAssistantMessage
 * adds status lines without repeating them and merges content chunks into the latest assistant
 * entry. tick, called repeatedly, clears the pending flag after 60 s from the request or 900 ms
 * without new content. All of this state is static and shared by every caller, with no locking.
 */
package com.example.craftgpt.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple in-memory conversation storage for the CraftGPT client.
 */
public final class ChatGPTConversation {
    /**
     * Limit measured from the last user message; once it passes, tick stops awaiting even if
     * content never arrived.
     */
    private static final long RESPONSE_TIMEOUT_MS = 60_000L;
    /**
     * Quiet gap after the latest content chunk, after which the reply counts as finished.
     */
    private static final long QUIET_DONE_MS = 900L;
    private static final String THINKING_MESSAGE = "[CraftGPT] Thinking...";
    private static final String STILL_THINKING_MESSAGE = "[CraftGPT] Still thinking... please wait.";

    /**
     * getMessages wraps this same list read-only, so readers see later additions and merges.
     */
    private static final List<ChatMessage> MESSAGES = new ArrayList<>();
    private static boolean awaitingResponse = false;
    private static long requestStartMs = 0L;
    private static long lastAssistantMessageMs = 0L;
    private static boolean sawAssistantContent = false;

    private ChatGPTConversation() {
    }

    public static void addUserMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        MESSAGES.add(new ChatMessage("You", message.trim()));
        awaitingResponse = true;
        requestStartMs = System.currentTimeMillis();
        lastAssistantMessageMs = 0L;
        sawAssistantContent = false;
    }

    public static void addAssistantMessage(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        String trimmed = message.trim();
        long now = System.currentTimeMillis();
        // Any assistant line sets awaiting again, including a status line, even after tick has
        // cleared it.
        awaitingResponse = true;

        // Status lines don't touch the content timestamps, so a run of only "Thinking" lines can
        // end only through the 60 s timeout.
        if (isStatusMessage(trimmed)) {
            int lastIndex = MESSAGES.size() - 1;
            if (lastIndex >= 0) {
                ChatMessage last = MESSAGES.get(lastIndex);
                // An identical status line directly after itself is dropped.
                if ("CraftGPT".equals(last.role()) && trimmed.equals(last.message())) {
                    return;
                }
            }
            MESSAGES.add(new ChatMessage("CraftGPT", trimmed));
            return;
        }

        sawAssistantContent = true;
        lastAssistantMessageMs = now;
        int lastIndex = MESSAGES.size() - 1;
        if (lastIndex >= 0) {
            ChatMessage last = MESSAGES.get(lastIndex);
            // Merge only into a non-status assistant entry; after a user or status line, the chunk
            // starts a new entry.
            if ("CraftGPT".equals(last.role()) && !isStatusMessage(last.message())) {
                String combined = last.message() == null ? "" : last.message();
                // Drops a chunk already at the end, e.g. last "Hi\nthere" plus incoming "there"
                // leaves the entry unchanged.
                if (!combined.isEmpty() && combined.endsWith(trimmed)) {
                    return;
                }
                // Example: "Hello" then "world" becomes "Hello\nworld".
                if (!combined.isEmpty() && !combined.endsWith("\n")) {
                    combined += "\n";
                }
                combined += trimmed;
                MESSAGES.set(lastIndex, new ChatMessage("CraftGPT", combined));
                return;
            }
        }
        MESSAGES.add(new ChatMessage("CraftGPT", trimmed));
    }

    public static void clear() {
        MESSAGES.clear();
        awaitingResponse = false;
        requestStartMs = 0L;
        lastAssistantMessageMs = 0L;
        sawAssistantContent = false;
    }

    public static List<ChatMessage> getMessages() {
        return Collections.unmodifiableList(MESSAGES);
    }

    public static boolean isAwaitingResponse() {
        return awaitingResponse;
    }

    public static void tick() {
        if (!awaitingResponse) {
            return;
        }
        long now = System.currentTimeMillis();
        // requestStartMs is 0 when awaiting was set by an assistant line after clear, and then no
        // timeout applies.
        if (requestStartMs > 0L && now - requestStartMs > RESPONSE_TIMEOUT_MS) {
            awaitingResponse = false;
            return;
        }
        // Example: last chunk at 5000 ms and a tick at 5901 ms ends awaiting; a tick at 5800 ms
        // does not.
        if (sawAssistantContent && lastAssistantMessageMs > 0L && now - lastAssistantMessageMs > QUIET_DONE_MS) {
            awaitingResponse = false;
        }
    }

    public static boolean isStatusMessage(String message) {
        if (message == null) {
            return false;
        }
        String trimmed = message.trim();
        // Exact, case-sensitive match after trimming.
        return THINKING_MESSAGE.equals(trimmed) || STILL_THINKING_MESSAGE.equals(trimmed);
    }

    /**
     * Returns the text of the most recent assistant ("CraftGPT") message, or empty string if none.
     */
    public static String getLastAssistantMessage() {
        // Scans from newest to oldest, so a trailing status line such as "Thinking" is what gets
        // returned.
        for (int i = MESSAGES.size() - 1; i >= 0; i--) {
            ChatMessage message = MESSAGES.get(i);
            if ("CraftGPT".equals(message.role())) {
                return message.message();
            }
        }
        return "";
    }

    public static boolean isShareable(String text) {
        // Whitespace-only text counts as not shareable.
        return text != null && !text.isBlank();
    }

    /** Simple data holder for log lines. */
    public record ChatMessage(String role, String message) {
        /**
         * Null-safe accessors for display; role and message themselves may be null.
         */
        public String roleLabel() {
            return role == null ? "Unknown" : role;
        }

        public String messageValue() {
            return message == null ? "" : message;
        }
    }
}
