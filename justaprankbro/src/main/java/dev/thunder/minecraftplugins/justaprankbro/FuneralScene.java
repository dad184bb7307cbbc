/*
 * Runs a timed funeral prank on one player as a chain of stages: a mob ambush, a knockout, a
 * viewing inside a built room, a coffin procession, a burial, a resurrection and a final knockout.
 * Each stage schedules the next through schedule, which registers the task with the session so
 * panic can cancel whatever is still pending. Every scheduled stage first checks that the player
 * is online; if not, it marks the session as waiting for recovery and ends the chain. The coffin
 * position in currentCoffinZOffset and the pallbearer list are shared between the room-building,
 * procession and burial stages.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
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

/** Procedural funeral scene: ambush, viewing, procession, burial and resurrection. */
final class FuneralScene implements PrankScene {
    /**
     * Z offsets are measured from the room centre: the coffin starts two blocks toward negative z
     * and the grave lies four blocks toward positive z.
     */
    private static final int VIEWING_Z_OFFSET = -2;
    private static final int GRAVE_Z_OFFSET = 4;
    /**
     * With a six-block distance between coffin and grave, six steps move the coffin one block per
     * step.
     */
    private static final int PROCESSION_STEPS = 6;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    private final long coffinDurationTicks;
    /**
     * IDs are stored in the same order as the offsets array in spawnPallbearers, so
     * movePallbearers can give each mob its corner by index.
     */
    private final List<UUID> pallbearerIds = new ArrayList<>();
    /**
     * Records where the coffin currently stands, so moveCoffin knows which blocks to clear before
     * building the next one.
     */
    private int currentCoffinZOffset = VIEWING_Z_OFFSET;

    FuneralScene(
            PrankService service,
            PrankSession session,
            PrankSettings settings,
            TemporaryRoom room,
            long coffinDurationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.coffinDurationTicks = coffinDurationTicks;
    }

    @Override
    public void start(Player victim) {
        // The ambush happens at the player's current location, before any move into the room.
        session.phase(PrankPhase.FUNERAL_AMBUSH);
        spawnPallbearerLine(victim);
        victim.playSound(victim.getLocation(), KidnapMobSounds.ambient(mournerType()), 1.0F, 0.7F);
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 1.0, 0.0),
                45,
                0.8,
                0.5,
                0.8,
                0.02);
        schedule(() -> stagedCollapse(victim), settings.funeral().ambushDurationTicks());
    }

    @Override
    public void panic(String reason) {
        // Pending stages are cancelled first so none of them fires after the player has been
        // returned.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void stagedCollapse(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // This always evaluates to 1.0: with max health 20, min gives 1.0 and max keeps 1.0; with
        // 0.5, min gives 0.5 and max raises it to 1.0.
        victim.setHealth(Math.max(1.0, Math.min(service.maxHealth(victim), 1.0)));
        victim.setFoodLevel(1);
        victim.setSaturation(0.0F);
        victim.sendHurtAnimation(0.0F);
        victim.playSound(
                victim.getLocation(),
                KidnapMobSounds.attack(mournerType()),
                0.95F,
                0.65F);
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 0.8, 0.0),
                60,
                0.8,
                0.55,
                0.8,
                0.03);
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        blackout(victim);
        // The blackout lasts at least the knockout delay, so the player is still blinded when
        // moveToFuneral teleports them.
        schedule(() -> moveToFuneral(victim), settings.funeral().knockoutDurationTicks());
    }

    private void moveToFuneral(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // The ambush mobs are removed and the pallbearer list is emptied so that only mobs spawned
        // in the room are moved as pallbearers. The offset is reset because buildFuneralRoom
        // places the coffin at the viewing position.
        service.cleanupSpawnedEntities(session);
        pallbearerIds.clear();
        currentCoffinZOffset = VIEWING_Z_OFFSET;
        // The room and coffin are built before the teleport, so the player arrives inside a
        // finished coffin.
        buildFuneralRoom();
        moveVictimToCoffin(victim, VIEWING_Z_OFFSET);
        session.phase(PrankPhase.FUNERAL_VIEWING);
        spawnFuneralMobs(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 0.55F);
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 1.0, 0.0),
                70,
                0.9,
                0.5,
                0.9,
                0.02);
        // The viewing length comes from the constructor argument, not from the funeral settings.
        schedule(() -> beginProcession(victim), coffinDurationTicks);
    }

    private void beginProcession(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FUNERAL_PROCESSION);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 0.9F, 0.45F);
        // Step numbering starts at 1 because step 0 would be the viewing position where the coffin
        // already stands.
        moveProcessionStep(victim, 1);
    }

    private void moveProcessionStep(Player victim, int step) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // The multiplication is done in int before the float division. Trace: step 1 gives -2 +
        // round(6 / 6.0) = -1, and step 6 gives -2 + 6 = 4, which is exactly the grave offset.
        int nextZOffset = VIEWING_Z_OFFSET
                + Math.round(
                        (GRAVE_Z_OFFSET - VIEWING_Z_OFFSET) * step / (float) PROCESSION_STEPS);
        moveCoffin(victim, nextZOffset);
        movePallbearers(nextZOffset);
        victim.playSound(
                victim.getLocation(),
                Sound.BLOCK_WOODEN_TRAPDOOR_CLOSE,
                0.55F,
                0.75F + step * 0.03F);
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 0.8, 0.0),
                18,
                0.45,
                0.25,
                0.45,
                0.01);
        // The final step has already placed the coffin on the grave, so after one more step delay
        // the chain moves on to the burial.
        if (step >= PROCESSION_STEPS) {
            schedule(() -> burial(victim), settings.funeral().processionStepTicks());
            return;
        }
        schedule(() -> moveProcessionStep(victim, step + 1), settings.funeral().processionStepTicks());
    }

    private void burial(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FUNERAL_BURIAL);
        // The coffin is rebuilt at the grave with a dirt lid and a dirt centre floor, and the
        // player is teleported again so they end up inside the covered coffin.
        buildBurialCover();
        moveVictimToCoffin(victim, GRAVE_Z_OFFSET);
        movePallbearers(GRAVE_Z_OFFSET);
        victim.playSound(victim.getLocation(), Sound.BLOCK_GRAVEL_PLACE, 1.0F, 0.55F);
        victim.getWorld().spawnParticle(
                Particle.BLOCK,
                victim.getLocation().add(0.0, 1.0, 0.0),
                80,
                0.8,
                0.5,
                0.8,
                0.02,
                Material.COARSE_DIRT.createBlockData());
        schedule(() -> resurrection(victim), settings.funeral().burialDurationTicks());
    }

    private void resurrection(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.RESURRECTION);
        // The lid layer is removed and the centre carpet is restored, then the player is placed
        // back at the grave.
        openGrave();
        moveVictimToCoffin(victim, GRAVE_Z_OFFSET);
        // Restores full health, food and saturation, undoing the one-heart, one-food state set by
        // stagedCollapse.
        victim.setHealth(service.maxHealth(victim));
        victim.setFoodLevel(20);
        victim.setSaturation(20.0F);
        victim.getWorld().strikeLightningEffect(victim.getLocation());
        victim.playSound(victim.getLocation(), Sound.ITEM_TOTEM_USE, 1.0F, 0.8F);
        victim.getWorld().spawnParticle(
                Particle.TRIAL_SPAWNER_DETECTION_OMINOUS,
                victim.getLocation().add(0.0, 1.0, 0.0),
                90,
                0.9,
                0.8,
                0.9,
                0.02);
        // The mourners get their AI back with no target, so they wander off rather than attack.
        scatterMourners();
        schedule(() -> finalKnockout(victim), settings.funeral().resurrectionDurationTicks());
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        blackout(victim);
        // The session ends with the reason "completed" once the return delay has passed.
        schedule(
                () -> service.returnAndFinish(session, "completed"),
                settings.funeral().returnDelayTicks());
    }

    private void spawnPallbearerLine(Player victim) {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }
        int count = settings.funeral().ambushCount();
        for (int index = 0; index < count; index++) {
            // Mobs are spread 0.85 blocks apart and centred on the player. For a count of 4, the
            // indices give -1.5, -0.5, 0.5 and 1.5, multiplied by 0.85 to get -1.275, -0.425,
            // 0.425 and 1.275.
            double lateral = (index - (count - 1) / 2.0) * 0.85;
            Location location = origin.clone().add(
                    lateral,
                    0.0,
                    -settings.funeral().ambushRadius());
            // Each mob faces the player. It spawns with AI on and the player as its target.
            face(location, origin);
            spawnMob(world, location, mournerType(), victim, true, true);
        }
    }

    private void spawnFuneralMobs(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The priest stands three blocks beyond the viewing coffin and faces it. Like all mobs in
        // the room, it has AI off.
        Location priest = offsetLocation(0.0, -5.0);
        face(priest, offsetLocation(0.0, VIEWING_Z_OFFSET));
        spawnMob(world, priest, priestType(), victim, false, false);
        spawnPallbearers(world, victim, VIEWING_Z_OFFSET);
        spawnPewMourners(world, victim);
    }

    private void spawnPallbearers(World world, Player victim, int zOffset) {
        // These are the four corners around the coffin, 1.75 blocks to each side and 0.9 blocks
        // ahead of and behind its centre.
        double[][] offsets = {{-1.75, -0.9}, {1.75, -0.9}, {-1.75, 0.9}, {1.75, 0.9}};
        for (double[] offset : offsets) {
            Location location = offsetLocation(offset[0], zOffset + offset[1]);
            face(location, offsetLocation(0.0, zOffset + 1.0));
            LivingEntity entity = spawnMob(world, location, mournerType(), victim, false, false);
            // IDs are added in spawn order, which matches the order of the offsets array.
            pallbearerIds.add(entity.getUniqueId());
        }
    }

    private void spawnPewMourners(World world, Player victim) {
        int mournerCount = settings.funeral().mournerCount();
        for (int index = 0; index < mournerCount; index++) {
            // Mourners fill rows two at a time, alternating sides. Index 0 goes left at z -1.0,
            // index 1 goes right at z -1.0, and index 2 goes left at z 0.1. Each faces the centre
            // aisle at its own z.
            int row = index / 2;
            double side = index % 2 == 0 ? -1.0 : 1.0;
            double x = side * 4.2;
            double z = -1.0 + row * 1.1;
            Location location = offsetLocation(x, z);
            face(location, offsetLocation(0.0, z));
            spawnMob(world, location, mournerType(), victim, false, false);
        }
    }

    private void buildFuneralRoom() {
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
                // The floor is a 21 by 19 grid. Columns within one block of the centre x form a
                // three-wide carpet aisle. Elsewhere, rows from centreZ + 5 onward are dirt, and
                // the rest is spruce planks.
                Material floor = Math.abs(x - centerX) <= 1
                        ? Material.RED_CARPET
                        : z >= centerZ + 5 ? Material.COARSE_DIRT : Material.SPRUCE_PLANKS;
                set(world, x, baseY + 1, z, floor);
            }
        }
        for (int z = centerZ - 8; z <= centerZ + 8; z++) {
            set(world, centerX, baseY + 1, z, Material.RED_CARPET);
        }
        // Five pew rows sit at z offsets -1, 1, 3, 5 and 7, each six slabs long on either side of
        // the aisle.
        for (int row = 0; row < 5; row++) {
            int z = centerZ - 1 + row * 2;
            for (int x = centerX - 8; x <= centerX - 3; x++) {
                set(world, x, baseY + 1, z, Material.DARK_OAK_SLAB);
            }
            for (int x = centerX + 3; x <= centerX + 8; x++) {
                set(world, x, baseY + 1, z, Material.DARK_OAK_SLAB);
            }
        }
        // Pillars stand at x offsets -10, -5, 0, 5 and 10 along the back wall, rising from the
        // floor to one block below the ceiling.
        for (int x = centerX - 10; x <= centerX + 10; x += 5) {
            SceneSupport.fill(
                    world,
                    x,
                    baseY + 1,
                    centerZ - 9,
                    x,
                    ceilingY - 1,
                    centerZ - 9,
                    Material.DEEPSLATE_BRICKS);
        }
        // Window pairs start at z offsets -8, -4, 0 and 4. Each is two blocks deep and three high,
        // on both side walls.
        for (int z = centerZ - 8; z <= centerZ + 4; z += 4) {
            SceneSupport.fill(
                    world,
                    centerX - 10,
                    baseY + 2,
                    z,
                    centerX - 10,
                    baseY + 4,
                    z + 1,
                    Material.LIGHT_BLUE_STAINED_GLASS);
            SceneSupport.fill(
                    world,
                    centerX + 10,
                    baseY + 2,
                    z,
                    centerX + 10,
                    baseY + 4,
                    z + 1,
                    Material.LIGHT_BLUE_STAINED_GLASS);
        }
        for (int x = centerX - 4; x <= centerX + 4; x++) {
            set(world, x, baseY + 1, centerZ - 8, Material.BLACK_CONCRETE);
            set(world, x, baseY + 2, centerZ - 8, Material.GRAY_CONCRETE);
            set(world, x, baseY + 3, centerZ - 8, Material.POLISHED_DEEPSLATE);
        }
        // This black glass panel is five blocks wide and replaces the lower three blocks of the
        // centre pillar.
        SceneSupport.fill(
                world,
                centerX - 2,
                baseY + 1,
                centerZ - 9,
                centerX + 2,
                baseY + 3,
                centerZ - 9,
                Material.BLACK_STAINED_GLASS);
        // Ceiling lanterns sit at x offsets -9, -3, 3 and 9, in a row near the back and a row near
        // the grave.
        for (int x = centerX - 9; x <= centerX + 9; x += 6) {
            set(world, x, ceilingY - 1, centerZ - 6, Material.SEA_LANTERN);
            set(world, x, ceilingY - 1, centerZ + 5, Material.SEA_LANTERN);
        }
        for (int z = centerZ - 7; z <= centerZ + 7; z += 4) {
            set(world, centerX - 10, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX + 10, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS);
        }
        set(world, centerX - 3, baseY + 2, centerZ - 7, Material.SEA_LANTERN);
        set(world, centerX + 3, baseY + 2, centerZ - 7, Material.SEA_LANTERN);

        SceneSupport.fill(
                world,
                centerX - 4,
                baseY + 1,
                centerZ + 6,
                centerX + 4,
                baseY + 1,
                centerZ + 8,
                Material.COARSE_DIRT);
        // Wall posts stand at odd x offsets from -5 to 5 along the far edge of the dirt patch.
        for (int x = centerX - 5; x <= centerX + 5; x += 2) {
            set(world, x, baseY + 2, centerZ + 8, Material.COBBLESTONE_WALL);
        }
        // The grave and the coffin are built last, so they overwrite the floor, carpet and pews
        // beneath them.
        buildOpenGrave(world, baseY, centerX, centerZ + GRAVE_Z_OFFSET);
        buildCoffin(world, baseY, centerX, centerZ + VIEWING_Z_OFFSET, false);
    }

    /**
     * Lays a 5 by 3 dirt patch with a three-block black strip along its middle row.
     */
    private static void buildOpenGrave(World world, int baseY, int centerX, int centerZ) {
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                set(world, x, baseY + 1, z, Material.COARSE_DIRT);
            }
        }
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            set(world, x, baseY + 1, centerZ, Material.BLACK_CONCRETE);
        }
    }

    /**
     * Builds a 3 by 3 coffin: two cleared layers with a glass ring for walls, a lid layer above
     * them, and a single floor block at the centre. The buried flag switches the lid and the floor
     * to dirt.
     */
    private static void buildCoffin(
            World world,
            int baseY,
            int centerX,
            int centerZ,
            boolean buried) {
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                set(world, x, baseY + 1, z, Material.AIR);
                set(world, x, baseY + 2, z, Material.AIR);
                set(world, x, baseY + 3, z, buried
                        ? Material.COARSE_DIRT
                        : Material.BLACK_STAINED_GLASS);
            }
        }
        for (int y = baseY + 1; y <= baseY + 2; y++) {
            for (int x = centerX - 1; x <= centerX + 1; x++) {
                set(world, x, y, centerZ - 1, Material.BLACK_STAINED_GLASS);
                set(world, x, y, centerZ + 1, Material.BLACK_STAINED_GLASS);
            }
            set(world, centerX - 1, y, centerZ, Material.BLACK_STAINED_GLASS);
            set(world, centerX + 1, y, centerZ, Material.BLACK_STAINED_GLASS);
        }
        set(world, centerX, baseY + 1, centerZ, buried
                ? Material.COARSE_DIRT
                : Material.RED_CARPET);
    }

    /**
     * Consecutive steps are one block apart, so the old and new footprints overlap by two rows.
     * Clearing first and then building leaves the overlapping rows as part of the new coffin.
     */
    private void moveCoffin(Player victim, int zOffset) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        clearCoffin(world, currentCoffinZOffset);
        currentCoffinZOffset = zOffset;
        buildCoffin(
                world,
                room.bounds().minY(),
                room.center().getBlockX(),
                room.center().getBlockZ() + zOffset,
                false);
        moveVictimToCoffin(victim, zOffset);
    }

    /**
     * Sets the whole 3 by 3 by 3 block to air, including the floor layer, and then puts carpet
     * back only at the centre.
     */
    private void clearCoffin(World world, int zOffset) {
        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ() + zOffset;
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int y = baseY + 1; y <= baseY + 3; y++) {
                for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                    set(world, x, y, z, Material.AIR);
                }
            }
        }
        set(world, centerX, baseY + 1, centerZ, Material.RED_CARPET);
    }

    private void buildBurialCover() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        buildCoffin(
                world,
                room.bounds().minY(),
                room.center().getBlockX(),
                room.center().getBlockZ() + GRAVE_Z_OFFSET,
                true);
        // Keeps the tracked position in line with the coffin now rebuilt at the grave.
        currentCoffinZOffset = GRAVE_Z_OFFSET;
    }

    private void openGrave() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        int baseY = room.bounds().minY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ() + GRAVE_Z_OFFSET;
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                set(world, x, baseY + 3, z, Material.AIR);
            }
        }
        set(world, centerX, baseY + 1, centerZ, Material.RED_CARPET);
    }

    /**
     * Each mob is tagged with the session ID and the player's UUID in its data container, plus a
     * scoreboard tag. It is made non-persistent and is not despawned by distance. The aware flag
     * controls its AI, and the aggressive flag decides whether a Mob targets the player.
     */
    private LivingEntity spawnMob(
            World world,
            Location location,
            EntityType type,
            Player victim,
            boolean aggressive,
            boolean aware) {
        Entity entity = world.spawnEntity(location, type);
        if (entity instanceof LivingEntity living) {
            living.getPersistentDataContainer().set(
                    service.sessionKey(),
                    PersistentDataType.STRING,
                    session.id().toString());
            living.getPersistentDataContainer().set(
                    service.victimKey(),
                    PersistentDataType.STRING,
                    victim.getUniqueId().toString());
            living.addScoreboardTag("justaprankbro");
            living.setCustomNameVisible(false);
            living.setGlowing(true);
            living.setPersistent(false);
            living.setRemoveWhenFarAway(false);
            living.setAI(aware);
            if (living instanceof Mob mob) {
                mob.setTarget(aggressive ? victim : null);
            }
            // Registering the ID lets session cleanup and scatterMourners find every mob spawned
            // by this scene.
            session.spawnedEntityIds().add(living.getUniqueId());
            return living;
        }
        entity.remove();
        // The exception propagates out of start or the scheduled stage that called spawnMob, so
        // the rest of that stage does not run.
        throw new IllegalStateException("Configured Funeral type is not living: " + type.name());
    }

    private void movePallbearers(int zOffset) {
        double[][] offsets = {{-1.75, -0.9}, {1.75, -0.9}, {-1.75, 0.9}, {1.75, 0.9}};
        // The loop is bounded by both lists. Entities that Bukkit.getEntity cannot find, or that
        // are no longer living, are skipped.
        for (int index = 0; index < pallbearerIds.size() && index < offsets.length; index++) {
            Entity entity = Bukkit.getEntity(pallbearerIds.get(index));
            if (entity instanceof LivingEntity living) {
                Location location = offsetLocation(offsets[index][0], zOffset + offsets[index][1]);
                face(location, offsetLocation(0.0, zOffset + 1.0));
                living.teleport(location);
            }
        }
    }

    private void moveVictimToCoffin(Player victim, int zOffset) {
        Location location = offsetLocation(0.0, zOffset);
        // Yaw 0 faces positive z, toward the grave end of the room.
        location.setYaw(0.0F);
        location.setPitch(0.0F);
        victim.teleport(location);
        // Resetting the fall distance keeps any distance gathered before the teleport from causing
        // fall damage on landing.
        victim.setFallDistance(0.0F);
    }

    private void scatterMourners() {
        // This covers every spawned ID, including the priest and the pallbearers. Living entities
        // that are not Mob instances are left unchanged.
        for (UUID entityId : session.spawnedEntityIds()) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity instanceof Mob mob) {
                mob.setAI(true);
                mob.setTarget(null);
            }
        }
    }

    private Location offsetLocation(double xOffset, double zOffset) {
        return room.center().clone().add(xOffset, 0.0, zOffset);
    }

    private EntityType mournerType() {
        List<EntityType> types = session.mobTypes();
        // Uses the first configured type, or a zombie when the session lists none.
        return types.isEmpty() ? EntityType.ZOMBIE : types.getFirst();
    }

    private EntityType priestType() {
        List<EntityType> types = session.mobTypes();
        // Uses the second configured type, falling back to the configured default when there are
        // fewer than two.
        return types.size() < 2
                ? settings.funeral().defaultPriestMob()
                : types.get(1);
    }

    private void blackout(Player victim) {
        // The effects outlast the knockout and the return delay together, with a floor of 20
        // ticks. For example, a 100-tick knockout plus a 60-tick return delay gives 160 ticks.
        int durationTicks = (int) Math.max(
                20L,
                settings.funeral().knockoutDurationTicks()
                        + settings.funeral().returnDelayTicks());
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS,
                durationTicks,
                1,
                false,
                false,
                true));
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOWNESS,
                durationTicks,
                8,
                false,
                false,
                true));
        victim.addPotionEffect(new PotionEffect(
                PotionEffectType.DARKNESS,
                durationTicks,
                0,
                false,
                false,
                true));
        victim.playSound(victim.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.9F, 0.55F);
        victim.getWorld().spawnParticle(
                Particle.SMOKE,
                victim.getLocation().add(0.0, 1.0, 0.0),
                50,
                0.9,
                0.7,
                0.9,
                0.02);
    }

    /**
     * Every delayed stage passes through here, so the session holds each task handle and can
     * cancel it.
     */
    private void schedule(Runnable runnable, long delayTicks) {
        session.addTask(PluginSchedulersFacade.runLater(
                service.plugin(),
                runnable,
                delayTicks));
    }

    private static void set(World world, int x, int y, int z, Material material) {
        Block block = world.getBlockAt(x, y, z);
        // Blocks are placed without physics updates, so neighbouring blocks do not react to scene
        // changes.
        block.setType(material, false);
    }

    private static void face(Location location, Location target) {
        double dx = target.getX() - location.getX();
        double dz = target.getZ() - location.getZ();
        // Trace: a target straight toward positive z gives atan2(0, 1) = 0 degrees, and a target
        // toward positive x gives atan2(-1, 0) = -90 degrees.
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch(0.0F);
    }
}
