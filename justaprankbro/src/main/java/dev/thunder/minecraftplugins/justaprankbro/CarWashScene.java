/*
 * Runs a timed car-wash prank on one player. It starts with a blackout, then teleports the player
 * into a tunnel built around the room's center, with suds and rinse effects during the wash, a
 * dryer stop and a second blackout before the service takes over. Each step queues the next
 * through schedule, so the phases run FIRST_KNOCKOUT, CARWASH_WASH, CARWASH_DRY, FINAL_KNOCKOUT in
 * that order. The steps that advance this chain mark the session as waiting for recovery when the
 * victim is offline and stop there, while panic cancels the session's tasks and hands back early.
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

final class CarWashScene implements PrankScene {
    /**
     * Fixed delays in server ticks, 20 per second at normal speed, so 35 ticks is 1.75 seconds and
     * 45 is 2.25 seconds.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    private static final long DRYER_TICKS = 45L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Length of the wash phase; suds pulses and rinse moves are spread inside it, and the dryer
     * fires once it elapses.
     */
    private final long durationTicks;

    CarWashScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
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
        schedule(() -> moveToWash(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Cancelling first keeps a queued dryer or finish step from running after the victim has
        // already been returned.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    /**
     * The tunnel is built before the teleport so the entry spot already has a floor; pulses, rinse
     * moves and the dryer are all timed from this moment.
     */
    private void moveToWash(Player victim) {
        // An offline victim stops the chain here and leaves the session for recovery instead of
        // moving a player who is not present.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        buildTunnel();
        SceneSupport.teleport(victim, entrySpot());
        session.phase(PrankPhase.CARWASH_WASH);
        spawnCrew(victim);
        scheduleSudsPulses(victim);
        scheduleRinseMoves(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0.9f, 0.75f);
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0.0, 1.0, 0.0), 55, 0.9, 0.5, 0.9, 0.03);
        // Suds delays are duration*pulse/(pulses+1) and the last rinse is at two thirds, so with a
        // normal duration every effect lands before the dryer.
        schedule(() -> dryer(victim), durationTicks);
    }

    private void dryer(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        SceneSupport.teleport(victim, dryerSpot());
        session.phase(PrankPhase.CARWASH_DRY);
        victim.playSound(victim.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT, 0.95f, 1.25f);
        victim.playSound(victim.getLocation(), Sound.ENTITY_BREEZE_WHIRL, 0.85f, 0.9f);
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0.0, 1.0, 0.0), 90, 1.0, 0.8, 1.0, 0.04);
        victim.getWorld().spawnParticle(Particle.WAX_OFF, victim.getLocation().add(0.0, 1.0, 0.0), 45, 0.8, 0.5, 0.8, 0.03);
        schedule(() -> finish(victim), DRYER_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // The "completed" reason is only passed on this path; panic passes its own reason.
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * With no world nothing is built, yet moveToWash still teleports to the entry spot.
     */
    private void buildTunnel() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Floor is one layer above the room's minimum; it spans 19 by 21 blocks so the walls at x
        // and z plus or minus 10 stand on its edge.
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 10, centerX + 9, baseY + 1, centerZ + 10, Material.LIGHT_GRAY_CONCRETE);
        for (int z = centerZ - 9; z <= centerZ + 9; z++) {
            SceneSupport.fill(world, centerX - 2, baseY + 1, z, centerX + 2, baseY + 1, z, Material.BLACK_CONCRETE);
            // Java's % keeps the sign, so odd negative z gives -1, which also picks black; the
            // curb still alternates block by block.
            SceneSupport.set(world, centerX - 3, baseY + 1, z, z % 2 == 0 ? Material.YELLOW_CONCRETE : Material.BLACK_CONCRETE);
            SceneSupport.set(world, centerX + 3, baseY + 1, z, z % 2 == 0 ? Material.YELLOW_CONCRETE : Material.BLACK_CONCRETE);
        }

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ - 10, Material.CYAN_CONCRETE);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ + 10, centerX + 10, baseY + 6, centerZ + 10, Material.CYAN_CONCRETE);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX - 10, baseY + 6, centerZ + 10, Material.LIGHT_BLUE_CONCRETE);
        SceneSupport.fill(world, centerX + 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ + 10, Material.LIGHT_BLUE_CONCRETE);

        // Steps of 4 give stripes at x offsets -8, -4, 0, 4 and 8 on both end walls.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.fill(world, x, baseY + 1, centerZ - 10, x, baseY + 6, centerZ - 10, Material.WHITE_CONCRETE);
            SceneSupport.fill(world, x, baseY + 1, centerZ + 10, x, baseY + 6, centerZ + 10, Material.WHITE_CONCRETE);
        }

        // Clears the lane above the floor after walls and floor are placed; the iron bars below
        // overlap its z + 8 row, so they must stay after this fill.
        SceneSupport.fill(world, centerX - 4, baseY + 2, centerZ - 8, centerX + 4, baseY + 5, centerZ + 8, Material.AIR);
        SceneSupport.fill(world, centerX - 4, ceilingY, centerZ - 8, centerX + 4, ceilingY, centerZ + 8, Material.SMOOTH_STONE);
        // Window pairs at z offsets -8, -4, 0, 4 and 8 each cover z and z + 1, so the last reaches
        // z + 9.
        for (int z = centerZ - 8; z <= centerZ + 8; z += 4) {
            SceneSupport.fill(world, centerX - 5, baseY + 2, z, centerX - 5, baseY + 5, z + 1, Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.fill(world, centerX + 5, baseY + 2, z, centerX + 5, baseY + 5, z + 1, Material.LIGHT_BLUE_STAINED_GLASS);
        }

        for (int x = centerX - 3; x <= centerX + 3; x += 2) {
            // Lantern rows at -7, -1 and +5 sit one below the ceiling over the three decorated
            // side bays.
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 7, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 1, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 5, Material.SEA_LANTERN);
        }

        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 7, centerX - 6, baseY + 4, centerZ - 5, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 7, centerX + 7, baseY + 4, centerZ - 5, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 1, centerX - 6, baseY + 4, centerZ + 1, Material.CYAN_STAINED_GLASS);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 1, centerX + 7, baseY + 4, centerZ + 1, Material.CYAN_STAINED_GLASS);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ + 5, centerX - 6, baseY + 4, centerZ + 7, Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ + 5, centerX + 7, baseY + 4, centerZ + 7, Material.LIGHT_BLUE_STAINED_GLASS);

        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 8, centerX - 5, baseY + 3, centerZ + 9, Material.BARREL);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ + 8, centerX + 8, baseY + 3, centerZ + 9, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ + 8, centerX + 1, baseY + 5, centerZ + 9, Material.IRON_BARS);
    }

    private void spawnCrew(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // A count of zero or less spawns nobody.
        int attendants = settings.carwash().attendantCount();
        for (int i = 0; i < attendants; i++) {
            Location location = attendantSpot(i, attendants);
            SceneSupport.face(location, dryerSpot());
            LivingEntity attendant = SceneSupport.spawnMob(
                    service,
                    session,
                    world,
                    location,
                    attendantType(),
                    victim,
                    false,
                    false,
                    "CarWash attendant"
            );
            attendant.setGlowing(false);
        }
    }

    private void scheduleSudsPulses(Player victim) {
        int pulses = settings.carwash().sudsPulses();
        for (int i = 1; i <= pulses; i++) {
            int pulse = i;
            // Example: duration 200 and 3 pulses gives delays 50, 100 and 150, evenly spaced and
            // never at 0 or the end; Math.max keeps the divisor positive and each delay at least
            // one tick.
            schedule(() -> sudsPulse(victim, pulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void sudsPulse(Player victim, int pulse) {
        // Effect steps only skip when the victim is gone or no longer protected; they do not mark
        // recovery, since the chain does not depend on them.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        Location location = victim.getLocation().add(0.0, 1.0, 0.0);
        // Pitch climbs 0.04 per pulse, so pulse 1 plays at 0.89 and pulse 3 at 0.97.
        victim.playSound(victim.getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.9f, 0.85f + pulse * 0.04f);
        victim.getWorld().spawnParticle(Particle.BUBBLE, location, 45, 0.9, 0.8, 0.9, 0.03);
        victim.getWorld().spawnParticle(Particle.CLOUD, location, 28, 0.7, 0.4, 0.7, 0.02);
    }

    private void scheduleRinseMoves(Player victim) {
        // The minimums of 1 and 2 keep the wash move before the rinse move even for tiny
        // durations: duration 2 gives delays 1 and 2 rather than 0 and 1.
        schedule(() -> rinseMove(victim, washSpot()), Math.max(1L, durationTicks / 3L));
        schedule(() -> rinseMove(victim, rinseSpot()), Math.max(2L, durationTicks * 2L / 3L));
    }

    private void rinseMove(Player victim, Location destination) {
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        SceneSupport.teleport(victim, destination);
        victim.playSound(victim.getLocation(), Sound.ENTITY_BOAT_PADDLE_WATER, 0.85f, 0.9f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT_SHORT, 0.75f, 1.1f);
        victim.getWorld().spawnParticle(Particle.SPLASH, victim.getLocation().add(0.0, 1.0, 0.0), 45, 0.9, 0.6, 0.9, 0.05);
    }

    private Location entrySpot() {
        Location location = room.center().clone().add(0.0, 0.0, -7.0);
        // Two above the room floor, so the victim stands on the floor layer placed at baseY + 1.
        // Spots advance along +Z: entry -7, wash -1, rinse +4, dryer +7.
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(0.0f);
        return location;
    }

    private Location washSpot() {
        Location location = room.center().clone().add(0.0, 0.0, -1.0);
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(0.0f);
        return location;
    }

    private Location rinseSpot() {
        Location location = room.center().clone().add(0.0, 0.0, 4.0);
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(0.0f);
        return location;
    }

    private Location dryerSpot() {
        Location location = room.center().clone().add(0.0, 0.0, 7.0);
        location.setY(room.bounds().minY() + 2.0);
        // Yaw 180 faces -Z, back up the tunnel, while the other spots use yaw 0 toward +Z.
        location.setYaw(180.0f);
        return location;
    }

    /**
     * Attendants pair up across the lane. Even indexes go on the -X side and odd ones on +X, with
     * alternate rows at 6 and 7 blocks out, three blocks apart from z -6. Index 0 is (-6, -6),
     * index 3 is (+7, -3), and from index 10 (z 9) rows are clamped to z 8. The attendants
     * argument is not read.
     */
    private Location attendantSpot(int index, int attendants) {
        int row = index / 2;
        double side = index % 2 == 0 ? -1.0 : 1.0;
        double x = side * (6.0 + (row % 2));
        double z = -6.0 + row * 3.0;
        Location location = room.center().clone().add(x, 0.0, Math.min(8.0, z));
        location.setY(room.bounds().minY() + 2.0);
        return location;
    }

    private EntityType attendantType() {
        List<EntityType> types = session.mobTypes();
        // Uses only the first configured mob type, falling back to a villager when the session has
        // none.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * Every delayed step of the scene goes through this one helper, passing the service and
     * session along with the delay.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
