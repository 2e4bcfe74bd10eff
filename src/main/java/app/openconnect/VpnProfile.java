/*
 * A named VPN profile whose identity is a random UUID, fixed when the object is made.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {

    public final String name;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
