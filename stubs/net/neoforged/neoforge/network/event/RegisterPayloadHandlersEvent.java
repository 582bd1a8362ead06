// Stand-in for the host (NeoForge): only what the mod calls; events use the real net.neoforged.bus.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public final PayloadRegistrar registrar = new PayloadRegistrar();

    public PayloadRegistrar registrar(String version) {
        return registrar;
    }
}
