/*
 * Actions that change village reputation, each with a text key and a flag for whether it is
 * positive by default. parse matches input against both the enum name and the key after dropping
 * case, underscores, hyphens and spaces.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

public enum PoliticsAction {
    DEFENSE("defense", true),
    SUPPLY("supply", true),
    QUEST("quest", true),
    REPAIR("repair", true),
    DIPLOMACY("diplomacy", true),
    BOUNTY("bounty", true),
    BLOCK_DAMAGE("block-damage", false),
    VILLAGER_ATTACK("villager-attack", false),
    GOLEM_ATTACK("golem-attack", false),
    THEFT("theft", false),
    ADMIN("admin", true);

    private final String key;
    private final boolean positiveByDefault;

    PoliticsAction(String key, boolean positiveByDefault) {
        this.key = key;
        this.positiveByDefault = positiveByDefault;
    }

    public String key() {
        return key;
    }

    public boolean positiveByDefault() {
        return positiveByDefault;
    }

    public static Optional<PoliticsAction> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = normalize(raw);
        for (PoliticsAction action : values()) {
            // For example, "Block Damage", "block_damage" and "BLOCKDAMAGE" all normalize to
            // "blockdamage" and match BLOCK_DAMAGE.
            if (normalize(action.name()).equals(normalized) || normalize(action.key).equals(normalized)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }

    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }
}
