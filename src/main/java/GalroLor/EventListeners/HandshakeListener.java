package GalroLor.EventListeners;

import GalroLor.NetworkUtils.CRC;
import GalroLor.NetworkUtils.HPV;
import GalroLor.NetworkUtils.StatusCheck;
import GalroLor.NetworkUtils.SubnetUtils;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake;

import java.net.InetSocketAddress;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

/**
 * Drops handshakes that fail HPV validation or per-subnet rate limits. All state is keyed by the
 * string from SubnetUtils.extractSubnet, so every address in one key shares the same limits.
 */
public class HandshakeListener extends PacketListenerAbstract {

    // Per-subnet most recent login cooldown expiry timestamp (ms)
    private final Map<String, Long> loginCooldowns = new ConcurrentHashMap<>();

    // Per-subnet recent status request timestamps (short burst window)
    private final Map<String, Deque<Long>> statusRequests = new ConcurrentHashMap<>();

    // Per-subnet last-seen timestamps (ms)
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    // Per-subnet lock objects to coordinate concurrent status logic
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    // Timing configuration
    private static final long LOGIN_COOLDOWN_MS = 1000L; // 1 second cooldown per subnet

    // Short-window status burst configuration: max allowed STATUS requests within STATUS_WINDOW_SHORT_MS
    private static final long STATUS_WINDOW_SHORT_MS = 2000L; // 2 second window
    /**
     * The limit is exclusive: within one 2 s window the fourth STATUS request is the first one
     * cancelled.
     */
    private static final int STATUS_BURST_LIMIT = 3; // more than 3 requests in window -> block

    // Last time idle subnets were pruned from the maps above (ms)
    private volatile long lastPrune;

    private final Logger logger;

    public HandshakeListener(ExecutorService taskExecutor, Logger logger) {
        super(PacketListenerPriority.HIGHEST);
        // taskExecutor is not stored
        this.logger = logger;
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Only handle handshake packets
        if (event.getPacketType() != PacketType.Handshaking.Client.HANDSHAKE) return;

        processHandshake(event);
    }

    private void processHandshake(PacketReceiveEvent event)
    {
        WrapperHandshakingClientHandshake handshake;

        try
        {
            // A malformed packet makes the wrapper throw. Such drops are counted under the shared
            // "invalid" key, because no subnet has been computed yet.
            handshake = new WrapperHandshakingClientHandshake(event);
        } catch (Exception ex)
        {
            CRC.recordCancellation("invalid");
            event.setCancelled(true);
            return;
        }

        int protocolVersion = handshake.getProtocolVersion();
        String serverAddress = handshake.getServerAddress();
        int serverPort = handshake.getServerPort();
        WrapperHandshakingClientHandshake.ConnectionIntention intention = handshake.getIntention();

        if (!HPV.validate(protocolVersion, serverAddress, serverPort, intention))
        {
            CRC.recordCancellation("invalid");
            event.setCancelled(true);
            return;
        }

        // Compute subnet key for the rate checks
        InetSocketAddress remoteAddress = event.getUser().getAddress();
        // An unresolved address falls back to its host string, and a missing address to "unknown".
        // All such connections share one rate-limit key.
        String ip = (remoteAddress != null && remoteAddress.getAddress() != null)
                ? remoteAddress.getAddress().getHostAddress()
                : (remoteAddress != null ? remoteAddress.getHostString() : "unknown");

        long now = System.currentTimeMillis();

        // Loopback skips every rate limit and the pruning below. Its "localhost" lastSeen entry is
        // only pruned after a later non-local handshake.
        if (isLocalhost(ip))
        {
            lastSeen.put("localhost", now);
            return;
        }

        String subnet = SubnetUtils.extractSubnet(ip);

        // STATUS: allow only a short burst of requests in a small window.
        if (intention == WrapperHandshakingClientHandshake.ConnectionIntention.STATUS) {
            // StatusCheck also writes lastSeen and creates deque and lock entries for the subnet,
            // which is why pruning below clears statusRequests and locks too.
            if (StatusCheck.check(subnet, now, statusRequests, locks, lastSeen, STATUS_WINDOW_SHORT_MS, STATUS_BURST_LIMIT)) {
                CRC.recordCancellation(subnet);
                event.setCancelled(true);
                return;
            }
        } else if (intention == WrapperHandshakingClientHandshake.ConnectionIntention.LOGIN
                || intention == WrapperHandshakingClientHandshake.ConnectionIntention.TRANSFER) {

            // Only an accepted login sets the cooldown; a cancelled one does not extend it.
            // Example: accepted at t=5000 gives until=6000, so a login at 5999 is cancelled and
            // one at 6000 passes.
            Long until = loginCooldowns.get(subnet);
            if (until != null && now < until) {
                CRC.recordCancellation(subnet);
                event.setCancelled(true);
                return;
            }
            // set cooldown window
            loginCooldowns.put(subnet, now + LOGIN_COOLDOWN_MS);
        }

        // update lastSeen
        lastSeen.put(subnet, now);

        // once per status window, forget subnets whose windows and cooldowns have all run out
        if (now - lastPrune > STATUS_WINDOW_SHORT_MS) {
            // lastPrune is written without a lock, so two threads may prune at once. remove(s,
            // seen) succeeds only if the timestamp is unchanged, so a subnet seen again during the
            // pass keeps its state.
            lastPrune = now;
            lastSeen.forEach((s, seen) -> {
                // The 2 s idle threshold is longer than the 1 s login cooldown, so any cooldown
                // dropped here has already expired.
                if (now - seen > STATUS_WINDOW_SHORT_MS && lastSeen.remove(s, seen)) {
                    statusRequests.remove(s);
                    locks.remove(s);
                    loginCooldowns.remove(s);
                }
            });
        }
    }


    private boolean isLocalhost(String ip)
    {
        return "127.0.0.1".equals(ip)
                || "::1".equals(ip)
                || "0:0:0:0:0:0:0:1".equals(ip);
    }
}
