/*
 * Runs the pirate prank as a timed sequence on one session. A blackout leads into a move onto a
 * ship built inside the temporary room, where the victim stands on a plank facing a captain and
 * crew while a drum countdown plays over durationTicks. The plank is then removed and the victim
 * drops to the splash pit before a final blackout and return. Every delayed step goes through
 * schedule with the session, and each later step checks that the victim is online, handing the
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

final class PirateScene implements PrankScene {
    /**
     * Time spent in the splash pit before the final blackout.
     */
    private static final long SPLASH_TICKS = 45L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Delay from each blackout to the next step. Blackouts last this plus 35 ticks, 70 in all, so
     * they are still running when that step fires.
     */
    private static final long KNOCKOUT_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Ticks spent on the plank before the splash, and also the span over which the countdown
     * pulses are spread.
     */
    private final long durationTicks;

    PirateScene(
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
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.ENTITY_ENDERMAN_TELEPORT, Particle.SMOKE);
        schedule(() -> moveToShip(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToShip(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The ship is built before the teleport because plankSpot stands on the plank blocks it
        // places.
        buildShip();
        SceneSupport.teleport(victim, plankSpot());
        session.phase(PrankPhase.PIRATE_PLANK);
        spawnCaptainAndCrew(victim);
        scheduleCountdown(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 0.55F);
        victim.getWorld().spawnParticle(Particle.SPLASH, victim.getLocation().add(0.0, 0.5, 0.0), 25, 0.8, 0.2, 0.8, 0.02);
        // Every countdown delay is below durationTicks, so all pulses play before the splash.
        schedule(() -> splash(victim), durationTicks);
    }

    private void splash(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.PIRATE_SPLASH);
        // The plank is cleared before the teleport, and splashPit sits one block lower, on the
        // slime row built under the plank.
        cutPlank();
        SceneSupport.teleport(victim, splashPit());
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_SPLASH, 1.0F, 0.9F);
        victim.getWorld().spawnParticle(Particle.SPLASH, victim.getLocation().add(0.0, 0.6, 0.0), 90, 1.2, 0.4, 1.2, 0.03);
        schedule(() -> finish(victim), SPLASH_TICKS);
    }

    private void finish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, KNOCKOUT_TICKS + 35L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), KNOCKOUT_TICKS);
    }

    /**
     * Builds a ship centered on the room: a blue floor at minY + 1, a plank hull at minY + 2 under
     * a slab deck at minY + 3, and railings. It adds a mast up to one below maxY with a
     * cross-shaped sail, a cabin and crate toward -X, and a plank jutting out past +X. Later fills
     * overwrite earlier ones, so the order shapes the result, and nothing is built if the room
     * center has no world.
     */
    private void buildShip() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 8, centerX + 10, baseY + 1, centerZ + 8, Material.BLUE_CONCRETE);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 4, centerX + 7, baseY + 2, centerZ + 4, Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 8, baseY + 3, centerZ - 5, centerX + 8, baseY + 3, centerZ + 5, Material.SPRUCE_SLAB);

        // Stairs line the hull sides at x ± 8, just outside the plank hull at x ± 7.
        for (int z = centerZ - 5; z <= centerZ + 5; z++) {
            SceneSupport.set(world, centerX - 8, baseY + 2, z, Material.DARK_OAK_STAIRS);
            SceneSupport.set(world, centerX + 8, baseY + 2, z, Material.DARK_OAK_STAIRS);
        }
        // Fence posts at z -4, -2, 0, 2 and 4 on each side replace deck slabs at minY + 3 and rise
        // one block higher.
        for (int z = centerZ - 4; z <= centerZ + 4; z += 2) {
            SceneSupport.fill(world, centerX - 8, baseY + 3, z, centerX - 8, baseY + 4, z, Material.DARK_OAK_FENCE);
            SceneSupport.fill(world, centerX + 8, baseY + 3, z, centerX + 8, baseY + 4, z, Material.DARK_OAK_FENCE);
        }

        SceneSupport.fill(world, centerX - 7, baseY + 4, centerZ - 5, centerX + 7, baseY + 4, centerZ - 5, Material.DARK_OAK_FENCE);
        SceneSupport.fill(world, centerX - 7, baseY + 4, centerZ + 5, centerX + 7, baseY + 4, centerZ + 5, Material.DARK_OAK_FENCE);
        // The 3 by 3 mast replaces the deck and hull in its column. The sail rows at minY + 6 and
        // the lantern at maxY - 1 are placed afterwards and replace mast blocks where they cross
        // it.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 1, centerX + 1, ceilingY - 1, centerZ + 1, Material.SPRUCE_LOG);
        SceneSupport.fill(world, centerX - 4, baseY + 6, centerZ, centerX + 4, baseY + 6, centerZ, Material.WHITE_WOOL);
        SceneSupport.fill(world, centerX, baseY + 6, centerZ - 3, centerX, baseY + 6, centerZ + 3, Material.WHITE_WOOL);
        SceneSupport.set(world, centerX, ceilingY - 1, centerZ, Material.LANTERN);

        // The plank is three wide and runs from x + 7 to x + 11, past the deck edge at x + 8. The
        // slime row lies one block under it from x + 8 outward and replaces the side stairs at x +
        // 8 for z -1 to 1.
        SceneSupport.fill(world, centerX + 7, baseY + 3, centerZ - 1, centerX + 11, baseY + 3, centerZ + 1, Material.OAK_PLANKS);
        SceneSupport.fill(world, centerX + 8, baseY + 2, centerZ - 1, centerX + 11, baseY + 2, centerZ + 1, Material.SLIME_BLOCK);
        SceneSupport.fill(world, centerX - 7, baseY + 3, centerZ - 1, centerX - 5, baseY + 4, centerZ + 1, Material.SPRUCE_PLANKS);
        SceneSupport.set(world, centerX - 6, baseY + 5, centerZ, Material.OAK_FENCE);
        SceneSupport.set(world, centerX - 6, baseY + 6, centerZ, Material.OAK_FENCE);
        SceneSupport.set(world, centerX - 6, baseY + 7, centerZ, Material.OAK_FENCE);

        SceneSupport.fill(world, centerX - 4, baseY + 3, centerZ - 4, centerX - 2, baseY + 4, centerZ - 2, Material.SPRUCE_PLANKS);
        SceneSupport.fill(world, centerX - 3, baseY + 5, centerZ - 4, centerX - 3, baseY + 5, centerZ - 2, Material.DARK_OAK_FENCE);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 5, centerX - 6, baseY + 2, centerZ - 4, Material.BARREL);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ + 4, centerX - 6, baseY + 2, centerZ + 5, Material.BARREL);

        // x takes -6, 0 and 6, giving six lanterns in two rows at z ± 3.
        for (int x = centerX - 6; x <= centerX + 6; x += 6) {
            SceneSupport.set(world, x, baseY + 5, centerZ - 3, Material.LANTERN);
            SceneSupport.set(world, x, baseY + 5, centerZ + 3, Material.LANTERN);
        }
        SceneSupport.fill(world, centerX - 9, baseY + 3, centerZ - 6, centerX - 9, baseY + 6, centerZ - 6, Material.RED_WOOL);
        SceneSupport.fill(world, centerX - 9, baseY + 3, centerZ + 6, centerX - 9, baseY + 6, centerZ + 6, Material.RED_WOOL);
    }

    private void spawnCaptainAndCrew(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // The captain stands five blocks toward -X at minY + 4, the same height as plankSpot, and
        // is turned to face it.
        Location captain = room.center().clone().add(-5.0, 0.0, 0.0);
        captain.setY(room.bounds().minY() + 4.0);
        SceneSupport.face(captain, plankSpot());
        LivingEntity captainEntity = SceneSupport.spawnMob(
                service,
                session,
                world,
                captain,
                captainType(),
                victim,
                false,
                false,
                "Pirate captain"
        );
        captainEntity.setGlowing(false);

        int crew = settings.pirate().crewCount();
        for (int index = 0; index < crew; index++) {
            // Crew alternate between x + 4.5 for even indices and x + 1.5 for odd ones, while z is
            // centered on the ship's middle line in 0.75-block steps. With 4 crew, z comes out as
            // -1.125, -0.375, 0.375 and 1.125.
            double side = index % 2 == 0 ? 4.5 : 1.5;
            double z = (index / 2.0 - (crew - 1) / 4.0) * 1.5;
            Location location = room.center().clone().add(side, 0.0, z);
            location.setY(room.bounds().minY() + 4.0);
            SceneSupport.face(location, plankSpot());
            // Crew use the same mob type as the captain.
            LivingEntity pirate = SceneSupport.spawnMob(
                    service,
                    session,
                    world,
                    location,
                    captainType(),
                    victim,
                    false,
                    false,
                    "Pirate crew"
            );
            pirate.setGlowing(false);
        }
    }

    private void scheduleCountdown(Player victim) {
        int pulses = settings.pirate().countdownPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Pulse n fires at durationTicks * n / (pulses + 1), with a floor of one tick: 120
            // ticks and 5 pulses give 20, 40, 60, 80 and 100.
            schedule(() -> countdownPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void countdownPulse(Player victim, int pulse) {
        // A pulse does nothing when the victim is offline or no longer a protected victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        // Drum pitch rises 0.09 per pulse, from 0.64 on the first pulse to 1.0 on the fifth.
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1.0F, 0.55F + pulse * 0.09F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 0.8F, 0.7F);
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0.0, 1.0, 0.0), 24, 0.6, 0.4, 0.6, 0.03);
    }

    private void cutPlank() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // Clears the plank from x + 8 to x + 11 only, leaving its x + 7 block on the deck and the
        // slime row under it in place.
        SceneSupport.fill(world, centerX + 8, baseY + 3, centerZ - 1, centerX + 11, baseY + 3, centerZ + 1, Material.AIR);
    }

    private Location plankSpot() {
        // This spot is 8.8 blocks toward +X at minY + 4, on top of the plank layer at minY + 3.
        // Yaw -90 faces +X, out past the plank's end.
        Location location = room.center().clone().add(8.8, 0.0, 0.0);
        location.setY(room.bounds().minY() + 4.0);
        location.setYaw(-90.0F);
        return location;
    }

    private Location splashPit() {
        // This spot is ten blocks toward +X at minY + 3, on top of the slime row at minY + 2,
        // under where the plank was.
        Location location = room.center().clone().add(10.0, 0.0, 0.0);
        location.setY(room.bounds().minY() + 3.0);
        location.setYaw(-90.0F);
        return location;
    }

    private EntityType captainType() {
        List<EntityType> types = session.mobTypes();
        // Returns the session's first mob type, or a villager if there are none.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
