// Working replacement for PacketEvents' PacketListenerPriority.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { HIGHEST }
