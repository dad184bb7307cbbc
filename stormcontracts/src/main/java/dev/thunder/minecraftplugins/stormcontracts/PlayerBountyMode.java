/*
 * The two bounty kinds, kill and capture, each tied to a command key, a display name and the
 * objective type its bounty uses. parse maps user input onto a mode, ignoring case and accepting
 * short aliases, and returns empty for anything else, which lets PlayerBountyRequest treat the
 * mode word as optional.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Locale;
import java.util.Optional;

enum PlayerBountyMode {
    KILL("kill", "Kill bounty", ContractObjectiveType.KILL_PLAYER),
    CAPTURE("capture", "Capture bounty", ContractObjectiveType.CAPTURE_PLAYER);

    private final String key;
    private final String displayName;
    private final ContractObjectiveType objectiveType;

    PlayerBountyMode(final String key, final String displayName, final ContractObjectiveType objectiveType) {
        this.key = key;
        this.displayName = displayName;
        this.objectiveType = objectiveType;
    }

    String key() {
        return key;
    }

    String displayName() {
        return displayName;
    }

    ContractObjectiveType objectiveType() {
        return objectiveType;
    }

    static Optional<PlayerBountyMode> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Trimmed and lowercased with Locale.ROOT, so "KILL", " k " and "Alive" all parse, the
        // last to CAPTURE.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "kill", "k" -> Optional.of(KILL);
            case "capture", "capt", "cap", "alive" -> Optional.of(CAPTURE);
            // Any other word, such as a player name, yields empty.
            default -> Optional.empty();
        };
    }
}
