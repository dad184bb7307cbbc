/*
 * Runs a detention prank as a chain of scheduled steps: a blackout, then after 35 ticks a
 * classroom is built inside the room, the victim is placed at a desk, and a teacher, students and
 * bell pulses are added. After durationTicks the victim moves to a stool, then a second blackout
 * follows, and 35 ticks later the service returns them with "completed". Each step checks that the
 * victim is still online; if not, it marks the session as waiting for recovery and schedules
 * nothing more. All delays go through SceneSupport.schedule with this service and session, and
 * panic cancels the session's tasks before returning the victim.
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

/**
 * Builds a classroom with a teacher and students, seats the victim at a desk and later puts them on a
 * stool before sending them back.
 */
final class DetentionScene implements PrankScene {
    /**
     * Delay from the first blackout to the classroom move; it is shorter than the 70 passed to
     * blackout.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long STOOL_TICKS = 45L;
    private static final long RETURN_DELAY_TICKS = 35L;
    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Length of the classroom phase; the stool step waits this long and the bell pulses are spread
     * across it.
     */
    private final long durationTicks;

    DetentionScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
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
        schedule(() -> moveToClassroom(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending steps are cancelled first, so none of them runs after this return.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToClassroom(Player victim) {
        // An offline victim ends the chain here, because no later step is scheduled.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // Blocks are placed before the teleport, so the desk spot already has a floor under it.
        buildClassroom();
        SceneSupport.teleport(victim, deskSpot());
        session.phase(PrankPhase.DETENTION_CLASSROOM);
        spawnTeacherAndStudents(victim);
        scheduleBells(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 1.1F);
        victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0.0, 1.0, 0.0), 24, 0.4, 0.4, 0.4, 0.03);
        // Counted from this step, not from start, so the whole prank lasts 35 + durationTicks + 45
        // + 35 ticks.
        schedule(() -> stool(victim), durationTicks);
    }

    private void stool(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.DETENTION_STOOL);
        SceneSupport.teleport(victim, stoolSpot());
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOOD_PLACE, 1.0F, 0.7F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.9F, 0.65F);
        victim.getWorld().spawnParticle(Particle.ASH, victim.getLocation().add(0.0, 1.0, 0.0), 50, 0.6, 0.7, 0.6, 0.02);
        schedule(() -> finish(victim), STOOL_TICKS);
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

    private void buildClassroom() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The room spans centre ±9 on X and Z, a 19 by 19 area; the floor sits at baseY+1, the
        // walls run from baseY+2 to ceilingY-1 and the roof is at ceilingY.
        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 9, centerX + 9, baseY + 1, centerZ + 9,
                Material.DARK_OAK_PLANKS);
        for (int x = centerX - 9; x <= centerX + 9; x++) {
            for (int z = centerZ - 9; z <= centerZ + 9; z++) {
                // Manhattan distance that is a multiple of 4 gives concentric birch diamonds:
                // offset (0,0), (4,0) and (2,2) turn birch, while (1,2), at distance 3, stays dark
                // oak.
                if ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 4 == 0) {
                    SceneSupport.set(world, x, baseY + 1, z, Material.BIRCH_PLANKS);
                }
            }
        }
        // Four walls, on the north (z-9), south (z+9), west (x-9) and east (x+9) edges.
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 9, centerX + 9, ceilingY - 1, centerZ - 9,
                Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ + 9, centerX + 9, ceilingY - 1, centerZ + 9,
                Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 9, centerX - 9, ceilingY - 1, centerZ + 9,
                Material.WHITE_CONCRETE);
        SceneSupport.fill(world, centerX + 9, baseY + 2, centerZ - 9, centerX + 9, ceilingY - 1, centerZ + 9,
                Material.WHITE_CONCRETE);
        // Board on the north wall, one block in front of it at z-8 and three blocks high.
        SceneSupport.fill(world, centerX - 7, baseY + 3, centerZ - 8, centerX + 7, baseY + 5, centerZ - 8,
                Material.GREEN_TERRACOTTA);
        // Three 2-high spruce blocks at z-6..-5: a centre one five wide and two side ones four
        // wide.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ - 6, centerX + 2, baseY + 3, centerZ - 5,
                Material.SPRUCE_PLANKS);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 6, centerX - 5, baseY + 3, centerZ - 5,
                Material.SPRUCE_PLANKS);
        SceneSupport.fill(world, centerX + 5, baseY + 2, centerZ - 6, centerX + 8, baseY + 3, centerZ - 5,
                Material.SPRUCE_PLANKS);
        // 4 columns by 3 rows gives 12 desks, each two blocks wide with a stair one block south;
        // for example col -6, row -1 places spruce at x-6..x-5, z-1 and a stair at z0.
        int[] deskColumns = {-6, -3, 3, 6};
        int[] deskRows = {-1, 2, 5};
        for (int col : deskColumns) {
            for (int row : deskRows) {
                int deskX = centerX + col;
                int deskZ = centerZ + row;
                SceneSupport.fill(world, deskX, baseY + 2, deskZ, deskX + 1, baseY + 2, deskZ,
                        Material.SPRUCE_PLANKS);
                SceneSupport.set(world, deskX, baseY + 2, deskZ + 1, Material.OAK_STAIRS);
            }
        }
        // Andesite platform at z+6..+8 with a fence row on its back edge; stoolSpot stands on this
        // platform.
        SceneSupport.fill(world, centerX - 2, baseY + 2, centerZ + 6, centerX + 2, baseY + 2, centerZ + 8,
                Material.POLISHED_ANDESITE);
        SceneSupport.fill(world, centerX - 2, baseY + 3, centerZ + 8, centerX + 2, baseY + 3, centerZ + 8,
                Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ + 5, centerX + 8, baseY + 4, centerZ + 7,
                Material.BOOKSHELF);
        SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ + 5, centerX - 6, baseY + 4, centerZ + 7,
                Material.BARREL);
        SceneSupport.fill(world, centerX - 9, baseY + 3, centerZ - 3, centerX - 9, baseY + 5, centerZ - 1,
                Material.LIGHT_BLUE_STAINED_GLASS);
        SceneSupport.fill(world, centerX + 9, baseY + 3, centerZ - 3, centerX + 9, baseY + 5, centerZ - 1,
                Material.LIGHT_BLUE_STAINED_GLASS);
        // Offsets -8, -4, 0, 4 and 8 place five lanterns in each of the two rows, hanging just
        // under the roof.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 2, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 5, Material.SEA_LANTERN);
        }
        SceneSupport.fill(world, centerX - 9, ceilingY, centerZ - 9, centerX + 9, ceilingY, centerZ + 9,
                Material.SMOOTH_STONE);
        // Placed last, so this runner overwrites the patterned floor along the central aisle where
        // the desk spot lies.
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 4, centerX + 1, baseY + 1, centerZ + 5,
                Material.RED_TERRACOTTA);
    }

    private void spawnTeacherAndStudents(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The teacher stands at z-4.5, just south of the front spruce block, facing the victim's
        // desk.
        Location teacher = room.center().clone().add(0.0, 0.0, -4.5);
        teacher.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(teacher, deskSpot());
        LivingEntity lead = SceneSupport.spawnMob(service, session, world, teacher, teacherType(), victim, false,
                false, "Detention teacher");
        lead.setGlowing(false);
        // A count of zero or less leaves the loop with no students.
        int students = settings.detention().studentCount();
        int[] studentColumns = {-7, -4, 4, 7};
        int[] studentRows = {-1, 2, 5};
        // Students fill the four columns first, then move to the next row, wrapping after 12;
        // extraRow shifts each one by index/12 along Z, so index 5 lands at column -4, row 2, z ≈
        // 2.42, and index 12 reuses column -7, row -1 at z 0 instead of overlapping index 0 at z
        // -1.
        for (int index = 0; index < students; index++) {
            int column = studentColumns[index % studentColumns.length];
            int row = studentRows[(index / studentColumns.length) % studentRows.length];
            double extraRow = (double) index / (studentColumns.length * studentRows.length);
            Location location = room.center().clone().add(column, 0.0, row + extraRow);
            location.setY(room.bounds().minY() + 2.0);
            // Students face the stool, so they look at the victim during the stool phase.
            SceneSupport.face(location, stoolSpot());
            LivingEntity student = SceneSupport.spawnMob(service, session, world, location, teacherType(), victim,
                    false, false, "Detention student");
            student.setGlowing(false);
        }
    }

    private void scheduleBells(Player victim) {
        int pulses = settings.detention().bellPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Pulse k fires at durationTicks*k/(pulses+1), spacing the bells evenly inside the
            // classroom phase; with 200 ticks and 3 pulses that is 50, 100 and 150, and the max(1,
            // …) keeps very short durations from giving a zero delay.
            schedule(() -> bell(victim, currentPulse), Math.max(1L, durationTicks * pulse / (Math.max(1, pulses + 1))));
        }
    }

    private void bell(Player victim, int pulse) {
        // A pulse does nothing once the victim is offline or no longer a protected victim.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        // Pitch rises by 0.05 per pulse: pulse 1 gives 0.95 and pulse 3 gives 1.05.
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 0.85F, 0.9F + pulse * 0.05F);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.75F, 0.75F);
        victim.getWorld().spawnParticle(Particle.ASH, victim.getLocation().add(0.0, 1.0, 0.0), 18, 0.5, 0.5, 0.5, 0.02);
        // This cloud appears high near the board end of the room, not at the victim.
        victim.getWorld().spawnParticle(Particle.CLOUD, room.center().clone().add(0.0, 3.0, -7.0), 10, 0.8, 0.2, 0.3, 0.01);
    }

    private Location deskSpot() {
        // On the central aisle between the desk rows at z+2 and z+5, facing the board side at z-6.
        Location location = room.center().clone().add(0.0, 0.0, 3.5);
        location.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(location, room.center().clone().add(0.0, 0.0, -6.0));
        return location;
    }

    private Location stoolSpot() {
        Location location = room.center().clone().add(0.0, 0.0, 7.0);
        // One block higher than the desk spot, so the victim stands on the andesite platform at
        // baseY+2.
        location.setY(room.bounds().minY() + 3.0);
        SceneSupport.face(location, room.center().clone().add(0.0, 0.0, -6.0));
        return location;
    }

    private EntityType teacherType() {
        List<EntityType> types = session.mobTypes();
        // Teacher and students all use this type, which falls back to a villager when the session
        // lists no mob types.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
