/*
 * Runs the plug-in end to end and exercises it over real loopback TCP connections. Before each
 * test a free port is picked, the plug-in is started on it through ServerLauncher with a temporary
 * plugins folder, and its logger messages are collected into warnings. Each test sends
 * length-prefixed handshake frames from chosen source addresses. A connection counts as dropped
 * when the server closes it within 500 ms. CRC's counters are read through static calls, so one
 * test compares counts against a baseline and the cooldown-sensitive test is ordered first.
 */
package GalroLor;

import GalroLor.EventListeners.HandshakeListener;
import GalroLor.NetworkUtils.CRC;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.ServerLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.*;

// The plug-in started by the stand-in server as its launcher starts it, with real TCP clients
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    @TempDir
    File plugins;
    private JavaPlugin plugin;
    private int port;
    /**
     * A thread-safe list, because the stub listener handles each connection on its own thread, so
     * log records can arrive off the test thread.
     */
    private final List<String> warnings = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose an unused port. The socket is closed again so that the plug-in
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // An empty address makes the stub listen on loopback. The data folder becomes
        // plugins/<name from plugin.yml>, which is where the config check later looks for
        // DDOSDefender/config.yml.
        plugin = ServerLauncher.start("", port, plugins);
        // The handler is added after onEnable, so only messages logged once the plug-in is running
        // are captured.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @AfterEach
    void stop() {
        // Disabling frees the listening port. In the test that disables the plug-in itself, this
        // is a second call.
        plugin.onDisable();
    }

    @Test
    @Order(1) // the first drop of this JVM, so that CRC's alert cooldown is not running
    void dropIsCountedAndAlerted() throws Exception {
        // Protocol 100 makes the handshake invalid, so the drop is counted under the "invalid" key
        // rather than under the client's subnet.
        assertTrue(closed(send("127.0.0.1", handshake(100, "127.0.0.1", port, 1))));
        assertEquals(1, CRC.getTotalCancelled());
        assertEquals(1, CRC.getSubnetCancelled("invalid"));
        // A single drop gets the lowest alert grade, which covers counts up to 30.
        assertEquals(List.of("⚠️ Potentially Malicious Traffic Nullified (1 drops/10s)"), warnings);
    }

    @Test
    void startWritesConfigListensAndStopFreesThePort() throws Exception {
        assertTrue(new File(plugins, "DDOSDefender/config.yml").isFile());
        // A successful connect proves the plug-in is listening; after onDisable the same connect
        // must be refused.
        new Socket("127.0.0.1", port).close();
        plugin.onDisable();
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
    }

    @Test
    void invalidHandshakesAreClosedAndValidOnesKept() throws Exception {
        assertFalse(closed(send("127.0.0.1", handshake(767, "127.0.0.1", port, 1))));
        // Intention 2 is login, by the stub's fromId mapping (1 status, 2 login, 3 transfer).
        assertFalse(closed(send("127.0.0.1", handshake(767, "mc.example.org", port, 2))));
        // The packet ends right after the protocol VarInt, so decoding the host length hits end of
        // input and the connection must be closed.
        assertTrue(closed(send("127.0.0.1", new byte[] {0, 1})));
    }

    @Test
    void fourthStatusPingWithinTwoSecondsIsClosedExceptFromLocalhost() throws Exception {
        // A baseline count, so drops recorded for 127.0.0 by earlier tests don't affect the check
        // below.
        int counted = CRC.getSubnetCancelled("127.0.0");
        // Four status pings in quick succession from subnet 127.0.0: only the fourth goes over the
        // limit.
        assertEquals(1, closedOf("127.0.0.2", 1, 4));
        assertEquals(0, closedOf("127.0.0.1", 1, 4));
        assertEquals(counted + 1, CRC.getSubnetCancelled("127.0.0"));
    }

    @Test
    void secondLoginWithinOneSecondIsClosed() throws Exception {
        assertEquals(0, closedOf("127.0.0.2", 2, 1));
        // A second login from the same subnet inside one second is dropped.
        assertEquals(1, closedOf("127.0.0.2", 2, 1));
        Thread.sleep(1000);
        // After the one-second wait, a transfer-intention handshake from the same subnet is
        // accepted.
        assertEquals(0, closedOf("127.0.0.2", 3, 1));
    }

    @Test
    void idleSubnetsArePruned() throws Exception {
        closedOf("127.0.0.2", 2, 1);
        // Waiting 2.1 s makes the 127.0.0 entry idle before a handshake from a different subnet
        // arrives.
        Thread.sleep(2100);
        closedOf("127.0.1.2", 2, 1);
        Field listener = Main.class.getDeclaredField("handshakeListener");
        listener.setAccessible(true);
        Field cooldowns = HandshakeListener.class.getDeclaredField("loginCooldowns");
        cooldowns.setAccessible(true);
        // Only the fresh subnet key may remain; the idle 127.0.0 entry must have been removed.
        assertEquals(Set.of("127.0.1"), ((Map<?, ?>) cooldowns.get(listener.get(plugin))).keySet());
    }

    /**
     * Opens every client before checking any of them, so all the handshakes reach the server close
     * together inside its time windows. Returns how many of those connections were closed.
     */
    private int closedOf(String from, int intention, int clients) throws IOException {
        Socket[] sockets = new Socket[clients];
        for (int i = 0; i < clients; i++) sockets[i] = send(from, handshake(767, "127.0.0.1", 25565, intention));
        int closed = 0;
        for (Socket socket : sockets) if (closed(socket)) closed++;
        return closed;
    }

    private static byte[] handshake(int protocol, String host, int port, int intention) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0);
        varInt(packet, protocol);
        varInt(packet, host.length());
        packet.writeBytes(host.getBytes());
        // write(int) keeps only the low 8 bits, so this writes the high byte and the next line
        // writes the low byte.
        packet.write(port >> 8);
        packet.write(port);
        varInt(packet, intention);
        return packet.toByteArray();
    }

    private static void varInt(ByteArrayOutputStream out, int value) {
        // Emits 7 bits at a time, low bits first, with 0x80 set while more bits remain. For 767
        // the bytes are 0xFF then 0x05. The unsigned shift makes a negative value end after five
        // bytes.
        for (; (value & ~0x7F) != 0; value >>>= 7) out.write(value & 0x7F | 0x80);
        out.write(value);
    }

    private Socket send(String from, byte[] packet) throws IOException {
        Socket socket = new Socket();
        // Binding the source address lets a test appear to come from another host, and so from
        // another /24 subnet.
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The frame is the packet's VarInt length followed by the packet, which the stub reads as
        // the connection's first frame.
        varInt(frame, packet.length);
        frame.writeBytes(packet);
        socket.getOutputStream().write(frame.toByteArray());
        return socket;
    }

    /**
     * The stub never writes to the client, so read returns -1 only when the server closes the
     * connection. A 500 ms timeout means the connection is still open. The socket is always closed
     * on return.
     */
    private static boolean closed(Socket socket) throws IOException {
        try (socket) {
            socket.setSoTimeout(500);
            return socket.getInputStream().read() < 0;
        } catch (SocketTimeoutException open) {
            return false;
        }
    }
}
