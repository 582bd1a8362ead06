// Stand-in for the host (Brigadier).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Returns {parsed text, rest of the input}, or null when the input does not fit. */
    String[] take(String input);

    T parse(String text);
}
