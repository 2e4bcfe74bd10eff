/*
 * Keeps the process's VPN profiles in one static map keyed by UUID string, so a profile made here
 * can be found again from a UUID string passed along in an intent extra.
 */
package app.openconnect.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.openconnect.VpnProfile;

/** The VPN profiles of this process, by UUID. */
public class ProfileManager {

    /**
     * LinkedHashMap keeps insertion order, so getProfiles lists profiles oldest first; nothing
     * here removes an entry.
     */
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static synchronized VpnProfile create(String hostName) {
        VpnProfile profile = new VpnProfile(hostName);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
