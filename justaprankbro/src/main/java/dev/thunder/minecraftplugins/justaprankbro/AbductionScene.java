/*
 * Runs the abduction prank for one session as a timed chain of steps. A beam phase circles the
 * victim with motionless aliens and levitates them, then comes a first blackout, then a move into
 * a lab built inside the temporary room, where scan pulses keep pulling the victim back into the
 * tube. A final blackout follows, then the return. Each step is queued through schedule, which
 * stores the task on the session, so panic can cancel everything still pending. Every step first
 * checks that the victim is online; if not, it marks the session as waiting for recovery and stops
 * the chain.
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

final class AbductionScene implements PrankScene
{
    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    private final long scanDurationTicks;

    AbductionScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long scanDurationTicks)
    {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.scanDurationTicks = scanDurationTicks;
    }

    @Override
    public void start(Player victim)
    {
        session.phase(PrankPhase.ABDUCTION_BEAM);
        spawnBeamWitnesses(victim);
        victim.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, (int) settings.abduction().beamDurationTicks(), 0, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, (int) settings.abduction().beamDurationTicks(), 8, false, false, true));
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 1.45F);
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation().add(0.0, 1.0, 0.0), 90, 0.7, 1.2, 0.7, 0.02);
        schedule(() -> firstKnockout(victim), settings.abduction().beamDurationTicks());
    }

    @Override
    public void panic(String reason)
    {
        // Pending steps are cancelled first so none of them runs after the victim has been
        // returned.
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void firstKnockout(Player victim)
    {
        if(!victim.isOnline())
        {
            // No further step is scheduled from here, so the chain ends and recovery is left to
            // the service.
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        blackout(victim);
        schedule(() -> moveToLab(victim), settings.abduction().knockoutDurationTicks());
    }

    private void moveToLab(Player victim)
    {
        if(!victim.isOnline())
        {
            service.markRecoveryWaiting(session);
            return;
        }
        // Removes the beam-phase witnesses before the lab aliens are added to the same tracked
        // list.
        service.cleanupSpawnedEntities(session);
        buildLab();
        teleportToTube(victim);
        session.phase(PrankPhase.UFO_LAB);
        spawnLabAliens(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 1.0F, 1.25F);
        victim.getWorld().spawnParticle(Particle.PORTAL, victim.getLocation().add(0.0, 1.0, 0.0), 90, 0.8, 0.8, 0.8, 0.05);
        // UFO_LAB is set and immediately replaced by SPECIMEN_SCAN within the same call.
        session.phase(PrankPhase.SPECIMEN_SCAN);
        scheduleScanPulses(victim);
        // The final knockout is due at the same delay as the last scan pulse.
        schedule(() -> finalKnockout(victim), scanDurationTicks);
    }

    private void finalKnockout(Player victim)
    {
        if(!victim.isOnline())
        {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        blackout(victim);
        schedule(() -> service.returnAndFinish(session, "completed"), settings.abduction().returnDelayTicks());
    }

    private void spawnBeamWitnesses(Player victim)
    {
        Location origin = victim.getLocation();
        World world = origin.getWorld();
        if(world == null)
            return;

        for(int index = 0; index < settings.abduction().alienCount(); index++)
        {
            // Spreads the aliens evenly on a circle of beamRadius around the victim; with 4 aliens
            // the angles are 0, 90, 180 and 270 degrees. The loop never runs for a count of 0, so
            // Math.max only guards the division.
            double angle = (Math.PI * 2.0 * index) / Math.max(1, settings.abduction().alienCount());
            Location location = origin.clone().add(Math.cos(angle) * settings.abduction().beamRadius(), 0.0, Math.sin(angle) * settings.abduction().beamRadius());
            face(location, origin);
            spawnMob(world, location, alienType(), victim, false, false);
        }
    }

    private void spawnLabAliens(Player victim)
    {
        World world = room.center().getWorld();
        if(world == null)
            return;

        // Four corner stations plus two on the z axis around the tube. With more aliens than
        // stations the index wraps, so alien 7 stands at (-6, -6) again.
        double[][] stations = {{-6, -6}, {6, -6}, {-6, 6}, {6, 6}, {0, -7}, {0, 7}};
        for(int index = 0; index < settings.abduction().alienCount(); index++)
        {
            double[] station = stations[index % stations.length];
            Location location = room.center().clone().add(station[0], 0.0, station[1]);
            // minY + 2 is the block just above the floor layer laid at minY + 1.
            location.setY(room.bounds().minY() + 2.0);
            face(location, room.center());
            spawnMob(world, location, alienType(), victim, false, false);
        }
    }

    private void buildLab()
    {
        World world = room.center().getWorld();
        if(world == null)
            return;

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        // Lays a 19 by 19 floor one block above minY. ring is the Chebyshev distance from the
        // centre: rings 8 and 9 are deepslate, and 6 and 7 are cyan terracotta. Inside that is a
        // checkerboard on the parity of the Manhattan distance, so offset (3, 2), with sum 5,
        // becomes gray concrete.
        for(int x = centerX - 9; x <= centerX + 9; x++)
        {
            for(int z = centerZ - 9; z <= centerZ + 9; z++)
            {
                int ring = Math.max(Math.abs(x - centerX), Math.abs(z - centerZ));
                Material floor = ring >= 8 ? Material.POLISHED_DEEPSLATE : ring >= 6 ? Material.CYAN_TERRACOTTA : ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 2 == 0 ? Material.LIGHT_GRAY_CONCRETE : Material.GRAY_CONCRETE);
                set(world, x, baseY + 1, z, floor);
            }
        }

        // Tinted glass walls enclose a 21 by 21 square at offset 10, from the floor layer up to
        // one block below the ceiling.
        for(int x = centerX - 10; x <= centerX + 10; x++)
        {
            for(int y = baseY + 1; y <= ceilingY - 1; y++)
            {
                set(world, x, y, centerZ - 10, Material.TINTED_GLASS);
                set(world, x, y, centerZ + 10, Material.TINTED_GLASS);
            }
        }
        for(int z = centerZ - 10; z <= centerZ + 10; z++)
        {
            for(int y = baseY + 1; y <= ceilingY - 1; y++)
            {
                set(world, centerX - 10, y, z, Material.TINTED_GLASS);
                set(world, centerX + 10, y, z, Material.TINTED_GLASS);
            }
        }
        // Deepslate pillars replace the glass every 5 blocks, at offsets -10, -5, 0, 5 and 10
        // along each wall.
        for(int x = centerX - 10; x <= centerX + 10; x += 5)
        {
            SceneSupport.fill(world, x, baseY + 1, centerZ - 10, x, ceilingY - 1, centerZ - 10, Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, x, baseY + 1, centerZ + 10, x, ceilingY - 1, centerZ + 10, Material.POLISHED_DEEPSLATE);
        }
        for(int z = centerZ - 10; z <= centerZ + 10; z += 5)
        {
            SceneSupport.fill(world, centerX - 10, baseY + 1, z, centerX - 10, ceilingY - 1, z, Material.POLISHED_DEEPSLATE);
            SceneSupport.fill(world, centerX + 10, baseY + 1, z, centerX + 10, ceilingY - 1, z, Material.POLISHED_DEEPSLATE);
        }

        // Later builders overwrite earlier ones where they overlap; for example, the stations at
        // centerZ plus or minus 8 cut into the observation walls.
        buildTube(world, baseY, ceilingY, centerX, centerZ);
        buildObservationWall(world, baseY, centerX, centerZ - 8);
        buildObservationWall(world, baseY, centerX, centerZ + 8);
        buildLabStation(world, baseY, centerX - 7, centerZ - 7);
        buildLabStation(world, baseY, centerX + 7, centerZ - 7);
        buildLabStation(world, baseY, centerX - 7, centerZ + 7);
        buildLabStation(world, baseY, centerX + 7, centerZ + 7);
        buildLabStation(world, baseY, centerX, centerZ - 8);
        buildLabStation(world, baseY, centerX, centerZ + 8);
        buildScanRing(world, baseY + 2, centerX, centerZ, 4);
        buildScanRing(world, baseY + 4, centerX, centerZ, 5);

        SceneSupport.fill(world, centerX - 2, ceilingY - 1, centerZ - 2, centerX + 2, ceilingY - 1, centerZ + 2, Material.SEA_LANTERN);
        // Runs after buildTube, so it replaces the tube glass above baseY + 1 and the middle 3 by
        // 3 of the lantern panel placed just before.
        SceneSupport.fill(world, centerX - 1, baseY + 2, centerZ - 1, centerX + 1, ceilingY - 1, centerZ + 1, Material.AIR);
        for(int y = baseY + 2; y <= ceilingY - 2; y++)
            set(world, centerX, y, centerZ, y % 2 == 0 ? Material.END_ROD : Material.LIGHT_BLUE_STAINED_GLASS);
    }

    /**
     * Each layer from baseY + 1 to ceilingY - 1 gets the eight glass blocks around the centre
     * column. The tube is then capped with 3 by 3 sea lantern pads at baseY and ceilingY, with
     * lime concrete at the floor centre, and finally the centre column is cleared.
     */
    private static void buildTube(World world, int baseY, int ceilingY, int centerX, int centerZ)
    {
        for(int y = baseY + 1; y <= ceilingY - 1; y++)
        {
            set(world, centerX - 1, y, centerZ - 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX, y, centerZ - 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX + 1, y, centerZ - 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX - 1, y, centerZ + 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX, y, centerZ + 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX + 1, y, centerZ + 1, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX - 1, y, centerZ, Material.LIGHT_BLUE_STAINED_GLASS);
            set(world, centerX + 1, y, centerZ, Material.LIGHT_BLUE_STAINED_GLASS);
        }
        for(int x = centerX - 1; x <= centerX + 1; x++)
        {
            for(int z = centerZ - 1; z <= centerZ + 1; z++)
            {
                set(world, x, baseY, z, x == centerX && z == centerZ ? Material.LIME_CONCRETE : Material.SEA_LANTERN);
                set(world, x, ceilingY, z, Material.SEA_LANTERN);
            }
        }
        for(int y = baseY + 1; y <= ceilingY - 1; y++)
            set(world, centerX, y, centerZ, Material.AIR);
    }

    /**
     * Builds an 11 wide, 4 high deepslate wall on row z with a 9 by 2 glass pane window, plus lime
     * glass posts one block past each end.
     */
    private static void buildObservationWall(World world, int baseY, int centerX, int z)
    {
        SceneSupport.fill(world, centerX - 5, baseY + 1, z, centerX + 5, baseY + 4, z, Material.POLISHED_DEEPSLATE);
        SceneSupport.fill(world, centerX - 4, baseY + 2, z, centerX + 4, baseY + 3, z, Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        SceneSupport.fill(world, centerX - 6, baseY + 1, z, centerX - 6, baseY + 4, z, Material.LIME_STAINED_GLASS);
        SceneSupport.fill(world, centerX + 6, baseY + 1, z, centerX + 6, baseY + 4, z, Material.LIME_STAINED_GLASS);
    }

    private static void buildLabStation(World world, int baseY, int x, int z)
    {
        SceneSupport.fill(world, x - 1, baseY + 1, z - 1, x + 1, baseY + 1, z + 1, Material.BLACK_CONCRETE);
        set(world, x, baseY + 2, z, Material.SEA_LANTERN);
        set(world, x - 1, baseY + 2, z, Material.LIME_STAINED_GLASS);
        set(world, x + 1, baseY + 2, z, Material.LIGHT_BLUE_STAINED_GLASS);
        set(world, x, baseY + 3, z, Material.IRON_BARS);
        set(world, x, baseY + 4, z, Material.END_ROD);
    }

    /**
     * Draws the outline of a square with side 2 * radius + 1; the four corners are set twice.
     */
    private static void buildScanRing(World world, int y, int centerX, int centerZ, int radius)
    {
        for(int x = centerX - radius; x <= centerX + radius; x++)
        {
            set(world, x, y, centerZ - radius, Material.SEA_LANTERN);
            set(world, x, y, centerZ + radius, Material.SEA_LANTERN);
        }
        for(int z = centerZ - radius; z <= centerZ + radius; z++)
        {
            set(world, centerX - radius, y, z, Material.SEA_LANTERN);
            set(world, centerX + radius, y, z, Material.SEA_LANTERN);
        }
    }

    private void scheduleScanPulses(Player victim)
    {
        int pulses = settings.abduction().scanPulses();
        for(int pulse = 1; pulse <= pulses; pulse++)
        {
            int currentPulse = pulse;
            // Pulses are spaced evenly across the scan, using floor division and at least one
            // tick: 200 scan ticks and 4 pulses give delays of 50, 100, 150 and 200. With 0 pulses
            // the loop body never runs, so the division is never reached.
            schedule(() -> scanPulse(victim, currentPulse), Math.max(1L, (scanDurationTicks * pulse) / pulses));
        }
    }

    private void scanPulse(Player victim, int pulse)
    {
        // A pulse does nothing once the victim is offline or is no longer protected by the
        // service.
        if(!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId()))
            return;
        teleportToTube(victim);
        // Pitch climbs 0.08 per pulse, so pulse 1 plays at 0.78 and pulse 5 at 1.10.
        victim.playSound(victim.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.9F, 0.7F + (pulse * 0.08F));
        victim.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, victim.getLocation().add(0.0, 1.0, 0.0), 40, 0.65, 0.8, 0.65, 0.02);
    }

    private LivingEntity spawnMob(World world, Location location, EntityType type, Player victim, boolean aggressive, boolean aware)
    {
        Entity entity = world.spawnEntity(location, type);
        if(!(entity instanceof LivingEntity living))
        {
            // The non-living entity is removed before throwing, so it is not left in the world
            // untracked.
            entity.remove();
            throw new IllegalStateException("Configured Abduction type is not living: " + type.name());
        }

        // Tags the mob with the session and victim IDs in its persistent data so it can be matched
        // to this prank later.
        living.getPersistentDataContainer().set(service.sessionKey(), PersistentDataType.STRING, session.id().toString());
        living.getPersistentDataContainer().set(service.victimKey(), PersistentDataType.STRING, victim.getUniqueId().toString());
        living.addScoreboardTag("justaprankbro");
        living.setCustomNameVisible(false);
        living.setGlowing(false);
        // Not saved with the chunk and not despawned by distance, so the mob stays until it is
        // removed explicitly.
        living.setPersistent(false);
        living.setRemoveWhenFarAway(false);
        // Both callers pass false for aware and aggressive, so the aliens stand still without AI
        // and have no target.
        living.setAI(aware);
        if(living instanceof Mob mob)
            mob.setTarget(aggressive ? victim : null);
        // Recording the UUID on the session is what lets cleanupSpawnedEntities find the mob
        // later.
        session.spawnedEntityIds().add(living.getUniqueId());
        return living;
    }

    private EntityType alienType()
    {
        List<EntityType> types = session.mobTypes();
        // Uses the first configured mob type, or Enderman when none is configured.
        return types.isEmpty() ? EntityType.ENDERMAN : types.getFirst();
    }

    private void teleportToTube(Player victim)
    {
        victim.teleport(room.center());
        // Clearing fall distance avoids fall damage after levitation and the teleport.
        victim.setFallDistance(0.0F);
    }

    private void blackout(Player victim)
    {
        // The effects cover the knockout plus the return delay, with a floor of 20 ticks; 60 + 40
        // gives 100 ticks.
        int durationTicks = (int) Math.max(20L, settings.abduction().knockoutDurationTicks() + settings.abduction().returnDelayTicks());
        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, durationTicks, 1, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 8, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, durationTicks, 0, false, false, true));
        // Levitation is removed so the victim stops rising once blacked out.
        victim.removePotionEffect(PotionEffectType.LEVITATION);
        victim.playSound(victim.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8F, 0.55F);
        victim.getWorld().spawnParticle(Particle.PORTAL, victim.getLocation().add(0.0, 1.0, 0.0), 80, 0.9, 0.7, 0.9, 0.06);
    }

    private void schedule(Runnable runnable, long delayTicks)
    {
        // Registering the task on the session is what lets panic cancel it.
        session.addTask(PluginSchedulersFacade.runLater(service.plugin(), runnable, delayTicks));
    }

    private static void set(World world, int x, int y, int z, Material material)
    {
        Block block = world.getBlockAt(x, y, z);
        // Passing applyPhysics as false places the block without updating its neighbours while the
        // lab is built.
        block.setType(material, false);
    }

    private static void face(Location location, Location target)
    {
        double dx = target.getX() - location.getX();
        double dz = target.getZ() - location.getZ();
        // Yaw follows Minecraft's convention of 0 facing +Z. A target one block toward +X gives
        // atan2(-1, 0), which is -90 degrees, facing +X.
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch(0.0F);
    }
}
