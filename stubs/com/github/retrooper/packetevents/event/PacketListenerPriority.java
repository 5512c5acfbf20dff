// Working replacement for PacketEvents' PacketListenerPriority (not served by Maven Central).
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { HIGHEST }
