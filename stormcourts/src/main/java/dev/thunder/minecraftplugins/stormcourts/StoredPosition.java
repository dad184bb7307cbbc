package dev.thunder.minecraftplugins.stormcourts;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A location kept by world name, so it can be saved and read back while its world is unloaded. */
public record StoredPosition(String world, double x, double y, double z, float yaw, float pitch) {
    public static StoredPosition from(Location location) {
        return new StoredPosition(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** Empty when the world is not loaded. */
    public Optional<Location> toLocation() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? Optional.empty() : Optional.of(new Location(loaded, x, y, z, yaw, pitch));
    }

    public int blockX() {
        return (int) Math.floor(x);
    }

    public int blockY() {
        return (int) Math.floor(y);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }
}
