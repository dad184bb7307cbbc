/*
 * One member's UUID, last known name, role and join time; the UUID and join time are fixed, while
 * the name and role can change.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

public final class PartyMember {
    private final UUID uuid;
    private String name;
    private PartyRole role;
    private final long joinedMillis;

    public PartyMember(UUID uuid, String name, PartyRole role, long joinedMillis) {
        this.uuid = uuid;
        this.name = name == null ? "" : name;
        this.role = role;
        this.joinedMillis = joinedMillis;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void updateName(String name) {
        // Null or blank names are ignored so a known name is never replaced with nothing; the
        // constructor instead turns null into the empty string.
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public PartyRole role() {
        return role;
    }

    public void setRole(PartyRole role) {
        this.role = role;
    }

    public long joinedMillis() {
        return joinedMillis;
    }
}
