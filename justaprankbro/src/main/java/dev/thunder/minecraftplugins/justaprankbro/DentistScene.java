/*
 * Runs a timed dentist-chair prank scene on one player: a blackout, a teleport into a clinic built
 * in the session's temporary room, lamp flickers while staff stand around the chair, a drill
 * effect, then a second blackout and a return. Stages chain through SceneSupport.schedule on the
 * session, each one queuing the next. The order is start, then moveToChair after KNOCKOUT_TICKS,
 * then drill after durationTicks, then finish after DRILL_TICKS, then returnAndFinish after
 * RETURN_DELAY_TICKS. Lamp pulses are spread across the durationTicks window, and panic cancels
 * the chain and returns the player at once.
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

final class DentistScene implements PrankScene {
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Ticks between the drill effect and the final blackout.
     */
    private static final long DRILL_TICKS = 45L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    private final long durationTicks;

    DentistScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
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
        schedule(() -> moveToChair(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Scheduled stages are cancelled first, then the player is returned with the reason given.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToChair(Player victim) {
        // An offline victim stops the chain here: the session is flagged for recovery and nothing
        // further is scheduled.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        buildClinic();
        SceneSupport.teleport(victim, chairSpot());
        session.phase(PrankPhase.DENTIST_CHAIR);
        spawnStaff(victim);
        scheduleLampPulses(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.75f, 1.35f);
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0, 1.4, 0), 22, 0.5, 0.5, 0.5, 0.02);
        // Lamp pulses are timed below durationTicks, so they all come before the drill.
        schedule(() -> drill(victim), durationTicks);
    }

    private void drill(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.DENTIST_DRILL);
        // The effect point is at head height and nudged 0.2 toward −Z, the way chairSpot's yaw of
        // 180 faces, so it lands just in front of the face.
        Location mouth = victim.getLocation().add(0, 1.3, -0.2);
        victim.playSound(victim.getLocation(), Sound.ENTITY_BEE_LOOP_AGGRESSIVE, 0.8f, 1.55f);
        victim.playSound(victim.getLocation(), Sound.ITEM_ARMOR_EQUIP_CHAIN, 0.8f, 1.1f);
        victim.playSound(victim.getLocation(), Sound.ENTITY_SHEEP_SHEAR, 0.9f, 1.0f);
        victim.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, mouth, 36, 0.4, 0.35, 0.4, 0.02);
        victim.getWorld().spawnParticle(Particle.CLOUD, mouth, 22, 0.35, 0.2, 0.35, 0.01);
        schedule(() -> finish(victim), DRILL_TICKS);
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
     * Writes go in order and later ones overwrite earlier ones, e.g. the x-walls replace the
     * corner columns of the z-walls. The build skips when the room's world is null.
     */
    private void buildClinic() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.WHITE_CONCRETE);
        for (int x = centerX - 10; x <= centerX + 10; x++) {
            for (int z = centerZ - 10; z <= centerZ + 10; z++) {
                // Grey rings sit where the Manhattan distance is a multiple of 4 (0, 4, 8, …),
                // laid over the white base.
                if ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 4 == 0) {
                    SceneSupport.set(world, x, baseY + 1, z, Material.LIGHT_GRAY_CONCRETE);
                }
            }
        }

        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ - 10, Material.QUARTZ_BLOCK);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ + 10, centerX + 10, baseY + 6, centerZ + 10, Material.QUARTZ_BLOCK);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX - 10, baseY + 6, centerZ + 10, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX + 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ + 10, Material.SMOOTH_QUARTZ);
        // The window pane row sits one block inside the −Z wall, at z offset −9, so it does not
        // replace the wall.
        SceneSupport.fill(world, centerX - 6, baseY + 2, centerZ - 9, centerX + 6, baseY + 5, centerZ - 9, Material.LIGHT_BLUE_STAINED_GLASS);

        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 8, centerX - 6, baseY + 4, centerZ + 9, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ + 8, centerX + 8, baseY + 4, centerZ + 9, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ + 8, centerX + 2, baseY + 4, centerZ + 9, Material.IRON_BARS);

        // The chair is built in layers: a 5x5 base at +2, a 3x3 seat at +3, an iron-bar back at
        // z+1 on +4 to +5, and quartz armrests at x offsets ±3 to ±4.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ - 2, centerX + 2, baseY + 2, centerZ + 2, Material.LIGHT_BLUE_CONCRETE);
        SceneSupport.fill(world, centerX - 1, baseY + 3, centerZ - 1, centerX + 1, baseY + 3, centerZ + 1, Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX - 1, baseY + 4, centerZ + 1, centerX + 1, baseY + 5, centerZ + 1, Material.IRON_BARS);
        SceneSupport.fill(world, centerX - 4, baseY + 3, centerZ - 1, centerX - 3, baseY + 4, centerZ + 1, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX + 3, baseY + 3, centerZ - 1, centerX + 4, baseY + 4, centerZ + 1, Material.SMOOTH_QUARTZ);

        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ - 3, centerX - 5, baseY + 4, centerZ - 1, Material.IRON_BLOCK);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ - 3, centerX + 7, baseY + 4, centerZ - 1, Material.IRON_BLOCK);

        SceneSupport.fill(world, centerX - 2, baseY + 6, centerZ - 1, centerX + 2, baseY + 6, centerZ + 1, Material.SEA_LANTERN);
        // Lanterns go at x offsets −6, −3, 0, 3 and 6 in two rows. lampPulse later swaps the four
        // corner ones at ±6.
        for (int x = centerX - 6; x <= centerX + 6; x += 3) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 7, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 6, Material.SEA_LANTERN);
        }
        SceneSupport.fill(world, centerX - 10, ceilingY, centerZ - 10, centerX + 10, ceilingY, centerZ + 10, Material.SMOOTH_STONE);
    }

    private void spawnStaff(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int dentists = settings.dentist().staffCount();
        for (int index = 0; index < dentists; index++) {
            Location location = staffSpot(index, dentists);
            SceneSupport.face(location, chairSpot());
            // setGlowing(false) is applied to every spawned staff mob after spawning.
            LivingEntity staff = SceneSupport.spawnMob(service, session, world, location, dentistType(), victim, false, false, "Dentist staff");
            staff.setGlowing(false);
        }
    }

    private void scheduleLampPulses(Player victim) {
        int pulses = settings.dentist().lampPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Delay is durationTicks·pulse/(pulses+1) with a floor of 1; 3 pulses over 200 ticks
            // fire at 50, 100 and 150. With zero or negative pulses the loop does not run.
            schedule(() -> lampPulse(victim, currentPulse), Math.max(1L, (durationTicks * pulse) / (Math.max(1, pulses + 1))));
        }
    }

    private void lampPulse(Player victim, int pulse) {
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The four corner ceiling lamps alternate, glowstone on odd pulses and sea lantern on even
        // ones, and the beacon pitch rises by 0.05 per pulse.
        Material light = pulse % 2 == 0 ? Material.SEA_LANTERN : Material.GLOWSTONE;
        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.set(world, centerX - 6, y, centerZ - 7, light);
        SceneSupport.set(world, centerX + 6, y, centerZ - 7, light);
        SceneSupport.set(world, centerX - 6, y, centerZ + 6, light);
        SceneSupport.set(world, centerX + 6, y, centerZ + 6, light);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.55f, 1.05f + pulse * 0.05f);
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0, 1.2, 0), 14, 0.45, 0.35, 0.45, 0.02);
    }

    private Location chairSpot() {
        Location location = room.center().clone();
        // The seat top is at minY + 3, so minY + 4 seats the player on it; yaw 180 faces −Z,
        // toward the window wall.
        location.setY(room.bounds().minY() + 4);
        location.setYaw(180f);
        return location;
    }

    private Location staffSpot(int index, int dentists) {
        double[][] offsets = {
                {-5.5, 0},
                {5.5, 0},
                {-3, -4},
                {3, -4},
                {-5.5, 4.5},
                {5.5, 4.5}
        };
        // The index wraps at the smaller of the staff count and 6, so with 8 staff, numbers 7 and
        // 8 reuse the first two spots and stand on top of those mobs.
        double[] offset = offsets[index % Math.max(1, Math.min(dentists, offsets.length))];
        Location location = room.center().clone().add(offset[0], 0, offset[1]);
        // The feet are placed at minY + 2, on top of the clinic floor at minY + 1.
        location.setY(room.bounds().minY() + 2);
        return location;
    }

    /**
     * The first session mob type is used, with a villager when the list is empty.
     */
    private EntityType dentistType() {
        List<EntityType> types = session.mobTypes();
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
