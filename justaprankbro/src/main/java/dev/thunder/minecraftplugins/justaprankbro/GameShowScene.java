/*
 * Runs a timed game-show prank on one player as a chain of scheduled steps. The steps are a
 * blackout, a teleport onto a stage built inside the temporary room with a host and audience, a
 * forced wrong answer that clears the floor and drops the player into a pit, a second blackout,
 * and a return. Each step sets the session phase and schedules the next step through the
 * session-bound scheduler, so cancelling the session's tasks stops the chain at any point. Every
 * delayed step first checks that the player is still online; if not, it marks the session as
 * waiting for recovery and schedules nothing more. Block positions are measured from the room's
 * center block and from the minimum and maximum Y of its bounds.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

final class GameShowScene implements PrankScene {
    /**
     * Delays are in server ticks, so 35 ticks is 1.75 seconds at the standard 20 ticks per second.
     */
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    private static final long DROP_GAG_TICKS = 40L;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * How long the player stays on stage before the wrong answer; the stage light pulses are also
     * spread across this span.
     */
    private final long durationTicks;

    GameShowScene(PrankService service, PrankSession session, PrankSettings settings,
                  TemporaryRoom room, long durationTicks) {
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
        schedule(() -> moveToStage(victim), KNOCKOUT_TICKS);
    }

    @Override
    public void panic(String reason) {
        // Pending tasks are cancelled before the return, so a queued step such as wrongAnswer
        // cannot run after the player has been sent back.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToStage(Player victim) {
        // An offline player ends the chain here without finishing the session; recovery is left to
        // the service.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The stage is built before the teleport so the floor at minY + 1 exists, and the player
        // stands on it at minY + 2.
        buildStage();
        Location stage = room.center().clone();
        stage.setY(room.bounds().minY() + 2.0);
        // Yaw 180 faces negative Z, toward the glass screen wall that buildStage places at centerZ
        // - 9.
        stage.setYaw(180);
        SceneSupport.teleport(victim, stage);

        session.phase(PrankPhase.GAMESHOW_STAGE);
        spawnHostAndAudience(victim);
        pulseStageLights(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.6f);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.3, 0.0), 55, 1.2, 0.6, 1.2, 0.08);
        // The last light pulse fires at durationTicks * pulses / (pulses + 1), which is earlier
        // than this delay, so all pulses happen on stage.
        schedule(() -> wrongAnswer(victim), durationTicks);
    }

    private void wrongAnswer(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.GAMESHOW_DROP);
        // The wrong pad is marked before openTrapdoors removes the floor at x -1..+1 and z 0..+2,
        // which includes the center pad.
        markWrongPad();
        openTrapdoors();
        victim.playSound(victim.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.6f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.0, 0.0), 100, 1.5, 0.9, 1.5, 0.12);
        // The 4.0 along Z matches the pit that buildStage centers at centerZ + 4.
        Location pit = SceneSupport.offset(room, 0.0, 0.0, 4.0);
        pit.setY(room.bounds().minY() + 2.0);
        SceneSupport.teleport(victim, pit);
        schedule(() -> finalKnockout(victim), DROP_GAG_TICKS);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * If the world is null, nothing is built, but moveToStage still teleports the player. The
     * floor is a 21 by 19 grid at baseY + 1, and later placements overwrite it.
     */
    private void buildStage() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        for (int x = centerX - 10; x <= centerX + 10; x++) {
            for (int z = centerZ - 9; z <= centerZ + 9; z++) {
                // The white center stage covers x -3..+3 and z -2..+3 from the center. Elsewhere,
                // the parity of the Manhattan distance picks the colour: (1,0) gives purple and
                // (1,1) gives magenta.
                boolean centerStage = Math.abs(x - centerX) <= 3 && z >= centerZ - 2 && z <= centerZ + 3;
                Material floor = centerStage
                        ? Material.WHITE_CONCRETE
                        : (Math.abs(x - centerX) + Math.abs(z - centerZ)) % 2 == 0
                        ? Material.MAGENTA_CONCRETE
                        : Material.PURPLE_CONCRETE;
                SceneSupport.set(world, x, baseY + 1, z, floor);
            }
        }

        // This black strip sits at floor level on the back row z - 9. The glass screen above it
        // rises from baseY + 2 to baseY + 4.
        SceneSupport.fill(world, centerX - 9, baseY + 1, centerZ - 9, centerX + 9, baseY + 1, centerZ - 9,
                Material.BLACK_CONCRETE);
        SceneSupport.fill(world, centerX - 6, baseY + 2, centerZ - 9, centerX + 6, baseY + 4, centerZ - 9,
                Material.BLUE_STAINED_GLASS);
        // The loop steps x from -5 to +5 by 2, giving six lamp and end-rod pairs.
        for (int x = centerX - 5; x <= centerX + 5; x += 2) {
            SceneSupport.set(world, x, baseY + 4, centerZ - 8, Material.REDSTONE_LAMP);
            SceneSupport.set(world, x, baseY + 5, centerZ - 9, Material.END_ROD);
        }

        // The three podiums replace floor blocks and stand two blocks high.
        SceneSupport.fill(world, centerX - 1, baseY + 1, centerZ - 3, centerX + 1, baseY + 2, centerZ - 2,
                Material.BLUE_CONCRETE);
        SceneSupport.fill(world, centerX - 5, baseY + 1, centerZ - 4, centerX - 3, baseY + 2, centerZ - 3,
                Material.YELLOW_CONCRETE);
        SceneSupport.fill(world, centerX + 3, baseY + 1, centerZ - 4, centerX + 5, baseY + 2, centerZ - 3,
                Material.CYAN_CONCRETE);

        // The pads sit at x -2, 0 and +2 on row z + 1, and markWrongPad relies on these positions.
        // Each pad has a trapdoor on top at baseY + 2.
        buildAnswerPad(world, baseY, centerX - 2, centerZ + 1, Material.RED_CONCRETE);
        buildAnswerPad(world, baseY, centerX, centerZ + 1, Material.BLUE_CONCRETE);
        buildAnswerPad(world, baseY, centerX + 2, centerZ + 1, Material.GREEN_CONCRETE);

        for (int x = centerX - 3; x <= centerX + 3; x++) {
            SceneSupport.set(world, x, baseY + 1, centerZ + 4, Material.RED_CARPET);
        }

        // Bleacher row r sits at z + 4 + r and height baseY + 1 + r, so each row steps up one
        // block further from the stage. The colours alternate by row.
        for (int row = 0; row < 4; row++) {
            int z = centerZ + 4 + row;
            for (int x = centerX - 9; x <= centerX - 5; x++) {
                SceneSupport.set(world, x, baseY + 1 + row, z, row % 2 == 0 ? Material.LIGHT_BLUE_CONCRETE : Material.BLUE_CONCRETE);
            }
            for (int x = centerX + 5; x <= centerX + 9; x++) {
                SceneSupport.set(world, x, baseY + 1 + row, z, row % 2 == 0 ? Material.YELLOW_CONCRETE : Material.ORANGE_CONCRETE);
            }
        }

        buildLightTower(world, baseY, ceilingY, centerX - 9, centerZ - 5);
        buildLightTower(world, baseY, ceilingY, centerX + 9, centerZ - 5);
        // The pit is built last, so its 5 by 5 area from z + 2 to z + 6 overwrites the middle of
        // the carpet and the back edge of the white stage.
        buildPit(world, baseY, centerX, centerZ + 4);
    }

    private static void buildAnswerPad(World world, int baseY, int x, int z, Material material) {
        SceneSupport.set(world, x, baseY + 1, z, material);
        SceneSupport.set(world, x, baseY + 2, z, Material.OAK_TRAPDOOR);
    }

    /**
     * A black 5 by 5 rim surrounds a 3 by 3 core of slime blocks at floor level; slime blocks
     * cancel fall damage. The two blocks above the center are cleared.
     */
    private static void buildPit(World world, int baseY, int centerX, int centerZ) {
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 2,
                centerX + 2, baseY + 1, centerZ + 2, Material.BLACK_CONCRETE);
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                SceneSupport.set(world, x, baseY + 1, z, Material.SLIME_BLOCK);
            }
        }
        SceneSupport.set(world, centerX, baseY + 2, centerZ, Material.AIR);
        SceneSupport.set(world, centerX, baseY + 3, centerZ, Material.AIR);
    }

    private static void buildLightTower(World world, int baseY, int ceilingY, int x, int z) {
        // The column reaches ceilingY - 1. The two sets after it replace the blocks at ceilingY -
        // 2 and ceilingY - 3 with lights.
        SceneSupport.fill(world, x, baseY + 1, z, x, ceilingY - 1, z, Material.POLISHED_BLACKSTONE);
        SceneSupport.set(world, x, ceilingY - 2, z, Material.SEA_LANTERN);
        SceneSupport.set(world, x, ceilingY - 3, z, Material.REDSTONE_LAMP);
    }

    private void spawnHostAndAudience(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        Location host = SceneSupport.offset(room, 0.0, 0.0, -4.0);
        host.setY(room.bounds().minY() + 2.0);
        SceneSupport.face(host, room.center());
        SceneSupport.spawnMob(service, session, world, host, hostType(), victim, false, false, "Game Show host");

        // Even indices go on the left (-4.4) and odd indices on the right. Index 3 gives row 1.5
        // and Z offset 3.025, while index 4 gives row 2, Z 3.3 and an extra block of height. The
        // absolute setY replaces whatever height offset produced, and the extra height is capped
        // at 3.
        for (int index = 0; index < settings.gameshow().audienceCount(); index++) {
            double side = index % 2 == 0 ? -1.0 : 1.0;
            double row = index / 2.0;
            Location location = SceneSupport.offset(room, side * 4.4, Math.min(2.0, row * 0.18), 2.2 + row * 0.55);
            location.setY(room.bounds().minY() + 2.0 + Math.min(3.0, Math.floor(row / 2.0)));
            SceneSupport.face(location, room.center());
            SceneSupport.spawnMob(service, session, world, location, hostType(), victim, false, false, "Game Show audience");
        }
    }

    private void pulseStageLights(Player victim) {
        // For example, durationTicks 200 with 3 pulses gives delays of 50, 100 and 150.
        // Math.max(1L) keeps each delay at least one tick.
        int pulses = settings.gameshow().stageLightPulses();
        for (int pulse = 1; pulse <= pulses; pulse++) {
            // This copy is needed because a lambda can only capture an effectively final variable,
            // and the loop counter is not.
            int currentPulse = pulse;
            schedule(() -> lightPulse(victim, currentPulse),
                    Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
        }
    }

    private void lightPulse(Player victim, int pulse) {
        // A skipped pulse does not mark recovery or stop later pulses; each pulse makes this check
        // on its own.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // Odd pulses place glowstone and even pulses place sea lanterns at four corners under the
        // ceiling. The chime's pitch rises by 0.08 per pulse.
        Material light = pulse % 2 == 0 ? Material.SEA_LANTERN : Material.GLOWSTONE;
        int y = room.bounds().maxY() - 1;
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        SceneSupport.set(world, centerX - 4, y, centerZ - 4, light);
        SceneSupport.set(world, centerX + 4, y, centerZ - 4, light);
        SceneSupport.set(world, centerX - 4, y, centerZ + 4, light);
        SceneSupport.set(world, centerX + 4, y, centerZ + 4, light);
        victim.playSound(victim.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.75f, 1.0f + pulse * 0.08f);
        victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0.0, 1.0, 0.0), 30, 1.2, 0.5, 1.2, 0.05);
    }

    private void markWrongPad() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        // floorMod keeps the result in 0..2 even for a negative hash, so -7 gives 2. The choice
        // stays the same for one session id and maps to X offsets of -2, 0 or +2.
        int wrong = Math.floorMod(session.id().hashCode(), 3);
        int x = room.center().getBlockX() + (wrong - 1) * 2;
        SceneSupport.set(world, x, room.bounds().minY() + 1, room.center().getBlockZ() + 1, Material.REDSTONE_BLOCK);
    }

    private void openTrapdoors() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ; z <= centerZ + 2; z++) {
                SceneSupport.set(world, x, baseY + 1, z, Material.AIR);
            }
        }
    }

    private EntityType hostType() {
        List<EntityType> types = session.mobTypes();
        // The host and every audience member use the first configured mob type, or a villager when
        // the list is empty.
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        // Passing the session with each task lets panic cancel the task through
        // session.cancelTasks.
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
