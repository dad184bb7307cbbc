package dev.thunder.minecraftplugins.bodyguard;

import java.util.Locale;

/**
 * Which hostile an aggressive guard hunts: the one closest to its owner, or first those already
 * targeting the owner and then the closest.
 */
public enum AggressiveTargetMode {
    CLOSEST_TO_OWNER,
    OWNER_TARGETERS_FIRST;

    /**
     * Never empty: unknown, blank or null text gives CLOSEST_TO_OWNER.
     */
    public static AggressiveTargetMode parse(String text) {
        if (text != null) {
            String normalized = text.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (AggressiveTargetMode mode : values()) {
                if (mode.name().equals(normalized)) {
                    return mode;
                }
            }
        }
        return CLOSEST_TO_OWNER;
    }
}
