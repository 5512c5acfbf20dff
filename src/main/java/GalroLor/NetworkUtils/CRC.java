package GalroLor.NetworkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Process-wide static drop counters, plus a 10 s sliding window used for rate-limited alerts.
 */
public class CRC {
    private static final AtomicInteger totalCancelled = new AtomicInteger(0);
    private static final Map<String, AtomicInteger> subnetCancelled = new ConcurrentHashMap<>();

    // Recent cancellation timestamps (ms) in insertion order for a short window (10 seconds)
    private static final ConcurrentLinkedDeque<Long> recentCancellations = new ConcurrentLinkedDeque<>();

    // Last time we emitted a global alert (ms)
    private static volatile long lastGlobalAlert = 0;
    private static final long ALERT_COOLDOWN_MS = 10_000L; // avoid spamming more than once per 10s

    private static Logger logger;

    public static void init(Logger log) {
        logger = log;
    }

    // Record a malicious/cancelled connection and evaluate if we should alert
    public static void recordCancellation(String subnet) {
        long now = System.currentTimeMillis();
        totalCancelled.incrementAndGet();
        // Keys include "invalid" as well as subnets, and entries are never removed.
        subnetCancelled.computeIfAbsent(subnet, s -> new AtomicInteger(0)).incrementAndGet();

        // Add timestamp and prune older than 10s
        recentCancellations.addLast(now);
        // Evicts from the head only, so it relies on timestamps being appended in non-decreasing
        // order. An entry exactly 10 000 ms old is kept.
        while (true) {
            Long first = recentCancellations.peekFirst();
            if (first == null) break;
            if (now - first > 10_000) {
                recentCancellations.pollFirst();
            } else break;
        }

        evaluateBurst(now);
    }

    // Evaluate recent burst and alert admin if thresholds are crossed
    private static void evaluateBurst(long now) {
        int burstSize = recentCancellations.size();
        // The cooldown is checked before the thresholds, so drops within 10 s of an alert produce
        // no message. Example: 40 drops in the window report "Malicious" (31–90), and 91 or more
        // report "Extremely".
        if (now - lastGlobalAlert < ALERT_COOLDOWN_MS) return; // cooldown for alerts

        final String message;
        if (burstSize > 90) {
            message = "⚠️ Extremely Malicious Traffic Nullified";
        } else if (burstSize > 30) {
            message = "⚠️ Malicious Traffic Nullified";
        } else if (burstSize > 0) {
            message = "⚠️ Potentially Malicious Traffic Nullified";
        } else return;

        // Written without a lock, so concurrent callers can both pass the cooldown check and both
        // alert.
        lastGlobalAlert = now;
        // Use the provided logger if available, otherwise fall back to a global logger
        alertAdmin(String.format("%s (%d drops/10s)", message, burstSize));
    }

    private static void alertAdmin(String msg) {
        if (logger != null) {
            logger.warning(msg);
        } else {
            // If no logger provided yet, log using a standard named logger
            Logger.getLogger("DDOSDefender").warning(msg);
        }
    }

    // Getters for monitoring
    public static int getTotalCancelled() { return totalCancelled.get(); }
    public static int getSubnetCancelled(String subnet) {
        // An unknown subnet returns 0 without being added to the map.
        return subnetCancelled.getOrDefault(subnet, new AtomicInteger(0)).get();
    }
}
