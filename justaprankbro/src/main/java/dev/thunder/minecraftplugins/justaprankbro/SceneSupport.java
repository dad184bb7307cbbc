/*
 * Helpers that prank scenes share to schedule work, spawn and tag entities, apply blinding
 * effects, teleport the victim and build block structures. Every spawned mob, dropped item and
 * block display goes through tag. tag writes the session and victim ids into the entity's
 * persistent data and adds a scoreboard tag. It makes the entity invulnerable and records its UUID
 * in the session. schedule likewise records each task in the session so cancelTasks can stop it.
 * Block helpers change types without physics updates and accept corner coordinates in either
 * order.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class SceneSupport {
    private SceneSupport() {
    }

    static void schedule(PrankService service, PrankSession session, Runnable runnable, long delayTicks) {
        // The returned task handle is stored in the session, so a later cancelTasks also cancels
        // this delayed run; the delay is in server ticks.
        session.addTask(PluginSchedulersFacade.runLater(service.plugin(), runnable, delayTicks));
    }

    static LivingEntity spawnMob(
        PrankService service,
        PrankSession session,
        World world,
        Location location,
        EntityType type,
        Player victim,
        boolean aggressive,
        boolean aware,
        String label
    ) {
        // The entity is spawned before its kind is checked, so a non-living type is removed again
        // and an IllegalStateException naming the label and type is thrown.
        Entity entity = world.spawnEntity(location, type);
        if (entity instanceof LivingEntity living) {
            tag(service, session, living, victim);
            living.setCustomNameVisible(false);
            living.setGlowing(true);
            // Non-persistent means the mob is not saved with the chunk, and disabling far-away
            // removal keeps it while the scene runs.
            living.setPersistent(false);
            living.setRemoveWhenFarAway(false);
            // AI runs only when aware is true; a target is set only for Mob subtypes, and cleared
            // to null when not aggressive.
            living.setAI(aware);
            if (living instanceof Mob mob) {
                mob.setTarget(aggressive ? victim : null);
            }
            return living;
        }
        entity.remove();
        throw new IllegalStateException("Configured " + label + " type is not living: " + type.name());
    }

    static Item dropTaggedItem(PrankService service, PrankSession session, World world, Location location, Material material, Player victim) {
        Item item = world.dropItem(location, new ItemStack(material));
        tag(service, session, item, victim);
        // A pickup delay of Integer.MAX_VALUE keeps players from collecting the prop, and zeroing
        // the velocity stops it drifting from the given location.
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setPersistent(false);
        item.setUnlimitedLifetime(false);
        item.setVelocity(item.getVelocity().zero());
        return item;
    }

    static BlockDisplay spawnTaggedBlockDisplay(PrankService service, PrankSession session, World world, Location location, Material material, Player victim) {
        // The block, tags and persistence are set inside the spawn consumer, which runs before the
        // display enters the world.
        return world.spawn(location, BlockDisplay.class, display -> {
            display.setBlock(material.createBlockData());
            tag(service, session, display, victim);
            display.setPersistent(false);
        });
    }

    static void tag(PrankService service, PrankSession session, Entity entity, Player victim) {
        // Both values are stored as UUID strings under the service's namespaced keys; the entity's
        // UUID is also added to the session so it is listed with that session.
        entity.getPersistentDataContainer().set(service.sessionKey(), PersistentDataType.STRING, session.id().toString());
        entity.getPersistentDataContainer().set(service.victimKey(), PersistentDataType.STRING, victim.getUniqueId().toString());
        entity.addScoreboardTag("justaprankbro");
        entity.setInvulnerable(true);
        session.spawnedEntityIds().add(entity.getUniqueId());
    }

    static void blackout(Player victim, long durationTicks, Sound sound, Particle particle) {
        // The duration is raised to at least 20 ticks and cast to int, so 10 becomes 20 while 100
        // stays 100. Blindness, heavy slowness (amplifier 8) and darkness all use that length.
        // Levitation is removed, and 60 particles spawn one block above the victim's feet.
        int ticks = (int) Math.max(20L, durationTicks);
        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, ticks, 1, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 8, false, false, true));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, ticks, 0, false, false, true));
        victim.removePotionEffect(PotionEffectType.LEVITATION);
        victim.playSound(victim.getLocation(), sound, 0.9F, 0.55F);
        victim.getWorld().spawnParticle(particle, victim.getLocation().add(0.0, 1.0, 0.0), 60, 0.8, 0.6, 0.8, 0.03);
    }

    static void teleport(Player victim, Location location) {
        victim.teleport(location);
        // Resetting fall distance after the teleport stops fall built up before the move from
        // being applied as damage on landing.
        victim.setFallDistance(0.0F);
    }

    static Location offset(TemporaryRoom room, double xOffset, double yOffset, double zOffset) {
        // The center is cloned so the room's own location is not changed by the offset.
        return room.center().clone().add(xOffset, yOffset, zOffset);
    }

    static void set(World world, int x, int y, int z, Material material) {
        Block block = world.getBlockAt(x, y, z);
        // Passing false sets the block without applying physics updates to it or its neighbours.
        block.setType(material, false);
    }

    static void fill(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Material material) {
        // Bounds are normalised with min and max and are inclusive, so 3 to 1 fills 1, 2 and 3 on
        // that axis.
        for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++) {
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++) {
                for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                    set(world, x, y, z, material);
                }
            }
        }
    }

    static void hollowBox(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Material material) {
        for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++) {
            for (int y = Math.min(minY, maxY); y <= Math.max(minY, maxY); y++) {
                for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
                    // A block is set only when it lies on a face, tested against both given
                    // corners, so order does not matter; corners 0 and 4 on every axis set 125
                    // minus the 27 inner blocks, which is 98.
                    if (x == minX || x == maxX || y == minY || y == maxY || z == minZ || z == maxZ) {
                        set(world, x, y, z, material);
                    }
                }
            }
        }
    }

    /**
     * Builds a two-part bench along x: the seat at baseY + 1 in row z and the backrest one block
     * higher in row z + 1.
     */
    static void bench(World world, int baseY, int minX, int maxX, int z, Material material) {
        for (int x = Math.min(minX, maxX); x <= Math.max(minX, maxX); x++) {
            set(world, x, baseY + 1, z, material);
            set(world, x, baseY + 2, z + 1, material);
        }
    }

    /**
     * Sets one straight line along z at a fixed x and y, inclusive of both ends.
     */
    static void carpetLine(World world, int y, int x, int minZ, int maxZ, Material material) {
        for (int z = Math.min(minZ, maxZ); z <= Math.max(minZ, maxZ); z++) {
            set(world, x, y, z, material);
        }
    }

    /**
     * Changes the given location in place to look horizontally toward the target. Yaw 0 faces +z
     * in this convention, so a target 1 block along +x gives atan2(-1, 0), which is -90 degrees,
     * facing +x. Pitch is set level.
     */
    static void face(Location location, Location target) {
        double dx = target.getX() - location.getX();
        double dz = target.getZ() - location.getZ();
        location.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        location.setPitch(0.0F);
    }
}
