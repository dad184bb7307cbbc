/*
 * Runs a timed mock trial against one player. Guards ring the player and a blackout follows. The
 * player is then moved into a courtroom built inside the session's temporary room, a verdict
 * effect plays, the player is held in a barred cell, and a second blackout comes before the
 * return. Each stage schedules the next through schedule, which registers the task with the
 * session so that panic can cancel every pending stage at once. Block builders work from the
 * room's center and bounds, and every spawned mob is tagged with the session and victim ids and
 * recorded in the session so the service can find and remove it.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One instance drives one session; its fields are fixed at construction, while the phase, pending
 * tasks, mob types and spawned entity ids all live in the shared PrankSession.
 */
final class TrialScene implements PrankScene {
    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Delay between jailing and the final blackout; unlike the other stage delays it is a
     * constructor argument rather than a value read from settings.trial().
     */
    private final long jailDurationTicks;

    TrialScene(
            PrankService service,
            PrankSession session,
            PrankSettings settings,
            TemporaryRoom room,
            long jailDurationTicks
    ) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.jailDurationTicks = jailDurationTicks;
    }

    /**
     * First stage: sets ARREST, spawns hostile guards around the victim with AI on, and queues
     * firstKnockout after arrestDurationTicks.
     */
    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.ARREST);
        spawnArrestGuards(victim);
        victim.playSound(
                victim.getLocation(),
                Sound.BLOCK_IRON_DOOR_CLOSE,
                1.0F,
                0.65F
        );
        // Spawns 55 particles spread about 0.8 blocks sideways and 0.45 vertically around chest
        // height, with a tiny extra speed of 0.01.
        victim.getWorld().spawnParticle(
                Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
                victim.getLocation().add(0.0, 1.0, 0.0),
                55,
                0.80,
                0.45,
                0.80,
                0.01
        );
        schedule(() -> firstKnockout(victim), settings.trial().arrestDurationTicks());
    }

    @Override
    public void panic(String reason) {
        // Pending stages are cancelled before the return so that no queued step, such as a
        // teleport into the courtroom, runs after returnAndFinish.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void firstKnockout(Player victim) {
        // Each later stage opens with this check: if the victim is offline, the chain stops here,
        // the service is told to wait for recovery, and nothing further is scheduled.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        blackout(victim);
        schedule(() -> moveToCourt(victim), settings.trial().knockoutDurationTicks());
    }

    private void moveToCourt(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // Arrest guards are removed through the service before the courtroom mobs are spawned.
        service.cleanupSpawnedEntities(session);
        // The courtroom is built before the teleport so the defendant spot already has a floor and
        // two clear blocks when the player arrives.
        buildCourtroom();
        victim.teleport(defendantLocation());
        // Clears any accumulated fall distance so the teleport cannot end in fall damage.
        victim.setFallDistance(0.0F);
        session.phase(PrankPhase.TRIAL);
        spawnCourtMobs(victim);
        victim.playSound(
                victim.getLocation(),
                Sound.ENTITY_VILLAGER_NO,
                1.0F,
                0.75F
        );
        victim.getWorld().spawnParticle(
                Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
                victim.getLocation().add(0.0, 1.0, 0.0),
                65,
                0.9,
                0.5,
                0.9,
                0.01
        );
        // The hearing lasts hearingDurationTicks, then verdict runs.
        schedule(() -> verdict(victim), settings.trial().hearingDurationTicks());
    }

    private void verdict(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.SENTENCE);
        // strikeLightningEffect is visual only, so the strike deals no damage and starts no fire.
        victim.getWorld().strikeLightningEffect(victim.getLocation());
        victim.playSound(
                victim.getLocation(),
                Sound.BLOCK_ANVIL_LAND,
                1.0F,
                0.6F
        );
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 1.0, 0.0),
                80,
                0.9,
                0.7,
                0.9,
                0.02
        );
        schedule(() -> jail(victim), settings.trial().verdictDurationTicks());
    }

    /**
     * No phase change here, so the session stays in SENTENCE while the victim is jailed.
     */
    private void jail(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // The cell itself was built by buildAttachedJail during moveToCourt; this only re-prepares
        // the standing spot inside it.
        buildJailCell();
        victim.teleport(jailLocation());
        victim.setFallDistance(0.0F);
        victim.playSound(
                victim.getLocation(),
                Sound.BLOCK_IRON_DOOR_CLOSE,
                1.0F,
                0.45F
        );
        schedule(() -> finalKnockout(victim), jailDurationTicks);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        blackout(victim);
        // The return happens returnDelayTicks later with the reason "completed", while the
        // blackout effects are still active.
        schedule(
                () -> service.returnAndFinish(session, "completed"),
                settings.trial().returnDelayTicks()
        );
    }

    /**
     * Guards are spread evenly on a circle around the victim. For example, with guardCount 4 and
     * arrestRadius 3, the angles are 0, π/2, π and 3π/2, giving offsets (3,0), (0,3), (-3,0) and
     * (0,-3). With a count of zero or less the loop does not run.
     */
    private void spawnArrestGuards(Player victim) {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }
        EntityType guardType = guardType();
        for (int index = 0; index < settings.trial().guardCount(); index++) {
            double angle = Math.PI * 2.0 * index
                    / Math.max(1, settings.trial().guardCount());
            double radius = settings.trial().arrestRadius();
            Location location = origin.clone().add(
                    Math.cos(angle) * radius,
                    0.0,
                    Math.sin(angle) * radius
            );
            // Turns each guard to look at the victim's original position.
            face(location, origin);
            spawnMob(world, location, guardType, victim, true, true);
        }
    }

    /**
     * Court mobs are placed through offset, relative to the room center at standing height. They
     * all have AI off and no target, so they hold their poses.
     */
    private void spawnCourtMobs(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The y offset of 1 puts the judge's feet at minY+3, on top of the bench planks that
        // buildJudgeBench places at baseY+2 for z offsets -10 to -8.
        Location judge = offset(0.0, 1.0, -9.0);
        face(judge, defendantLocation());
        spawnCourtMob(world, judge, judgeType(), victim);

        EntityType guardType = guardType();
        double[][] guardPositions = {
                {-3.0, -1.0},
                {3.0, -1.0},
                {-3.5, -5.5},
                {4.5, -5.5}
        };
        for (int index = 0; index < settings.trial().guardCount(); index++) {
            // Positions are reused when guardCount exceeds four, so guard 4 stands on guard 0's
            // spot, and so on.
            double[] position = guardPositions[index % guardPositions.length];
            Location location = offset(position[0], 0.0, position[1]);
            face(location, defendantLocation());
            spawnCourtMob(world, location, guardType, victim);
        }

        // Jury members sit three to a row in the jury box, facing the defendant.
        int jury = settings.trial().juryCount();
        for (int index = 0; index < jury; index++) {
            int row = index / 3;
            int seat = index % 3;
            // For example, index 4 gives row 1 and seat 1, so the x offset is 7.1 + 1.15 = 8.25
            // and the z offset is -5.8 + 1.8 = -4.0. Jurors use the guard type.
            Location location = offset(7.1 + seat * 1.15, 1.0, -5.8 + row * 1.8);
            face(location, defendantLocation());
            spawnCourtMob(world, location, guardType, victim);
        }
    }

    /**
     * Later builders overwrite earlier blocks where they overlap, so the call order decides what
     * remains. For example, the plank floor at baseY+1 replaces any shell blocks in the 21×21
     * square around the center at that height.
     */
    private void buildCourtroom() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        RoomBounds bounds = room.bounds();
        int baseY = bounds.minY();
        int ceilingY = bounds.maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        buildCourtShell(world, bounds, centerX, centerZ);
        SceneSupport.fill(
                world,
                centerX - 10,
                baseY + 1,
                centerZ - 10,
                centerX + 10,
                baseY + 1,
                centerZ + 10,
                Material.DARK_OAK_PLANKS
        );
        // Red carpet aisle along the center x line from z-6 to z+8, sitting on the floor layer.
        SceneSupport.carpetLine(
                world,
                baseY + 2,
                centerX,
                centerZ - 6,
                centerZ + 8,
                Material.RED_CARPET
        );
        buildCourtCeiling(world, ceilingY, centerX, centerZ);
        buildJudgeBench(world, baseY, centerX, centerZ);
        buildDefendantRail(world, baseY, centerX, centerZ);
        buildJuryBox(world, baseY, centerX, centerZ);
        buildGallery(world, baseY, centerX, centerZ);
        buildWitnessStand(world, baseY, centerX, centerZ);
        buildAttachedJail(world, baseY, centerX, centerZ);
    }

    /**
     * Assumes moveToCourt already built the attached jail, since only the floor block and the two
     * blocks above the jail spot are set here.
     */
    private void buildJailCell() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int baseY = room.bounds().minY();
        Location jail = jailLocation();
        // Make sure the spot inside the attached jail is safe to stand on.
        buildStableStandingSpot(
                world,
                jail.getBlockX(),
                baseY,
                jail.getBlockZ(),
                Material.POLISHED_DEEPSLATE
        );
    }

    /**
     * Each wall is planks from baseY+1 to baseY+3 and concrete up to ceilingY-1. The later loops
     * add deepslate pillars and windows, and the seal goes last.
     */
    private static void buildCourtShell(
            World world, RoomBounds bounds, int centerX, int centerZ
    ) {
        int baseY = bounds.minY();
        int ceilingY = bounds.maxY();
        // Front solid wall shows the courtroom seal.
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.minZ(),
                bounds.maxX(), baseY + 3, bounds.minZ(),
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, bounds.minX(), baseY + 4, bounds.minZ(),
                bounds.maxX(), ceilingY - 1, bounds.minZ(),
                Material.LIGHT_GRAY_CONCRETE);
        // Back and side walls; the side walls get windows further down.
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.maxZ(),
                bounds.maxX(), baseY + 3, bounds.maxZ(),
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, bounds.minX(), baseY + 4, bounds.maxZ(),
                bounds.maxX(), ceilingY - 1, bounds.maxZ(),
                Material.LIGHT_GRAY_CONCRETE);
        SceneSupport.fill(world, bounds.minX(), baseY + 1, bounds.minZ(),
                bounds.minX(), baseY + 3, bounds.maxZ(),
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, bounds.minX(), baseY + 4, bounds.minZ(),
                bounds.minX(), ceilingY - 1, bounds.maxZ(),
                Material.LIGHT_GRAY_CONCRETE);
        SceneSupport.fill(world, bounds.maxX(), baseY + 1, bounds.minZ(),
                bounds.maxX(), baseY + 3, bounds.maxZ(),
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, bounds.maxX(), baseY + 4, bounds.minZ(),
                bounds.maxX(), ceilingY - 1, bounds.maxZ(),
                Material.LIGHT_GRAY_CONCRETE);
        // Pillars every five blocks from center-10 to center+10 give five per wall: offsets -10,
        // -5, 0, 5 and 10.
        for (int x = centerX - 10; x <= centerX + 10; x += 5) {
            SceneSupport.fill(world, x, baseY + 1, bounds.minZ(),
                    x, ceilingY - 1, bounds.minZ(),
                    Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, x, baseY + 1, bounds.maxZ(),
                    x, ceilingY - 1, bounds.maxZ(),
                    Material.POLISHED_DEEPSLATE);
        }
        for (int z = centerZ - 10; z <= centerZ + 10; z += 5) {
            SceneSupport.fill(world, bounds.minX(), baseY + 1, z,
                    bounds.minX(), ceilingY - 1, z,
                    Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, bounds.maxX(), baseY + 1, z,
                    bounds.maxX(), ceilingY - 1, z,
                    Material.POLISHED_DEEPSLATE);
        }
        // Windows are centered on z offsets -6, -2, 2 and 6. Each covers z-1 to z and two blocks
        // of height, starting at baseY+4.
        for (int z = centerZ - 6; z <= centerZ + 6; z += 4) {
            SceneSupport.fill(world, bounds.minX(), baseY + 4, z - 1,
                    bounds.minX(), baseY + 5, z,
                    Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.fill(world, bounds.maxX(), baseY + 4, z - 1,
                    bounds.maxX(), baseY + 5, z,
                    Material.LIGHT_BLUE_STAINED_GLASS);
        }
        // Built after the pillars, so the white seal panel covers the center pillar on the front
        // wall between baseY+4 and baseY+6.
        buildCourtSeal(world, baseY, bounds.minZ(), centerX);
    }

    /**
     * A 5×3 white panel at the front wall, with a gold block in the middle of the center row
     * flanked by yellow concrete.
     */
    private static void buildCourtSeal(
            World world, int baseY, int frontZ, int centerX
    ) {
        SceneSupport.fill(world, centerX - 2, baseY + 4, frontZ,
                centerX + 2, baseY + 6, frontZ,
                Material.WHITE_CONCRETE);
        set(world, centerX, baseY + 5, frontZ, Material.GOLD_BLOCK);
        set(world, centerX - 1, baseY + 5, frontZ,
                Material.YELLOW_CONCRETE);
        set(world, centerX + 1, baseY + 5, frontZ,
                Material.YELLOW_CONCRETE);
    }

    /**
     * The ceiling is a deepslate layer at ceilingY with plank beams one block lower. The beam loop
     * stepping by 8 gives three beams, at z offsets -8, 0 and 8. The lantern loop gives x offsets
     * -6, 0 and 6 at two z values, for six sea lanterns.
     */
    private static void buildCourtCeiling(
            World world, int ceilingY, int centerX, int centerZ
    ) {
        SceneSupport.fill(world, centerX - 10, ceilingY, centerZ - 10,
                centerX + 10, ceilingY, centerZ + 10,
                Material.POLISHED_DEEPSLATE);
        for (int z = centerZ - 8; z <= centerZ + 8; z += 8) {
            SceneSupport.fill(world, centerX - 10, ceilingY - 1, z,
                    centerX + 10, ceilingY - 1, z,
                    Material.DARK_OAK_PLANKS);
        }
        for (int x = centerX - 6; x <= centerX + 6; x += 6) {
            set(world, x, ceilingY, centerZ - 5, Material.SEA_LANTERN);
            set(world, x, ceilingY, centerZ + 4, Material.SEA_LANTERN);
        }
    }

    /**
     * Builds a stepped bench: a base slab layer, a raised platform at baseY+2 where the judge
     * stands, a slab rail at z-7, and three lecterns in front of the judge.
     */
    private static void buildJudgeBench(
            World world, int baseY, int centerX, int centerZ
    ) {
        SceneSupport.fill(world, centerX - 6, baseY + 1, centerZ - 10,
                centerX + 6, baseY + 1, centerZ - 7,
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 5, baseY + 2, centerZ - 10,
                centerX + 5, baseY + 2, centerZ - 8,
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 5, baseY + 3, centerZ - 7,
                centerX + 5, baseY + 3, centerZ - 7,
                Material.DARK_OAK_SLAB);
        SceneSupport.fill(world, centerX - 1, baseY + 3, centerZ - 8,
                centerX + 1, baseY + 3, centerZ - 8,
                Material.LECTERN);
        SceneSupport.fill(world, centerX - 2, baseY + 1, centerZ - 6,
                centerX + 2, baseY + 1, centerZ - 6,
                Material.RED_CARPET);
    }

    /**
     * Two-high iron bars enclose the three blocks of the center row. The standing spot then sets
     * red concrete under the defendant location and clears the two blocks above it.
     */
    private static void buildDefendantRail(
            World world, int baseY, int centerX, int centerZ
    ) {
        for (int y = baseY + 1; y <= baseY + 2; y++) {
            for (int x = centerX - 2; x <= centerX + 2; x++) {
                set(world, x, y, centerZ - 1, Material.IRON_BARS);
                set(world, x, y, centerZ + 1, Material.IRON_BARS);
            }
            set(world, centerX - 2, y, centerZ, Material.IRON_BARS);
            set(world, centerX + 2, y, centerZ, Material.IRON_BARS);
        }
        buildStableStandingSpot(
                world, centerX, baseY, centerZ, Material.RED_CONCRETE
        );
    }

    /**
     * Platform at x offsets +6 to +10 and z offsets -7 to -1. The three tiers place planks at z
     * offsets -6, -4 and -2, with slabs one block higher and one block further on. Fences close
     * the box on the x+6 side and the z-7 side.
     */
    private static void buildJuryBox(
            World world, int baseY, int centerX, int centerZ
    ) {
        SceneSupport.fill(world, centerX + 6, baseY + 1, centerZ - 7,
                centerX + 10, baseY + 1, centerZ - 1,
                Material.DARK_OAK_PLANKS);
        for (int row = 0; row < 3; row++) {
            int z = centerZ - 6 + row * 2;
            SceneSupport.fill(world, centerX + 7, baseY + 2, z,
                    centerX + 9, baseY + 2, z,
                    Material.DARK_OAK_PLANKS);
            SceneSupport.fill(world, centerX + 7, baseY + 3, z + 1,
                    centerX + 9, baseY + 3, z + 1,
                    Material.DARK_OAK_SLAB);
        }
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 7,
                centerX + 6, baseY + 3, centerZ - 1,
                Material.OAK_FENCE);
        SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 7,
                centerX + 10, baseY + 2, centerZ - 7,
                Material.OAK_FENCE);
    }

    /**
     * Four rows of benches at z offsets 2, 4, 6 and 8, split left and right of the carpet aisle.
     * The right side stops at x+5, just short of the jail, which starts at x+6.
     */
    private static void buildGallery(
            World world, int baseY, int centerX, int centerZ
    ) {
        for (int row = 0; row < 4; row++) {
            int z = centerZ + 2 + row * 2;
            SceneSupport.bench(world, baseY, centerX - 9, centerX - 3,
                    z, Material.DARK_OAK_SLAB);
            SceneSupport.bench(world, baseY, centerX + 2, centerX + 5,
                    z, Material.DARK_OAK_SLAB);
        }
    }

    private static void buildWitnessStand(
            World world, int baseY, int centerX, int centerZ
    ) {
        SceneSupport.fill(world, centerX - 8, baseY + 1, centerZ - 5,
                centerX - 5, baseY + 2, centerZ - 3,
                Material.DARK_OAK_PLANKS);
        SceneSupport.fill(world, centerX - 7, baseY + 3, centerZ - 5,
                centerX - 6, baseY + 3, centerZ - 5,
                Material.DARK_OAK_SLAB);
    }

    /**
     * A 5×5 cell from (c+6, c+4) to (c+10, c+8). It has a deepslate floor, bar walls from baseY+2
     * to baseY+5 and a bar roof at baseY+6. Its interior center (c+8, c+6) matches jailLocation.
     */
    private static void buildAttachedJail(
            World world, int baseY, int centerX, int centerZ
    ) {
        int minX = centerX + 6;
        int maxX = centerX + 10;
        int minZ = centerZ + 4;
        int maxZ = centerZ + 8;
        SceneSupport.fill(world, minX, baseY + 1, minZ,
                maxX, baseY + 1, maxZ,
                Material.POLISHED_DEEPSLATE);
        for (int y = baseY + 2; y <= baseY + 5; y++) {
            for (int x = minX; x <= maxX; x++) {
                set(world, x, y, minZ, Material.IRON_BARS);
                set(world, x, y, maxZ, Material.IRON_BARS);
            }
            for (int z = minZ + 1; z <= maxZ - 1; z++) {
                set(world, minX, y, z, Material.IRON_BARS);
                set(world, maxX, y, z, Material.IRON_BARS);
            }
        }
        SceneSupport.fill(world, minX, baseY + 6, minZ,
                maxX, baseY + 6, maxZ,
                Material.IRON_BARS);
        buildStableStandingSpot(
                world,
                centerX + 8,
                baseY,
                centerZ + 6,
                Material.POLISHED_DEEPSLATE
        );
    }

    /**
     * spawnMob turns glowing on for every mob; court mobs turn it back off, so only the arrest
     * guards glow.
     */
    private LivingEntity spawnCourtMob(
            World world, Location location, EntityType type, Player victim
    ) {
        LivingEntity living = spawnMob(world, location, type, victim, false, false);
        living.setGlowing(false);
        return living;
    }

    /**
     * The feet sit at minY+2, on the red concrete placed at baseY+1. A yaw of 180 faces -Z, toward
     * the judge bench.
     */
    private Location defendantLocation() {
        Location location = room.center().clone();
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(180.0F);
        return location;
    }

    /**
     * Matches the standing spot that buildAttachedJail and buildJailCell prepare at (+8, +6). A
     * yaw of -90 faces +X.
     */
    private Location jailLocation() {
        Location location = room.center().clone().add(8.0, 0.0, 6.0);
        location.setY(room.bounds().minY() + 2.0);
        location.setYaw(-90.0F);
        return location;
    }

    /**
     * The room center's own Y is ignored; yOffset is measured from the standing height minY+2.
     */
    private Location offset(double xOffset, double yOffset, double zOffset) {
        Location location = room.center().clone().add(xOffset, 0.0, zOffset);
        location.setY(room.bounds().minY() + 2.0 + yOffset);
        return location;
    }

    /**
     * Sets one floor block and clears the two blocks above it, which is enough room for a player
     * to stand.
     */
    private static void buildStableStandingSpot(
            World world, int x, int baseY, int z, Material floor
    ) {
        set(world, x, baseY + 1, z, floor);
        set(world, x, baseY + 2, z, Material.AIR);
        set(world, x, baseY + 3, z, Material.AIR);
    }

    /**
     * Mobs are marked with the session id and victim UUID in their persistent data, and with a
     * scoreboard tag. They are not saved with the chunk and do not despawn by distance. AI follows
     * aware, and they target the victim only when aggressive is true. A type that spawns a
     * non-living entity is removed at once and aborts the stage with an IllegalStateException.
     */
    private LivingEntity spawnMob(
            World world,
            Location location,
            EntityType type,
            Player victim,
            boolean aggressive,
            boolean aware
    ) {
        Entity entity = world.spawnEntity(location, type);
        if (entity instanceof LivingEntity living) {
            living.getPersistentDataContainer().set(
                    service.sessionKey(),
                    PersistentDataType.STRING,
                    session.id().toString()
            );
            living.getPersistentDataContainer().set(
                    service.victimKey(),
                    PersistentDataType.STRING,
                    victim.getUniqueId().toString()
            );
            living.addScoreboardTag("justaprankbro");
            living.setCustomNameVisible(false);
            living.setGlowing(true);
            living.setPersistent(false);
            living.setRemoveWhenFarAway(false);
            living.setAI(aware);
            if (living instanceof Mob mob) {
                mob.setTarget(aggressive ? victim : null);
            }
            // Recording the id is what lets cleanupSpawnedEntities find these mobs later.
            session.spawnedEntityIds().add(living.getUniqueId());
            return living;
        }
        entity.remove();
        throw new IllegalStateException(
                "Configured Trial type is not living: " + type.name()
        );
    }

    /**
     * The judge type is the first configured mob type, or VILLAGER if the list is empty.
     */
    private EntityType judgeType() {
        List<EntityType> types = session.mobTypes();
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    /**
     * The guard type is the second configured type, or PILLAGER. With a one-element list, only the
     * judge uses the configured type.
     */
    private EntityType guardType() {
        List<EntityType> types = session.mobTypes();
        return types.size() < 2 ? EntityType.PILLAGER : types.get(1);
    }

    /**
     * Effects last knockoutDurationTicks + returnDelayTicks, with a minimum of 20. For example, 60
     * + 40 gives 100 ticks, and zero for both gives 20. The effects therefore outlast the stage
     * delay that follows each blackout. The PotionEffect arguments are duration, amplifier,
     * ambient, particles and icon, so the effects show an icon but no particles. Slowness
     * amplifier 8 is level IX.
     */
    private void blackout(Player victim) {
        int durationTicks = (int) Math.max(
                20L,
                settings.trial().knockoutDurationTicks()
                        + settings.trial().returnDelayTicks()
        );
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS,
                durationTicks,
                1,
                false,
                false,
                true
        ));
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOWNESS,
                durationTicks,
                8,
                false,
                false,
                true
        ));
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.DARKNESS,
                durationTicks,
                0,
                false,
                false,
                true
        ));
        victim.playSound(
                victim.getLocation(),
                Sound.ENTITY_ENDERMAN_TELEPORT,
                0.8F,
                0.55F
        );
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 1.0, 0.0),
                55,
                0.8,
                0.6,
                0.8,
                0.02
        );
    }

    /**
     * Every stage goes through here so the session holds each pending task and cancelTasks can
     * stop it.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        session.addTask(PluginSchedulersFacade.runLater(
                service.plugin(), runnable, delayTicks
        ));
    }

    /**
     * setType with false applies no physics, so neighbouring blocks are not updated by the change.
     */
    private static void set(
            World world, int x, int y, int z, Material material
    ) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(material, false);
    }

    /**
     * Uses Minecraft's yaw convention, where 0 faces +Z and -90 faces +X. For example, a judge
     * nine blocks toward -Z from the defendant has dx 0 and dz 9, so atan2(0, 9) = 0 and the judge
     * faces +Z toward the defendant. The pitch is reset to level.
     */
    private static void face(Location location, Location target) {
        double dx = target.getX() - location.getX();
        double dz = target.getZ() - location.getZ();
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch(0.0F);
    }
}
