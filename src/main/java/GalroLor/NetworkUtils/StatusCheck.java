package GalroLor.NetworkUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class StatusCheck {
    // Returns true if this status request should be cancelled (i.e., exceeds short-burst limit)
    public static boolean check(String subnet, long now, Map<String, Deque<Long>> statusRequests, Map<String, Object> locks, Map<String, Long> lastSeen, long windowMs, int burstLimit) {
        // ArrayDeque is not thread-safe. It is created outside the lock, but every read and write
        // must hold the subnet's lock.
        Deque<Long> deque = statusRequests.computeIfAbsent(subnet, s -> new ArrayDeque<>(8));

        // Grab per-subnet lock (create if missing)
        Object lock = locks.computeIfAbsent(subnet, s -> new Object());

        synchronized (lock) {
            // Each status request counts towards the short burst window
            deque.addLast(now);

            // Update lastSeen on the subnet
            lastSeen.put(subnet, now);

            long cutoff = now - windowMs;

            // Drop timestamps older than the window from the front (deque is ordered oldest->newest),
            // so the deque only holds requests within the window.
            while (!deque.isEmpty() && deque.peekFirst() < cutoff) {
                deque.pollFirst();
            }

            // The current request is counted before comparing, and cancelled requests stay in the
            // deque, so continuous requests remain blocked.
            return deque.size() > burstLimit;
        }
    }
}
