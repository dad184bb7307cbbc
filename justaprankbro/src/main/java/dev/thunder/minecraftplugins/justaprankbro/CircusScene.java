/*
 * Runs a timed circus prank on one victim. It blacks out their view, teleports them to a tent
 * built inside the temporary room, launches them from a cannon to a net, blacks out their view
 * again and returns them. Each step queues the next through `schedule`, giving the chain `start` →
 * `moveToBigTop` → `launch` → `finish` → `returnAndFinish`, and `panic` cancels the session's
 * tasks and returns the victim at once. Every chained step first checks that the victim is online,
 * and if not, marks the session as waiting for recovery and ends the chain. All positions are
 * derived from the room's center and bounds.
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

final class CircusScene implements PrankScene {
    /**
     * Ticks from the opening blackout until `moveToBigTop`. At the server's 20 ticks per second
     * this is 1.75 seconds.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    /**
     * Ticks the victim stays at the net before the final blackout.
     */
    private static final long LANDING_TICKS = 45L;
    /**
     * Ticks after the final blackout before the session finishes with reason "completed".
     */
    private static final long RETURN_DELAY_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Length of the cannon stage before `launch`, and also the span over which the spotlight
     * pulses are spread.
     */
    private final long durationTicks;

    CircusScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        // The phase is set before any task is queued, so the session reports the knockout while
        // the blackout runs.
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.ENTITY_ENDERMAN_TELEPORT, Particle.SMOKE);
        schedule(() -> moveToBigTop(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending tasks are cancelled before returning, so a queued `launch` or `finish` cannot
        // run after the victim has been sent back.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToBigTop(Player victim) {
        // If the victim has gone offline, nothing further is scheduled and the session is left to
        // be recovered.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The tent goes up before the teleport, so the blackstone deck at baseY+2 exists under
        // `cannonSpot` (center x+7, y minY+3) when the victim lands.
        buildTent();
        SceneSupport.teleport(victim, cannonSpot());
        session.phase(PrankPhase.CIRCUS_CANNON);

        spawnRingmasterAndCrowd(victim);
        scheduleSpotlights(victim);

        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0F, 1.25F);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1.0, 0), 55, 0.9, 0.7, 0.9, 0.06);

        // For a positive `durationTicks`, every spotlight delay (`durationTicks` * pulse /
        // (pulses+1)) is smaller than this one, so all pulses play before the launch.
        schedule(() -> launch(victim), durationTicks);
    }

    private void launch(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.CIRCUS_LANDING);
        victim.playSound(victim.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0F, 0.9F);
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.7F, 1.4F);
        // `netSpot` is 14 blocks west of `cannonSpot`, at the same height, above the slime blocks
        // at baseY+2.
        SceneSupport.teleport(victim, netSpot());
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0, 0.8, 0), 80, 1.1, 0.6, 1.1, 0.04);

        schedule(() -> finish(victim), LANDING_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // Returning is delayed so it happens after the second blackout begins.
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    private void buildTent() {
        // With no world, nothing is built, but the victim is still teleported and the scene
        // continues.
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int maxY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Fills at the same height overwrite earlier ones, so the order matters: the 21x21 red
        // floor is laid first, and the ring pattern further down is laid last.
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.RED_CONCRETE);
        SceneSupport.fill(world, centerX - 4, baseY + 1, centerZ - 4, centerX + 4, baseY + 1, centerZ + 4, Material.SANDSTONE);

        // Cannon on the east side: a yellow base, a blackstone deck at baseY+2 under `cannonSpot`,
        // and a brick back wall and side walls at baseY+3.
        SceneSupport.fill(world, centerX + 5, baseY + 1, centerZ - 3, centerX + 9, baseY + 1, centerZ + 3, Material.YELLOW_CONCRETE);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 1, centerX + 8, baseY + 2, centerZ + 1, Material.POLISHED_BLACKSTONE);
        SceneSupport.fill(world, centerX + 8, baseY + 3, centerZ - 1, centerX + 8, baseY + 3, centerZ + 1, Material.POLISHED_BLACKSTONE_BRICKS);
        SceneSupport.fill(world, centerX + 6, baseY + 3, centerZ - 2, centerX + 8, baseY + 3, centerZ - 2, Material.POLISHED_BLACKSTONE_BRICKS);
        SceneSupport.fill(world, centerX + 6, baseY + 3, centerZ + 2, centerX + 8, baseY + 3, centerZ + 2, Material.POLISHED_BLACKSTONE_BRICKS);
        SceneSupport.fill(world, centerX + 4, baseY + 2, centerZ, centerX + 5, baseY + 2, centerZ, Material.OAK_PLANKS);

        // Net on the west side: a purple base, slime at baseY+2 under `netSpot` (x-7), and a glass
        // wall at x-9 from baseY+2 to baseY+4.
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 4, centerX - 5, baseY + 1, centerZ + 4, Material.PURPLE_CONCRETE);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 3, centerX - 6, baseY + 2, centerZ + 3, Material.SLIME_BLOCK);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 4, centerX - 9, baseY + 4, centerZ + 4, Material.PURPLE_STAINED_GLASS);

        // The north and south edges get a single wool row at baseY+2, while the west and east
        // edges rise from baseY+2 to baseY+6.
        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ - 10, centerX + 10, baseY + 2, centerZ - 10, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ + 10, centerX + 10, baseY + 2, centerZ + 10, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX - 10, baseY + 2, centerZ - 10, centerX - 10, baseY + 6, centerZ + 10, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX + 10, baseY + 2, centerZ - 10, centerX + 10, baseY + 6, centerZ + 10, Material.WHITE_WOOL);

        // Red stripes at x = center-10, -5, 0, +5 and +10 run from baseY+2 up to maxY-1 on the
        // north and south walls, overwriting the white wool there.
        for (int x = centerX - 10; x <= centerX + 10; x += 5) {
            SceneSupport.fill(world, x, baseY + 2, centerZ - 10, x, maxY - 1, centerZ - 10, Material.RED_WOOL);
            SceneSupport.fill(world, x, baseY + 2, centerZ + 10, x, maxY - 1, centerZ + 10, Material.RED_WOOL);
        }

        for (int z = centerZ - 10; z <= centerZ + 10; z += 5) {
            SceneSupport.fill(world, centerX - 10, baseY + 2, z, centerX - 10, maxY - 1, z, Material.RED_WOOL);
            SceneSupport.fill(world, centerX + 10, baseY + 2, z, centerX + 10, maxY - 1, z, Material.RED_WOOL);
        }

        // Lights at x = center-8, -4, 0, +4 and +8: sea lanterns along the center line at maxY-1,
        // and lanterns one block lower at z±6.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, maxY - 1, centerZ, Material.SEA_LANTERN);
            SceneSupport.set(world, x, maxY - 2, centerZ - 6, Material.LANTERN);
            SceneSupport.set(world, x, maxY - 2, centerZ + 6, Material.LANTERN);
        }

        // Three tiered bleacher rows per side. Row r sits at baseY+1+r, with north rows at z-9,
        // z-7 and z-5 and south rows at z+9, z+7 and z+5, so each row steps inward and up.
        for (int row = 0; row < 3; row++) {
            int northZ = centerZ - 9 + row * 2;
            int southZ = centerZ + 9 - row * 2;
            SceneSupport.fill(world, centerX - 4, baseY + 1 + row, northZ, centerX + 4, baseY + 1 + row, northZ, Material.BIRCH_SLAB);
            SceneSupport.fill(world, centerX - 4, baseY + 1 + row, southZ, centerX + 4, baseY + 1 + row, southZ, Material.BIRCH_SLAB);
        }

        // The ring is laid last: an 11x11 terracotta square crossed by two 3-wide yellow bands
        // through the center.
        SceneSupport.fill(world, centerX - 5, baseY + 1, centerZ - 5, centerX + 5, baseY + 1, centerZ + 5, Material.RED_TERRACOTTA);
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 5, centerX + 1, baseY + 1, centerZ + 5, Material.YELLOW_CONCRETE);
        SceneSupport.fill(world, centerX - 5, baseY + 1, centerZ - 1, centerX + 5, baseY + 1, centerZ + 1, Material.YELLOW_CONCRETE);
    }

    private void spawnRingmasterAndCrowd(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // The ringmaster stands 5 blocks south of center, at minY+2, facing the cannon.
        Location ringmaster = room.center().clone().add(0, 0, 5);
        ringmaster.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(ringmaster, cannonSpot());
        LivingEntity star = SceneSupport.spawnMob(service, session, world, ringmaster, ringmasterType(), victim, false, false, "Circus ringmaster");
        star.setGlowing(false);

        // A `crowdCount` of zero or less spawns no audience.
        int crowd = settings.circus().crowdCount();
        for (int index = 0; index < crowd; index++) {
            // Even indices sit on the north side and odd indices on the south side, and `seat`
            // counts positions per side. For example, index 8 is north seat 4: x = -3, z = -8.6 +
            // 1.0 = -7.6, y = minY + 3.0. The x offset cycles through -3, -1, 1 and 3 every four
            // seats, z moves 0.25 inward per seat, and the height rises one block per four seats,
            // up to +2.
            boolean northSide = index % 2 == 0;
            int seat = index / 2;
            double xOffset = -3.0 + seat % 4 * 2.0;
            double zOffset = northSide ? -8.6 + seat / 4.0 : 8.6 - seat / 4.0;
            double yOffset = northSide ? 2.0 + Math.min(2.0, Math.floor(seat / 4.0)) : 2.0 + Math.min(2.0, Math.floor(seat / 4.0));
            Location location = room.center().clone().add(xOffset, 0, zOffset);
            location.setY(room.bounds().minY() + yOffset);
            // Every audience member faces a point 1.5 blocks west of center.
            SceneSupport.face(location, room.center().clone().add(-1.5, 0, 0));
            LivingEntity audience = SceneSupport.spawnMob(service, session, world, location, ringmasterType(), victim, false, false, "Circus audience");
            audience.setGlowing(false);
        }
    }

    private void scheduleSpotlights(Player victim) {
        // Pulses are spread evenly with integer division. For example, with `durationTicks` 200
        // and 3 pulses, the delays are 50, 100 and 150. The outer max keeps each delay at least 1
        // tick, and the inner max keeps the divisor positive.
        int pulses = settings.circus().cannonPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            // A copy is needed because the lambda can only capture an effectively final value.
            int currentPulse = pulse;
            schedule(() -> spotlight(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void spotlight(Player victim, int pulse) {
        // Pulses stay queued even if the victim leaves, so each one re-checks that the victim is
        // online and still protected before changing blocks.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // Even pulses use sea lanterns and odd pulses use shroomlights, both placed at x±6 just
        // under the ceiling. The pitch rises 0.08 per pulse, so pulse 3 plays at 1.24.
        Material light = pulse % 2 == 0 ? Material.SEA_LANTERN : Material.SHROOMLIGHT;
        SceneSupport.set(world, centerX - 6, y, centerZ, light);
        SceneSupport.set(world, centerX + 6, y, centerZ, light);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8F, 1.0F + pulse * 0.08F);
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0, 1.0, 0), 36, 0.7, 1.1, 0.7, 0.04);
    }

    private Location cannonSpot() {
        // A new `Location` is built on each call, facing `netSpot` so the victim looks west across
        // the ring.
        Location location = room.center().clone().add(7.0, 0, 0);
        location.setY(room.bounds().minY() + 3.0);
        SceneSupport.face(location, netSpot());
        return location;
    }

    private Location netSpot() {
        Location location = room.center().clone().add(-7.0, 0, 0);
        location.setY(room.bounds().minY() + 3.0);
        // Faces a point 4 blocks south of center, toward the ringmaster.
        SceneSupport.face(location, room.center().clone().add(0, 0, 4));
        return location;
    }

    private EntityType ringmasterType() {
        List<EntityType> types = session.mobTypes();
        // Uses the session's first mob type, or a villager if the list is empty. The same type is
        // used for the ringmaster and the whole crowd.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * Passes the session along with each task to `SceneSupport.schedule`.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
