package dev.thunder.minecraftplugins.deathsoffice;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A location kept by world name, so it can be stored and read back before the world loads. */
public record LocationSnapshot(String worldName, double x, double y, double z, float yaw, float pitch) {
    public static LocationSnapshot from(Location location) {
        return new LocationSnapshot(location.getWorld() == null ? "" : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /** Null when the world is not loaded. */
    public Location toLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }
}
