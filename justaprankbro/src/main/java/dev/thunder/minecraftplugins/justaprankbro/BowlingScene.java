/*
 * Runs a timed bowling-alley prank on one player. It starts with a blackout, builds an alley, and
 * teleports the victim onto the pin deck among spawned bowlers, with lighting and sound pulses
 * timed before the strike. Then a rolling ball, a gutter throw and a second blackout follow, and
 * the service returns the victim. Each stage sets the session phase and schedules the next through
 * the shared schedule helper. A stage that finds the victim offline marks the session as waiting
 * for recovery and schedules nothing further. Every block and spot is an offset from the room's
 * center and bounds.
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

final class BowlingScene implements PrankScene {
    private static final long KNOCKOUT_TICKS = 35L;
    /**
     * Delay from each blackout to its follow-up: the lane move in start and the final return in
     * finish.
     */
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * The gutter runs STRIKE_TICKS - 10 = 30 ticks after the strike begins, just after the last
     * ball step at 24 ticks.
     */
    private static final long STRIKE_TICKS = 40L;
    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Ticks the victim spends on the pin deck before the strike; score pulses are spread evenly
     * inside this window.
     */
    private final long durationTicks;

    BowlingScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    /**
     * The victim is moved only after RETURN_DELAY_TICKS, so the alley appears while the blackout
     * effect is in progress.
     */
    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToLane(victim), RETURN_DELAY_TICKS);
    }

    /**
     * Pending tasks are cancelled before the return, so a queued stage cannot act on the victim
     * afterwards.
     */
    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    /**
     * The alley is built before the teleport so the destination floor exists when the victim
     * lands. Score pulses and the strike are both scheduled from here, so they share one time
     * origin.
     */
    private void moveToLane(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        buildAlley();
        SceneSupport.teleport(victim, pinDeckSpot());
        session.phase(PrankPhase.BOWLING_PINDECK);
        spawnBowlers(victim);
        scheduleScorePulses(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8F, 1.2F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.0, 0.0), 28, 0.8, 0.5, 0.8, 0.04);
        schedule(() -> strike(victim), durationTicks);
    }

    private void strike(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.BOWLING_STRIKE);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1.0F, 0.7F);
        // Seven ball steps, four ticks apart, at delays 0, 4, ..., 24.
        for (int step = 0; step < 7; step++) {
            int currentStep = step;
            schedule(() -> rollingBall(victim, currentStep), step * 4L);
        }
        schedule(() -> gutter(victim), STRIKE_TICKS - 10L);
    }

    /**
     * Cosmetic step: if the victim is offline or no longer protected it just returns, without
     * marking recovery as the stage methods do.
     */
    private void rollingBall(Player victim, int step) {
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The ball travels toward negative z: step 0 is at +7.0 and step 6 is at 7.0 - 13.2 =
        // -6.2, the pin-deck offset where the victim stands.
        double z = 7.0 - (step * 2.2);
        Location lane = room.center().clone().add(0.0, 1.15, z);
        world.spawnParticle(Particle.CLOUD, lane, 18, 0.18, 0.05, 0.18, 0.02);
        world.spawnParticle(Particle.CRIT, lane, 10, 0.12, 0.05, 0.12, 0.01);
        // Pitch climbs 0.05 per step, from 0.65 to 0.95.
        victim.playSound(victim.getLocation(), Sound.BLOCK_HEAVY_CORE_STEP, 0.45F, 0.65F + (step * 0.05F));
    }

    private void gutter(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        victim.playSound(victim.getLocation(), Sound.BLOCK_HEAVY_CORE_STEP, 1.0F, 0.6F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOOD_BREAK, 1.0F, 0.85F);
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.55F, 1.55F);
        victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0.0, 0.8, 0.0), 45, 0.7, 0.5, 0.7, 0.03);
        // Effects play at the victim's old position before the teleport moves them to the gutter
        // spot.
        SceneSupport.teleport(victim, gutterSpot());
        schedule(() -> finish(victim), 40L);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * The order of fills matters because later calls overwrite earlier blocks. The floor at baseY
     * + 1 is laid first, then the lane, gutters and markers. The walls at ±10 go up before the
     * interior is cleared to air within ±9, so the walls survive. Furniture is placed into the
     * cleared space last.
     */
    private void buildAlley() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.SPRUCE_PLANKS);
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 8, centerX + 2, baseY + 1, centerZ + 8, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX - 3, baseY + 1, centerZ - 9, centerX - 3, baseY + 1, centerZ + 8, Material.BLACK_CONCRETE);
        SceneSupport.fill(world, centerX + 3, baseY + 1, centerZ - 9, centerX + 3, baseY + 1, centerZ + 8, Material.BLACK_CONCRETE);
        // Markers at z offsets -8, -6, ..., +6, eight pairs on either side of the lane's center
        // line.
        for (int z = centerZ - 8; z <= centerZ + 7; z += 2) {
            SceneSupport.set(world, centerX - 1, baseY + 1, z, Material.BIRCH_PLANKS);
            SceneSupport.set(world, centerX + 1, baseY + 1, z, Material.BIRCH_PLANKS);
        }

        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ - 10, centerX + 10, baseY + 6, centerZ - 10, Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ + 10, centerX + 10, baseY + 6, centerZ + 10, Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ - 10, centerX - 10, baseY + 6, centerZ + 10, Material.OAK_PLANKS);
        SceneSupport.fill(world, centerX + 10, baseY + 2, centerZ - 10, centerX + 10, baseY + 6, centerZ + 10, Material.OAK_PLANKS);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 9, centerX + 9, baseY + 5, centerZ + 9, Material.AIR);

        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 8, centerX - 5, baseY + 4, centerZ - 6, Material.POLISHED_ANDESITE);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ - 8, centerX + 9, baseY + 4, centerZ - 6, Material.POLISHED_ANDESITE);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 5, centerX - 5, baseY + 3, centerZ + 8, Material.RED_WOOL);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ + 5, centerX + 8, baseY + 3, centerZ + 8, Material.BLUE_WOOL);

        SceneSupport.fill(world, centerX - 4, baseY + 3, centerZ + 9, centerX + 4, baseY + 5, centerZ + 9, Material.BLACK_CONCRETE);
        SceneSupport.fill(world, centerX - 3, baseY + 4, centerZ + 9, centerX - 2, baseY + 4, centerZ + 9, Material.SEA_LANTERN);
        SceneSupport.fill(world, centerX + 2, baseY + 4, centerZ + 9, centerX + 3, baseY + 4, centerZ + 9, Material.SEA_LANTERN);
        // Ceiling lights at x offsets -3, -1, 1, 3 in three rows; scorePulse later swaps the four
        // at x ±3 in the z - 7 and z + 6 rows.
        for (int x = centerX - 3; x <= centerX + 3; x += 2) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 7, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 6, Material.SEA_LANTERN);
        }
        // The quartz pillars below are placed after this strip, so the two at z - 9 replace part
        // of it and the one at z - 10 replaces a wall block.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ - 9, centerX + 2, baseY + 2, centerZ - 9, Material.RED_CONCRETE);
        SceneSupport.set(world, centerX - 2, baseY + 2, centerZ - 8, Material.QUARTZ_PILLAR);
        SceneSupport.set(world, centerX + 2, baseY + 2, centerZ - 8, Material.QUARTZ_PILLAR);
        SceneSupport.set(world, centerX - 1, baseY + 2, centerZ - 9, Material.QUARTZ_PILLAR);
        SceneSupport.set(world, centerX + 1, baseY + 2, centerZ - 9, Material.QUARTZ_PILLAR);
        SceneSupport.set(world, centerX, baseY + 2, centerZ - 10, Material.QUARTZ_PILLAR);
    }

    /**
     * A zero or negative bowlerCount spawns no bowlers. Each location is turned toward the pin
     * deck before spawning, so the bowlers face the victim.
     */
    private void spawnBowlers(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int bowlers = settings.bowling().bowlerCount();
        for (int index = 0; index < bowlers; index++) {
            Location location = bowlerSpot(index, bowlers);
            SceneSupport.face(location, pinDeckSpot());
            LivingEntity bowler = SceneSupport.spawnMob(service, session, world, location, bowlerType(), victim, false, false, "Bowling bowler");
            bowler.setGlowing(false);
        }
    }

    private void scheduleScorePulses(Player victim) {
        int pulses = settings.bowling().scorePulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Pulse p fires at durationTicks * p / (pulses + 1) using long division. For example,
            // 200 ticks and 3 pulses give 50, 100 and 150, all before the strike at 200. The outer
            // max keeps each delay at least one tick when durationTicks is very small.
            schedule(() -> scorePulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void scorePulse(Player victim, int pulse) {
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // Even pulses use glowstone and odd pulses use sea lanterns, so the corner lights
        // alternate on each pulse.
        Material light = pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN;
        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.set(world, centerX - 3, y, centerZ - 7, light);
        SceneSupport.set(world, centerX + 3, y, centerZ - 7, light);
        SceneSupport.set(world, centerX - 3, y, centerZ + 6, light);
        SceneSupport.set(world, centerX + 3, y, centerZ + 6, light);
        // Pitch rises 0.08 per pulse.
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8F, 1.0F + (pulse * 0.08F));
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.0, 0.0), 22, 0.7, 0.4, 0.7, 0.03);
    }

    /**
     * The spot is 6.2 blocks toward negative z from the center, with feet at minY + 2 on top of
     * the floor layer. It faces down the lane toward center + 8 z.
     */
    private Location pinDeckSpot() {
        Location location = room.center().clone().add(0.0, 0.0, -6.2);
        location.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(location, room.center().clone().add(0.0, 0.0, 8.0));
        return location;
    }

    /**
     * Offset 4.5 x and -4.2 z from the center at floor height, facing a point 2.5 blocks toward
     * positive z from the center.
     */
    private Location gutterSpot() {
        Location location = room.center().clone().add(4.5, 0.0, -4.2);
        location.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(location, room.center().clone().add(0.0, 0.0, 2.5));
        return location;
    }

    private Location bowlerSpot(int index, int bowlers) {
        int row = index / 2;
        double side = index % 2 == 0 ? -1.0 : 1.0;
        // Even indexes go left and odd go right, two per row. Row parity staggers x between 3.6
        // and 4.6. Index 5 gives row 2, x = +3.6, z = 1.6.
        double x = side * (3.6 + (row % 2));
        double z = 6.0 - (row * 2.2);
        // Far rows are clamped to z = -6.0; for example, row 6 would give 6.0 - 13.2 = -7.2 and is
        // pulled back to -6.0.
        Location location = room.center().clone().add(x, 0.0, Math.max(-6.0, z));
        location.setY(room.bounds().minY() + 2.0);
        return location;
    }

    /**
     * Every bowler uses the session's first mob type, or a villager when the session has none.
     */
    private EntityType bowlerType() {
        List<EntityType> types = session.mobTypes();
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * Delays count from the moment of this call, so nested schedules add up; the gutter, for
     * example, runs durationTicks + 30 ticks after the lane move.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
