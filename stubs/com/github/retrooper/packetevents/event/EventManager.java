// Working replacement for PacketEvents' EventManager: calls the registered listeners in order.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PacketListenerAbstract listener) { listeners.add(listener); }

    public void callEvent(PacketReceiveEvent event) {
        // Registration order; PacketEvents orders by priority.
        for (PacketListenerAbstract listener : listeners) listener.onPacketReceive(event);
    }
}
