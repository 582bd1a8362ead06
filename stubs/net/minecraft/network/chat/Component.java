// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network.chat;

public class Component implements FormattedText {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
