/*
 * Two bodyguard appearances, with a lenient text parser.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.Locale;

public enum BodyguardAppearance {
    MOB,
    FAKE_PLAYER;

    public static BodyguardAppearance parse(String raw) {
        if (raw == null) {
            return MOB;
        }

        // Input is trimmed, upper-cased in the root locale and has hyphens turned into
        // underscores, so " fake-player " becomes FAKE_PLAYER; null and unrecognised text fall
        // back to MOB.
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("PLAYER") || normalized.equals("NPC") || normalized.equals("NMS_FAKE_PLAYER")) {
            return FAKE_PLAYER;
        }

        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return MOB;
        }
    }
}
