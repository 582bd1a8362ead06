// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
