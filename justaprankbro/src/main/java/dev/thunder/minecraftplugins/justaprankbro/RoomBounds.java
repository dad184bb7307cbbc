package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Inclusive block bounds of a generated prank room.
 */
record RoomBounds(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * Reads the keys PrankStateStore.writeRoom writes; empty when the section is missing.
     */
    static Optional<RoomBounds> fromSection(ConfigurationSection section) {
        if (section == null) {
            return Optional.empty();
        }
        return Optional.of(new RoomBounds(
            section.getString("world"),
            section.getInt("min-x"),
            section.getInt("min-y"),
            section.getInt("min-z"),
            section.getInt("max-x"),
            section.getInt("max-y"),
            section.getInt("max-z")
        ));
    }
}
