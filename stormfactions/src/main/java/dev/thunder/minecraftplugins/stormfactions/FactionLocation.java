package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public record FactionLocation(String worldName, double x, double y, double z, float yaw, float pitch) {
    public static FactionLocation from(Location location) {
        return new FactionLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * The world is looked up by name each time; null when it is not loaded.
     */
    public Location toLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }
}
