/*
 * Runs a timed museum scene. The victim is knocked out, a quartz gallery is built in the temporary
 * room, and the victim is teleported into a glass case at its center. Curator and visitor mobs are
 * spawned around them and red alarm flashes play. The case is then boxed into a crate, a second
 * blackout follows, and the service returns the victim. Each step schedules the next through
 * SceneSupport against the session and updates the session phase. Any step that finds the victim
 * offline marks the session as waiting for recovery and ends the chain.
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

final class MuseumScene implements PrankScene {
    /**
     * Fixed delays in ticks: 35 from the first blackout to the gallery, 45 showing the crate
     * before the last blackout, and 35 more before the return.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long CRATE_TICKS = 45L;
    private static final long RETURN_DELAY_TICKS = 35L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Length of the display phase; the crate step waits this long, and the alarm pulses are spread
     * across it.
     */
    private final long durationTicks;

    MuseumScene(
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
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToGallery(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending tasks are cancelled first so that no scheduled step runs after the return.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToGallery(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The gallery is built before the teleport so the victim lands on finished blocks rather
        // than in an empty room.
        buildGallery();
        SceneSupport.teleport(victim, displaySpot());
        session.phase(PrankPhase.MUSEUM_DISPLAY);
        spawnCuratorAndVisitors(victim);
        scheduleAlarmPulses(victim);

        victim.playSound(victim.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.5f);
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0, 1, 0), 40, 0.7, 0.9, 0.7, 0.03);
        // The crate is timed from arrival, so the alarm pulses scheduled just above all fall
        // before it.
        schedule(() -> crate(victim), durationTicks);
    }

    private void crate(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.MUSEUM_CRATE);
        boxDisplay();
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOOD_PLACE, 1f, 0.7f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BARREL_CLOSE, 1f, 0.8f);
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0, 1, 0), 50, 0.7, 0.8, 0.7, 0.03);
        schedule(() -> finish(victim), CRATE_TICKS);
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

    private void buildGallery() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Everything is laid out from the room floor: the gallery floor sits at baseY + 1, and
        // mobs and the victim stand on it at baseY + 2.
        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 9, centerX + 9, baseY + 1, centerZ + 9, Material.SMOOTH_QUARTZ);
        for (int x = centerX - 9; x <= centerX + 9; x++) {
            for (int z = centerZ - 9; z <= centerZ + 9; z++) {
                // Blackstone marks cells whose Manhattan distance from the center is a multiple of
                // 4, giving diamond rings at distances 0, 4, 8, 12 and 16 on the 19 by 19 floor.
                if ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 4 == 0) {
                    SceneSupport.set(world, x, baseY + 1, z, Material.POLISHED_BLACKSTONE);
                }
            }
        }

        // Four walls at offset 10 on each side, five blocks high, enclose the floor.
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 5, centerZ - 10, Material.QUARTZ_BRICKS);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ + 10, centerX + 10, baseY + 5, centerZ + 10, Material.QUARTZ_BRICKS);
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX - 10, baseY + 5, centerZ + 10, Material.QUARTZ_BRICKS);
        SceneSupport.fill(world, centerX + 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 5, centerZ + 10, Material.QUARTZ_BRICKS);
        // Chiseled pillars stand at x offsets -8, -4, 0, 4 and 8 on the north and south walls.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.fill(world, x, baseY + 1, centerZ - 10, x, baseY + 5, centerZ - 10, Material.CHISELED_QUARTZ_BLOCK);
            SceneSupport.fill(world, x, baseY + 1, centerZ + 10, x, baseY + 5, centerZ + 10, Material.CHISELED_QUARTZ_BLOCK);
        }

        // A 5 by 5 plinth with glass panes on its outer ring, two blocks high, forms the display
        // case, leaving the inner 3 by 3 open for the victim.
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 2, centerX + 2, baseY + 1, centerZ + 2, Material.POLISHED_BLACKSTONE);
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                if (Math.abs(x - centerX) == 2 || Math.abs(z - centerZ) == 2) {
                    SceneSupport.set(world, x, baseY + 2, z, Material.GLASS_PANE);
                    SceneSupport.set(world, x, baseY + 3, z, Material.GLASS_PANE);
                }
            }
        }

        // Gray aisles run north and south of the case; the red carpets have a fence line one block
        // further south.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 8, centerX + 1, baseY + 2, centerZ - 3, Material.GRAY_CARPET);
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ + 3, centerX + 1, baseY + 2, centerZ + 8, Material.GRAY_CARPET);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ + 4, centerX - 3, baseY + 2, centerZ + 4, Material.RED_CARPET);
        SceneSupport.fill(world, centerX + 3, baseY + 2, centerZ + 4, centerX + 7, baseY + 2, centerZ + 4, Material.RED_CARPET);
        SceneSupport.fill(world, centerX - 7, baseY + 2, centerZ + 5, centerX - 3, baseY + 2, centerZ + 5, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 3, baseY + 2, centerZ + 5, centerX + 7, baseY + 2, centerZ + 5, Material.OAK_FENCE);

        // Four exhibits stand at offsets (-7, -4), (7, -4), (-7, 6) and (7, 6) from the center.
        buildSideExhibit(world, baseY, centerX - 7, centerZ - 4, Material.CUT_COPPER);
        buildSideExhibit(world, baseY, centerX + 7, centerZ - 4, Material.LAPIS_BLOCK);
        buildSideExhibit(world, baseY, centerX - 7, centerZ + 6, Material.GOLD_BLOCK);
        buildSideExhibit(world, baseY, centerX + 7, centerZ + 6, Material.EMERALD_BLOCK);

        // A lantern strip one block below the ceiling and a quartz band on the inside of the north
        // wall frame the curator's side.
        SceneSupport.fill(world, centerX - 3, ceilingY - 1, centerZ - 8, centerX + 3, ceilingY - 1, centerZ - 8, Material.SEA_LANTERN);
        SceneSupport.fill(world, centerX - 5, baseY + 3, centerZ - 9, centerX + 5, baseY + 3, centerZ - 9, Material.SMOOTH_QUARTZ);
        SceneSupport.fill(world, centerX - 4, baseY + 4, centerZ - 9, centerX + 4, baseY + 4, centerZ - 9, Material.QUARTZ_PILLAR);
    }

    private void spawnCuratorAndVisitors(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // The curator stands five blocks north of the center at the victim's height, turned toward
        // the display spot.
        Location curator = room.center().clone().add(0, 0, -5);
        curator.setY(room.bounds().minY() + 2);
        SceneSupport.face(curator, displaySpot());
        LivingEntity curatorEntity = SceneSupport.spawnMob(service, session, world, curator, curatorType(), victim, false, false, "Museum curator");
        curatorEntity.setGlowing(false);

        int visitors = settings.museum().visitorCount();
        for (int index = 0; index < visitors; index++) {
            // Even indexes stand on the west side and odd indexes on the east.
            double side = index % 2 == 0 ? -1 : 1;
            // Not integer division, so each visitor steps 0.6 further south. For example, index 0
            // is at (-5.8, -1.5), index 1 at (5.8, -0.9) and index 2 at (-5.8, -0.3).
            double row = index / 2.0;
            Location location = room.center().clone().add(side * 5.8, 0, -1.5 + row * 1.2);
            location.setY(room.bounds().minY() + 2);
            SceneSupport.face(location, displaySpot());
            LivingEntity visitor = SceneSupport.spawnMob(service, session, world, location, curatorType(), victim, false, false, "Museum visitor");
            visitor.setGlowing(false);
        }
    }

    private void scheduleAlarmPulses(Player victim) {
        int pulses = settings.museum().alarmPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Pulses are spaced evenly inside the display time at durationTicks * pulse / (pulses
            // + 1), at least 1 tick. For example, 200 ticks and 3 pulses fire at 50, 100 and 150.
            // Zero pulses schedule nothing.
            schedule(() -> alarmPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void alarmPulse(Player victim, int pulse) {
        // Stops quietly if the victim left or the service no longer treats them as a protected
        // victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // The material alternates by parity, so the two blocks flanking the case above the glass
        // appear to flash. The pitch rises 0.08 per pulse: 1.08 for pulse 1 and 1.24 for pulse 3.
        Material beam = pulse % 2 == 0 ? Material.REDSTONE_BLOCK : Material.RED_CONCRETE;
        SceneSupport.set(world, centerX - 2, baseY + 4, centerZ, beam);
        SceneSupport.set(world, centerX + 2, baseY + 4, centerZ, beam);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.85f, 1f + pulse * 0.08f);
        victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0, 1, 0), 24, 0.5, 0.8, 0.5, 0.03);
    }

    private void boxDisplay() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // The glass ring is replaced with planks in the same positions, turning the case into a
        // crate.
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                if (Math.abs(x - centerX) == 2 || Math.abs(z - centerZ) == 2) {
                    SceneSupport.set(world, x, baseY + 2, z, Material.SPRUCE_PLANKS);
                    SceneSupport.set(world, x, baseY + 3, z, Material.SPRUCE_PLANKS);
                }
            }
        }
        // The slab lid at baseY + 4 also covers the two alarm blocks, which lie inside this 5 by 5
        // area.
        SceneSupport.fill(world, centerX - 2, baseY + 4, centerZ - 2, centerX + 2, baseY + 4, centerZ + 2, Material.SPRUCE_SLAB);
        // The middle three columns of the north face get stripped wood, facing the curator.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 2, centerX + 1, baseY + 3, centerZ - 2, Material.STRIPPED_SPRUCE_WOOD);
    }

    private Location displaySpot() {
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 2);
        // A yaw of 180 faces north, toward the curator and visitors on the negative z side.
        location.setYaw(180f);
        return location;
    }

    private EntityType curatorType() {
        List<EntityType> types = session.mobTypes();
        // An empty mob list falls back to villagers for both the curator and the visitors.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * Builds a 3 by 3 andesite base with a two-block display column at its center and a fence post
     * two blocks to each side along x.
     */
    private static void buildSideExhibit(World world, int baseY, int centerX, int centerZ, Material display) {
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 1, centerX + 1, baseY + 1, centerZ + 1, Material.POLISHED_ANDESITE);
        SceneSupport.fill(world, centerX, baseY + 2, centerZ, centerX, baseY + 3, centerZ, display);
        SceneSupport.set(world, centerX - 2, baseY + 2, centerZ, Material.OAK_FENCE);
        SceneSupport.set(world, centerX + 2, baseY + 2, centerZ, Material.OAK_FENCE);
    }

    /**
     * Every delayed step goes through SceneSupport with this session, which panic relies on when
     * it cancels the session's tasks.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
