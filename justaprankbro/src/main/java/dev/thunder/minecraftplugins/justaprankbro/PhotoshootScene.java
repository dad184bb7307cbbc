/*
 * Runs the photoshoot prank as a chain of delayed steps on one session. A blackout leads into a
 * move to a studio built inside the temporary room, where a mob crew stands and flash pulses play.
 * A wind gust then moves the victim against the backdrop, and a final blackout precedes the
 * service returning the victim and closing the session. Every delayed step goes through schedule
 * with the session, and each later step first checks that the victim is online, handing the
 * session to recovery if not. Panic cancels the session's tasks before returning the victim.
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

final class PhotoshootScene implements PrankScene {
    /**
     * Gap between the wind gust and the final blackout.
     */
    private static final long WIND_TICKS = 40L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Delay from each blackout to the step it leads into. The blackout itself is given this plus
     * 35 ticks, 70 in all, so it is still running when that step fires.
     */
    private static final long KNOCKOUT_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Ticks the victim spends on the stage before the wind step, and also the span over which the
     * flash pulses are spread.
     */
    private final long durationTicks;

    PhotoshootScene(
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
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToStage(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Tasks are cancelled first so that no pending pulse or step fires after the return has
        // begun.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToStage(Player victim) {
        // Each later step repeats this check. An offline victim stops the chain here, and the
        // session goes to the service's recovery path instead.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The studio is built before the teleport so the floor and walls are in place where the
        // victim lands.
        buildStudio();
        SceneSupport.teleport(victim, stageMark());
        session.phase(PrankPhase.PHOTOSHOOT_STAGE);
        spawnCrew(victim);
        // Pulses and the wind step are both timed from this moment, and every pulse delay is below
        // durationTicks, so all pulses play before the gust.
        scheduleFlashPulses(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.9F, 1.3F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.0, 0.0), 42, 0.9, 0.6, 0.9, 0.05);
        schedule(() -> windMachine(victim), durationTicks);
    }

    private void windMachine(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.PHOTOSHOOT_WIND);
        World world = victim.getWorld();
        // Placing the gust 0.8 blocks toward +Z puts it on the side away from the backdrop at
        // centerZ - 9, since the stage faces -Z.
        Location gust = victim.getLocation().clone().add(0.0, 1.0, 0.8);
        world.spawnParticle(Particle.CLOUD, gust, 75, 1.0, 0.5, 1.8, 0.04);
        world.spawnParticle(Particle.END_ROD, gust, 24, 0.9, 0.45, 1.5, 0.03);
        victim.playSound(victim.getLocation(), Sound.ENTITY_BREEZE_WHIRL, 0.95F, 0.85F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOOL_BREAK, 0.75F, 0.9F);
        // This teleport is the blow itself: the victim moves 8 blocks toward -Z, from stageMark at
        // center + 2 to backdropCrashSpot at center - 6.
        SceneSupport.teleport(victim, backdropCrashSpot());
        schedule(() -> finish(victim), WIND_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // The return uses the same 35-tick delay, so it happens while the 70-tick blackout is
        // still running.
        schedule(() -> service.returnAndFinish(session, "completed"), KNOCKOUT_TICKS);
    }

    /**
     * Lays out a 21 by 21 studio around the room center, from the floor layer at minY + 1 up to a
     * black ceiling at maxY. Later fills overwrite earlier ones, which is how the stripes and wall
     * edges are formed. Nothing is built if the room center has no world.
     */
    private void buildStudio() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.BLACK_CONCRETE);
        // A 5-wide white runway is laid first, then a 3-wide pink strip over its middle, leaving
        // one white block on each side. The gray marks at x ± 2 then land on those white edges at
        // every other z from -7 to 7.
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 8, centerX + 2, baseY + 1, centerZ + 8, Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 8, centerX + 1, baseY + 1, centerZ + 8, Material.PINK_CONCRETE);
        for (int z = centerZ - 7; z <= centerZ + 7; z += 2) {
            SceneSupport.set(world, centerX - 2, baseY + 1, z, Material.LIGHT_GRAY_CONCRETE);
            SceneSupport.set(world, centerX + 2, baseY + 1, z, Material.LIGHT_GRAY_CONCRETE);
        }

        // The walls share the floor's outer ring at baseY + 1 and replace its black edge blocks.
        // Pink walls run along z ± 10 and purple walls along x ± 10, each six blocks high.
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ - 10, Material.PINK_CONCRETE);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ + 10, centerX + 10, baseY + 6, centerZ + 10, Material.PINK_CONCRETE);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX - 10, baseY + 6, centerZ + 10, Material.PURPLE_CONCRETE);
        SceneSupport.fill(world, centerX + 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ + 10, Material.PURPLE_CONCRETE);

        // This backdrop panel sits on the -Z side, one block inside the wall, and flashPulse
        // repaints exactly this 15 by 4 area.
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 9, centerX + 7, baseY + 5, centerZ - 9, Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 7, centerX - 6, baseY + 4, centerZ - 5, Material.BLACK_CONCRETE);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 7, centerX + 8, baseY + 4, centerZ - 5, Material.BLACK_CONCRETE);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 5, centerX - 6, baseY + 4, centerZ + 7, Material.GRAY_CONCRETE);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ + 5, centerX + 8, baseY + 4, centerZ + 7, Material.GRAY_CONCRETE);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ + 2, centerX - 8, baseY + 4, centerZ + 4, Material.QUARTZ_BLOCK);
        SceneSupport.fill(world, centerX + 8, baseY + 2, centerZ + 2, centerX + 9, baseY + 4, centerZ + 4, Material.QUARTZ_BLOCK);
        SceneSupport.fill(world, centerX - 5, baseY + 2, centerZ - 8, centerX - 3, baseY + 4, centerZ - 7, Material.MAGENTA_CONCRETE);
        SceneSupport.fill(world, centerX + 3, baseY + 2, centerZ - 8, centerX + 5, baseY + 4, centerZ - 7, Material.LIGHT_BLUE_CONCRETE);

        // x takes -6, -3, 0, 3 and 6 across rows at z -6, 0 and 6, giving 15 sea lanterns one
        // block under the ceiling. flashPulse swaps the four at x ± 6, z ± 6.
        for (int x = centerX - 6; x <= centerX + 6; x += 3) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 6, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 6, Material.SEA_LANTERN);
        }
        SceneSupport.fill(world, centerX - 10, ceilingY, centerZ - 10, centerX + 10, ceilingY, centerZ + 10, Material.BLACK_CONCRETE);
    }

    private void spawnCrew(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // A crewCount of zero or less spawns nobody, and above six the spots repeat through
        // crewSpot.
        int crewCount = settings.photoshoot().crewCount();
        for (int index = 0; index < crewCount; index++) {
            Location location = crewSpot(index, crewCount);
            SceneSupport.face(location, stageMark());
            LivingEntity crew = SceneSupport.spawnMob(
                    service,
                    session,
                    world,
                    location,
                    photographerType(),
                    victim,
                    false,
                    false,
                    "Photoshoot crew"
            );
            crew.setGlowing(false);
        }
    }

    private void scheduleFlashPulses(Player victim) {
        int pulses = settings.photoshoot().flashPulses();
        // Pulse n fires at durationTicks * n / (pulses + 1), which spreads the pulses evenly with
        // a gap at each end: 100 ticks and 3 pulses give 25, 50 and 75. The floor of 1 stops a
        // very short duration from producing a zero delay.
        for (int pulse = 1; pulse <= pulses; pulse++) {
            // The pulse number is copied into an effectively final local so that each lambda keeps
            // its own value.
            int currentPulse = pulse;
            schedule(() -> flashPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void flashPulse(Player victim, int pulse) {
        // A pulse does nothing, and is not retried, when the victim is offline or no longer a
        // protected victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        Material[] backdrops = {
                Material.WHITE_CONCRETE,
                Material.LIGHT_BLUE_CONCRETE,
                Material.MAGENTA_CONCRETE,
                Material.PINK_CONCRETE
        };
        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // The backdrop colour cycles with the pulse number: 1 white, 2 light blue, 3 magenta, 4
        // pink, then 5 white again.
        Material backdrop = backdrops[(pulse - 1) % backdrops.length];
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 9, centerX + 7, baseY + 5, centerZ - 9, backdrop);
        // Even pulses set the four corner lamps to glowstone and odd pulses to sea lantern, so the
        // lamps alternate on each pulse.
        SceneSupport.set(world, centerX - 6, room.bounds().maxY() - 1, centerZ - 6, pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN);
        SceneSupport.set(world, centerX + 6, room.bounds().maxY() - 1, centerZ - 6, pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN);
        SceneSupport.set(world, centerX - 6, room.bounds().maxY() - 1, centerZ + 6, pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN);
        SceneSupport.set(world, centerX + 6, room.bounds().maxY() - 1, centerZ + 6, pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN);
        // Pitch climbs 0.08 per pulse, giving 1.08 on the first pulse and 1.24 on the third.
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.9F, 1.0F + pulse * 0.08F);
        victim.playSound(victim.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.45F, 1.5F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.1, 0.0), 30, 1.0, 0.6, 1.0, 0.04);
    }

    private Location stageMark() {
        // This spot is two blocks toward +Z at minY + 2, standing on the floor layer at minY + 1,
        // and yaw 180 faces -Z toward the backdrop.
        Location location = room.center().clone().add(0.0, 0.0, 2.0);
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(180.0F);
        return location;
    }

    private Location backdropCrashSpot() {
        // This spot is six blocks toward -Z, three short of the backdrop wall, and yaw 0 faces
        // back toward +Z.
        Location location = room.center().clone().add(0.0, 0.0, -6.0);
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(0.0F);
        return location;
    }

    private Location crewSpot(int index, int crewCount) {
        double[][] offsets = {
                {-6.0, 5.5},
                {6.0, 5.5},
                {-7.0, -1.0},
                {7.0, -1.0},
                {-5.5, -5.5},
                {5.5, -5.5}
        };
        // The modulus is crewCount capped at six and held at 1 or more, so it is never zero. With
        // 8 crew, indices 6 and 7 reuse the first two offsets; with 3 crew, only the first three
        // offsets are used.
        double[] offset = offsets[index % Math.max(1, Math.min(crewCount, offsets.length))];
        Location location = room.center().clone().add(offset[0], 0.0, offset[1]);
        location.setY(room.bounds().minY() + 2.0);
        return location;
    }

    private EntityType photographerType() {
        List<EntityType> types = session.mobTypes();
        // Returns the session's first mob type, or a villager when that list is empty.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
