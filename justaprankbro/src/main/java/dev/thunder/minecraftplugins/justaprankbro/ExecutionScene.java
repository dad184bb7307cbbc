/*
 * Runs a timed execution prank on one player as a chain of scheduled steps: an arrest with escort
 * mobs, a blackout, a teleport onto a scaffold built inside the temporary room with an executioner
 * and crowd, a drum countdown, a trapdoor drop into a slime pit, a final blackout, then the
 * service returns the player. Each step records a phase on the session and queues the next through
 * SceneSupport with this service and session. If the victim is offline when a step runs, the
 * session is marked as waiting for recovery and the chain stops there. panic cancels the session's
 * tasks and returns the player at once. All built blocks are placed relative to the room center's
 * block coordinates and the bounds' minY.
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

final class ExecutionScene implements PrankScene {
    /**
     * Delays in server ticks (20 per second) between steps; for example, the arrest lasts 60
     * ticks, three seconds, before the first blackout.
     */
    private static final long ARREST_TICKS = 60;
    private static final long KNOCKOUT_TICKS = 35;
    private static final long DROP_GAG_TICKS = 45;
    private static final long RETURN_DELAY_TICKS = 35;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Time spent on the scaffold before the drop; the countdown pulses are also spread across this
     * span.
     */
    private final long durationTicks;

    ExecutionScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        // The phase is set before anything else, so a panic during the arrest already sees ARREST.
        session.phase(PrankPhase.ARREST);
        spawnArrestEscort(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 1f, 0.55f);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0, 1, 0), 45, 0.8, 0.5, 0.8, 0.02);
        schedule(() -> firstKnockout(victim), ARREST_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending steps are cancelled first, so none can fire after the player has been returned.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void firstKnockout(Player victim) {
        // Every scheduled step repeats this offline check, because it runs ticks after the player
        // was last seen.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70, Sound.ENTITY_ENDERMAN_TELEPORT, Particle.SMOKE);
        schedule(() -> moveToScaffold(victim), KNOCKOUT_TICKS);
    }

    private void moveToScaffold(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // Clears the session's spawned entities, such as the arrest escort, before the scaffold
        // scene spawns its own.
        service.cleanupSpawnedEntities(session);
        // The square is built before the teleport so that the player lands on the finished deck at
        // baseY+3.
        buildExecutionSquare();
        SceneSupport.teleport(victim, scaffoldSpot());
        session.phase(PrankPhase.EXECUTION_SCAFFOLD);
        spawnExecutionerAndCrowd(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1f, 0.65f);
        victim.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION_OMINOUS, victim.getLocation().add(0, 1, 0), 70, 0.9, 0.7, 0.9, 0.02);
        scheduleCountdown(victim);
        // The drop fires at durationTicks, and every pulse delay is below that: with 100 ticks and
        // 4 pulses, the pulses land at 20, 40, 60 and 80.
        schedule(() -> trapdoorFakeOut(victim), durationTicks);
    }

    private void trapdoorFakeOut(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.EXECUTION_DROP);
        // This clears the 3x3 plank trapdoor; the player is then teleported straight into the air
        // gap above the slime rather than left to fall.
        openTrapdoor();
        victim.playSound(victim.getLocation(), Sound.BLOCK_WOODEN_TRAPDOOR_OPEN, 1f, 0.55f);
        victim.playSound(victim.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.7f);
        SceneSupport.teleport(victim, pitSpot());
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1, 0), 80, 1.0, 0.7, 1.0, 0.08);
        schedule(() -> finalKnockout(victim), DROP_GAG_TICKS);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        // The last step hands back with the reason "completed"; panic passes its own reason
        // instead.
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    private void spawnArrestEscort(Player victim) {
        World world = victim.getWorld();
        Location origin = victim.getLocation();
        // Two escorts stand 1.6 blocks to either side of the victim and 0.6 blocks forward in z,
        // each turned to face the victim's position.
        double[][] offsets = {
                {-1.6, 0.6},
                {1.6, 0.6}
        };
        for (double[] offset : offsets) {
            Location location = origin.clone().add(offset[0], 0, offset[1]);
            SceneSupport.face(location, origin);
            LivingEntity living = SceneSupport.spawnMob(service, session, world, location, executionerType(), victim, false, true, "Execution escort");
            living.setGlowing(false);
        }
    }

    private void spawnExecutionerAndCrowd(Player victim) {
        World world = room.center().getWorld();
        // With no world, nothing is spawned, but the chain of steps still continues.
        if (world == null) {
            return;
        }
        Location executioner = scaffoldOffset(2, 0);
        SceneSupport.face(executioner, scaffoldSpot());
        LivingEntity executionerEntity = SceneSupport.spawnMob(service, session, world, executioner, executionerType(), victim, false, false, "Execution executioner");
        executionerEntity.setGlowing(false);
        int count = settings.execution().crowdCount();
        for (int index = 0; index < count; index++) {
            Location location = crowdLocation(index, count);
            SceneSupport.face(location, scaffoldSpot());
            LivingEntity crowd = SceneSupport.spawnMob(service, session, world, location, executionerType(), victim, false, false, "Execution crowd");
            crowd.setGlowing(false);
        }
    }

    private void buildExecutionSquare() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        RoomBounds bounds = room.bounds();
        int baseY = bounds.minY();
        int ceilingY = bounds.maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // The floor is a 21x21 cobblestone layer at baseY+1; the loop then places a stone brick at
        // every second x along both z edges, 11 per edge.
        SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10, Material.COBBLESTONE);
        for (int x = centerX - 10; x <= centerX + 10; x += 2) {
            SceneSupport.set(world, x, baseY + 1, centerZ - 10, Material.STONE_BRICKS);
            SceneSupport.set(world, x, baseY + 1, centerZ + 10, Material.STONE_BRICKS);
        }

        buildScaffold(world, baseY, centerX, centerZ);
        buildCrowdPens(world, baseY, centerX, centerZ);
        buildWallsAndLights(world, bounds, baseY, ceilingY, centerX, centerZ);
    }

    /**
     * Builds a 9x7 deck at baseY+3 on fence posts. The loop steps of 8 and 6 hit only the four
     * corners, and each corner gets a lantern at baseY+5, above the railing.
     */
    private static void buildScaffold(World world, int baseY, int centerX, int centerZ) {
        SceneSupport.fill(world, centerX - 4, baseY + 3, centerZ - 3, centerX + 4, baseY + 3, centerZ + 3, Material.DARK_OAK_PLANKS);
        for (int x = centerX - 4; x <= centerX + 4; x += 8) {
            for (int z = centerZ - 3; z <= centerZ + 3; z += 6) {
                SceneSupport.fill(world, x, baseY + 1, z, x, baseY + 3, z, Material.DARK_OAK_FENCE);
                SceneSupport.set(world, x, baseY + 5, z, Material.LANTERN);
            }
        }
        // The slab row runs along the z+3 edge one block below the deck and reaches one block past
        // it on each side.
        SceneSupport.fill(world, centerX - 5, baseY + 2, centerZ + 3, centerX + 5, baseY + 2, centerZ + 3, Material.DARK_OAK_SLAB);
        SceneSupport.fill(world, centerX - 5, baseY + 4, centerZ - 3, centerX + 5, baseY + 4, centerZ - 3, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX - 5, baseY + 4, centerZ + 3, centerX + 5, baseY + 4, centerZ + 3, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX - 4, baseY + 4, centerZ - 3, centerX - 4, baseY + 4, centerZ + 3, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 4, baseY + 4, centerZ - 3, centerX + 4, baseY + 4, centerZ + 3, Material.OAK_FENCE);
        // Slime pit under the trapdoor softens the drop.
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 1, centerX + 1, baseY + 1, centerZ + 1, Material.SLIME_BLOCK);
        // An air layer at baseY+2 leaves a gap between the slime and the plank trapdoor at
        // baseY+3, which openTrapdoor removes later.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 1, centerX + 1, baseY + 2, centerZ + 1, Material.AIR);
        SceneSupport.fill(world, centerX - 1, baseY + 3, centerZ - 1, centerX + 1, baseY + 3, centerZ + 1, Material.DARK_OAK_PLANKS);
        // Clears two layers above the trapdoor, including railing left by earlier fills, before
        // the fences and slabs at x±1 form the uprights.
        SceneSupport.fill(world, centerX - 1, baseY + 4, centerZ - 1, centerX + 1, baseY + 5, centerZ + 1, Material.AIR);
        SceneSupport.set(world, centerX - 1, baseY + 4, centerZ, Material.OAK_FENCE);
        SceneSupport.set(world, centerX + 1, baseY + 4, centerZ, Material.OAK_FENCE);
        SceneSupport.set(world, centerX - 1, baseY + 5, centerZ, Material.OAK_SLAB);
        SceneSupport.set(world, centerX + 1, baseY + 5, centerZ, Material.OAK_SLAB);
        // A deepslate platform with a lever on top sits at the deck's +x end.
        SceneSupport.fill(world, centerX + 3, baseY + 4, centerZ - 1, centerX + 4, baseY + 4, centerZ + 1, Material.POLISHED_DEEPSLATE);
        SceneSupport.set(world, centerX + 4, baseY + 5, centerZ, Material.LEVER);
        SceneSupport.fill(world, centerX - 2, baseY + 4, centerZ + 4, centerX + 2, baseY + 4, centerZ + 4, Material.RED_CARPET);
    }

    private static void buildCrowdPens(World world, int baseY, int centerX, int centerZ) {
        // Pen fences run at z+5 and z-6 but leave x-1 to x+1 open on both sides; hay and banners
        // stand at x -8, -4, 0, 4 and 8 behind each fence.
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ + 5, centerX - 2, baseY + 2, centerZ + 5, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 2, baseY + 2, centerZ + 5, centerX + 9, baseY + 2, centerZ + 5, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 6, centerX - 2, baseY + 2, centerZ - 6, Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 2, baseY + 2, centerZ - 6, centerX + 9, baseY + 2, centerZ - 6, Material.OAK_FENCE);
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, baseY + 2, centerZ + 7, Material.HAY_BLOCK);
            SceneSupport.set(world, x, baseY + 3, centerZ + 7, Material.RED_BANNER);
            SceneSupport.set(world, x, baseY + 2, centerZ - 8, Material.HAY_BLOCK);
            SceneSupport.set(world, x, baseY + 3, centerZ - 8, Material.RED_BANNER);
        }
    }

    private static void buildWallsAndLights(World world, RoomBounds bounds, int baseY, int ceilingY, int centerX, int centerZ) {
        // Three-block-high stone brick walls follow the room bounds, and sea lanterns hang one
        // block below the ceiling.
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.minZ(), bounds.maxX(), baseY + 3, bounds.minZ(), Material.STONE_BRICKS);
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.maxZ(), bounds.maxX(), baseY + 3, bounds.maxZ(), Material.STONE_BRICKS);
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.minZ(), bounds.minX(), baseY + 3, bounds.maxZ(), Material.STONE_BRICKS);
        SceneSupport.fill(world, bounds.maxX(), baseY + 1, bounds.minZ(), bounds.maxX(), baseY + 3, bounds.maxZ(), Material.STONE_BRICKS);
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 8, Material.SEA_LANTERN);
            SceneSupport.set(world, x, ceilingY - 1, centerZ + 8, Material.SEA_LANTERN);
        }
    }

    private void scheduleCountdown(Player victim) {
        int pulses = settings.execution().countdownPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            int currentPulse = pulse;
            // Spread the pulses evenly over the scaffold duration.
            schedule(() -> countdownPulse(victim, currentPulse), Math.max(1, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void countdownPulse(Player victim, int pulse) {
        // A skipped pulse stops only itself; it does not mark recovery the way the main steps do.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }
        // Pitch rises 0.08 per pulse, for example 0.63 on the first pulse and 0.87 on the fourth.
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 1f, 0.55f + (pulse * 0.08f));
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0, 1, 0), 35, 0.75, 0.5, 0.75, 0.03);
    }

    private void openTrapdoor() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        // Only the trapdoor layer is removed; the slime and the air gap below it stay.
        SceneSupport.fill(world, centerX - 1, baseY + 3, centerZ - 1, centerX + 1, baseY + 3, centerZ + 1, Material.AIR);
    }

    /**
     * Keeps the center's exact x and z, puts the feet at minY+4 on top of the deck at baseY+3, and
     * fixes yaw at 180.
     */
    private Location scaffoldSpot() {
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 4);
        location.setYaw(180f);
        return location;
    }

    /**
     * Unlike scaffoldSpot, this keeps the center's yaw; the executioner is turned afterwards by
     * SceneSupport.face.
     */
    private Location scaffoldOffset(double xOffset, double zOffset) {
        Location location = room.center().clone().add(xOffset, 0, zOffset);
        location.setY(room.bounds().minY() + 4);
        return location;
    }

    /**
     * At minY+2, the feet sit in the air gap directly above the slime at baseY+1.
     */
    private Location pitSpot() {
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 2);
        location.setYaw(180f);
        return location;
    }

    private Location crowdLocation(int index, int count) {
        // First half stands in the front row, the rest in the back row, each row centred.
        int half = Math.max(1, (count + 1) / 2);
        boolean front = index < half;
        int slot = front ? index : index - half;
        // The max guard keeps rowSize at least 1 even when the back row has no members.
        int rowSize = Math.max(1, front ? half : count - half);
        double x = (slot - ((rowSize - 1) / 2.0)) * 1.6;
        double z = front ? 6.0 : -7.0;
        Location location = room.center().clone().add(x, 0, z);
        // Feet at minY+2 stand on the cobblestone floor at baseY+1.
        location.setY(room.bounds().minY() + 2);
        return location;
    }

    private EntityType executionerType() {
        List<EntityType> types = session.mobTypes();
        // The first of the session's mob types is used for the escort, the executioner and the
        // crowd alike, with a villager when the list is empty.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        // Every delay in this scene goes through this call, so all timing shares the service and
        // session passed here.
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
