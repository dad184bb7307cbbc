/*
 * Runs a timed heist sequence for one player inside a temporary room. It plays a warning, then a
 * blackout, then teleports the player into a vault set built from blocks, with spawned robbers,
 * dropped loot and alarm pulses. After that come a breach effect, a second blackout and the
 * hand-back to the service. Each step queues the next through schedule, which routes through
 * SceneSupport with the service and session. Every step after start first checks that the victim
 * is online; otherwise it marks the session as waiting for recovery and ends the chain. The
 * session phase advances FIRST_KNOCKOUT, HEIST_HOSTAGE, HEIST_BREACH, FINAL_KNOCKOUT.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * One instance drives one session; all state is final, and progress lives only in the chain of
 * scheduled tasks and the phase stored on the session.
 */
final class HeistScene implements PrankScene {

    /**
     * Fixed step delays in server ticks. The total run is 50 + 35 + durationTicks + 50 + 35 ticks;
     * with durationTicks 600 the victim is returned 770 ticks after start.
     */
    private static final long WARNING_TICKS = 50L;
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long BREACH_TICKS = 50L;
    private static final long RETURN_DELAY_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Length of the hostage phase, from the teleport to the breach; also the span over which alarm
     * pulses are spread.
     */
    private final long durationTicks;

    HeistScene(
        PrankService service,
        PrankSession session,
        PrankSettings settings,
        TemporaryRoom room,
        long durationTicks
    ) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        // start does no online check; the first check happens in blackout. The smoke is centred
        // one block above the feet, near head height.
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 0.6F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.9F, 0.7F);
        victim.getWorld().spawnParticle(
            Particle.SMOKE,
            victim.getLocation().add(0.0D, 1.0D, 0.0D),
            40,
            0.8D,
            0.6D,
            0.8D,
            0.03D
        );
        schedule(() -> blackout(victim), WARNING_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending session tasks are cancelled before returnAndFinish, and the victim is returned
        // with the caller's reason; no final blackout plays on this path.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    /**
     * The blackout effect is requested for KNOCKOUT_TICKS * 2 (70 ticks), but the move is
     * scheduled after 35. The teleport therefore happens halfway into the effect.
     */
    private void blackout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, KNOCKOUT_TICKS * 2L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToVault(victim), KNOCKOUT_TICKS);
    }

    private void moveToVault(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The set is built before the teleport so the blocks are already there when the player
        // lands. The phase switches to HEIST_HOSTAGE only after the move.
        buildSet();
        SceneSupport.teleport(victim, hostageSpot());
        session.phase(PrankPhase.HEIST_HOSTAGE);
        spawnCrew(victim);
        scatterLoot(victim);
        // Alarm pulse delays are counted from this point and fall inside the durationTicks wait
        // before breach.
        scheduleAlarmPulses(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 1.0F, 0.8F);
        victim.getWorld().spawnParticle(
            Particle.WAX_OFF,
            victim.getLocation().add(0.0D, 1.0D, 0.0D),
            45,
            0.9D,
            0.7D,
            0.9D,
            0.02D
        );
        // Ends the hostage phase; durationTicks comes from the constructor.
        schedule(() -> breach(victim), durationTicks);
    }

    private void breach(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.HEIST_BREACH);
        // Points at the vault door area 6.5 blocks toward negative Z, matching the iron vault
        // built at centerZ - 9 to - 7. Y is pinned to standing height one block above the floor
        // layer.
        Location vault = SceneSupport.offset(room, 0.0D, 0.0D, -6.5D);
        vault.setY(room.bounds().minY() + 2.0D);
        // vault.add changes vault itself, so the cloud is centred one block above that standing
        // height.
        victim.getWorld().spawnParticle(
            Particle.CLOUD,
            vault.add(0.0D, 1.0D, 0.0D),
            90,
            1.2D,
            1.0D,
            0.5D,
            0.04D
        );
        victim.getWorld().spawnParticle(
            Particle.FIREWORK,
            victim.getLocation().add(0.0D, 1.0D, 0.0D),
            75,
            1.4D,
            0.8D,
            1.4D,
            0.08D
        );
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.85F, 1.25F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BARREL_OPEN, 1.0F, 0.75F);
        schedule(() -> finish(victim), BREACH_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        // Same 70-tick blackout as the first knockout. The return is scheduled after 35 ticks, so
        // the victim is sent back while it is still running.
        SceneSupport.blackout(victim, KNOCKOUT_TICKS * 2L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * Places the whole set around the room centre. If the centre has no world, nothing is built,
     * and no error is raised. The floor layer sits at minY + 1, and walls rise five blocks from it
     * to minY + 5. Later fills overwrite earlier ones, so the order of calls decides the final
     * block at any overlap.
     */
    private void buildSet() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Lays a 19 by 19 andesite floor (centre ±9); the pattern loop below must run after this
        // fill or it would be covered.
        SceneSupport.fill(
            world,
            centerX - 9,
            baseY + 1,
            centerZ - 9,
            centerX + 9,
            baseY + 1,
            centerZ + 9,
            Material.POLISHED_ANDESITE
        );
        for (int x = centerX - 9; x <= centerX + 9; x++) {
            for (int z = centerZ - 9; z <= centerZ + 9; z++) {
                // Smooth stone goes where the Manhattan distance from the centre is a multiple of
                // 3, giving diamond rings. For example, offset (3, 0) or (1, 2) gets smooth stone,
                // and (1, 1) with distance 2 stays andesite.
                if ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 3 == 0) {
                    SceneSupport.set(world, x, baseY + 1, z, Material.SMOOTH_STONE);
                }
            }
        }

        SceneSupport.fill(
            world,
            centerX - 10,
            baseY + 1,
            centerZ - 10,
            centerX + 10,
            baseY + 5,
            centerZ - 10,
            Material.DEEPSLATE_TILES
        );
        SceneSupport.fill(
            world,
            centerX - 10,
            baseY + 1,
            centerZ + 10,
            centerX + 10,
            baseY + 5,
            centerZ + 10,
            Material.DEEPSLATE_TILES
        );
        // The east and west walls span z -10 to +10, so they overwrite the corners of the tile
        // walls with bricks.
        SceneSupport.fill(
            world,
            centerX - 10,
            baseY + 1,
            centerZ - 10,
            centerX - 10,
            baseY + 5,
            centerZ + 10,
            Material.DEEPSLATE_BRICKS
        );
        SceneSupport.fill(
            world,
            centerX + 10,
            baseY + 1,
            centerZ - 10,
            centerX + 10,
            baseY + 5,
            centerZ + 10,
            Material.DEEPSLATE_BRICKS
        );

        // Pillars at offsets -8, -4, 0, 4 and 8 on every wall, five per side, each five blocks
        // tall.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.fill(world, x, baseY + 1, centerZ - 10, x, baseY + 5, centerZ - 10, Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, x, baseY + 1, centerZ + 10, x, baseY + 5, centerZ + 10, Material.POLISHED_DEEPSLATE);
        }
        for (int z = centerZ - 8; z <= centerZ + 8; z += 4) {
            SceneSupport.fill(world, centerX - 10, baseY + 1, z, centerX - 10, baseY + 5, z, Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, centerX + 10, baseY + 1, z, centerX + 10, baseY + 5, z, Material.POLISHED_DEEPSLATE);
        }

        // The vault is a solid iron block 7 wide, 5 high and 3 deep. The next fill carves a 5 by 3
        // doorway into its front face at z - 7.
        SceneSupport.fill(
            world,
            centerX - 3,
            baseY + 1,
            centerZ - 9,
            centerX + 3,
            baseY + 5,
            centerZ - 7,
            Material.IRON_BLOCK
        );
        SceneSupport.fill(
            world,
            centerX - 2,
            baseY + 2,
            centerZ - 7,
            centerX + 2,
            baseY + 4,
            centerZ - 7,
            Material.AIR
        );
        // A blackstone strip one block above the floor, just in front of the vault opening.
        SceneSupport.fill(
            world,
            centerX - 3,
            baseY + 2,
            centerZ - 6,
            centerX + 3,
            baseY + 2,
            centerZ - 5,
            Material.BLACKSTONE
        );

        SceneSupport.fill(
            world,
            centerX - 8,
            baseY + 2,
            centerZ + 1,
            centerX - 4,
            baseY + 3,
            centerZ + 4,
            Material.SPRUCE_PLANKS
        );
        SceneSupport.fill(
            world,
            centerX + 4,
            baseY + 2,
            centerZ + 1,
            centerX + 8,
            baseY + 3,
            centerZ + 4,
            Material.SPRUCE_PLANKS
        );
        SceneSupport.fill(
            world,
            centerX - 8,
            baseY + 4,
            centerZ + 1,
            centerX - 4,
            baseY + 4,
            centerZ + 1,
            Material.DARK_OAK_SLAB
        );
        SceneSupport.fill(
            world,
            centerX + 4,
            baseY + 4,
            centerZ + 1,
            centerX + 8,
            baseY + 4,
            centerZ + 1,
            Material.DARK_OAK_SLAB
        );

        SceneSupport.fill(
            world,
            centerX - 6,
            baseY + 1,
            centerZ - 1,
            centerX - 5,
            baseY + 2,
            centerZ + 1,
            Material.IRON_BARS
        );
        SceneSupport.fill(
            world,
            centerX + 5,
            baseY + 1,
            centerZ - 1,
            centerX + 6,
            baseY + 2,
            centerZ + 1,
            Material.IRON_BARS
        );
        SceneSupport.fill(
            world,
            centerX - 1,
            baseY + 1,
            centerZ + 2,
            centerX + 1,
            baseY + 1,
            centerZ + 4,
            Material.RED_CARPET
        );
        SceneSupport.fill(
            world,
            centerX - 2,
            baseY + 1,
            centerZ + 5,
            centerX + 2,
            baseY + 1,
            centerZ + 5,
            Material.BLACK_CONCRETE
        );
        SceneSupport.set(world, centerX, baseY + 2, centerZ + 5, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);

        SceneSupport.fill(
            world,
            centerX - 8,
            baseY + 1,
            centerZ + 6,
            centerX - 4,
            baseY + 1,
            centerZ + 6,
            Material.RED_CARPET
        );
        SceneSupport.fill(
            world,
            centerX + 4,
            baseY + 1,
            centerZ + 6,
            centerX + 8,
            baseY + 1,
            centerZ + 6,
            Material.RED_CARPET
        );
        SceneSupport.fill(
            world,
            centerX - 7,
            baseY + 2,
            centerZ + 7,
            centerX - 5,
            baseY + 2,
            centerZ + 7,
            Material.OAK_FENCE
        );
        SceneSupport.fill(
            world,
            centerX + 5,
            baseY + 2,
            centerZ + 7,
            centerX + 7,
            baseY + 2,
            centerZ + 7,
            Material.OAK_FENCE
        );

        SceneSupport.set(world, centerX - 7, baseY + 2, centerZ - 4, Material.BARREL);
        SceneSupport.set(world, centerX - 6, baseY + 2, centerZ - 4, Material.CHEST);
        SceneSupport.set(world, centerX + 6, baseY + 2, centerZ - 4, Material.BARREL);
        SceneSupport.set(world, centerX + 7, baseY + 2, centerZ - 4, Material.CHEST);

        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            // These ceiling lights at x ±8 are later overwritten by alarmPulse, which alternates
            // their material.
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 5, Material.REDSTONE_LAMP);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 5, Material.SEA_LANTERN);
        }

        SceneSupport.fill(
            world,
            centerX - 10,
            baseY + 4,
            centerZ - 3,
            centerX - 10,
            baseY + 5,
            centerZ - 1,
            Material.TINTED_GLASS
        );
        SceneSupport.fill(
            world,
            centerX + 10,
            baseY + 4,
            centerZ - 3,
            centerX + 10,
            baseY + 5,
            centerZ - 1,
            Material.TINTED_GLASS
        );
    }

    /**
     * Spawns the configured number of robbers at crewLocation, each turned to face hostageSpot.
     * The type comes from robberType, and each is registered through SceneSupport.spawnMob with
     * the service, session and victim. Nothing spawns when the room has no world or the count is
     * zero or less.
     */
    private void spawnCrew(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int robbers = settings.heist().robberCount();
        for (int index = 0; index < robbers; index++) {
            Location location = crewLocation(index, robbers);
            SceneSupport.face(location, hostageSpot());
            LivingEntity robber = SceneSupport.spawnMob(
                service,
                session,
                world,
                location,
                robberType(),
                victim,
                false,
                false,
                "Heist robber"
            );
            robber.setGlowing(false);
        }
    }

    /**
     * Drops one tagged item per loot material on a line at z -5. The x offsets are -4.5, -1.5, 1.5
     * and 4.5, 3 blocks apart, and the drop height is 1.1.
     */
    private void scatterLoot(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        Material[] loot = new Material[] {
            Material.GOLD_INGOT,
            Material.EMERALD,
            Material.DIAMOND,
            Material.GOLD_NUGGET
        };
        for (int index = 0; index < loot.length; index++) {
            double x = -4.5D + index * 3.0D;
            Location drop = SceneSupport.offset(room, x, 1.1D, -5.0D);
            SceneSupport.dropTaggedItem(service, session, world, drop, loot[index], victim);
        }
    }

    /**
     * Pulses are spaced evenly inside durationTicks at durationTicks * n / (pulses + 1). With 600
     * ticks and 3 pulses they fire at 150, 300 and 450. Math.max(1L, ...) keeps very short
     * durations above zero, for example 2 * 1 / 4 = 0 becomes 1.
     */
    private void scheduleAlarmPulses(Player victim) {
        int pulses = settings.heist().alarmPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            // A per-iteration copy, because the lambda needs an effectively final value.
            int currentPulse = pulse;
            long delay = Math.max(1L, durationTicks * currentPulse / Math.max(1, pulses + 1));
            schedule(() -> alarmPulse(victim, currentPulse), delay);
        }
    }

    private void alarmPulse(Player victim, int pulse) {
        // Unlike the other steps, a pulse is skipped without marking recovery when the victim is
        // offline or no longer protected.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Even pulses light redstone lamps and odd pulses sea lanterns, so the four corner ceiling
        // lights alternate.
        Material light = pulse % 2 == 0 ? Material.REDSTONE_LAMP : Material.SEA_LANTERN;
        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.set(world, centerX - 8, y, centerZ - 5, light);
        SceneSupport.set(world, centerX + 8, y, centerZ - 5, light);
        SceneSupport.set(world, centerX - 8, y, centerZ + 5, light);
        SceneSupport.set(world, centerX + 8, y, centerZ + 5, light);
        // Two lights move along the top row of the vault face at z - 8. Pulse 1 lands at x -1 and
        // +1, pulse 2 puts both at 0, and pulse 3 lands at +1 and -1.
        SceneSupport.set(world, centerX - 2 + pulse, room.bounds().minY() + 5, centerZ - 8, light);
        SceneSupport.set(world, centerX + 2 - pulse, room.bounds().minY() + 5, centerZ - 8, light);

        // Drum pitch rises 0.08 per pulse: 0.78 for pulse 1, 0.94 for pulse 3.
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.8F, 0.7F + pulse * 0.08F);
        victim.getWorld().spawnParticle(
            Particle.SMOKE,
            victim.getLocation().add(0.0D, 1.0D, 0.0D),
            28,
            0.8D,
            0.5D,
            0.8D,
            0.03D
        );
    }

    /**
     * Centre X and Z, standing on the floor layer at minY + 1. Yaw 180 faces negative Z, toward
     * the vault.
     */
    private Location hostageSpot() {
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 2.0D);
        location.setYaw(180.0F);
        return location;
    }

    private EntityType robberType() {
        List<EntityType> types = session.mobTypes();
        // Uses the first of the session's mob types, or a villager when the list is empty.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * The first four robbers get fixed spots flanking the hostage. Further robbers share an
     * ellipse centred 4.8 blocks toward positive Z, with radius 4.8 in X and 2 in Z, at equal
     * angles. With 6 robbers, index 4 sits at (4.8, 4.8) and index 5 at (-4.8, 4.8). Y is always
     * reset to standing height above the floor.
     */
    private Location crewLocation(int index, int robbers) {
        int baseY = room.bounds().minY();
        Location location;
        if (index == 0) {
            location = room.center().clone().add(-6.0D, 0.0D, 2.5D);
        } else if (index == 1) {
            location = room.center().clone().add(6.0D, 0.0D, 2.5D);
        } else if (index == 2) {
            location = room.center().clone().add(-4.0D, 0.0D, -2.0D);
        } else if (index == 3) {
            location = room.center().clone().add(4.0D, 0.0D, -2.0D);
        } else {
            double angle = (Math.PI * 2.0D) * (index - 4) / Math.max(1, robbers - 4);
            location = room.center().clone().add(Math.cos(angle) * 4.8D, 0.0D, 4.8D + Math.sin(angle) * 2.0D);
        }
        location.setY(baseY + 2.0D);
        return location;
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
