/*
 * Derives a fixed courtroom layout from a world name and base Y, and can build that courtroom
 * block by block in a Bukkit world. create fixes the public spawn, the holding-room spawn and the
 * holding bounds. The judge seat, juror seats and light positions are recomputed on each call from
 * the same two values. build places floor, ceiling and walls, hollows the interior, carves the
 * holding room, adds benches, then installs lights and sets the world spawn, time and weather. All
 * coordinates are relative to x 0, z 0, and the .5 offsets centre each position in its block.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

public final class CourtWorldLayout {
    private final String worldName;
    private final int baseY;
    private final StoredPosition spawn;
    private final StoredPosition holdingSpawn;
    private final CourtBounds holdingBounds;

    private CourtWorldLayout(String worldName, int baseY, StoredPosition spawn, StoredPosition holdingSpawn, CourtBounds holdingBounds) {
        this.worldName = worldName;
        this.baseY = baseY;
        this.spawn = spawn;
        this.holdingSpawn = holdingSpawn;
        this.holdingBounds = holdingBounds;
    }

    /**
     * Creates the layout for a court world.
     */
    public static CourtWorldLayout create(String worldName, int baseY) {
        // The holding spawn at z -8.5 lies inside the holding bounds, which span x -4..4 and z
        // -12..-5. The public spawn at z 8.5 faces yaw 180, towards the holding room.
        return new CourtWorldLayout(
                worldName,
                baseY,
                new StoredPosition(worldName, 0.5, baseY + 1.0, 8.5, 180.0f, 0.0f),
                new StoredPosition(worldName, 0.5, baseY + 1.0, -8.5, 0.0f, 0.0f),
                new CourtBounds(worldName, -4, baseY, -12, 4, baseY + 4, -5)
        );
    }

    public String worldName() {
        return worldName;
    }

    public int baseY() {
        return baseY;
    }

    public StoredPosition spawn() {
        return spawn;
    }

    public StoredPosition holdingSpawn() {
        return holdingSpawn;
    }

    public StoredPosition judgeSpawn() {
        return new StoredPosition(worldName, 0.5, baseY + 1.0, 5.5, 180.0f, 0.0f);
    }

    /**
     * Returns the jury seat for a zero-based juror index.
     */
    public StoredPosition jurorSpawn(int index) {
        // Negative indexes clamp to 0. Indexes 0–5 sit on the left bench and every higher index on
        // the right, so index 12 and above reuse right-bench seats. Each bench is two rows of
        // three seats. For example, index 4 gives local 4, x -7.5+1 = -6.5 and z 0.5+1.5 = 2.0;
        // index 7 gives local 1, x 6.5 and z 0.5.
        int safeIndex = Math.max(0, index);
        boolean leftBench = safeIndex < 6;
        int local = safeIndex % 6;
        double x = (leftBench ? -7.5 : 5.5) + (local % 3);
        double z = 0.5 + ((local / 3) * 1.5);
        float yaw = leftBench ? -90.0f : 90.0f;
        return new StoredPosition(worldName, x, baseY + 1.0, z, yaw, 0.0f);
    }

    /**
     * Returns all jury seats in juror order.
     */
    public List<StoredPosition> jurorSpawns(int jurorCount) {
        // A zero or negative count yields an empty list, and the result is unmodifiable.
        int count = Math.max(0, jurorCount);
        ArrayList<StoredPosition> spawns = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            spawns.add(jurorSpawn(index));
        }
        return List.copyOf(spawns);
    }

    public CourtBounds holdingBounds() {
        return holdingBounds;
    }

    /**
     * Returns the light positions of the court, including the holding room.
     */
    public List<StoredPosition> lightPositions() {
        List<StoredPosition> positions = new ArrayList<>();
        // All fifteen lights are at baseY+3. The first three, at z -8.5, fall inside the holding
        // room, whose air reaches baseY+3.
        positions.add(new StoredPosition(worldName, 0.5, baseY + 3.0, -8.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, -3.5, baseY + 3.0, -8.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 3.5, baseY + 3.0, -8.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 0.5, baseY + 3.0, 5.5, 0.0f, 0.0f));

        positions.add(new StoredPosition(worldName, -7.5, baseY + 3.0, 1.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, -5.5, baseY + 3.0, 1.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 5.5, baseY + 3.0, 1.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 7.5, baseY + 3.0, 1.5, 0.0f, 0.0f));

        positions.add(new StoredPosition(worldName, 0.5, baseY + 3.0, 0.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 0.5, baseY + 3.0, 8.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 0.5, baseY + 3.0, 12.5, 0.0f, 0.0f));

        positions.add(new StoredPosition(worldName, -10.5, baseY + 3.0, -11.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 10.5, baseY + 3.0, -11.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, -10.5, baseY + 3.0, 10.5, 0.0f, 0.0f));
        positions.add(new StoredPosition(worldName, 10.5, baseY + 3.0, 10.5, 0.0f, 0.0f));
        return List.copyOf(positions);
    }

    /**
     * Builds the court structure in the given world and sets its spawn, time and weather.
     */
    public void build(World world) {
        if (world == null) {
            return;
        }

        // The walls occupy baseY..baseY+4, between a floor at baseY-1 and a ceiling at baseY+5.
        int floor = baseY - 1;
        int ceiling = baseY + 5;

        fill(world, -14, floor, -16, 14, floor, 14, Material.POLISHED_DEEPSLATE);
        fill(world, -14, ceiling, -16, 14, ceiling, 14, Material.DEEPSLATE_BRICKS);
        fill(world, -14, baseY, -16, 14, baseY + 4, -16, Material.DEEPSLATE_BRICKS);
        fill(world, -14, baseY, 14, 14, baseY + 4, 14, Material.DEEPSLATE_BRICKS);
        fill(world, -14, baseY, -16, -14, baseY + 4, 14, Material.DEEPSLATE_BRICKS);
        fill(world, 14, baseY, -16, 14, baseY + 4, 14, Material.DEEPSLATE_BRICKS);
        // This must run after the four wall fills. Clearing the inside leaves a one-block shell
        // spanning x -14..14 and z -16..14.
        fill(world, -13, baseY, -15, 13, baseY + 4, 13, Material.AIR);

        // The holding room is laid as a solid brick block and then hollowed, which leaves its
        // walls.
        fill(world, -5, baseY, -13, 5, baseY + 4, -5, Material.DEEPSLATE_BRICKS);
        // The hollow stops at baseY+3, so the baseY+4 layer stays brick and serves as the holding
        // room's ceiling.
        fill(world, -4, baseY, -12, 4, baseY + 3, -6, Material.AIR);
        // Bars replace the front wall at z -5 only from baseY+1 to baseY+3, leaving brick at the
        // bottom and top rows.
        fill(world, -4, baseY + 1, -5, 4, baseY + 3, -5, Material.IRON_BARS);

        fill(world, -6, baseY, 4, 6, baseY, 6, Material.DARK_OAK_PLANKS);
        fill(world, -2, baseY + 1, 4, 2, baseY + 1, 4, Material.LECTERN);
        // The bench platforms cover the juror seats from jurorSpawn, at x -7.5..-5.5 and 5.5..7.5,
        // z 0.5 and 2.0.
        fill(world, -8, baseY, 0, -5, baseY, 2, Material.OAK_PLANKS);
        fill(world, 5, baseY, 0, 8, baseY, 2, Material.OAK_PLANKS);

        // Lights go in after every fill, so the air fills cannot erase them.
        installLights(world);
        world.setSpawnLocation(new Location(world, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch()));
        world.setTime(6000L);
        world.setStorm(false);
        world.setThundering(false);
    }

    /**
     * Fills an inclusive cuboid with the given material.
     */
    private void fill(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Material material) {
        // The bounds are inclusive on all three axes, and passing false to setType places each
        // block without applying physics.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    world.getBlockAt(x, y, z).setType(material, false);
                }
            }
        }
    }

    /**
     * Places maximum-level light blocks at the light positions.
     */
    private void installLights(World world) {
        for (StoredPosition position : lightPositions()) {
            // Fresh block data is created for each position, and the level is raised to its
            // maximum only when the data is Levelled.
            BlockData light = Material.LIGHT.createBlockData();
            if (light instanceof Levelled levelled) {
                levelled.setLevel(levelled.getMaximumLevel());
            }
            world.getBlockAt(position.blockX(), position.blockY(), position.blockZ()).setBlockData(light, false);
        }
    }
}
