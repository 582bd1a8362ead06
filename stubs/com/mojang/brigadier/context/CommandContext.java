// Stand-in for the host (Brigadier).
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /**
     * Brigadier's version also takes a class and checks the value's type.
     */
    public Object getArgument(String name) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument: " + name);
        return value;
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }
}
