// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
