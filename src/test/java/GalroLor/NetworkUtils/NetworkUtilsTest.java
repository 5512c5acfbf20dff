/*
 * Unit tests for the helper classes that check handshake fields, derive subnets, rate-limit status
 * pings over a sliding window and grade drop alerts. The alert test reaches CRC's private cooldown
 * field by reflection so that each threshold can be hit without waiting.
 */
package GalroLor.NetworkUtils;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import static com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake.ConnectionIntention.*;
import static org.junit.jupiter.api.Assertions.*;

class NetworkUtilsTest {
    private final List<String> alerts = new ArrayList<>();

    @Test
    void hpvRejectsEachWrongField() {
        // The host is configured in mixed case: the next lines show hosts are matched without
        // regard to case, and that both the configured port and 25565 are accepted.
        HPV.init("Example.org", 25570, null);
        assertTrue(HPV.validate(757, "example.ORG", 25570, LOGIN));
        assertTrue(HPV.validate(774, "example.org", 25565, TRANSFER));
        assertFalse(HPV.validate(767, "example.org", 25565, null));
        assertFalse(HPV.validate(767, "example.org", 25566, STATUS));
        // Protocols 756 and 775 fall just outside the accepted range of 757 to 774.
        assertFalse(HPV.validate(756, "example.org", 25565, STATUS));
        assertFalse(HPV.validate(775, "example.org", 25565, STATUS));
        assertFalse(HPV.validate(-1, "example.org", 25565, STATUS));
        assertFalse(HPV.validate(1000, "example.org", 25565, STATUS));
        assertFalse(HPV.validate(767, "example.net", 25565, STATUS));
        assertFalse(HPV.validate(767, null, 25565, STATUS));
    }

    @Test
    void subnetIsIpv4LessLastOctetOrWholeIpv6() {
        assertEquals("192.168.1", SubnetUtils.extractSubnet("192.168.1.7"));
        assertEquals("2001:db8::1", SubnetUtils.extractSubnet("2001:db8::1"));
        // An empty address has no subnet and maps to "unknown".
        assertEquals("unknown", SubnetUtils.extractSubnet(""));
    }

    @Test
    void statusWindowSlides() {
        Map<String, Deque<Long>> requests = new HashMap<>();
        Map<String, Long> lastSeen = new HashMap<>();
        // Requests at 0, 100 and 200 fill the limit of 3, so the one at 300 is refused. By 2150
        // the entries at 0 and 100 are more than 2000 ms old, so the window admits the request
        // again.
        for (long now = 0; now < 300; now += 100) assertFalse(check(requests, lastSeen, now));
        assertTrue(check(requests, lastSeen, 300));
        assertFalse(check(requests, lastSeen, 2150));
        assertEquals(2150, lastSeen.get("10.0.0"));
    }

    private static boolean check(Map<String, Deque<Long>> requests, Map<String, Long> lastSeen, long now) {
        // Subnet, time, request history, a new empty map on each call, last-seen times, a 2000 ms
        // window and a limit of 3.
        return StatusCheck.check("10.0.0", now, requests, new HashMap<>(), lastSeen, 2000, 3);
    }

    @Test
    void alertsAreGradedAndHeldForTenSeconds() throws Exception {
        // The anonymous Logger subclass captures warning text instead of printing it.
        CRC.init(new Logger("test", null) {
            @Override public void warning(String msg) { alerts.add(msg); }
        });
        assertEquals("⚠️ Potentially Malicious Traffic Nullified (1 drops/10s)", alertAt(1));
        // A drop right after an alert adds no new alert, because the cooldown is still running.
        CRC.recordCancellation("10.0.0");
        assertEquals(1, alerts.size());
        assertEquals("⚠️ Potentially Malicious Traffic Nullified (30 drops/10s)", alertAt(30));
        // The grades change after 30 and after 90 drops within the 10-second window.
        assertEquals("⚠️ Malicious Traffic Nullified (31 drops/10s)", alertAt(31));
        assertEquals("⚠️ Malicious Traffic Nullified (90 drops/10s)", alertAt(90));
        assertEquals("⚠️ Extremely Malicious Traffic Nullified (91 drops/10s)", alertAt(91));
        assertEquals(91, CRC.getSubnetCancelled("10.0.0"));
    }

    // Records drops up to the n-th, letting the alert cooldown run out before the last
    private String alertAt(int n) throws Exception {
        while (CRC.getTotalCancelled() < n - 1) CRC.recordCancellation("10.0.0");
        // The field is static, so it is set with a null target. Zeroing it makes the cooldown look
        // long expired, so the next drop raises an alert.
        Field lastAlert = CRC.class.getDeclaredField("lastGlobalAlert");
        lastAlert.setAccessible(true);
        lastAlert.setLong(null, 0);
        CRC.recordCancellation("10.0.0");
        return alerts.get(alerts.size() - 1);
    }
}
