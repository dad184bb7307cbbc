package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Locale;
import java.util.Optional;

/**
 * What an objective counts. Storage writes name(); key() is the lower-case id shown to players.
 */
public enum ContractObjectiveType {
    MINE_BLOCK,
    CRAFT_ITEM,
    COLLECT_ITEM,
    DELIVER_ITEM,
    KILL_ENTITY,
    KILL_PLAYER,
    CAPTURE_PLAYER;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts the name or the key in any case; blank or unknown text gives empty.
     */
    public static Optional<ContractObjectiveType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (ContractObjectiveType type : values()) {
            if (type.name().equals(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
