package dev.thunder.minecraftplugins.thunderperms;

import java.util.UUID;

final class ThunderPermsWebSnapshot {
    private ThunderPermsWebSnapshot() {
    }

    /**
     * Blank or invalid text gives the zero id, never null; callers test for it.
     */
    static UUID parseUuid(String value) {
        try {
            return value == null || value.isBlank() ? new UUID(0L, 0L) : UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return new UUID(0L, 0L);
        }
    }
}
