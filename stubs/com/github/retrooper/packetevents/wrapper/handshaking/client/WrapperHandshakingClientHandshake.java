// Working replacement for PacketEvents' handshake wrapper: decodes packet id 0,
// VarInt protocol, VarInt-prefixed UTF-8 host, unsigned short port and VarInt next state; throws when it cannot.
package com.github.retrooper.packetevents.wrapper.handshaking.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WrapperHandshakingClientHandshake {
    private final int protocolVersion;
    private final String serverAddress;
    private final int serverPort;
    private final ConnectionIntention intention;

    public WrapperHandshakingClientHandshake(PacketReceiveEvent event) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getFrame()));
        if (readVarInt(in) != 0) throw new IOException("Not a handshake");
        protocolVersion = readVarInt(in);
        int length = readVarInt(in);
        byte[] host = in.readNBytes(length);
        if (host.length != length) throw new EOFException();
        serverAddress = new String(host, StandardCharsets.UTF_8);
        serverPort = in.readUnsignedShort();
        intention = ConnectionIntention.fromId(readVarInt(in));
    }

    public static int readVarInt(DataInput in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if (b >= 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    public int getProtocolVersion() { return protocolVersion; }
    public String getServerAddress() { return serverAddress; }
    public int getServerPort() { return serverPort; }
    public ConnectionIntention getIntention() { return intention; }

    public enum ConnectionIntention {
        STATUS, LOGIN, TRANSFER;

        // Next state ids 1, 2, 3; null for any other
        static ConnectionIntention fromId(int id) {
            return id >= 1 && id <= 3 ? values()[id - 1] : null;
        }
    }
}
