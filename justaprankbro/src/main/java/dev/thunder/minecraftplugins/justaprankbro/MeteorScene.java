/*
 * Runs a timed meteor prank. Block displays are placed above the victim and drum pulses warn of
 * impact. Then comes an explosion blackout and a teleport into a crater set built in a temporary
 * room, with reporter mobs and released mobs. A second blackout follows before the service returns
 * the victim and finishes the session. Block placement, spawning, teleport, blackout and
 * scheduling are handed to SceneSupport along with the session. The phases after the warning mark
 * the session as waiting for recovery if the victim has gone offline.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;

final class MeteorScene implements PrankScene {
    /**
     * Wait between the impact blackout and the teleport into the crater.
     */
    private static final long FIRST_KNOCKOUT_TICKS = 35L;
    /**
     * Wait between the second-meteor blackout and the return.
     */
    private static final long FINAL_KNOCKOUT_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * How long the victim stays in the crater before the second meteor; it comes from the
     * constructor, not from settings.
     */
    private final long craterDurationTicks;

    MeteorScene(
        PrankService service,
        PrankSession session,
        PrankSettings settings,
        TemporaryRoom room,
        long craterDurationTicks
    ) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.craterDurationTicks = craterDurationTicks;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.METEOR_WARNING);
        spawnWarningEffects(victim);
        scheduleWarningPulses(victim);
        // Impact comes at the full warning time, after the three pulses scheduled at quarter
        // points.
        schedule(() -> impactBlackout(victim), settings.meteor().warningTicks());
    }

    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void impactBlackout(Player victim) {
        if (!victim.isOnline()) {
            // If the victim is offline, the chain ends here without a teleport or return, leaving
            // the service's recovery-waiting state in charge.
            service.markRecoveryWaiting(session);
            return;
        }
        // Clears the entities the session spawned so far, before the crater scene spawns its own.
        service.cleanupSpawnedEntities(session);
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.65F);
        victim.getWorld().spawnParticle(
            Particle.SMOKE,
            victim.getLocation().add(0.0, 1.0, 0.0),
            120,
            1.5,
            1.0,
            1.5,
            0.08
        );
        // The 70 ticks passed here are twice the 35-tick wait before moveToCrater runs.
        SceneSupport.blackout(victim, 70L, Sound.ENTITY_GENERIC_EXPLODE, Particle.SMOKE);
        schedule(() -> moveToCrater(victim), FIRST_KNOCKOUT_TICKS);
    }

    private void moveToCrater(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // Built before the teleport so the victim lands at minY + 2, on the floor placed at baseY
        // + 1.
        buildCrater();
        Location craterCenter = room.center().clone();
        craterCenter.setY(room.bounds().minY() + 2.0);
        SceneSupport.teleport(victim, craterCenter);
        session.phase(PrankPhase.METEOR_CRATER);
        spawnReporters(victim);
        spawnReleaseMobs(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 0.7F);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0.0, 0.5, 0.0), 90, 1.4, 0.6, 1.4, 0.04);
        schedule(() -> secondMeteor(victim), craterDurationTicks);
    }

    private void secondMeteor(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        victim.playSound(victim.getLocation(), Sound.ENTITY_WITHER_SHOOT, 1.0F, 0.45F);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0.0, 1.2, 0.0), 100, 1.0, 0.8, 1.0, 0.06);
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), FINAL_KNOCKOUT_TICKS);
    }

    private void spawnWarningEffects(Player victim) {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }
        // Four displays sit 1.6 blocks out around the victim, at heights 7, 8, 9 and 10 above
        // them, alternating magma and blackstone.
        for (int index = 0; index < 4; index++) {
            double angle = (Math.PI * 2.0 * index) / 4.0;
            Location location = origin.clone().add(Math.cos(angle) * 1.6, 7.0 + index, Math.sin(angle) * 1.6);
            SceneSupport.spawnTaggedBlockDisplay(
                service,
                session,
                world,
                location,
                index % 2 == 0 ? Material.MAGMA_BLOCK : Material.BLACKSTONE,
                victim
            );
        }
    }

    private void scheduleWarningPulses(Player victim) {
        long warningTicks = settings.meteor().warningTicks();
        // With a warning of 100 ticks, the pulses run at 25, 50 and 75 ticks, and impact at 100;
        // each delay is at least 1 tick.
        for (int pulse = 1; pulse <= 3; pulse++) {
            int currentPulse = pulse;
            schedule(() -> warningPulse(victim, currentPulse), Math.max(1L, warningTicks * pulse / 4L));
        }
    }

    private void warningPulse(Player victim, int pulse) {
        // A missed pulse is just skipped; unlike the main phases, it does not mark the session for
        // recovery.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1.0F, 0.55F + (pulse * 0.08F));
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0.0, 0.15, 0.0), 55, 1.6, 0.05, 1.6, 0.02);
    }

    private void buildCrater() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Floor rings by distance from the impact point, with a concrete border at the edge
        for (int x = centerX - 10; x <= centerX + 10; x++) {
            for (int z = centerZ - 10; z <= centerZ + 10; z++) {
                // Uses the larger axis distance for the outer border and taxicab distance for the
                // rings. For example, (3, 2) has taxicab 5 and axis 3, giving blackstone. (5, 4)
                // has taxicab 9 and axis 5, giving deepslate tiles. (9, 0) gives grey concrete.
                int maxDistance = Math.max(Math.abs(x - centerX), Math.abs(z - centerZ));
                int taxicab = Math.abs(x - centerX) + Math.abs(z - centerZ);
                Material material = taxicab <= 2
                    ? Material.BASALT
                    : taxicab <= 4
                        ? Material.MAGMA_BLOCK
                        : maxDistance >= 9 ? Material.GRAY_CONCRETE : taxicab <= 7 ? Material.BLACKSTONE : Material.DEEPSLATE_TILES;
                SceneSupport.set(world, x, baseY + 1, z, material);
            }
        }

        // Lamps at x offsets -8, -4, 0, 4 and 8 stand one block above the floor at z -9 and +9.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, baseY + 2, centerZ - 9, Material.REDSTONE_LAMP);
            SceneSupport.set(world, x, baseY + 2, centerZ + 9, Material.REDSTONE_LAMP);
        }

        buildMeteorShell(world, baseY, centerX, centerZ);
        buildCamera(world, baseY, centerX - 7, centerZ - 2, 1);
        buildCamera(world, baseY, centerX + 7, centerZ + 2, -1);
        buildNewsDesk(world, baseY, centerX, centerZ + 7);
        buildCrewBarrier(world, baseY, centerX, centerZ + 5);
    }

    /**
     * A 5×5 obsidian block is capped with blackstone, then its inner 3×3 is emptied at baseY + 2
     * and + 3. This leaves a hollow at the centre, where the victim is teleported to minY + 2.
     * Magma sits on top.
     */
    private static void buildMeteorShell(World world, int baseY, int centerX, int centerZ) {
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 2, centerX + 2, baseY + 3, centerZ + 2, Material.OBSIDIAN);
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 1, centerX + 1, baseY + 4, centerZ + 1, Material.BLACKSTONE);
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 1, centerX + 1, baseY + 3, centerZ + 1, Material.AIR);
        SceneSupport.set(world, centerX, baseY + 1, centerZ, Material.POLISHED_BLACKSTONE);
        SceneSupport.set(world, centerX, baseY + 4, centerZ, Material.MAGMA_BLOCK);
        // Runs last, so the basalt strips at x offsets -3 and +3 replace whatever the shell
        // placed there.
        for (int x = centerX - 3; x <= centerX + 3; x += 6) {
            SceneSupport.fill(world, x, baseY + 2, centerZ - 1, x, baseY + 3, centerZ + 1, Material.BASALT);
        }
    }

    private static void buildCamera(World world, int baseY, int x, int z, int direction) {
        // Base, body, a glass lens one block along x in the given direction, and a lamp on top.
        SceneSupport.set(world, x, baseY + 1, z, Material.POLISHED_BLACKSTONE);
        SceneSupport.set(world, x, baseY + 2, z, Material.BLACK_CONCRETE);
        SceneSupport.set(world, x + direction, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.set(world, x, baseY + 3, z, Material.REDSTONE_LAMP);
    }

    private static void buildNewsDesk(World world, int baseY, int centerX, int centerZ) {
        // The desk is seven blocks wide, two deep and two tall, with a five-block red glass strip
        // on its front row.
        SceneSupport.fill(world, centerX - 3, baseY + 1, centerZ, centerX + 3, baseY + 2, centerZ + 1, Material.LIGHT_GRAY_CONCRETE);
        SceneSupport.fill(world, centerX - 2, baseY + 3, centerZ, centerX + 2, baseY + 3, centerZ, Material.RED_STAINED_GLASS);
    }

    private static void buildCrewBarrier(World world, int baseY, int centerX, int centerZ) {
        SceneSupport.fill(world, centerX - 5, baseY + 2, centerZ, centerX + 5, baseY + 2, centerZ, Material.IRON_BARS);
        // The yellow posts sit at floor level, so they replace the floor blocks at x offsets -6
        // and +6.
        SceneSupport.set(world, centerX - 6, baseY + 1, centerZ, Material.YELLOW_CONCRETE);
        SceneSupport.set(world, centerX + 6, baseY + 1, centerZ, Material.YELLOW_CONCRETE);
    }

    private void spawnReporters(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // Places reporterCount reporters evenly on a 4-block circle, facing the centre; a count of
        // zero spawns none.
        for (int index = 0; index < settings.meteor().reporterCount(); index++) {
            double angle = (Math.PI * 2.0 * index) / Math.max(1, settings.meteor().reporterCount());
            Location location = SceneSupport.offset(room, Math.cos(angle) * 4.0, 0.0, Math.sin(angle) * 4.0);
            // The offset's Y is discarded and forced to the floor height used for the victim.
            location.setY(room.bounds().minY() + 2.0);
            SceneSupport.face(location, room.center());
            SceneSupport.spawnMob(service, session, world, location, reporterType(), victim, false, false, "Meteor reporter");
        }
    }

    private void spawnReleaseMobs(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // Sorting by enum name makes placement order repeatable, whatever the configured
        // collection's iteration order.
        List<EntityType> releaseTypes = settings.meteor().releaseMobs().stream().sorted(Comparator.comparing(Enum::name)).toList();
        for (int index = 0; index < releaseTypes.size(); index++) {
            double angle = (Math.PI * 2.0 * index) / Math.max(1, releaseTypes.size());
            Location location = SceneSupport.offset(room, Math.cos(angle) * 1.2, 0.0, Math.sin(angle) * 1.2);
            location.setY(room.bounds().minY() + 2.0);
            SceneSupport.face(location, room.center());
            LivingEntity living = SceneSupport.spawnMob(
                service,
                session,
                world,
                location,
                releaseTypes.get(index),
                victim,
                false,
                false,
                "Meteor release"
            );
            // Slimes are forced to size 1.
            if (living instanceof Slime slime) {
                slime.setSize(1);
            }
        }
    }

    private EntityType reporterType() {
        List<EntityType> types = session.mobTypes();
        // Reporters use the first session mob type, or a villager when the session has none.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
