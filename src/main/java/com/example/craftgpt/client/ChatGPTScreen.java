/*
 * A Minecraft client screen where the player types a message, sends it to the server as a
 * "craftgpt" command, and reads the conversation held by ChatGPTConversation in a scrollable log
 * panel above four stacked buttons. Both init and currentLogLayout derive positions from the
 * current screen size with matching arithmetic, so the two must change together. scrollOffset
 * counts wrapped lines back from the newest, so 0 pins the view to the bottom; rendering clamps it
 * each frame. Sharing takes the last assistant reply, strips formatting, and sends it to chat in
 * pieces of at most MAX_CHAT_LEN characters.
 */
package com.example.craftgpt.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ChatGPTScreen extends Screen {
    private static final int PADDING = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int INPUT_HEIGHT = 18;
    private static final int LOG_PADDING = 8;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLL_WHEEL_LINES = 3;
    private static final int BUTTON_SPACING = 4;
    private static final int BUTTON_ROWS = 4;
    /**
     * Raw key codes compared against event.key() in keyPressed.
     */
    private static final int KEY_ENTER = 257;
    private static final int KEY_NUMPAD_ENTER = 335;
    private static final int KEY_PAGE_UP = 266;
    private static final int KEY_PAGE_DOWN = 267;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private EditBox input;
    /**
     * Wrapped lines scrolled up from the newest line; 0 shows the bottom, and larger values show
     * older lines.
     */
    private int scrollOffset = 0;
    /**
     * Caps both the input box and the size of each shared chat chunk.
     */
    private static final int MAX_CHAT_LEN = 256;

    public ChatGPTScreen() {
        super(Component.literal("CraftGPT"));
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The panel is at most 420 wide and keeps a 12 px margin on each side of narrow screens;
        // for example, a width of 300 gives panelWidth 276 and panelLeft 12.
        int panelWidth = Math.min(this.width - 24, 420);
        int panelLeft = centerX - panelWidth / 2;
        int bottom = this.height - PADDING;
        // With four rows this is 4*20 + 3*4 = 92.
        int totalButtonsHeight = BUTTON_HEIGHT * BUTTON_ROWS + BUTTON_SPACING * (BUTTON_ROWS - 1);
        int buttonLeft = panelLeft + PADDING;
        int buttonWidth = panelWidth - PADDING * 2;
        // This gives inputTop = height - 134. currentLogLayout puts logBottom at height - 146, so
        // the log ends 12 px above the input.
        int inputTop = bottom - INPUT_HEIGHT - totalButtonsHeight - PADDING;

        this.input = new EditBox(this.font, panelLeft + PADDING, inputTop, panelWidth - PADDING * 2, INPUT_HEIGHT, Component.literal("Message"));
        this.input.setMaxLength(MAX_CHAT_LEN);
        this.addRenderableWidget(this.input);

        // Each row sits BUTTON_HEIGHT + BUTTON_SPACING below the previous one, so the Exit row
        // ends at height - 20, 8 px above the panel bottom.
        int buttonTop = inputTop + INPUT_HEIGHT + BUTTON_SPACING;
        this.addRenderableWidget(Button.builder(Component.literal("Send message"), btn -> sendMessage())
                .bounds(buttonLeft, buttonTop, buttonWidth, BUTTON_HEIGHT)
                .build());

        int secondRowTop = buttonTop + BUTTON_HEIGHT + BUTTON_SPACING;
        this.addRenderableWidget(Button.builder(Component.literal("Clear window"), btn -> {
            ChatGPTConversation.clear();
            // Jumps back to the newest end; render would clamp a stale offset anyway.
            this.scrollOffset = 0;
        }).bounds(buttonLeft, secondRowTop, buttonWidth, BUTTON_HEIGHT)
          .build());

        int shareTop = secondRowTop + BUTTON_HEIGHT + BUTTON_SPACING;
        this.addRenderableWidget(Button.builder(Component.literal("Share message to server"), btn -> shareMessage())
                .bounds(buttonLeft, shareTop, buttonWidth, BUTTON_HEIGHT)
                .build());

        int exitTop = shareTop + BUTTON_HEIGHT + BUTTON_SPACING;
        this.addRenderableWidget(Button.builder(Component.literal("Exit"), btn -> onClose())
                .bounds(buttonLeft, exitTop, buttonWidth, BUTTON_HEIGHT)
                .build());

        this.setInitialFocus(this.input);
    }

    private void sendMessage() {
        // Without a player there is no connection to send through, so the click does nothing.
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        String message = this.input.getValue().trim();
        if (message.isEmpty()) {
            this.minecraft.gui.getChat().addClientSystemMessage(Component.literal("[CraftGPT] No message to send."));
            return;
        }

        // The entry is recorded locally before the command goes out. The input is then emptied and
        // the view pinned to the bottom so the new entry shows.
        ChatGPTConversation.addUserMessage(message);
        this.minecraft.player.connection.sendCommand("craftgpt " + message);
        this.input.setValue("");
        this.scrollOffset = 0;
    }

    private void shareMessage() {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        String message = ChatGPTConversation.getLastAssistantMessage();
        // ChatGPTConversation decides what counts as shareable; anything rejected only produces a
        // local notice.
        if (!ChatGPTConversation.isShareable(message)) {
            this.minecraft.gui.getChat().addClientSystemMessage(Component.literal("[CraftGPT] Nothing to share."));
            return;
        }

        // Strip § formatting and control characters before sending
        String safe = sanitizeForChat(message);

        // Sanitizing can remove everything, for example a reply made only of § codes and control
        // characters.
        if (safe.isBlank()) {
            this.minecraft.gui.getChat().addClientSystemMessage(Component.literal("[CraftGPT] Nothing to share (sanitized empty)."));
            return;
        }

        // Send in chunks that fit the chat length limit
        for (String chunk : splitForChat(safe, MAX_CHAT_LEN)) {
            // Each chunk goes out as its own chat message, in text order.
            this.minecraft.player.connection.sendChat(chunk);
        }
    }

    /**
     * A null input yields an empty string. CR, LF and tab become spaces before the below-32 filter
     * runs, so "a\nb" gives "a b" rather than "ab". The filter works per UTF-16 char. The ellipsis
     * is expanded last, so one char becomes three and the result can be longer than the input.
     */
    private static String sanitizeForChat(String s) {
        if (s == null) return "";
        // Replace newlines/tabs with spaces
        String out = s.replace("\r", " ").replace("\n", " ").replace("\t", " ");

        // Remove § formatting and control chars
        StringBuilder b = new StringBuilder(out.length());
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c < 32) continue;       // remove control chars
            if (c == 127) continue;     // remove DEL
            if (c == '\u00A7') continue; // remove § formatting
            b.append(c);
        }
        // Replace ellipsis char with normal dots
        return b.toString().replace("…", "...");
    }

    /**
     * Text is cut at the last newline at or before maxLen, then at the last space, and otherwise
     * hard at maxLen, so no chunk exceeds maxLen. Output from sanitizeForChat has no newlines, so
     * the space rule applies there. For example, 300 chars with a space at index 250 and maxLen
     * 256 gives chars 0 to 249, then the rest starting at 251.
     */
    private static List<String> splitForChat(String text, int maxLen) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String t = text.replace("\r", "").trim();
        while (!t.isEmpty()) {
            if (t.length() <= maxLen) {
                out.add(t);
                break;
            }
            int cut = t.lastIndexOf('\n', maxLen);
            if (cut <= 0) cut = t.lastIndexOf(' ', maxLen);
            // Hard cut for a run longer than maxLen with no separator. Because t is trimmed, cut
            // is at least 1 and the loop always advances.
            if (cut <= 0) cut = maxLen;

            String part = t.substring(0, cut).trim();
            if (!part.isEmpty()) out.add(part);
            // Trimming drops the separator the cut landed on.
            t = t.substring(cut).trim();
        }
        return out;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter is consumed here before super, so it never reaches the focused EditBox.
        if (event.key() == KEY_ENTER || event.key() == KEY_NUMPAD_ENTER) {
            sendMessage();
            return true;
        }
        // A positive delta moves toward older lines, so Page Up goes back one visible page.
        if (event.key() == KEY_PAGE_UP) {
            scrollBy(visibleLogLines());
            return true;
        }
        if (event.key() == KEY_PAGE_DOWN) {
            scrollBy(-visibleLogLines());
            return true;
        }
        if (event.key() == KEY_HOME) {
            scrollToTop();
            return true;
        }
        if (event.key() == KEY_END) {
            this.scrollOffset = 0;
            return true;
        }
        // Any other key goes to the base Screen handling and the focused widget.
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        LogLayout layout = currentLogLayout();
        // Only the log rectangle, edges included, scrolls the log; elsewhere the event passes to
        // super.
        if (!layout.contains(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        // Wheel-up is positive and moves to older lines, 3 per notch. A fractional trackpad amount
        // of 0.2 rounds 0.6 to 1.
        scrollBy((int) Math.round(verticalAmount * SCROLL_WHEEL_LINES));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        LogLayout layout = currentLogLayout();
        int centerX = layout.panelLeft() + layout.panelWidth() / 2;
        int panelLeft = layout.panelLeft();
        int panelRight = layout.panelRight();
        int panelTop = PADDING;
        int panelBottom = this.height - PADDING;

        graphics.fill(panelLeft, panelTop, panelRight, panelBottom, 0xAA000000);
        graphics.centeredText(this.font, this.title, centerX, panelTop + 6, 0xFFFFFFFF);

        graphics.fill(layout.logLeft(), layout.logTop(), layout.logRight(), layout.logBottom(), 0xFF1A1A1A);

        // Lines are rebuilt from the conversation every frame, so new replies appear without a
        // refresh. The clamp covers a clear or a resize that shrank the line count.
        List<FormattedCharSequence> lines = buildLines(layout.textWidth());
        int lineHeight = this.font.lineHeight + 2;
        int maxLines = layout.maxVisibleLines(lineHeight);
        this.scrollOffset = clampScroll(this.scrollOffset, lines, maxLines);
        int startIndex = Math.max(0, lines.size() - maxLines - this.scrollOffset);
        int endIndex = Math.min(lines.size(), startIndex + maxLines);

        int y = layout.logTop() + LOG_PADDING;
        for (int i = startIndex; i < endIndex; i++) {
            graphics.text(this.font, lines.get(i), layout.logLeft() + LOG_PADDING, y, 0xFFE0E0E0);
            y += lineHeight;
        }

        renderScrollbar(graphics, layout, lines, maxLines, this.scrollOffset);

        // Called last so the widgets draw over the panel fills.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Each message becomes "role: text" wrapped to maxWidth plus one empty spacer line, so a reply
     * that wraps to 2 lines adds 3 entries.
     */
    private List<FormattedCharSequence> buildLines(int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (ChatGPTConversation.ChatMessage message : ChatGPTConversation.getMessages()) {
            String label = message.roleLabel() + ": ";
            Component full = Component.literal(label + message.messageValue());
            lines.addAll(this.font.split(full, maxWidth));
            lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    /**
     * logTop works out to 32, below the title drawn at panelTop + 6.
     */
    private LogLayout currentLogLayout() {
        int centerX = this.width / 2;
        int panelWidth = Math.min(this.width - 24, 420);
        int panelLeft = centerX - panelWidth / 2;
        int panelRight = panelLeft + panelWidth;
        int panelTop = PADDING;
        int panelBottom = this.height - PADDING;
        int totalButtonsHeight = BUTTON_HEIGHT * BUTTON_ROWS + BUTTON_SPACING * (BUTTON_ROWS - 1);
        int logTop = panelTop + PADDING + 8;
        int logBottom = panelBottom - totalButtonsHeight - INPUT_HEIGHT - PADDING * 2;
        int logLeft = panelLeft + LOG_PADDING;
        int logRight = panelRight - LOG_PADDING;
        return new LogLayout(panelLeft, panelRight, panelWidth, logLeft, logRight, logTop, logBottom);
    }

    private int visibleLogLines() {
        LogLayout layout = currentLogLayout();
        return layout.maxVisibleLines(this.font.lineHeight + 2);
    }

    private void scrollBy(int delta) {
        LogLayout layout = currentLogLayout();
        List<FormattedCharSequence> lines = buildLines(layout.textWidth());
        // The new offset is clamped at once, so it never goes negative or past the oldest page.
        this.scrollOffset = clampScroll(this.scrollOffset + delta, lines, layout.maxVisibleLines(this.font.lineHeight + 2));
    }

    private void scrollToTop() {
        LogLayout layout = currentLogLayout();
        List<FormattedCharSequence> lines = buildLines(layout.textWidth());
        int maxLines = layout.maxVisibleLines(this.font.lineHeight + 2);
        // Setting the offset to maxScroll makes render's startIndex 0.
        this.scrollOffset = Math.max(0, lines.size() - maxLines);
    }

    private static int clampScroll(int value, List<FormattedCharSequence> lines, int maxLines) {
        // With 40 lines and 10 visible, offsets run from 0 to 30.
        int maxScroll = Math.max(0, lines.size() - maxLines);
        return Math.max(0, Math.min(value, maxScroll));
    }

    private static void renderScrollbar(GuiGraphicsExtractor graphics, LogLayout layout, List<FormattedCharSequence> lines, int maxLines, int currentScrollOffset) {
        int maxScroll = Math.max(0, lines.size() - maxLines);
        // No scrollbar is drawn when everything fits.
        if (maxScroll <= 0) {
            return;
        }

        int trackTop = layout.logTop() + 2;
        int trackBottom = layout.logBottom() - 2;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        // The thumb is scaled to the visible fraction with a 12 px minimum; a 100 px track with 10
        // of 40 lines visible gives 25 px.
        int thumbHeight = Math.max(12, trackHeight * maxLines / Math.max(lines.size(), 1));
        // Progress is 1 at offset 0, putting the thumb at the bottom, and 0 at maxScroll. For
        // offset 15 of 30 on a 100 px track, round(75*0.5) = 38 px below trackTop.
        double progress = (double) (maxScroll - Math.max(0, Math.min(maxScroll, currentScrollOffset))) / maxScroll;
        int thumbTop = trackTop + (int) Math.round((trackHeight - thumbHeight) * progress);
        int thumbBottom = Math.min(trackBottom, thumbTop + thumbHeight);
        // The track sits 2 px inside the log's right edge, in the strip that textWidth reserves.
        int trackLeft = layout.logRight() - SCROLLBAR_WIDTH - 2;
        int trackRight = layout.logRight() - 2;

        graphics.fill(trackLeft, trackTop, trackRight, trackBottom, 0x66000000);
        graphics.fill(trackLeft, thumbTop, trackRight, thumbBottom, 0xFF9AA7B4);
    }

    private record LogLayout(int panelLeft, int panelRight, int panelWidth, int logLeft, int logRight, int logTop, int logBottom) {
        private int textWidth() {
            // This is the log width minus the left padding, the scrollbar and a 4 px gap, never
            // below 1. A 420 panel gives 404 - 8 - 4 - 4 = 388.
            return Math.max(1, logRight - logLeft - LOG_PADDING - SCROLLBAR_WIDTH - 4);
        }

        private int maxVisibleLines(int lineHeight) {
            // Division floors and the result is at least 1. On a 480 px tall screen the log is 302
            // px high, and with a line height of 11, (302 - 8) / 11 = 26 lines.
            return Math.max(1, (logBottom - logTop - LOG_PADDING) / lineHeight);
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= logLeft && mouseX <= logRight && mouseY >= logTop && mouseY <= logBottom;
        }
    }
}
