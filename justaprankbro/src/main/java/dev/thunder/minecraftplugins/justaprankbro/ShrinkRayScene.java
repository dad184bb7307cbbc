/*
 * Runs the shrink-ray prank on one player as a chain of delayed steps. start sets up an ambush
 * with scientists circling the victim. firstKnockout blacks out the screen, and moveToLab clears
 * earlier mobs, builds oversized props inside the room and teleports the victim onto them. restore
 * plays a final knockout, and the service then returns the victim. Every step is queued through
 * schedule with the shared session, and each delayed step first checks that the victim is online,
 * marking the session as waiting for recovery and ending the chain if not.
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
import org.bukkit.entity.Slime;

final class ShrinkRayScene implements PrankScene {
    /**
     * Ticks from the ambush to the first knockout, about 3.5 seconds at the normal 20 ticks per
     * second.
     */
    private static final long AMBUSH_TICKS = 70L;
    /**
     * Ticks from the first blackout to the lab teleport, half of the 70 ticks passed to that
     * blackout.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Lab stay in ticks before restore runs; schedulePulses also divides this span into fifths for
     * its four pulses.
     */
    private final long observationTicks;

    ShrinkRayScene(
            PrankService service,
            PrankSession session,
            PrankSettings settings,
            TemporaryRoom room,
            long observationTicks
    ) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.observationTicks = observationTicks;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.SHRINKRAY_AMBUSH);
        spawnScientistAmbush(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 1.65F);
        victim.getWorld().spawnParticle(
                Particle.END_ROD,
                victim.getLocation().add(0.0, 1.0, 0.0),
                80,
                0.9,
                0.8,
                0.9,
                0.04
        );
        // Only the first step is queued here; each step queues the next one, so cancelling the
        // session's tasks stops the whole chain.
        schedule(() -> firstKnockout(victim), AMBUSH_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending steps are cancelled before the return, so no queued knockout or teleport can run
        // after the victim has been sent back.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void firstKnockout(Player victim) {
        // A victim who left during the delay is not moved; the session is flagged for recovery and
        // no further steps are queued.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.ENTITY_ENDERMAN_TELEPORT, Particle.PORTAL);
        schedule(() -> moveToLab(victim), KNOCKOUT_TICKS);
    }

    private void moveToLab(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // Clears the entities the session has spawned so far, the ambush scientists at the
        // victim's old spot, before the lab mobs appear.
        service.cleanupSpawnedEntities(session);
        buildOversizedLab();
        Location specimen = room.center().clone();
        // The room floor is at minY and buildOversizedLab puts a glass platform at minY + 1, so
        // minY + 2 stands the victim on top of that platform.
        specimen.setY(room.bounds().minY() + 2.0);
        // Yaw 180 faces negative Z, toward the scientist row at -4.5 and the control panel at
        // centerZ - 8.
        specimen.setYaw(180.0F);
        SceneSupport.teleport(victim, specimen);
        session.phase(PrankPhase.SHRINKRAY_OBSERVATION);
        spawnLabScientists(victim);
        spawnGiantMobs(victim);
        schedulePulses(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 1.0F, 1.4F);
        victim.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                victim.getLocation().add(0.0, 1.0, 0.0),
                70,
                0.7,
                0.7,
                0.7,
                0.03
        );
        // Queued after the pulses, which fall at 1/5 to 4/5 of the same span, so restore always
        // comes after the last pulse.
        schedule(() -> restore(victim), observationTicks);
    }

    private void restore(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        victim.playSound(victim.getLocation(), Sound.ITEM_TOTEM_USE, 1.0F, 1.35F);
        victim.getWorld().spawnParticle(
                Particle.END_ROD,
                victim.getLocation().add(0.0, 1.0, 0.0),
                110,
                0.9,
                1.0,
                0.9,
                0.06
        );
        // Runs after the totem effect, and the return is delayed a further 35 ticks so it happens
        // during the blackout.
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    private void spawnScientistAmbush(Player victim) {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }

        for (int index = 0; index < settings.shrinkray().scientistCount(); index++) {
            // Spreads the scientists evenly on a circle of radius 2.2 blocks; with 4 scientists
            // the angles are 0, π/2, π and 3π/2. Math.max keeps the divisor at least 1.
            double angle = (Math.PI * 2.0 * index) / Math.max(1, settings.shrinkray().scientistCount());
            Location location = origin.clone().add(Math.cos(angle) * 2.2, 0.0, Math.sin(angle) * 2.2);
            SceneSupport.face(location, origin);
            SceneSupport.spawnMob(service, session, world, location, scientistType(), victim, false, true, "Shrink Ray scientist");
        }
    }

    private void spawnLabScientists(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        for (int index = 0; index < settings.shrinkray().scientistCount(); index++) {
            // Centers the row on x = 0 with 1.2-block gaps. A count of 3 gives -1.2, 0 and 1.2,
            // and a count of 4 gives -1.8, -0.6, 0.6 and 1.8.
            double x = (index - ((settings.shrinkray().scientistCount() - 1) / 2.0)) * 1.2;
            Location location = SceneSupport.offset(room, x, 0.0, -4.5);
            SceneSupport.face(location, room.center());
            SceneSupport.spawnMob(service, session, world, location, scientistType(), victim, false, false, "Shrink Ray scientist");
        }
    }

    private void spawnGiantMobs(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        EntityType[] types = {EntityType.SLIME, EntityType.MAGMA_CUBE};
        for (int index = 0; index < types.length; index++) {
            // The slime goes on the left (x -4) and the magma cube on the right (x +4), both 3.5
            // blocks toward positive Z.
            Location location = SceneSupport.offset(room, index == 0 ? -4.0 : 4.0, 0.0, 3.5);
            SceneSupport.face(location, room.center());
            LivingEntity living = SceneSupport.spawnMob(service, session, world, location, types[index], victim, false, false, "Shrink Ray giant");
            // Bukkit's MagmaCube extends Slime, so this branch resizes both giants.
            if (living instanceof Slime slime) {
                slime.setSize(settings.shrinkray().giantSlimeSize());
            }
        }
    }

    private void buildOversizedLab() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // A 3x3 glass platform one block above the floor, where moveToLab and pulse put the
        // victim.
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                SceneSupport.set(world, x, baseY + 1, z, Material.LIGHT_BLUE_STAINED_GLASS);
            }
        }
        // Four glass pillars, two blocks out diagonally from the platform, rising from just above
        // the floor to one block under the ceiling.
        for (int y = baseY + 1; y <= ceilingY - 1; y++) {
            SceneSupport.set(world, centerX - 2, y, centerZ - 2, Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.set(world, centerX + 2, y, centerZ - 2, Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.set(world, centerX - 2, y, centerZ + 2, Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.set(world, centerX + 2, y, centerZ + 2, Material.LIGHT_BLUE_STAINED_GLASS);
        }
        // A lime glass strip 17 blocks wide (x -8 to +8) and two blocks high, seven blocks toward
        // negative Z.
        for (int x = centerX - 8; x <= centerX + 8; x++) {
            SceneSupport.set(world, x, baseY + 2, centerZ - 7, Material.LIME_STAINED_GLASS);
            SceneSupport.set(world, x, baseY + 3, centerZ - 7, Material.LIME_STAINED_GLASS);
        }

        buildGiantTable(world, baseY, centerX - 4, centerZ + 2);
        buildGiantChair(world, baseY, centerX + 4, centerZ + 2);
        buildHugeFood(world, baseY, centerX, centerZ + 5);
        // The panel's footprint starts at centerZ - 8, just behind the lime strip at centerZ - 7.
        buildControlPanel(world, baseY, centerX, centerZ - 8);
        // Step 4 from -8 to +8 places five sea lanterns, at x offsets -8, -4, 0, 4 and 8 under the
        // ceiling.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ, Material.SEA_LANTERN);
        }
    }

    private static void buildGiantTable(World world, int baseY, int centerX, int centerZ) {
        // The 3x3 tabletop sits at baseY + 3, and the four fence legs at its corners are placed at
        // baseY + 1.
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                SceneSupport.set(world, x, baseY + 3, z, Material.DARK_OAK_PLANKS);
            }
        }
        SceneSupport.set(world, centerX - 1, baseY + 1, centerZ - 1, Material.DARK_OAK_FENCE);
        SceneSupport.set(world, centerX + 1, baseY + 1, centerZ - 1, Material.DARK_OAK_FENCE);
        SceneSupport.set(world, centerX - 1, baseY + 1, centerZ + 1, Material.DARK_OAK_FENCE);
        SceneSupport.set(world, centerX + 1, baseY + 1, centerZ + 1, Material.DARK_OAK_FENCE);
    }

    private static void buildGiantChair(World world, int baseY, int centerX, int centerZ) {
        // A three-wide seat at baseY + 2, with a two-high backrest one block toward positive Z at
        // baseY + 3 and + 4.
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            SceneSupport.set(world, x, baseY + 2, centerZ, Material.DARK_OAK_PLANKS);
            SceneSupport.set(world, x, baseY + 3, centerZ + 1, Material.DARK_OAK_PLANKS);
            SceneSupport.set(world, x, baseY + 4, centerZ + 1, Material.DARK_OAK_PLANKS);
        }
    }

    private static void buildHugeFood(World world, int baseY, int centerX, int centerZ) {
        SceneSupport.set(world, centerX - 2, baseY + 1, centerZ, Material.HAY_BLOCK);
        SceneSupport.set(world, centerX, baseY + 1, centerZ, Material.MELON);
        SceneSupport.set(world, centerX + 2, baseY + 1, centerZ, Material.CAKE);
        SceneSupport.set(world, centerX, baseY + 2, centerZ - 1, Material.REDSTONE_BLOCK);
        SceneSupport.set(world, centerX, baseY + 2, centerZ + 1, Material.POLISHED_BLACKSTONE);
    }

    private static void buildControlPanel(World world, int baseY, int centerX, int centerZ) {
        // A blackstone console nine blocks wide (x ±4), with its top at baseY + 2. The three
        // blocks set after it sit on top as buttons and a light.
        SceneSupport.fill(
                world,
                centerX - 4,
                baseY + 1,
                centerZ,
                centerX + 4,
                baseY + 2,
                centerZ + 1,
                Material.POLISHED_BLACKSTONE
        );
        SceneSupport.set(world, centerX - 3, baseY + 3, centerZ, Material.REDSTONE_BLOCK);
        SceneSupport.set(world, centerX, baseY + 3, centerZ, Material.LIME_CONCRETE);
        SceneSupport.set(world, centerX + 3, baseY + 3, centerZ, Material.SEA_LANTERN);
    }

    private void schedulePulses(Player victim) {
        for (int pulse = 1; pulse <= 4; pulse++) {
            int currentPulse = pulse;
            // Pulse k fires at observationTicks * k / 5. For 200 ticks that gives 40, 80, 120 and
            // 160. Math.max raises any zero delay to 1, so very short stays still queue all four.
            schedule(() -> pulse(victim, currentPulse), Math.max(1L, observationTicks * pulse / 5L));
        }
    }

    private void pulse(Player victim, int pulse) {
        // Unlike the chained steps, a failed check here only skips this pulse; restore handles
        // recovery for an offline victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 2.0);
        // Snaps the victim back to the platform spot. The yaw is the room center's own, not the
        // 180 set on arrival.
        SceneSupport.teleport(victim, location);
        // The pitch rises with each pulse: 0.85, 0.95, 1.05 and 1.15.
        victim.playSound(victim.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.85F, 0.75F + (pulse * 0.1F));
        victim.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                victim.getLocation().add(0.0, 1.0, 0.0),
                45,
                0.7,
                0.7,
                0.7,
                0.03
        );
    }

    private EntityType scientistType() {
        List<EntityType> types = session.mobTypes();
        // Uses the first mob type configured on the session, falling back to villagers when the
        // list is empty.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        // Every delayed step goes through this helper with the same session whose cancelTasks
        // panic calls.
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
