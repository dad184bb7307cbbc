/*
 * Runs a timed claw-machine prank on one victim. It blacks out their view, teleports them onto the
 * prize floor of a glass cabinet built inside the temporary room, and adds operators, prize items
 * and light pulses. After `durationTicks` it moves them into the front chute, then blacks out
 * their view again and returns them. Each step queues the next through `schedule`, and every
 * chained step first checks that the victim is online, marking the session for recovery and
 * stopping if not. `panic` cancels the pending tasks and returns the victim immediately.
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

final class ClawMachineScene implements PrankScene {
    /**
     * Ticks from the opening blackout until `moveToCabinet`, which is 1.75 seconds at 20 ticks per
     * second.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Ticks the victim spends in the chute before the final blackout.
     */
    private static final long CHUTE_TICKS = 40L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    private final long durationTicks;

    ClawMachineScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // The victim is moved while the blackout queued on the line above is playing.
        schedule(() -> moveToCabinet(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToCabinet(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The cabinet is built first, so the prize floor spot (center z-1, minY+2) is inside a
        // cleared, walled space when the victim arrives.
        buildCabinet();
        SceneSupport.teleport(victim, prizeFloorSpot());
        session.phase(PrankPhase.CLAWMACHINE_CABINET);

        spawnOperators(victim);
        scatterPrizes(victim);
        scheduleLightPulses(victim);

        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.95F, 1.35F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1.0, 0), 36, 1.0, 0.6, 1.0, 0.05);

        // For a positive `durationTicks`, every light-pulse delay is shorter than this, so all
        // pulses fire before the claw drops.
        schedule(() -> clawDrop(victim), durationTicks);
    }

    private void clawDrop(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.CLAWMACHINE_CHUTE);
        World world = victim.getWorld();
        // The claw effect appears one block under the ceiling, directly above the prize floor
        // spot.
        Location claw = room.center().clone().add(0, 0, -1);
        claw.setY(room.bounds().maxY() - 1.0);
        world.spawnParticle(Particle.ELECTRIC_SPARK, claw, 45, 0.5, 1.0, 0.5, 0.02);
        world.spawnParticle(Particle.CLOUD, victim.getLocation().add(0, 1.0, 0), 40, 0.7, 0.4, 0.7, 0.02);
        victim.playSound(victim.getLocation(), Sound.BLOCK_CHAIN_STEP, 0.8F, 0.8F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_PISTON_EXTEND, 1.0F, 0.7F);

        // `chuteSpot` (center z+8) lies in the air pocket cut at x-1..+1, baseY+2..+3, z+6..+8, so
        // the victim lands inside the chute.
        SceneSupport.teleport(victim, chuteSpot());
        schedule(() -> finish(victim), CHUTE_TICKS);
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

    private void buildCabinet() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // The floor is laid in layers: a 21x21 magenta base, then a light-blue play area from x-7
        // to x+7 and z-7 to z+5.
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.MAGENTA_CONCRETE);
        SceneSupport.fill(world, centerX - 7, baseY + 1, centerZ - 7, centerX + 7, baseY + 1, centerZ + 5, Material.LIGHT_BLUE_CONCRETE);

        // The interior is cleared first. Pink walls then close the north side (z-9) and south side
        // (z+7), and purple walls close the west side (x-9) and east side (x+9), each from baseY+1
        // to baseY+7.
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 8, centerX + 8, baseY + 7, centerZ + 6, Material.AIR);
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 9, centerX + 9, baseY + 7, centerZ - 9, Material.PINK_CONCRETE);
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ + 7, centerX + 9, baseY + 7, centerZ + 7, Material.PINK_CONCRETE);
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 9, centerX - 9, baseY + 7, centerZ + 7, Material.PURPLE_CONCRETE);
        SceneSupport.fill(world, centerX + 9, baseY + 1, centerZ - 9, centerX + 9, baseY + 7, centerZ + 7, Material.PURPLE_CONCRETE);

        // A glass box is filled and its inside hollowed out, leaving a one-block glass shell on
        // the sides and a glass layer at baseY+6 under the white ceiling at baseY+7.
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 8, centerX + 8, baseY + 6, centerZ + 6, Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 7, centerX + 7, baseY + 5, centerZ + 5, Material.AIR);
        SceneSupport.fill(world, centerX - 8, baseY + 7, centerZ - 8, centerX + 8, baseY + 7, centerZ + 6, Material.WHITE_CONCRETE);

        // The yellow chute block overwrites part of the pink south wall at z+7.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ + 7, centerX + 2, baseY + 4, centerZ + 9, Material.YELLOW_CONCRETE);
        // This cuts an opening 3 wide and 2 high through the glass at z+6 and hollows the chute
        // up to z+8.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ + 6, centerX + 1, baseY + 3, centerZ + 8, Material.AIR);

        // Lamps at x = center-6, -3, 0, +3 and +6, one block under the ceiling, in a north row
        // (z-7) and a south row (z+4). The x±6 lamps are the ones later swapped by `lightPulse`.
        for (int x = centerX - 6; x <= centerX + 6; x += 3) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 7, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 4, Material.SEA_LANTERN);
        }

        // The claw is made of iron bars: a 3x3 plate at baseY+6 replacing glass, a vertical rod
        // from baseY+5 to baseY+7 at center, and four prongs at baseY+5.
        SceneSupport.fill(world, centerX - 1, baseY + 6, centerZ - 1, centerX + 1, baseY + 6, centerZ + 1, Material.IRON_BARS);
        SceneSupport.fill(world, centerX, baseY + 5, centerZ, centerX, baseY + 7, centerZ, Material.IRON_BARS);
        SceneSupport.set(world, centerX - 1, baseY + 5, centerZ, Material.IRON_BARS);
        SceneSupport.set(world, centerX + 1, baseY + 5, centerZ, Material.IRON_BARS);
        SceneSupport.set(world, centerX, baseY + 5, centerZ - 1, Material.IRON_BARS);
        SceneSupport.set(world, centerX, baseY + 5, centerZ + 1, Material.IRON_BARS);

        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 8, centerX - 5, baseY + 3, centerZ + 9, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ + 8, centerX + 8, baseY + 3, centerZ + 9, Material.SMOOTH_QUARTZ);
    }

    private void spawnOperators(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // An `operatorCount` of zero or less spawns no operators.
        int operators = settings.clawmachine().operatorCount();
        for (int index = 0; index < operators; index++) {
            Location location = operatorSpot(index, operators);
            SceneSupport.face(location, prizeFloorSpot());
            LivingEntity operator = SceneSupport.spawnMob(service, session, world, location, operatorType(), victim, false, false, "ClawMachine operator");
            operator.setGlowing(false);
        }
    }

    private void scatterPrizes(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Five prizes are dropped with x offsets -4.5, -2.3, -0.1, 2.1 and 4.3, alternating z
        // between -3.0 and 1.5. The height is center Y + 1.1, not derived from the bounds.
        Material[] prizes = {Material.PINK_WOOL, Material.LIME_WOOL, Material.CYAN_WOOL, Material.YELLOW_WOOL, Material.RABBIT_FOOT};
        for (int index = 0; index < prizes.length; index++) {
            double x = -4.5 + index * 2.2;
            double z = index % 2 == 0 ? -3.0 : 1.5;
            Location drop = room.center().clone().add(x, 1.1, z);
            SceneSupport.dropTaggedItem(service, session, world, drop, prizes[index], victim);
        }
    }

    private void scheduleLightPulses(Player victim) {
        int pulses = settings.clawmachine().lightPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Same even spacing as the circus spotlights. For example, with 120 ticks and 2
            // pulses, the delays are 40 and 80.
            schedule(() -> lightPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void lightPulse(Player victim, int pulse) {
        // Queued pulses outlive a disconnect, so each one re-checks that the victim is online and
        // still protected.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Even pulses place sea lanterns and odd pulses place glowstone at the four corner lamps
        // (x±6 at z-7 and z+4). The chime pitch rises 0.08 per pulse.
        Material light = pulse % 2 == 0 ? Material.SEA_LANTERN : Material.GLOWSTONE;
        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.set(world, centerX - 6, y, centerZ - 7, light);
        SceneSupport.set(world, centerX + 6, y, centerZ - 7, light);
        SceneSupport.set(world, centerX - 6, y, centerZ + 4, light);
        SceneSupport.set(world, centerX + 6, y, centerZ + 4, light);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.75F, 1.0F + pulse * 0.08F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1.0, 0), 26, 0.8, 0.4, 0.8, 0.04);
    }

    private Location prizeFloorSpot() {
        Location location = room.center().clone().add(0, 0, -1);
        location.setY(room.bounds().minY() + 2.0);
        // A yaw of 180 faces north (-z), toward the back wall of the cabinet.
        location.setYaw(180.0F);
        return location;
    }

    private Location chuteSpot() {
        Location location = room.center().clone().add(0, 0, 8);
        location.setY(room.bounds().minY() + 2.0);
        // A yaw of 0 faces south (+z), out through the chute.
        location.setYaw(0.0F);
        return location;
    }

    private Location operatorSpot(int index, int operators) {
        // Even indices go to the west (x-6.5) and odd indices to the east (x+6.5). Each pair moves
        // 4 blocks south from z-6, capped at z+6. For example, index 3 gives x 6.5 and z -2.0, and
        // index 8 gives z 10, which is clamped to 6.
        int row = index / 2;
        double side = index % 2 == 0 ? -1.0 : 1.0;
        double x = side * 6.5;
        double z = -6.0 + row * 4.0;
        Location location = room.center().clone().add(x, 0, Math.min(6.0, z));
        location.setY(room.bounds().minY() + 2.0);
        return location;
    }

    private EntityType operatorType() {
        List<EntityType> types = session.mobTypes();
        // Uses the session's first mob type, or a villager if none are set, for every operator.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
