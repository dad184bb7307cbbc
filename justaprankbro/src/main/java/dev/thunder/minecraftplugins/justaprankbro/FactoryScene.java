/*
 * Runs a timed factory prank on one player: a smoke and piston warning, a blackout, a teleport
 * onto a conveyor inside a factory built in the temporary room with a mob crew, timed press pulses
 * and belt moves, the press itself, a second blackout, then the return. Each step is queued
 * through the session's scheduler by the one before it, and every chained step first checks that
 * the victim is online, otherwise marking the session as waiting for recovery. The session phase
 * is advanced at each step, and panic cancels all queued tasks before returning the player.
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

final class FactoryScene implements PrankScene {

    /**
     * Delays in server ticks (20 per second), so the warning lasts 2.25 seconds before the first
     * blackout.
     */
    private static final long WARNING_TICKS = 45L;
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long PRESS_TICKS = 45L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Belt moves land at quarters of durationTicks: with 200 ticks, at 50, 100 and 150, all before
     * the press at 200.
     */
    private static final int CONVEYOR_STEPS = 3;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Time spent on the factory line before the press; also the span over which pulses and belt
     * moves are spread.
     */
    private final long durationTicks;

    FactoryScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        victim.playSound(victim.getLocation(), Sound.BLOCK_PISTON_EXTEND, 1.0f, 0.75f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.9f, 0.65f);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0, 1.0, 0), 36, 0.8, 0.5, 0.8, 0.03);
        schedule(() -> blackout(victim), WARNING_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Tasks are cancelled first so no queued step can teleport or re-phase the player after
        // the return has started.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void blackout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        // The blackout lasts 70 ticks but the next step comes after 35, so the teleport into the
        // factory happens while it is still running.
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToLine(victim), KNOCKOUT_TICKS);
    }

    private void moveToLine(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // Blocks are placed before the teleport so the player lands on the built floor rather than
        // in the empty room.
        buildFactory();
        SceneSupport.teleport(victim, conveyorSpot(0));
        session.phase(PrankPhase.FACTORY_LINE);
        spawnCrew(victim);
        // Pulses and belt moves are timed from this moment, so they all fall inside the
        // durationTicks wait before press.
        schedulePressPulses(victim);
        scheduleConveyorMoves(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT_SHORT, 0.85f, 0.9f);
        victim.getWorld().spawnParticle(Particle.WAX_OFF, victim.getLocation().add(0, 1.0, 0), 30, 0.6, 0.4, 0.6, 0.02);
        schedule(() -> press(victim), durationTicks);
    }

    private void press(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FACTORY_PRESS);
        SceneSupport.teleport(victim, pressSpot());
        World world = victim.getWorld();
        // Three blocks above the press spot, the height of the iron press head placed in
        // buildFactory.
        Location piston = pressSpot().clone().add(0, 3, 0);
        world.spawnParticle(Particle.ELECTRIC_SPARK, victim.getLocation().add(0, 1.0, 0), 70, 0.8, 0.6, 0.8, 0.03);
        world.spawnParticle(Particle.CLOUD, piston, 50, 0.5, 0.6, 0.5, 0.02);
        victim.playSound(victim.getLocation(), Sound.BLOCK_PISTON_EXTEND, 1.0f, 0.55f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.9f, 0.75f);
        schedule(() -> finish(victim), PRESS_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // The 35-tick return delay is shorter than the 70-tick blackout, so the player is sent
        // back before it ends.
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    private void buildFactory() {
        World world = room.center().getWorld();
        // Without a world nothing is built, and the scene continues in the bare room.
        if (world == null) return;
        int floor = room.bounds().minY();
        int ceiling = room.bounds().maxY();
        int cx = room.center().getBlockX();
        int cz = room.center().getBlockZ();

        SceneSupport.fill(world, cx - 10, floor + 1, cz - 10, cx + 10, floor + 1, cz + 10, Material.POLISHED_ANDESITE);
        for (int x = cx - 10; x <= cx + 10; x++) {
            for (int z = cz - 10; z <= cz + 10; z++) {
                // Cells whose Manhattan distance from the centre is a multiple of 4 become gray,
                // giving diamond rings, such as (cx+4, cz) and (cx+2, cz+2).
                if ((Math.abs(x - cx) + Math.abs(z - cz)) % 4 == 0) {
                    SceneSupport.set(world, x, floor + 1, z, Material.GRAY_CONCRETE);
                }
            }
        }

        // The four walls run from floor+1 to floor+6 around the 21 by 21 area, with pillars below
        // at x offsets -8, -4, 0, 4 and 8.
        SceneSupport.fill(world, cx - 10, floor + 1, cz - 10, cx + 10, floor + 6, cz - 10, Material.DEEPSLATE_BRICKS);
        SceneSupport.fill(world, cx - 10, floor + 1, cz + 10, cx + 10, floor + 6, cz + 10, Material.DEEPSLATE_BRICKS);
        SceneSupport.fill(world, cx - 10, floor + 1, cz - 10, cx - 10, floor + 6, cz + 10, Material.TUFF_BRICKS);
        SceneSupport.fill(world, cx + 10, floor + 1, cz - 10, cx + 10, floor + 6, cz + 10, Material.TUFF_BRICKS);
        for (int x = cx - 8; x <= cx + 8; x += 4) {
            SceneSupport.fill(world, x, floor + 1, cz - 10, x, floor + 6, cz - 10, Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, x, floor + 1, cz + 10, x, floor + 6, cz + 10, Material.POLISHED_DEEPSLATE);
        }

        // The belt is five blocks wide, running from cz-8 to cz+6, and holds every conveyorSpot
        // and the pressSpot.
        SceneSupport.fill(world, cx - 2, floor + 1, cz - 8, cx + 2, floor + 1, cz + 6, Material.BLACK_CONCRETE);
        for (int z = cz - 8; z <= cz + 6; z++) {
            // Java remainder keeps its sign, so only offsets -6, -3, 0, 3 and 6 are yellow; -8
            // gives -2 and stays black.
            Material stripe = (z - cz) % 3 == 0 ? Material.YELLOW_CONCRETE : Material.BLACK_CONCRETE;
            SceneSupport.set(world, cx - 3, floor + 1, z, stripe);
            SceneSupport.set(world, cx + 3, floor + 1, z, stripe);
        }

        SceneSupport.fill(world, cx - 5, floor + 2, cz - 8, cx - 4, floor + 4, cz - 5, Material.IRON_BARS);
        SceneSupport.fill(world, cx + 4, floor + 2, cz - 8, cx + 5, floor + 4, cz - 5, Material.IRON_BARS);
        SceneSupport.fill(world, cx - 7, floor + 2, cz - 3, cx - 5, floor + 4, cz - 1, Material.SMOOTH_STONE);
        SceneSupport.fill(world, cx + 5, floor + 2, cz - 3, cx + 7, floor + 4, cz - 1, Material.SMOOTH_STONE);

        // The press head hangs at floor+4 to floor+5 over cz+4 to cz+5, directly above pressSpot
        // at cz+4.5.
        SceneSupport.fill(world, cx - 1, floor + 4, cz + 4, cx + 1, floor + 5, cz + 5, Material.IRON_BLOCK);
        SceneSupport.fill(world, cx - 2, floor + 6, cz + 4, cx + 2, floor + 6, cz + 5, Material.POLISHED_DEEPSLATE);
        SceneSupport.fill(world, cx - 4, floor + 5, cz + 4, cx - 3, floor + 5, cz + 5, Material.IRON_BARS);
        SceneSupport.fill(world, cx + 3, floor + 5, cz + 4, cx + 4, floor + 5, cz + 5, Material.IRON_BARS);

        SceneSupport.fill(world, cx - 8, floor + 2, cz + 5, cx - 5, floor + 3, cz + 7, Material.BARREL);
        SceneSupport.fill(world, cx + 5, floor + 2, cz + 5, cx + 8, floor + 3, cz + 7, Material.CHEST);
        SceneSupport.fill(world, cx - 9, floor + 3, cz - 5, cx - 9, floor + 5, cz - 2, Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.fill(world, cx + 9, floor + 3, cz - 5, cx + 9, floor + 5, cz - 2, Material.LIGHT_BLUE_STAINED_GLASS);

        // These x positions include cx-8 and cx+8 at cz+2, the same blocks pressPulse swaps back
        // and forth.
        for (int x = cx - 8; x <= cx + 8; x += 4) {
            SceneSupport.set(world, x, ceiling - 1, cz - 6, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceiling - 1, cz + 2, Material.REDSTONE_LAMP);
        }

        SceneSupport.fill(world, cx - 7, floor + 4, cz + 8, cx + 7, floor + 4, cz + 8, Material.IRON_BARS);
        SceneSupport.fill(world, cx - 7, floor + 5, cz + 8, cx + 7, floor + 5, cz + 8, Material.SMOOTH_STONE_SLAB);
        SceneSupport.fill(world, cx - 10, ceiling, cz - 10, cx + 10, ceiling, cz + 10, Material.SMOOTH_STONE);
    }

    private void spawnCrew(Player victim) {
        World world = room.center().getWorld();
        if (world == null) return;
        // The foreman stands at the far end of the belt, two blocks past the press, turned to face
        // it.
        Location foremanSpot = room.center().clone().add(0, 0, 8);
        foremanSpot.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(foremanSpot, pressSpot());
        LivingEntity foreman = SceneSupport.spawnMob(service, session, world, foremanSpot, foremanType(), victim, false,
                false, "Factory foreman");
        foreman.setGlowing(false);

        // Workers use the same entity type as the foreman; a count of zero or less spawns none.
        int workers = settings.factory().workerCount();
        for (int i = 0; i < workers; i++) {
            Location spot = workerSpot(i, workers);
            SceneSupport.face(spot, pressSpot());
            LivingEntity worker = SceneSupport.spawnMob(service, session, world, spot, foremanType(), victim, false,
                    false, "Factory worker");
            worker.setGlowing(false);
        }
    }

    private void scheduleConveyorMoves(Player victim) {
        for (int step = 1; step <= CONVEYOR_STEPS; step++) {
            int currentStep = step;
            // Integer division can give zero for short durations, for example 2*1/4 = 0, so the
            // delay is raised to at least one tick.
            schedule(() -> conveyorMove(victim, currentStep), Math.max(1L, durationTicks * step / (CONVEYOR_STEPS + 1L)));
        }
    }

    private void conveyorMove(Player victim, int step) {
        // Unlike the chained steps, a skipped move does not mark recovery; it just does nothing.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) return;
        SceneSupport.teleport(victim, conveyorSpot(step));
        // Pitch rises per step: 0.75, 0.8, then 0.85.
        victim.playSound(victim.getLocation(), Sound.BLOCK_CHAIN_STEP, 0.8f, 0.7f + step * 0.05f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_PISTON_CONTRACT, 0.7f, 0.9f);
        victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0, 0.4, 0), 16, 0.5, 0.1, 0.5, 0.02);
    }

    private void schedulePressPulses(Player victim) {
        int pulses = settings.factory().pressPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // With 4 pulses and 200 ticks, pulses fire at 40, 80, 120 and 160; no pulses are
            // scheduled when the setting is zero or below.
            schedule(() -> pressPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void pressPulse(Player victim, int pulse) {
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) return;
        World world = room.center().getWorld();
        if (world == null) return;
        int ceiling = room.bounds().maxY() - 1;
        int cx = room.center().getBlockX();
        int cz = room.center().getBlockZ();
        // Odd pulses show sea lanterns and even ones redstone lamps, making the lights flash
        // between pulses.
        Material warning = pulse % 2 == 0 ? Material.REDSTONE_LAMP : Material.SEA_LANTERN;
        SceneSupport.set(world, cx - 8, ceiling, cz + 2, warning);
        SceneSupport.set(world, cx + 8, ceiling, cz + 2, warning);
        // One block above the iron-bar arms beside the press head.
        SceneSupport.set(world, cx - 4, room.bounds().minY() + 6, cz + 5, warning);
        SceneSupport.set(world, cx + 4, room.bounds().minY() + 6, cz + 5, warning);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.85f, 0.6f + pulse * 0.05f);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0, 1.0, 0), 20, 0.6, 0.3, 0.6, 0.02);
    }

    private Location conveyorSpot(int step) {
        // The z offset goes -5.5, -2.5, 0.5, 3.5 for steps 0 to 3, moving the player along the
        // belt toward the press.
        Location location = room.center().clone().add(0, 0, -5.5 + step * 3.0);
        // One block above the floor layer placed at minY+1, so the player stands on it; yaw 0
        // faces +z, toward the press.
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(0.0f);
        return location;
    }

    private Location pressSpot() {
        Location location = room.center().clone().add(0, 0, 4.5);
        location.setY(room.bounds().minY() + 2.0);
        // Yaw 180 turns the player back along the belt, toward the line they came from.
        location.setYaw(180.0f);
        return location;
    }

    private Location workerSpot(int index, int workers) {
        // Workers alternate left and right of the belt in pairs; for index 3, row is 1, x is 6.0
        // and z is -2.8.
        int row = index / 2;
        double side = index % 2 == 0 ? -1.0 : 1.0;
        double x = side * (4.5 + (row % 2) * 1.5);
        double z = -5.0 + row * 2.2;
        // Depth is capped at 6 so later rows do not reach past the belt's end.
        Location location = room.center().clone().add(x, 0, Math.min(6.0, z));
        // Integer division adds one block of height while at least six workers follow this one;
        // with 8 workers, index 0 is raised (7/6 = 1) and index 2 is not (5/6 = 0).
        location.setY(room.bounds().minY() + 2.0 + Math.min(1, Math.max(0, workers - index - 1) / 6));
        return location;
    }

    private EntityType foremanType() {
        List<EntityType> types = session.mobTypes();
        // Falls back to a villager when the session lists no mob types.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        // Routes every delay through the session so that panic's cancelTasks can stop it.
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
