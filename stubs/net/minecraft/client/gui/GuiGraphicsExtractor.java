// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Keeps, as lines of text, each box and text drawn in one frame. */
public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add(String.format("fill %d,%d .. %d,%d #%08X", x1, y1, x2, y2, argb));
    }

    public void horizontalLine(int x1, int x2, int y, int argb) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    public void verticalLine(int x, int y1, int y2, int argb) {
        fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, argb);
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
        drawn.add(String.format("text \"%s\" at %d,%d", text, x - font.width(text) / 2, y));
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        centeredText(font, text.getString(), x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        drawn.add(String.format("text \"%s\" at %d,%d", text, x, y));
    }
}
