/*
 * Runs a timed kidnap prank on one player. Mobs of the session's types ring the victim and target
 * them, then a blackout follows. The victim is then teleported into a warehouse built in a
 * temporary room, where the same types stand passively in a circle while the victim's health is
 * lowered in steps toward one heart. A second blackout ends with the service returning the victim
 * and finishing the session. Every delay goes through schedule, so the task is stored on the
 * session and panic can cancel all pending steps at once.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class KidnapScene implements PrankScene {
    private static final long ROOM_EATING_PAUSE_TICKS = 35L;
    /**
     * Number of health reductions the chew sequence is split into; chewStep interpolates linearly
     * across them.
     */
    private static final int EATING_STEPS = 6;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;

    KidnapScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.AMBUSH);
        spawnAmbush(victim);
        playAmbient(victim, 0, 1.0F, 0.65F);
        victim.getWorld().spawnParticle(
            Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
            victim.getLocation().add(0.0, 1.2, 0.0),
            45,
            1.0,
            0.8,
            1.0,
            0.01
        );
        // The first knockout runs once the configured ambush duration has passed.
        schedule(() -> firstKnockout(victim), settings.kidnap().ambushDurationTicks());
    }

    @Override
    public void panic(String reason) {
        // Cancelling first stops any queued knockout or chew task from running after the service
        // has returned the victim.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void firstKnockout(Player victim) {
        // If the victim went offline, the chain stops here and no later phase is scheduled; the
        // session is marked as waiting for recovery instead of being finished.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FIRST_KNOCKOUT);
        blackout(victim);
        schedule(() -> moveToRoom(victim), settings.kidnap().knockoutDurationTicks());
    }

    private void moveToRoom(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // Clears the ambush mobs recorded so far before the room circle spawns its own.
        service.cleanupSpawnedEntities(session);
        buildWarehouseRoom();
        // The victim lands two blocks above the room's minimum Y, on top of the floor layer placed
        // at baseY + 1. The fall distance is reset right after the teleport.
        victim.teleport(roomFloorLocation(0.0, 0.0));
        victim.setFallDistance(0.0F);
        session.phase(PrankPhase.ROOM_STARE);
        spawnRoomMobCircle(victim);
        playAmbient(victim, 1, 1.0F, 0.55F);
        victim.getWorld().spawnParticle(
            Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
            victim.getLocation().add(0.0, 1.0, 0.0),
            70,
            0.8,
            0.5,
            0.8,
            0.01
        );
        // Eating lasts at least 80 ticks even if the stare setting is shorter. A stare of 60 gives
        // 80. A stare of 200 gives 200, and the final knockout then comes at 200 + 35 = 235 ticks.
        long eatingDurationTicks = Math.max(80L, settings.kidnap().stareDurationTicks());
        chewDownToHalfHeart(victim, eatingDurationTicks);
        schedule(() -> finalKnockout(victim), eatingDurationTicks + ROOM_EATING_PAUSE_TICKS);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        blackout(victim);
        schedule(() -> service.returnAndFinish(session, "completed"), settings.kidnap().returnDelayTicks());
    }

    private void spawnAmbush(Player victim) {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }

        List<EntityType> mobTypes = session.mobTypes();
        for (int index = 0; index < mobTypes.size(); index++) {
            // Spreads mobs evenly around the circle; with four types the angles are 0, π/2, π and
            // 3π/2.
            double angle = (Math.PI * 2.0 * index) / Math.max(1, mobTypes.size());
            // The radius is capped at 2 blocks whatever the setting, so a configured 5 still
            // places mobs 2 blocks out.
            double radius = Math.min(2.0, settings.kidnap().ambushRadius());
            Location location = origin.clone().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            // Keeps the spawn height at the victim's Y, but never lower than one block above the
            // world's minimum height.
            location.setY(Math.max(world.getMinHeight() + 1.0, origin.getY()));
            spawnMob(world, location, mobTypes.get(index), victim, true);
        }
    }

    /**
     * Spawns non-aggressive mobs on a circle of roomMobRadius, each facing the room centre. It
     * then turns off their awareness and clears their target so they stand still instead of
     * attacking.
     */
    private void spawnRoomMobCircle(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        List<EntityType> mobTypes = session.mobTypes();
        for (int index = 0; index < mobTypes.size(); index++) {
            double angle = (Math.PI * 2.0 * index) / Math.max(1, mobTypes.size());
            double radius = settings.kidnap().roomMobRadius();
            Location location = roomFloorLocation(Math.cos(angle) * radius, Math.sin(angle) * radius);
            // Sets the yaw on the spawn location itself, so the mob appears already facing the
            // centre.
            face(location, roomFloorLocation(0.0, 0.0));
            LivingEntity entity = spawnMob(world, location, mobTypes.get(index), victim, false);
            if (entity instanceof Mob mob) {
                mob.setAware(false);
                mob.setTarget(null);
            }
        }
    }

    /**
     * All blocks are placed relative to the room centre column, with the floor at baseY + 1. Order
     * matters, because later writes overwrite earlier ones at the same block.
     */
    private void buildWarehouseRoom() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Cross-shaped walkway through the room centre
        for (int x = centerX - 7; x <= centerX + 7; x++) {
            for (int z = centerZ - 7; z <= centerZ + 7; z++) {
                // For example, (centre + 4, centre) is part of the walkway, but (centre + 4,
                // centre + 4) is not.
                if (Math.abs(x - centerX) <= 1 || Math.abs(z - centerZ) <= 1) {
                    SceneSupport.set(world, x, baseY + 1, z, Material.GRAY_CONCRETE);
                }
            }
        }

        // Steps by 10, so only offsets -5 and +5 are used. This gives four 2×2 pillars, four
        // blocks tall, on the diagonals.
        for (int offsetX = -5; offsetX <= 5; offsetX += 10) {
            for (int offsetZ = -5; offsetZ <= 5; offsetZ += 10) {
                SceneSupport.fill(
                    world,
                    centerX + offsetX,
                    baseY + 1,
                    centerZ + offsetZ,
                    centerX + offsetX + 1,
                    baseY + 4,
                    centerZ + offsetZ + 1,
                    Material.POLISHED_BLACKSTONE
                );
            }
        }

        // Direction signs point each L-shaped fence's arms inward from its corner of the 15×15
        // area.
        buildHoldingCorner(world, baseY, centerX - 7, centerZ - 7, 1, 1);
        buildHoldingCorner(world, baseY, centerX + 7, centerZ - 7, -1, 1);
        buildHoldingCorner(world, baseY, centerX - 7, centerZ + 7, 1, -1);
        buildHoldingCorner(world, baseY, centerX + 7, centerZ + 7, -1, -1);

        // Lamps sit at x offsets -6, -3, 0, 3 and 6, one block below the ceiling, in rows at z -6
        // and +6.
        for (int x = centerX - 6; x <= centerX + 6; x += 3) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 6, Material.REDSTONE_LAMP);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 6, Material.REDSTONE_LAMP);
        }

        // This runs after the walkway, so the 5×5 red patch replaces grey concrete under the
        // victim's landing spot.
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                SceneSupport.set(world, x, baseY + 1, z, Material.RED_CONCRETE);
            }
        }

        SceneSupport.set(world, centerX - 6, baseY + 1, centerZ, Material.BARREL);
        SceneSupport.set(world, centerX - 5, baseY + 1, centerZ, Material.CHEST);
        SceneSupport.set(world, centerX + 5, baseY + 1, centerZ, Material.BARREL);
        SceneSupport.set(world, centerX + 6, baseY + 1, centerZ, Material.CHEST);
        // Bars at z ±8, three wide and three tall, close the ends of the walkway one block outside
        // its 15-block span.
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 8, centerX + 1, baseY + 3, centerZ - 8, Material.IRON_BARS);
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ + 8, centerX + 1, baseY + 3, centerZ + 8, Material.IRON_BARS);
    }

    /**
     * Steps 0 to 3 give each arm four blocks and three layers of height; both arms set the corner
     * block itself.
     */
    private static void buildHoldingCorner(World world, int baseY, int cornerX, int cornerZ, int xDirection, int zDirection) {
        for (int step = 0; step < 4; step++) {
            for (int y = baseY + 1; y <= baseY + 3; y++) {
                SceneSupport.set(world, cornerX + step * xDirection, y, cornerZ, Material.IRON_BARS);
                SceneSupport.set(world, cornerX, y, cornerZ + step * zDirection, Material.IRON_BARS);
            }
        }
    }

    /**
     * Tags each mob with the session and victim ids, plus the scoreboard tag, and makes it glow
     * and non-persistent. Its UUID is recorded in the session for later cleanup. A non-living type
     * is removed and throws, which aborts the caller's loop partway. Only aggressive spawns get
     * the victim as target.
     */
    private LivingEntity spawnMob(World world, Location location, EntityType type, Player victim, boolean aggressive) {
        Entity entity = world.spawnEntity(location, type);
        if (!(entity instanceof LivingEntity living)) {
            entity.remove();
            throw new IllegalStateException("Configured Kidnap type is not living: " + type.name());
        }

        living.getPersistentDataContainer().set(service.sessionKey(), PersistentDataType.STRING, session.id().toString());
        living.getPersistentDataContainer().set(service.victimKey(), PersistentDataType.STRING, victim.getUniqueId().toString());
        living.addScoreboardTag("justaprankbro");
        living.setCustomNameVisible(false);
        living.setGlowing(true);
        living.setPersistent(false);
        living.setRemoveWhenFarAway(false);
        if (living instanceof Mob mob && aggressive) {
            mob.setTarget(victim);
        }
        session.spawnedEntityIds().add(living.getUniqueId());
        return living;
    }

    /**
     * Step k runs at durationTicks * k / 6 with integer division. For 80 ticks that is 13, 26, 40,
     * 53, 66 and 80.
     */
    private void chewDownToHalfHeart(Player victim, long durationTicks) {
        // Health is read once, and every step interpolates from this value rather than from
        // current health.
        double startHealth = Math.max(victim.getHealth(), 1.0);
        for (int step = 1; step <= EATING_STEPS; step++) {
            int currentStep = step;
            schedule(() -> chewStep(victim, startHealth, currentStep, EATING_STEPS), Math.max(1L, durationTicks * step / EATING_STEPS));
        }
    }

    private void chewStep(Player victim, double startHealth, int step, int steps) {
        // Quietly skips the step if the victim is offline or the service no longer reports them as
        // a protected victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        double targetHealth = 1.0;
        // Starting from 20 health, step 1 gives 20 - 19/6 ≈ 16.83, step 3 gives 10.5 and step 6
        // gives exactly 1.0.
        double nextHealth = Math.max(targetHealth, startHealth - ((startHealth - targetHealth) * step / steps));
        // Capped at the service's max health, because Bukkit rejects a health value above the
        // maximum.
        victim.setHealth(Math.min(service.maxHealth(victim), nextHealth));
        // Food drops by 3 per step, reaching 17, 14, and so on down to 2 at step 6; it never goes
        // below 1.
        victim.setFoodLevel(Math.max(1, 20 - (step * 3)));
        victim.setSaturation(0.0F);
        victim.playSound(victim.getLocation(), KidnapMobSounds.attack(soundType(step - 1)), 0.85F, 0.75F + (step * 0.06F));
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0.0, 0.8, 0.0), 25, 0.65, 0.35, 0.65, 0.02);
    }

    private void blackout(Player victim) {
        // Both blackouts last the knockout plus return delays, at least 20 ticks. For example, 60
        // + 40 gives 100.
        int durationTicks = (int) Math.max(
            20L,
            settings.kidnap().knockoutDurationTicks() + settings.kidnap().returnDelayTicks()
        );
        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, durationTicks, 1, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 8, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, durationTicks, 0, false, false, true));
        victim.playSound(victim.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.9F, 0.55F);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0.0, 1.0, 0.0), 50, 0.9, 0.7, 0.9, 0.02);
    }

    private void schedule(Runnable runnable, long delayTicks) {
        // Stores the returned task on the session so cancelTasks can stop it.
        session.addTask(PluginSchedulersFacade.runLater(service.plugin(), runnable, delayTicks));
    }

    private void playAmbient(Player victim, int soundIndex, float volume, float pitch) {
        victim.playSound(victim.getLocation(), KidnapMobSounds.ambient(soundType(soundIndex)), volume, pitch);
    }

    /**
     * Cycles through the mob types by index. With three types, index 4 picks type 1, and floorMod
     * keeps negative indexes in range. A zombie is the fallback when the list is empty.
     */
    private EntityType soundType(int soundIndex) {
        List<EntityType> types = session.mobTypes();
        if (types.isEmpty()) {
            return EntityType.ZOMBIE;
        }
        return types.get(Math.floorMod(soundIndex, types.size()));
    }

    private Location roomFloorLocation(double xOffset, double zOffset) {
        // X and Z are offset from the centre without snapping to the block grid, and Y is always
        // forced to minY + 2.
        Location location = room.center().clone().add(xOffset, 0.0, zOffset);
        location.setY(room.bounds().minY() + 2.0);
        return location;
    }

    private static void face(Location location, Location target) {
        double dx = target.getX() - location.getX();
        double dz = target.getZ() - location.getZ();
        // With Minecraft yaw, 0 faces +Z. A target at dx = 1, dz = 0 gives atan2(-1, 0) = -90°,
        // which faces +X.
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch(0.0F);
    }
}
