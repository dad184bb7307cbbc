package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Where a victim stood when the prank took them, stored by world name so it survives restarts.
 */
record ReturnPoint(String worldName, double x, double y, double z, float yaw, float pitch) {
    static ReturnPoint from(Location location) {
        return new ReturnPoint(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Reads the keys PrankStateStore.writeReturn writes; empty when the section or its world is
     * missing.
     */
    static Optional<ReturnPoint> fromSection(ConfigurationSection section) {
        if (section == null || section.getString("world") == null) {
            return Optional.empty();
        }
        return Optional.of(new ReturnPoint(
            section.getString("world"),
            section.getDouble("x"),
            section.getDouble("y"),
            section.getDouble("z"),
            (float) section.getDouble("yaw"),
            (float) section.getDouble("pitch")
        ));
    }
}
