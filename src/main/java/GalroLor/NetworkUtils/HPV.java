package GalroLor.NetworkUtils;

import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake.ConnectionIntention;

import java.util.EnumSet;
import java.util.logging.Logger;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class HPV {

    // Default configured host/port (loaded once during init)
    private static String expectedHostLower;
    private static int expectedPort;
    private static Logger logger;

    // Precomputed allowed intentions and protocol versions for fast validation
    private static final EnumSet<ConnectionIntention> ALLOWED_INTENTIONS =
            EnumSet.of(ConnectionIntention.STATUS, ConnectionIntention.LOGIN, ConnectionIntention.TRANSFER);

    // Lookup table for fast O(1) protocol checks, indexed by protocol id (0..999)
    private static final boolean[] ALLOWED_PROTOCOLS = new boolean[1000];

    // Initialize allowed protocol versions supported by this plugin
    static {
        // Every id must be below 1000. A larger one would throw during static initialisation.
        final int[] protocols = new int[] {774, 773, 772, 771, 770, 769, 768, 767, 766, 765, 764, 763, 762, 761, 760, 759, 758, 757};
        for (int p : protocols) {
            ALLOWED_PROTOCOLS[p] = true;
        }
    }

    // Must be called once at plugin enable to set the configured host/port and logger
    public static void init(String host, int port, Logger log) {
        expectedHostLower = host.toLowerCase();
        expectedPort = port;
        logger = log;
    }

    /**
     * Validate a handshake using provided values.
     */
    public static boolean validate(int protocolVersion, String serverAddress, int serverPort,
                                   ConnectionIntention intention) {
        // Intention check (short-circuit): only allow STATUS, LOGIN, TRANSFER
        if (!ALLOWED_INTENTIONS.contains(intention)) return false;

        // Port check
        if (serverPort != 25565 && serverPort != expectedPort) return false;

        // Bounded protocol check (ensure index within bounds before accessing array)
        if (protocolVersion < 0 || protocolVersion >= ALLOWED_PROTOCOLS.length) return false;
        if (!ALLOWED_PROTOCOLS[protocolVersion]) return false;

        // Host verification: compare against configured hostname only (fast equalsIgnoreCase), any host when none
        return serverAddress != null && (expectedHostLower.isEmpty() || serverAddress.equalsIgnoreCase(expectedHostLower));
    }
}
