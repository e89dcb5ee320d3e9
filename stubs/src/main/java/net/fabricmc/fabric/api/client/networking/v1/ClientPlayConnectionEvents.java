// Stand-in for Fabric API's ClientPlayConnectionEvents: only DISCONNECT. The stand-in game has no
// network handler, so the handler is typed Object and passed as null.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    public interface Disconnect {
        void onPlayDisconnect(Object handler, class_310 client);
    }
}
