// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDoubleOr(String key, double fallback) {
        // Only a stored double counts; Minecraft also converts other numeric tags.
        return values.get(key) instanceof Double value ? value : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String value ? value : fallback;
    }
}
