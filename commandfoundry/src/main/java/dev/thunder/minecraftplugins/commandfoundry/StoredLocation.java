/*
 * Copies a Bukkit Location into plain values and keeps the world as a name. toLocation rebuilds a
 * Location only while Bukkit can resolve that name. from stores an empty name when the location
 * has no world, and toLocation treats that the same as an unloaded world.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A location kept by world name, so it can be stored while its world is not loaded.
 */
public record StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {
    public static StoredLocation from(Location location) {
        World world = location.getWorld();
        return new StoredLocation(world == null ? "" : world.getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /**
     * Empty when the world is not loaded.
     */
    public Optional<Location> toLocation() {
        World loaded = world == null || world.isBlank() ? null : Bukkit.getWorld(world);
        return loaded == null ? Optional.empty() : Optional.of(new Location(loaded, x, y, z, yaw, pitch));
    }

    public String compact() {
        // Locale.ROOT keeps a dot as the decimal mark with one digit; x 0.5 prints as 0.5, as in
        // "world 0.5, 65.0, 0.5".
        return String.format(Locale.ROOT, "%s %.1f, %.1f, %.1f", world, x, y, z);
    }

    public boolean sameBlock(Location location) {
        // The stored doubles are floored so negative values land in the right block: x -0.5 floors
        // to -1, which matches getBlockX, whereas a plain cast would give 0.
        return location != null && location.getWorld() != null && location.getWorld().getName().equals(world)
                && location.getBlockX() == (int) Math.floor(x)
                && location.getBlockY() == (int) Math.floor(y)
                && location.getBlockZ() == (int) Math.floor(z);
    }
}
