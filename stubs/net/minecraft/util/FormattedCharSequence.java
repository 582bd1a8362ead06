// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");

    /**
     * Gives the text here; Minecraft's FormattedCharSequence is an interface whose lambdas keep
     * Object's toString.
     */
    @Override
    public String toString() {
        return text;
    }
}
