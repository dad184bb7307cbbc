/*
 * Builds hollow rooms in one dedicated scene world and clears them afterwards. createRoom checks
 * the size estimate against the per-session block budget, loads or creates the world and takes the
 * next grid slot from a shared counter. It then fills the box with floor, ceiling, walls, air and
 * four lights, and returns the bounds with an entry point. cleanup later turns every non-air block
 * in those bounds back to air and reports how many it changed.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;

/**
 * Creates and cleans generated prank rooms in the dedicated scene world.
 */
final class TemporaryRoomService {
    private final PrankSettings settings;
    /**
     * Slot counter shared by all rooms; getAndIncrement hands each call a distinct index, and
     * nothing shown here ever lowers it.
     */
    private final AtomicInteger nextRoomIndex = new AtomicInteger();

    TemporaryRoomService(PrankSettings settings) {
        this.settings = settings;
    }

    TemporaryRoom createRoom() {
        return createRoom(new PrankSettings.RoomSettings(settings.sceneWorld().roomRadius(), settings.sceneWorld().roomHeight()));
    }

    TemporaryRoom createRoom(PrankSettings.RoomSettings roomSettings) {
        PrankSettings.SceneWorldSettings scene = settings.sceneWorld();
        int estimatedBlocks = TemporaryRoomLayout.estimatedBlockCount(roomSettings.radius(), roomSettings.height());
        // The budget is checked before the world is loaded or any block is placed, so an oversized
        // request throws without building anything.
        if (estimatedBlocks > settings.safety().maxGeneratedBlocksPerSession()) {
            throw new IllegalStateException("Temporary prank room exceeds configured block budget.");
        }
        World world = ensureWorld();
        int index = nextRoomIndex.getAndIncrement();
        // Slots fill rows of 32 along X before moving along Z: index 33 gives gridX 1 and gridZ 1.
        // Each slot is then scaled by roomSpacing.
        int gridX = index % 32;
        int gridZ = index / 32;
        int centerX = gridX * scene.roomSpacing();
        int centerZ = gridZ * scene.roomSpacing();
        RoomBounds bounds = TemporaryRoomLayout.bounds(
                world.getName(),
                centerX,
                scene.roomY(),
                centerZ,
                roomSettings.radius(),
                roomSettings.height()
        );
        buildRoom(world, bounds);
        // Block-center entry point one above the floor, in the first air layer; the Location
        // carries no yaw or pitch.
        return new TemporaryRoom(bounds, new Location(world, centerX + 0.5, scene.roomY() + 1.0, centerZ + 0.5));
    }

    int cleanup(RoomBounds bounds) {
        World world = Bukkit.getWorld(bounds.worldName());
        // An unloaded scene world leaves the blocks alone and reports zero removed.
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.AIR) {
                        // Passing false skips physics updates, so clearing a block does not make
                        // neighbors react, and lab props and lights are removed the same way.
                        block.setType(Material.AIR, false);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    private World ensureWorld() {
        World world = Bukkit.getWorld(settings.sceneWorld().name());
        if (world == null) {
            // Bukkit.createWorld loads the named world or generates it if it does not exist.
            world = Bukkit.createWorld(new WorldCreator(settings.sceneWorld().name()));
        }
        if (world == null) {
            throw new IllegalStateException("Could not create prank scene world '" + settings.sceneWorld().name() + "'.");
        }
        // Sets the scene world to night (18000 ticks) each time a room is created.
        world.setTime(18_000L);
        return world;
    }

    private void buildRoom(World world, RoomBounds bounds) {
        int baseY = bounds.minY();
        int ceilingY = bounds.maxY();
        PrankSettings.SceneWorldSettings scene = settings.sceneWorld();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    // Floor wins over ceiling and wall, so edge blocks on the bottom layer get the
                    // floor material. Interior cells become air, wiping whatever was there before.
                    boolean floor = y == baseY;
                    boolean ceiling = y == ceilingY;
                    boolean wall = x == bounds.minX()
                            || x == bounds.maxX()
                            || z == bounds.minZ()
                            || z == bounds.maxZ();
                    Material material;
                    if (floor) {
                        material = scene.floorMaterial();
                    } else if (ceiling) {
                        material = scene.ceilingMaterial();
                    } else if (wall) {
                        material = scene.wallMaterial();
                    } else {
                        material = Material.AIR;
                    }
                    world.getBlockAt(x, y, z).setType(material, false);
                }
            }
        }
        // Lights go one block in from each corner, two layers above the floor, after the box is
        // built. With height 1 that layer is the ceiling, so the lights replace ceiling blocks.
        placeLight(world, bounds.minX() + 1, baseY + 2, bounds.minZ() + 1, scene.lightMaterial());
        placeLight(world, bounds.maxX() - 1, baseY + 2, bounds.minZ() + 1, scene.lightMaterial());
        placeLight(world, bounds.minX() + 1, baseY + 2, bounds.maxZ() - 1, scene.lightMaterial());
        placeLight(world, bounds.maxX() - 1, baseY + 2, bounds.maxZ() - 1, scene.lightMaterial());
    }

    private static void placeLight(World world, int x, int y, int z, Material material) {
        world.getBlockAt(x, y, z).setType(material, false);
    }
}
