// Working replacement for PacketEvents' API: once started it accepts TCP
// connections on the server's address (loopback when empty) and port, hands each connection's first frame
// to the listeners as a handshake, closes a cancelled connection at once and keeps any other open until
// the client closes it. terminate() stops listening.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;
import org.bukkit.Server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final Server server;
    private ServerSocket serverSocket;
    private Thread acceptor;

    public PacketEventsAPI(Server server) {
        this.server = server;
    }

    public void load() {}

    public void init() {
        try {
            InetAddress address = server.getIp().isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(server.getIp());
            // Opens its own listening socket, unlike PacketEvents, which hooks into the
            // connections the server itself accepts.
            serverSocket = new ServerSocket(server.getPort(), 50, address);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        acceptor = new Thread(this::acceptConnections, "PacketEvents");
        acceptor.start();
    }

    public void terminate() {
        try {
            if (serverSocket != null) serverSocket.close();
            if (acceptor != null) acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public EventManager getEventManager() { return eventManager; }

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = serverSocket.accept();
                new Thread(() -> handle(connection)).start();
            }
        } catch (IOException closedByTerminate) {
        }
    }

    private void handle(Socket connection) {
        try (connection) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] frame = in.readNBytes(WrapperHandshakingClientHandshake.readVarInt(in));
            PacketReceiveEvent event = new PacketReceiveEvent(new User((InetSocketAddress) connection.getRemoteSocketAddress()), frame);
            eventManager.callEvent(event);
            if (!event.isCancelled()) in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException | RuntimeException closed) {
        }
    }
}
