/*
 * Creates or loads the dedicated office world, keeps it at midnight without weather, and rebuilds
 * a fixed deepslate hall around the origin at the configured base height. The hall has a lobby, an
 * office with a desk and an exit platform. spawnLocation and deathLocation give its two standing
 * points, resolving the world from the cached field or by name. updateSettings swaps the office
 * settings, which take effect on the next call.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;

public final class DeathsOfficeWorld {
    private final DeathsOfficePlugin plugin;
    /**
     * Every method reads this fresh, so a new world name or base Y applies from the next call.
     * Blocks already placed stay where they are.
     */
    private DeathsOfficeSettings.Office settings;
    /**
     * Set by ensureLoadedWorld and null until its first call, so the location helpers fall back to
     * a lookup by name.
     */
    private World world;

    public DeathsOfficeWorld(DeathsOfficePlugin plugin, DeathsOfficeSettings.Office settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public void updateSettings(DeathsOfficeSettings.Office settings) {
        this.settings = settings;
    }

    /**
     * Loads or creates the world, and rebuilds the hall on every call while rebuildOnLoad is set.
     */
    public World ensureWorld() {
        World existing = ensureLoadedWorld();
        if (settings.rebuildOnLoad()) {
            rebuild(existing);
        }
        return existing;
    }

    public World ensureRuntimeWorld() {
        // Checked before ensureLoadedWorld, which would load the world and hide that it was
        // missing. So a runtime call rebuilds only a world it had to load or create itself.
        boolean missing = Bukkit.getWorld(settings.worldName()) == null;
        World target = ensureLoadedWorld();
        if (missing && settings.rebuildOnLoad()) {
            rebuild(target);
        }
        return target;
    }

    public void rebuild() {
        rebuild(ensureLoadedWorld());
    }

    private void rebuild(World target) {
        int baseY = settings.baseY();
        // Clears a 49 by 17 by 61 box (x -24..24, y baseY-2..baseY+14, z -30..30), 50,813 blocks,
        // enclosing the whole shell. The builders then run in this order because the lobby and
        // office floors overwrite parts of the shell floor.
        clear(target, -24, baseY - 2, -30, 24, baseY + 14, 30);
        buildShell(target, baseY);
        buildLobby(target, baseY);
        buildOffice(target, baseY);
        buildExit(target, baseY);
        target.setSpawnLocation(spawnLocation());
    }

    public Location spawnLocation() {
        World target = world == null ? Bukkit.getWorld(settings.worldName()) : world;
        // Lobby point one block above the floor at z 14.5, facing north (yaw 180) toward the desk.
        // The world in it is null while the office world is not loaded.
        return new Location(target, 0.5, settings.baseY() + 1.0, 14.5, 180.0F, 0.0F);
    }

    public Location deathLocation() {
        World target = world == null ? Bukkit.getWorld(settings.worldName()) : world;
        // Office point at z -16.5, just behind the desk row at z -14, facing south (yaw 0) across
        // the desk.
        return new Location(target, 0.5, settings.baseY() + 1.0, -16.5, 0.0F, 0.0F);
    }

    public boolean officeWorld(World candidate) {
        // Exact, case-sensitive comparison with the configured name.
        return candidate != null && candidate.getName().equals(settings.worldName());
    }

    public String worldName() {
        return settings.worldName();
    }

    private World ensureLoadedWorld() {
        World existing = Bukkit.getWorld(settings.worldName());
        if (existing == null) {
            // createWorld loads the world if it already exists on disk; the empty-office generator
            // is used only for chunks it has to generate.
            existing = Bukkit.createWorld(new WorldCreator(settings.worldName())
                    .generator(new EmptyOfficeChunkGenerator(settings.baseY())));
        }
        if (existing == null) {
            throw new IllegalStateException("Could not create Death's Office world '" + settings.worldName() + "'.");
        }
        world = existing;
        // Time and weather are reset on every load, not only when the world is created.
        configureWorld(existing);
        return existing;
    }

    private void configureWorld(World target) {
        // 18,000 ticks is midnight in the day cycle.
        target.setTime(18_000L);
        target.setStorm(false);
        target.setThundering(false);
    }

    private void clear(World target, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    target.getBlockAt(x, y, z).setType(Material.AIR, false);
                }
            }
        }
    }

    /**
     * Lays the floor at baseY and the ceiling at baseY+8 over x -18..18 and z -24..24, with walls
     * on the four edges for y baseY+1..baseY+7. Also places 25 lanterns at baseY+6 on a grid of x
     * -16..16 (step 8) by z -22..22 (step 11).
     */
    private void buildShell(World target, int baseY) {
        for (int x = -18; x <= 18; x++) {
            for (int z = -24; z <= 24; z++) {
                set(target, x, baseY, z, Material.POLISHED_DEEPSLATE);
                set(target, x, baseY + 8, z, Material.DEEPSLATE_TILES);
            }
        }
        for (int y = baseY + 1; y <= baseY + 7; y++) {
            for (int x = -18; x <= 18; x++) {
                set(target, x, y, -24, Material.DEEPSLATE_BRICKS);
                set(target, x, y, 24, Material.DEEPSLATE_BRICKS);
            }
            for (int z = -24; z <= 24; z++) {
                set(target, -18, y, z, Material.DEEPSLATE_BRICKS);
                set(target, 18, y, z, Material.DEEPSLATE_BRICKS);
            }
        }
        for (int x = -16; x <= 16; x += 8) {
            for (int z = -22; z <= 22; z += 11) {
                set(target, x, baseY + 6, z, Material.SOUL_LANTERN);
            }
        }
    }

    private void buildLobby(World target, int baseY) {
        // Replaces the shell floor for z 4..20, and a wall row at z 3 marks the lobby's north
        // edge.
        for (int x = -12; x <= 12; x++) {
            for (int z = 4; z <= 20; z++) {
                set(target, x, baseY, z, Material.POLISHED_BLACKSTONE_BRICKS);
            }
        }
        for (int x = -5; x <= 5; x++) {
            set(target, x, baseY + 1, 3, Material.POLISHED_DEEPSLATE_WALL);
        }
        set(target, -8, baseY + 1, 9, Material.SOUL_LANTERN);
        set(target, 8, baseY + 1, 9, Material.SOUL_LANTERN);
        set(target, -8, baseY + 1, 18, Material.SOUL_LANTERN);
        set(target, 8, baseY + 1, 18, Material.SOUL_LANTERN);
    }

    private void buildOffice(World target, int baseY) {
        // Office floor covers z -22..-4. The desk is an 11-block plank row with slabs on top at z
        // -14 and stairs at each end.
        for (int x = -13; x <= 13; x++) {
            for (int z = -22; z <= -4; z++) {
                set(target, x, baseY, z, Material.BLACKSTONE);
            }
        }
        for (int x = -5; x <= 5; x++) {
            set(target, x, baseY + 1, -14, Material.DARK_OAK_PLANKS);
            set(target, x, baseY + 2, -14, Material.DARK_OAK_SLAB);
        }
        set(target, -6, baseY + 1, -14, Material.DARK_OAK_STAIRS);
        set(target, 6, baseY + 1, -14, Material.DARK_OAK_STAIRS);
        set(target, -3, baseY + 1, -17, Material.LECTERN);
        set(target, 3, baseY + 1, -17, Material.CANDLE);
        set(target, -10, baseY + 1, -10, Material.BOOKSHELF);
        set(target, -10, baseY + 2, -10, Material.BOOKSHELF);
        set(target, 10, baseY + 1, -10, Material.BOOKSHELF);
        set(target, 10, baseY + 2, -10, Material.BOOKSHELF);
    }

    private void buildExit(World target, int baseY) {
        // A raised platform one block above the floor at z 18..22, with two lanterns standing on
        // it at baseY+2.
        for (int x = -5; x <= 5; x++) {
            for (int z = 18; z <= 22; z++) {
                set(target, x, baseY + 1, z, Material.POLISHED_BASALT);
            }
        }
        set(target, -2, baseY + 2, 21, Material.SOUL_LANTERN);
        set(target, 2, baseY + 2, 21, Material.SOUL_LANTERN);
    }

    private void set(World target, int x, int y, int z, Material material) {
        // Passing false for physics means no neighbour updates run while the hall is placed block
        // by block.
        Block block = target.getBlockAt(x, y, z);
        block.setType(material, false);
    }
}
