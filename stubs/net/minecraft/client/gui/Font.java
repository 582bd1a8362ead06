// Stand-in for the host (Minecraft client): keeps what the mod sets and reads, renders nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font, 6 pixels a character; split wraps at spaces and line breaks. */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(new FormattedCharSequence(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new FormattedCharSequence(rest));
        }
        return lines;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }
}
