/*
 * Runs a haunted-hallway prank as a chain of scheduled steps. The steps are a blackout, a teleport
 * into a hallway built in the temporary room with invisible ghosts along its walls, a series of
 * walk and jump-scare beats that move the player forward, a line-up of visible ghosts, a second
 * blackout, and a return. runBeat and jumpScare schedule each other, and the beat number counts up
 * until it passes the configured jump-scare count. Each step checks that the player is online and
 * otherwise marks the session as waiting for recovery, which ends the chain. panic cancels the
 * session's pending tasks before returning the player.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class HauntedScene implements PrankScene {
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    private static final long JUMP_SCARE_TICKS = 24L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    private final long durationTicks;

    HauntedScene(PrankService service, PrankSession session, PrankSettings settings,
                 TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.ENTITY_ENDERMAN_TELEPORT, Particle.SMOKE);
        schedule(() -> moveToHallway(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToHallway(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The player starts at Z -4.5 facing +Z, toward the iron bars at the far end. Beat 1 runs
        // at once rather than being scheduled.
        buildHallway();
        spawnGhosts(victim);
        Location start = SceneSupport.offset(room, 0.0, 0.0, -4.5);
        start.setY(room.bounds().minY() + 2.0);
        start.setYaw(0.0f);
        SceneSupport.teleport(victim, start);
        runBeat(victim, 1);
    }

    private void runBeat(Player victim, int beat) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The beat passing the count ends the loop, and a count of 0 sends beat 1 straight to the
        // applause.
        if (beat > settings.haunted().jumpScareCount()) {
            applause(victim);
            return;
        }

        session.phase(PrankPhase.HAUNTED_WALK);
        // With 4 scares the step is 2.0, so the beats land at Z -2.5, -0.5, 1.5 and 3.5, and
        // Math.min caps Z at 4.0. Math.max(1) avoids division by zero.
        double z = -4.5 + beat * (8.0 / Math.max(1, settings.haunted().jumpScareCount()));
        Location walkSpot = SceneSupport.offset(room, 0.0, 0.0, Math.min(4.0, z));
        walkSpot.setY(room.bounds().minY() + 2.0);
        walkSpot.setYaw(0.0f);
        SceneSupport.teleport(victim, walkSpot);
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOODEN_DOOR_CLOSE, 0.75f, 0.55f + beat * 0.04f);
        flickerLights(victim, beat);

        // With durationTicks 200 and 4 scares, beatSpacing is 50 and walkTicks is min(window, 26).
        // Adding the 24-tick scare gives 50 ticks per beat, so the beats fill roughly
        // durationTicks unless a value is clamped.
        long beatSpacing = Math.max(30L, durationTicks / Math.max(1, settings.haunted().jumpScareCount()));
        long walkTicks = Math.min(settings.haunted().walkWindowTicks(), Math.max(10L, beatSpacing - JUMP_SCARE_TICKS));
        schedule(() -> jumpScare(victim, beat), walkTicks);
    }

    private void jumpScare(Player victim, int beat) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.HAUNTED_JUMPSCARE);
        Location location = victim.getLocation();
        victim.playSound(location, Sound.ENTITY_GHAST_SCREAM, 0.95f, 0.85f + beat * 0.05f);
        victim.getWorld().spawnParticle(Particle.SMOKE, location.add(0.0, 1.0, 0.0), 70, 0.9, 0.6, 0.9, 0.04);
        flashMirror(beat);
        schedule(() -> runBeat(victim, beat + 1), JUMP_SCARE_TICKS);
    }

    private void applause(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The applause reuses the jump-scare phase rather than a phase of its own.
        session.phase(PrankPhase.HAUNTED_JUMPSCARE);
        lineUpGhosts(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.35f);
        victim.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
                victim.getLocation().add(0.0, 1.0, 0.0), 80, 1.0, 0.6, 1.0, 0.02);
        schedule(() -> finalKnockout(victim), 45L);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * The floor is 7 wide, with carpet down the middle and plank stripes by Z parity. Walls at x
     * plus or minus 4 run from floor to ceilingY - 1, with deepslate at the bottom and slabs at
     * the top.
     */
    private void buildHallway() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        for (int z = centerZ - 9; z <= centerZ + 9; z++) {
            for (int x = centerX - 3; x <= centerX + 3; x++) {
                Material floor = x == centerX
                        ? Material.RED_CARPET
                        : Math.abs(z - centerZ) % 2 == 0 ? Material.DARK_OAK_PLANKS : Material.SPRUCE_PLANKS;
                SceneSupport.set(world, x, baseY + 1, z, floor);
            }
            for (int y = baseY + 1; y <= ceilingY - 1; y++) {
                Material wall = y == baseY + 1
                        ? Material.POLISHED_DEEPSLATE
                        : y == ceilingY - 1 ? Material.DARK_OAK_SLAB : Material.DARK_OAK_PLANKS;
                SceneSupport.set(world, centerX - 4, y, z, wall);
                SceneSupport.set(world, centerX + 4, y, z, wall);
            }
        }

        // The windows and ceiling lamps fall on every other Z from -8 to +8.
        for (int z = centerZ - 8; z <= centerZ + 8; z += 2) {
            SceneSupport.set(world, centerX - 4, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
            SceneSupport.set(world, centerX + 4, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
            SceneSupport.set(world, centerX, ceilingY - 1, z, Material.REDSTONE_LAMP);
        }

        // Partitions stand at Z -5, 0 and +5, each with a one-wide, two-high doorway. Clearing
        // baseY + 1 also removes the carpet block in each doorway.
        for (int z = centerZ - 5; z <= centerZ + 5; z += 5) {
            SceneSupport.fill(world, centerX - 3, baseY + 1, z, centerX - 1, baseY + 3, z, Material.DARK_OAK_PLANKS);
            SceneSupport.fill(world, centerX + 1, baseY + 1, z, centerX + 3, baseY + 3, z, Material.DARK_OAK_PLANKS);
            SceneSupport.set(world, centerX, baseY + 1, z, Material.AIR);
            SceneSupport.set(world, centerX, baseY + 2, z, Material.AIR);
        }

        // The mirror panels at x plus or minus 3 overwrite the outer ends of the middle partition.
        SceneSupport.fill(world, centerX - 3, baseY + 2, centerZ - 1, centerX - 3, baseY + 4, centerZ + 1,
                Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.fill(world, centerX + 3, baseY + 2, centerZ - 1, centerX + 3, baseY + 4, centerZ + 1,
                Material.RED_STAINED_GLASS);
        // Bars across z + 6 and a two-high barrier on the last row z + 9 close the far end.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ + 6, centerX + 2, baseY + 4, centerZ + 6,
                Material.IRON_BARS);

        for (int x = centerX - 3; x <= centerX + 3; x++) {
            SceneSupport.set(world, x, baseY + 1, centerZ + 9, Material.IRON_BARS);
            SceneSupport.set(world, x, baseY + 2, centerZ + 9, Material.IRON_BARS);
        }
        // This places columns at x -3 and +3, every 4 blocks of z from -8 to +8. Because they are
        // drawn last, they replace earlier blocks at those spots.
        for (int x = centerX - 3; x <= centerX + 3; x += 6) {
            for (int z = centerZ - 8; z <= centerZ + 8; z += 4) {
                SceneSupport.fill(world, x, baseY + 1, z, x, ceilingY - 1, z, Material.DEEPSLATE_BRICKS);
            }
        }
    }

    private void spawnGhosts(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        for (int index = 0; index < settings.haunted().jumpScareCount(); index++) {
            double side = index % 2 == 0 ? -3.6 : 3.6;
            // Ghosts spread evenly from Z -3.8 to +3.8, so 3 ghosts land at -3.8, 0 and 3.8. A
            // count of 1 divides by 1 and places the single ghost at -3.8.
            double z = -3.8 + index * (7.6 / Math.max(1, settings.haunted().jumpScareCount() - 1));
            Location location = SceneSupport.offset(room, side, 0.0, z);
            location.setY(room.bounds().minY() + 2.0);
            SceneSupport.face(location, room.center());
            LivingEntity ghost = SceneSupport.spawnMob(service, session, world, location, ghostType(),
                    victim, false, false, "Haunted ghost");
            // The infinite invisibility hides the ghosts until lineUpGhosts replaces them with
            // visible ones.
            ghost.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false, false));
        }
    }

    private void flickerLights(Player victim, int beat) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // These set calls overwrite the ceiling lamps at offsets -4..+4. Java's % keeps the sign,
        // so only sums that are multiples of 4 light up. Beat 2 lights -2 and +2, beat 4 lights
        // -4, 0 and +4, and an odd beat lights none.
        for (int offset = -4; offset <= 4; offset += 2) {
            SceneSupport.set(world, centerX, y, centerZ + offset,
                    (offset + beat) % 4 == 0 ? Material.SEA_LANTERN : Material.BLACK_CONCRETE);
        }
        victim.playSound(victim.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 0.7f, 0.8f);
    }

    private void flashMirror(int beat) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Even beats flash the left side and odd beats the right, moving one block along Z per
        // beat. Beat 2 gives x -3 and z -2.
        int x = room.center().getBlockX() + (beat % 2 == 0 ? -3 : 3);
        int z = room.center().getBlockZ() - 4 + beat;
        SceneSupport.set(world, x, room.bounds().minY() + 2, z, Material.RED_STAINED_GLASS);
    }

    private void lineUpGhosts(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // The session's spawned entities are cleared first, which removes the invisible ghosts
        // before the visible row appears.
        service.cleanupSpawnedEntities(session);
        for (int index = 0; index < settings.haunted().jumpScareCount(); index++) {
            // The row is centered on the hallway: with 4 ghosts, X is -1.35, -0.45, 0.45 and 1.35,
            // all at Z 3.5.
            double x = (index - (settings.haunted().jumpScareCount() - 1) / 2.0) * 0.9;
            Location location = SceneSupport.offset(room, x, 0.0, 3.5);
            location.setY(room.bounds().minY() + 2.0);
            SceneSupport.face(location, room.center());
            SceneSupport.spawnMob(service, session, world, location, ghostType(), victim, false, false, "Haunted applause ghost");
        }
    }

    private EntityType ghostType() {
        List<EntityType> types = session.mobTypes();
        // Ghosts use the first configured mob type, or a vex when the list is empty.
        return types.isEmpty() ? EntityType.VEX : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
