// Working replacement for PacketEvents' PacketListenerAbstract; the priority is not used.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    protected PacketListenerAbstract(PacketListenerPriority priority) {}

    public void onPacketReceive(PacketReceiveEvent event) {}
}
