package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;
import java.util.Optional;

/**
 * What an NPC does when ticked. The declaration order is the GUI and command role cycle.
 */
public enum NpcRole {
    NEUTRAL("Neutral"),
    TRADER("Trader"),
    GUARD("Guard"),
    BODYGUARD("Bodyguard");

    private final String displayName;

    NpcRole(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Reads user input ("guard", " Trader ") and stored names alike; null or unknown text is empty.
     */
    public static Optional<NpcRole> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String normalized = text.trim().toUpperCase(Locale.ROOT);
        for (NpcRole role : values()) {
            if (role.name().equals(normalized)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }
}
