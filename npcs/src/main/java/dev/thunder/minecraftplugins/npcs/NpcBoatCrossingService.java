/*
 * Carries NPCs across water by spawning an invulnerable, silent oak boat, seating the NPC's fake
 * player in it, and teleporting the boat one step per call toward a target. The first tryCrossing
 * call scans the straight line to the target for a usable water stretch. Later calls continue the
 * crossing stored for that NPC in the active map. A crossing ends by landing the NPC on nearby
 * standable ground, or it is cancelled when the boat, rider, world or water check fails. tick must
 * run periodically to drop crossings whose NPC is no longer registered, whose boat is invalid, or
 * that have sat untouched for too long.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

final class NpcBoatCrossingService {
    /**
     * tick drops crossings that no successful step has touched within this many milliseconds.
     */
    private static final long STALE_CROSSING_MILLIS = 10_000L;
    /**
     * How far above and below the center height landingAt searches for a standable block.
     */
    private static final int LANDING_SEARCH_VERTICAL_BLOCKS = 3;
    /**
     * Column offsets tried in order by nearestLanding: the center, then the four sides, then the
     * four corners. The first hit is the closest column.
     */
    private static final int[][] LANDING_OFFSETS = {
            {0, 0},
            {1, 0},
            {-1, 0},
            {0, 1},
            {0, -1},
            {1, 1},
            {1, -1},
            {-1, 1},
            {-1, -1}
    };

    private final NPCsPlugin plugin;
    private final NpcService service;
    /**
     * Holds at most one crossing per NPC UUID. Every path that removes an entry also removes its
     * boat.
     */
    private final Map<UUID, ActiveBoatCrossing> active = new HashMap<>();

    NpcBoatCrossingService(NPCsPlugin plugin, NpcService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /**
     * Entries are dropped through the iterator so the map can shrink during the loop. With the
     * 10_000 ms limit, a crossing last touched 10_001 ms ago is removed, and one touched exactly
     * 10_000 ms ago is kept.
     */
    void tick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, ActiveBoatCrossing>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveBoatCrossing> entry = iterator.next();
            ActiveBoatCrossing crossing = entry.getValue();
            if (service.registry().record(entry.getKey()).isEmpty()
                    || invalidBoat(crossing.boat())
                    || now - crossing.lastUsedMillis() > STALE_CROSSING_MILLIS) {
                removeBoat(crossing.boat());
                iterator.remove();
            }
        }
    }

    /**
     * Returns true while the boat advanced or held position this call. When the crossing ends on
     * land, it returns the result of the landing move. It returns false when no crossing applies
     * or the crossing was cancelled.
     */
    boolean tryCrossing(NpcRecord record, Location target, double stepBlocks, double stopDistance, boolean linked) {
        if (record == null || target == null || target.getWorld() == null) {
            return false;
        }
        NpcSettings.TraversalAssist settings = plugin.settings().traversalAssist();
        if (!enabledFor(settings, linked)) {
            // Disabling the feature mid-crossing also removes any boat already in use.
            cancel(record.uuid());
            return false;
        }

        // The route is only checked at boarding; an existing crossing skips the scan and keeps
        // moving.
        ActiveBoatCrossing existing = active.get(record.uuid());
        if (existing != null) {
            return continueCrossing(record, target, stepBlocks, stopDistance, settings, existing);
        }

        Optional<BoatRoute> route = scanRoute(record.location(), target, stopDistance, settings);
        if (route.isEmpty()) {
            return false;
        }

        Optional<Player> fakePlayer = service.fakePlayer(record.uuid());
        if (fakePlayer.isEmpty()) {
            return false;
        }
        // The boat spawns centered in the first water column found along the line to the target.
        Optional<Boat> boat = spawnBoat(route.orElseThrow().boardingLocation(), fakePlayer.orElseThrow());
        if (boat.isEmpty()) {
            return false;
        }
        ActiveBoatCrossing crossing = new ActiveBoatCrossing(boat.orElseThrow(), System.currentTimeMillis());
        active.put(record.uuid(), crossing);
        return continueCrossing(record, target, stepBlocks, stopDistance, settings, crossing);
    }

    void cancel(UUID npcId) {
        ActiveBoatCrossing crossing = active.remove(npcId);
        if (crossing != null) {
            removeBoat(crossing.boat());
        }
    }

    void cancelAll() {
        for (ActiveBoatCrossing crossing : active.values()) {
            removeBoat(crossing.boat());
        }
        active.clear();
    }

    int activeCount() {
        return active.size();
    }

    /**
     * Order matters: first the boat and rider are validated, then a landing is tried when close
     * enough. After that the boat holds inside the stop distance, and otherwise it moves into the
     * next water column or lands at the bank there.
     */
    private boolean continueCrossing(NpcRecord record,
                                     Location target,
                                     double stepBlocks,
                                     double stopDistance,
                                     NpcSettings.TraversalAssist settings,
                                     ActiveBoatCrossing crossing) {
        Boat boat = crossing.boat();
        if (invalidBoat(boat) || !sameWorld(boat.getLocation(), target)) {
            cancel(record.uuid());
            return false;
        }
        Optional<Player> fakePlayer = service.fakePlayer(record.uuid());
        if (fakePlayer.isEmpty() || !ensurePassenger(boat, fakePlayer.orElseThrow())) {
            cancel(record.uuid());
            return false;
        }

        Location current = boat.getLocation();
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A landing is only sought near the target. With stopDistance 2 the reach is 2.5 blocks,
        // and it never falls below 1 block.
        Optional<Location> nearbyLanding = distance <= Math.max(1.0, stopDistance + 0.5)
                ? nearestLanding(current, target)
                : Optional.empty();
        if (nearbyLanding.isPresent()) {
            return disembark(record, boat, nearbyLanding.orElseThrow(), target);
        }
        // Inside the stop distance with no landing, the boat stays put but the NPC position is
        // synced and the crossing kept alive.
        if (distance <= Math.max(0.0, stopDistance) || distance <= 0.001) {
            service.syncBoatLocation(record, faced(current, target));
            crossing.touch();
            return true;
        }

        // The step is the larger of the boat speed and the caller's step (at least 0.05), capped
        // so the boat never passes the stop distance. For example, speed 0.4, stepBlocks 0.2,
        // distance 3 and stopDistance 2.8 give maxStep 0.4 and step min(0.4, 0.2) = 0.2.
        double maxStep = Math.max(settings.boatSpeedBlocks(), Math.max(0.05, stepBlocks));
        double step = Math.min(maxStep, Math.max(0.0, distance - Math.max(0.0, stopDistance)));
        if (step <= 0.001) {
            service.syncBoatLocation(record, faced(current, target));
            crossing.touch();
            return true;
        }
        // Moves along the unit direction toward the target, scaled by the step.
        double nextX = current.getX() + dx / distance * step;
        double nextZ = current.getZ() + dz / distance * step;
        World world = current.getWorld();
        int nextBlockX = (int) Math.floor(nextX);
        int nextBlockZ = (int) Math.floor(nextZ);
        // The water search spans from 4 blocks below the lower of the two heights to 2 above the
        // higher, clamped inside the world limits, as in scanRoute.
        int maxY = Math.min(world.getMaxHeight() - 2, Math.max(current.getBlockY(), target.getBlockY()) + 2);
        int minY = Math.max(world.getMinHeight() + 1, Math.min(current.getBlockY(), target.getBlockY()) - 4);
        Optional<WaterColumn> water = waterColumn(world, nextBlockX, nextBlockZ, minY, maxY);
        if (water.isPresent()) {
            // The boat keeps the fractional X and Z but sits at the surface height of the next
            // water column.
            Location next = water.orElseThrow().boatLocation(nextX, nextZ, yawToward(current, target));
            // The rider steps off for the teleport and boards again afterwards. A refused teleport
            // or boarding ends the crossing instead of leaving the boat in place.
            Player rider = fakePlayer.orElseThrow();
            boat.removePassenger(rider);
            if (!boat.teleport(next) || !ensurePassenger(boat, rider)) {
                cancel(record.uuid());
                return false;
            }
            service.syncBoatLocation(record, next);
            crossing.touch();
            return true;
        }

        // The next column is not boatable water, so a bank is sought around the next position. If
        // none is found, the crossing is cancelled.
        Optional<Location> landing = nearestLanding(new Location(world, nextX, current.getY(), nextZ, yawToward(current, target), 0.0f), target);
        if (landing.isPresent()) {
            return disembark(record, boat, landing.orElseThrow(), target);
        }
        cancel(record.uuid());
        return false;
    }

    /**
     * Walks the straight line from the NPC toward the target one block per step, tallying water
     * columns, depths and the first water step, until the first dry column after water. These
     * tallies feed NpcBoatCrossingRules.shouldUseBoat, and boarding happens at the first water
     * column.
     */
    private Optional<BoatRoute> scanRoute(Location current,
                                          Location target,
                                          double stopDistance,
                                          NpcSettings.TraversalAssist settings) {
        if (!sameWorld(current, target)) {
            return Optional.empty();
        }
        World world = current.getWorld();
        if (world == null || NpcTraversalWorldRules.blockedWorld(settings, world.getName())) {
            return Optional.empty();
        }
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= Math.max(0.0, stopDistance) || distance <= 0.001) {
            return Optional.empty();
        }
        // For example, distance 12.6 and stopDistance 2 give floor(10.6) = 10 steps, capped by
        // boatMaxScanBlocks. A reachable length shorter than the minimum water stretch stops the
        // scan before any blocks are read.
        int scanBlocks = Math.min(settings.boatMaxScanBlocks(), (int) Math.floor(distance - Math.max(0.0, stopDistance)));
        if (scanBlocks < settings.boatMinWaterBlocks()) {
            return Optional.empty();
        }
        double directionX = dx / distance;
        double directionZ = dz / distance;
        int maxY = Math.min(world.getMaxHeight() - 2, Math.max(current.getBlockY(), target.getBlockY()) + 2);
        int minY = Math.max(world.getMinHeight() + 1, Math.min(current.getBlockY(), target.getBlockY()) - 4);
        // Over water, step 0 (the NPC's own column) is scanned too; otherwise scanning starts one
        // block out.
        boolean currentWater = waterColumn(world, current.getBlockX(), current.getBlockZ(), minY, maxY).isPresent();
        int firstWaterStep = -1;
        WaterColumn firstWater = null;
        int waterBlocks = 0;
        int deepWaterBlocks = 0;
        int deepestWaterDepth = 0;
        int lastScannedStep = -1;
        boolean lastScannedColumnWasWater = false;
        Optional<Location> landing = Optional.empty();
        long previousColumn = Long.MIN_VALUE;
        // Consecutive steps can fall in the same column on diagonals. previousColumn skips such
        // repeats so one column is not counted twice.
        for (int step = currentWater ? 0 : 1; step <= scanBlocks; step++) {
            int blockX = (int) Math.floor(current.getX() + directionX * step);
            int blockZ = (int) Math.floor(current.getZ() + directionZ * step);
            long column = columnKey(blockX, blockZ);
            if (column == previousColumn) {
                continue;
            }
            previousColumn = column;
            lastScannedStep = step;
            Optional<WaterColumn> water = waterColumn(world, blockX, blockZ, minY, maxY);
            if (water.isPresent()) {
                if (firstWaterStep < 0) {
                    firstWaterStep = step;
                    firstWater = water.orElseThrow();
                }
                waterBlocks++;
                deepestWaterDepth = Math.max(deepestWaterDepth, water.orElseThrow().depthBlocks());
                if (water.orElseThrow().depthBlocks() >= settings.boatMinWaterDepthBlocks()) {
                    deepWaterBlocks++;
                }
                lastScannedColumnWasWater = true;
                continue;
            }
            lastScannedColumnWasWater = false;
            // Dry columns before any water are skipped. The first dry column after water ends the
            // scan and is checked as a landing spot at the higher of the two heights.
            if (firstWaterStep >= 0) {
                landing = landingAt(world, blockX, blockZ, Math.max(current.getBlockY(), target.getBlockY()), target);
                break;
            }
        }
        if (firstWater == null) {
            return Optional.empty();
        }
        boolean targetInWater = waterColumn(world, target.getBlockX(), target.getBlockZ(), minY, maxY).isPresent();
        // Water still present at the last allowed step counts as open water ahead, alongside a
        // found landing or water at the target.
        boolean openWaterAhead = lastScannedColumnWasWater && lastScannedStep >= scanBlocks;
        boolean allowed = NpcBoatCrossingRules.shouldUseBoat(
                settings.boatCrossingEnabled(), true, false, distance, firstWaterStep, waterBlocks,
                deepWaterBlocks, deepestWaterDepth, settings.boatMinWaterBlocks(),
                settings.boatMinWaterDepthBlocks(), NpcBoatCrossingRules.MAX_BOARDING_DISTANCE_BLOCKS,
                landing.isPresent() || targetInWater || openWaterAhead);
        if (!allowed) {
            return Optional.empty();
        }
        // Boarding location is the center of the first water column, at its surface, facing the
        // target.
        return Optional.of(new BoatRoute(firstWater.boatLocation(firstWater.x() + 0.5, firstWater.z() + 0.5, yawToward(current, target))));
    }

    /**
     * && binds tighter than ||, so linked NPCs need linkedEnabled and standalone NPCs need
     * standaloneEnabled.
     */
    private boolean enabledFor(NpcSettings.TraversalAssist settings, boolean linked) {
        return settings.enabled()
                && settings.boatCrossingEnabled()
                && (linked && settings.linkedEnabled() || !linked && settings.standaloneEnabled());
    }

    /**
     * Any failure after spawning removes the entity, so no riderless boat is left behind.
     * IllegalArgumentException and IllegalStateException are logged and reported as empty.
     */
    private Optional<Boat> spawnBoat(Location location, Player fakePlayer) {
        try {
            Entity entity = location.getWorld().spawnEntity(location, EntityType.OAK_BOAT);
            if (!(entity instanceof Boat boat)) {
                entity.remove();
                return Optional.empty();
            }
            boat.setInvulnerable(true);
            boat.setSilent(true);
            if (!ensurePassenger(boat, fakePlayer)) {
                boat.remove();
                return Optional.empty();
            }
            return Optional.of(boat);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn NPC boat for water crossing.", exception);
            return Optional.empty();
        }
    }

    /**
     * Fails for an invalid or dead rider, or one in another world. A rider sitting in a different
     * vehicle leaves it first, and the result is that of addPassenger.
     */
    private boolean ensurePassenger(Boat boat, Player fakePlayer) {
        if (!fakePlayer.isValid() || fakePlayer.isDead() || !sameWorld(boat.getLocation(), fakePlayer.getLocation())) {
            return false;
        }
        if (boat.getPassengers().contains(fakePlayer)) {
            return true;
        }
        Entity vehicle = fakePlayer.getVehicle();
        if (vehicle != null && !vehicle.equals(boat)) {
            fakePlayer.leaveVehicle();
        }
        return boat.addPassenger(fakePlayer);
    }

    /**
     * The entry and the boat go before the NPC is moved to the landing, facing the target.
     */
    private boolean disembark(NpcRecord record, Boat boat, Location landing, Location target) {
        active.remove(record.uuid());
        removeBoat(boat);
        return service.moveAfterBoatCrossing(record, faced(landing, target));
    }

    private Optional<Location> nearestLanding(Location current, Location target) {
        World world = current.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        int centerY = Math.max(current.getBlockY(), target.getBlockY());
        int baseX = current.getBlockX();
        int baseZ = current.getBlockZ();
        for (int[] offset : LANDING_OFFSETS) {
            Optional<Location> landing = landingAt(world, baseX + offset[0], baseZ + offset[1], centerY, target);
            if (landing.isPresent()) {
                return landing;
            }
        }
        return Optional.empty();
    }

    /**
     * Scans top-down, so the highest standable spot within the vertical range wins. x >> 4 turns
     * block coordinates into chunk coordinates, so no block in an unloaded chunk is read.
     */
    private Optional<Location> landingAt(World world, int x, int z, int centerY, Location target) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return Optional.empty();
        }
        int maxY = Math.min(world.getMaxHeight() - 2, centerY + LANDING_SEARCH_VERTICAL_BLOCKS);
        int minY = Math.max(world.getMinHeight() + 1, centerY - LANDING_SEARCH_VERTICAL_BLOCKS);
        for (int y = maxY; y >= minY; y--) {
            if (canStandAt(world, x, y, z)) {
                return Optional.of(faced(new Location(world, x + 0.5, y, z + 0.5), target));
            }
        }
        return Optional.empty();
    }

    /**
     * The bounds check keeps the block below the feet and the head block inside the world height.
     */
    private boolean canStandAt(World world, int x, int feetY, int z) {
        if (feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }
        return supportsStanding(world.getBlockAt(x, feetY - 1, z))
                && isBodySpace(world.getBlockAt(x, feetY, z))
                && isBodySpace(world.getBlockAt(x, feetY + 1, z));
    }

    private boolean supportsStanding(Block block) {
        return !block.isPassable() && !block.isLiquid();
    }

    private boolean isBodySpace(Block block) {
        return block.isPassable() && !block.isLiquid();
    }

    /**
     * The top-down scan returns the highest water block whose block above is passable and not
     * lava, which is the surface. Depth is then counted down from there.
     */
    private Optional<WaterColumn> waterColumn(World world, int x, int z, int minY, int maxY) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return Optional.empty();
        }
        for (int y = maxY; y >= minY; y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType() == Material.WATER && hasBoatHeadroom(world, x, y, z)) {
                return Optional.of(new WaterColumn(world, x, y, z, waterDepth(world, x, y, z, minY)));
            }
        }
        return Optional.empty();
    }

    private boolean hasBoatHeadroom(World world, int x, int waterY, int z) {
        if (waterY + 1 >= world.getMaxHeight()) {
            return false;
        }
        Block above = world.getBlockAt(x, waterY + 1, z);
        return above.isPassable() && above.getType() != Material.LAVA;
    }

    /**
     * Counts consecutive water blocks downward, stopping at minY. For example, with the surface at
     * 62, water down to 59 and minY 50, the depth is 4.
     */
    private int waterDepth(World world, int x, int waterY, int z, int minY) {
        int depth = 0;
        for (int y = waterY; y >= minY && world.getBlockAt(x, y, z).getType() == Material.WATER; y--) {
            depth++;
        }
        return depth;
    }

    private boolean invalidBoat(Boat boat) {
        return boat == null || !boat.isValid() || boat.isDead();
    }

    /**
     * Passengers are ejected before the boat is removed; already-dead boats are skipped.
     */
    private void removeBoat(Boat boat) {
        if (boat == null || boat.isDead()) {
            return;
        }
        boat.eject();
        boat.remove();
    }

    private Location faced(Location location, Location target) {
        Location faced = location.clone();
        faced.setYaw(yawToward(location, target));
        faced.setPitch(0.0f);
        return faced;
    }

    /**
     * Minecraft yaw 0 faces +Z, and atan2(-x, z) follows that. For example, a target one block
     * toward +X gives atan2(-1, 0) = -90 degrees.
     */
    private float yawToward(Location from, Location to) {
        double x = to.getX() - from.getX();
        double z = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    private boolean sameWorld(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    // Packs a block column's X and Z into a single key.
    private long columnKey(int x, int z) {
        // X fills the high 32 bits and Z the low 32. The mask stops a negative Z from
        // sign-extending over the X bits.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private record BoatRoute(Location boardingLocation) {
    }

    /**
     * surfaceY is the top water block; boats are placed 0.35 above it.
     */
    private record WaterColumn(World world, int x, int surfaceY, int z, int depthBlocks) {
        Location boatLocation(double xPosition, double zPosition, float yaw) {
            return new Location(world, xPosition, surfaceY + 0.35, zPosition, yaw, 0.0f);
        }
    }

    /**
     * The only mutable state is the timestamp. touch refreshes it after each successful step so
     * tick does not treat the crossing as stale.
     */
    private static final class ActiveBoatCrossing {
        private final Boat boat;
        private long lastUsedMillis;

        private ActiveBoatCrossing(Boat boat, long lastUsedMillis) {
            this.boat = boat;
            this.lastUsedMillis = lastUsedMillis;
        }

        private Boat boat() {
            return boat;
        }

        private long lastUsedMillis() {
            return lastUsedMillis;
        }

        private void touch() {
            lastUsedMillis = System.currentTimeMillis();
        }
    }
}
