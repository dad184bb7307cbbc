// Stand-in of the Paper server API.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo
{
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    boolean loadChunk(int x, int z, boolean generate);

    Chunk[] getLoadedChunks();

    boolean addPluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin);

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Entity getEntity(UUID id);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);

    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location,
            double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> type);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    <T extends AbstractArrow> T spawnArrow(Location location, Vector direction, float speed, float spread, Class<T> type);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    boolean setSpawnLocation(int x, int y, int z);

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean storm);

    boolean isThundering();

    void setThundering(boolean thundering);

    void setWeatherDuration(int duration);

    void setThunderDuration(int duration);

    void setDifficulty(Difficulty difficulty);

    <T> boolean setGameRule(GameRule<T> rule, T value);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    boolean generateTree(Location location, Random random, TreeType type);

    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);

    void strikeLightningEffect(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force);

    /**
     * Only NORMAL exists in this stub. Bukkit's Environment also has NETHER, THE_END and CUSTOM.
     */
    enum Environment
    {
        NORMAL
    }
}
