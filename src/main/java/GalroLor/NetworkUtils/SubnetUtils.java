package GalroLor.NetworkUtils;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class SubnetUtils {
    // Fast subnet extraction using lastIndexOf instead of split
    public static String extractSubnet(String ip) {
        if (ip == null || ip.isEmpty()) return "unknown";
        int lastDotIndex = ip.lastIndexOf('.');
        if (lastDotIndex <= 0) return ip;
        return ip.substring(0, lastDotIndex);
    }
}
