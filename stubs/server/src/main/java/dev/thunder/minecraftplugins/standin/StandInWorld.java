// Stand-in server: a world, an in-memory block map over a flat ground (or a plug-in's chunk generator), with its entities.
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Without a generator the ground is flat: bedrock at the bottom (y -64), stone up to y 60, dirt
 * from 61 to 63, grass at 64 and air above. With a generator a chunk starts as air (or that ground
 * where the generator asks for the server's noise) and the generator fills it the first time a
 * block of it is used. Blocks that were set are kept by position; a block that has extra state
 * (chest contents, sign lines, persistent data) keeps it in a {@link Tile}.
 */
public final class StandInWorld implements World
{
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int GROUND_Y = 64;
    private static final Set<Material> TREE_SOIL = Set.of(Material.GRASS_BLOCK, Material.DIRT,
            Material.COARSE_DIRT, Material.PODZOL, Material.ROOTED_DIRT, Material.MYCELIUM, Material.MOSS_BLOCK,
            Material.MUD);

    /** Data of blocks never set, shared: it is only read or copied. */
    private static final Map<Material, BlockData> UNSET = new ConcurrentHashMap<>();

    private final String name;
    private final ChunkGenerator generator;
    private final UUID id;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Tile> tiles = new ConcurrentHashMap<>();
    /** Chunks by key: true once loaded; a chunk present here has been generated. */
    private final Map<Long, Boolean> chunks = new ConcurrentHashMap<>();
    /** Chunks whose unset blocks are the flat ground rather than air. */
    private final Set<Long> groundChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    /** Generated structures placed by a test or the console (`!structure`); the ground makes none itself. */
    private final List<GeneratedStructure> structures = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private Location spawn;
    private long time;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int thunderDuration;
    private Difficulty difficulty;
    private final net.minecraft.server.level.ServerLevel handle = new net.minecraft.server.level.ServerLevel(this);

    public StandInWorld(String name, ChunkGenerator generatorOrNull)
    {
        this.name = name;
        this.generator = generatorOrNull;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The server-internal level of this world. */
    public net.minecraft.server.level.ServerLevel getHandle()
    {
        return handle;
    }

    /** The extra state of a block entity: its inventory, persistent data and other values. */
    static final class Tile
    {
        final Map<String, Object> values = new HashMap<>();
        final StandInPersistentDataContainer data = new StandInPersistentDataContainer();
        StandInInventory inventory;
    }

    private static long key(int x, int y, int z)
    {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int chunkX, int chunkZ)
    {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static Material ground(int y)
    {
        if(y == MIN_HEIGHT)
        {
            return Material.BEDROCK;
        }
        if(y <= GROUND_Y - 4)
        {
            return Material.STONE;
        }
        if(y < GROUND_Y)
        {
            return Material.DIRT;
        }
        return y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** Generates the chunk if it is new and marks it loaded. */
    private void load(int chunkX, int chunkZ)
    {
        long chunk = chunkKey(chunkX, chunkZ);
        Boolean loaded = chunks.get(chunk);
        if(loaded == Boolean.TRUE)
        {
            return;
        }
        if(loaded == null)
        {
            generate(chunkX, chunkZ, chunk);
        }
        // Chunks never unload here, so ChunkLoadEvent fires once per chunk, on its first load.
        if(chunks.put(chunk, true) != Boolean.TRUE)
        {
            org.bukkit.Bukkit.getPluginManager().callEvent(new org.bukkit.event.world.ChunkLoadEvent(this, new StandInChunk(chunkX, chunkZ)));
        }
    }

    private synchronized void generate(int chunkX, int chunkZ, long chunk)
    {
        if(chunks.containsKey(chunk))
        {
            return;
        }
        chunks.put(chunk, false);
        if(generator == null || generator.shouldGenerateNoise())
        {
            groundChunks.add(chunk);
        }
        if(generator == null)
        {
            return;
        }
        Random random = new Random(chunk ^ id.getMostSignificantBits());
        ChunkGenerator.ChunkData data = new GeneratingChunk(chunkX, chunkZ);
        // Of the generator's flags, only shouldGenerateNoise is asked, and it only chooses the
        // flat ground. shouldGenerateSurface, shouldGenerateBedrock and shouldGenerateCaves are
        // never read, and the generator's block populators never run. The server instead adds its
        // own surface, bedrock and caves where those flags return true, and runs the populators
        // afterwards.
        generator.generateNoise(this, random, chunkX, chunkZ, data);
        generator.generateSurface(this, random, chunkX, chunkZ, data);
        generator.generateBedrock(this, random, chunkX, chunkZ, data);
        generator.generateCaves(this, random, chunkX, chunkZ, data);
    }

    /** The chunk handed to the generator: x and z are 0 to 15 within it. */
    private final class GeneratingChunk implements ChunkGenerator.ChunkData
    {
        private final int baseX;
        private final int baseZ;

        GeneratingChunk(int chunkX, int chunkZ)
        {
            this.baseX = chunkX << 4;
            this.baseZ = chunkZ << 4;
        }

        @Override
        public int getMinHeight()
        {
            return MIN_HEIGHT;
        }

        @Override
        public int getMaxHeight()
        {
            return MAX_HEIGHT;
        }

        @Override
        public void setBlock(int x, int y, int z, Material material)
        {
            setBlock(x, y, z, StandInBlockData.create(material));
        }

        @Override
        public void setBlock(int x, int y, int z, BlockData blockData)
        {
            if(y >= MIN_HEIGHT && y < MAX_HEIGHT)
            {
                blocks.put(key(baseX + x, y, baseZ + z), StandInBlockData.of(blockData).copy());
            }
        }

        @Override
        public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material)
        {
            for(int x = Math.max(0, xMin); x < Math.min(16, xMax); x++)
            {
                for(int y = Math.max(MIN_HEIGHT, yMin); y < Math.min(MAX_HEIGHT, yMax); y++)
                {
                    for(int z = Math.max(0, zMin); z < Math.min(16, zMax); z++)
                    {
                        setBlock(x, y, z, material);
                    }
                }
            }
        }

        @Override
        public Material getType(int x, int y, int z)
        {
            return stored(baseX + x, y, baseZ + z).getMaterial();
        }
    }

    /** The data at the position without copying it (the chunk must be generated). */
    private BlockData stored(int x, int y, int z)
    {
        BlockData data = blocks.get(key(x, y, z));
        if(data != null)
        {
            return data;
        }
        boolean flat = groundChunks.contains(chunkKey(x >> 4, z >> 4));
        return UNSET.computeIfAbsent(flat && y >= MIN_HEIGHT ? ground(y) : Material.AIR, StandInBlockData::create);
    }

    BlockData dataAt(int x, int y, int z)
    {
        load(x >> 4, z >> 4);
        return stored(x, y, z);
    }

    /** Sets the block; a change of material drops the block's extra state. */
    void setData(int x, int y, int z, BlockData data)
    {
        if(y < MIN_HEIGHT || y >= MAX_HEIGHT)
        {
            return;
        }
        load(x >> 4, z >> 4);
        long key = key(x, y, z);
        if(stored(x, y, z).getMaterial() != data.getMaterial())
        {
            tiles.remove(key);
        }
        blocks.put(key, StandInBlockData.of(data).copy());
    }

    /** The block's extra state, made on first use. */
    Tile tile(int x, int y, int z)
    {
        return tiles.computeIfAbsent(key(x, y, z), ignored -> new Tile());
    }

    /** Puts a state's extra values back on the block (after a forced update over a changed block). */
    void restoreTile(int x, int y, int z, Tile tile)
    {
        tiles.put(key(x, y, z), tile);
    }

    /** Runs one server tick: the time of day moves on unless the advance_time rule is off; mobs walk, boats move by their velocity. */
    public void tick()
    {
        if(!Boolean.FALSE.equals(gameRules.get(GameRules.ADVANCE_TIME)))
        {
            // Only the clock advances here. The durations stored by setWeatherDuration and
            // setThunderDuration are never counted down, so a storm or thunder lasts until it is
            // set off. On the server, weather ends when its duration runs out.
            time = (time + 1) % 24000L;
        }
        for(Entity entity : entities)
        {
            if(StandInEntities.base(entity) instanceof StandInLivingEntity living)
                living.walk();
            else if(entity instanceof Boat && entity.getVelocity().lengthSquared() > 0)
                StandInEntities.base(entity).setLocation(entity.getLocation().add(entity.getVelocity()));
        }
    }

    public void addEntity(Entity entity)
    {
        if(!entities.contains(entity))
        {
            entities.add(entity);
        }
        Location location = entity.getLocation();
        load(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Places a generated structure; the chunks its box overlaps report it. */
    public void placeStructure(Structure structure, BoundingBox box)
    {
        structures.add(new GeneratedStructure()
        {
            @Override
            public Structure getStructure()
            {
                return structure;
            }

            @Override
            public BoundingBox getBoundingBox()
            {
                return box;
            }
        });
    }

    public void removeEntity(Entity entity)
    {
        entities.remove(entity);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public UUID getUID()
    {
        return id;
    }

    @Override
    public Environment getEnvironment()
    {
        // A fixed value: every world in this stub reports NORMAL with the overworld's height
        // range, where the server reports the environment the world was created with.
        return Environment.NORMAL;
    }

    @Override
    public int getMinHeight()
    {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight()
    {
        return MAX_HEIGHT;
    }

    @Override
    public Block getBlockAt(int x, int y, int z)
    {
        load(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location)
    {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(int x, int z)
    {
        load(x >> 4, z >> 4);
        for(int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--)
        {
            if(!stored(x, y, z).getMaterial().isAir())
            {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    @Override
    public int getHighestBlockYAt(Location location)
    {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    @Override
    public Chunk getChunkAt(int x, int z)
    {
        load(x, z);
        return new StandInChunk(x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z)
    {
        return chunks.get(chunkKey(x, z)) == Boolean.TRUE;
    }

    @Override
    public boolean loadChunk(int x, int z, boolean generate)
    {
        if(!generate && !chunks.containsKey(chunkKey(x, z)))
        {
            return false;
        }
        load(x, z);
        return true;
    }

    /** Plugin chunk tickets by chunk key; chunks never unload here, so a ticket only loads its chunk. */
    private final Map<Long, Set<org.bukkit.plugin.Plugin>> pluginChunkTickets = new ConcurrentHashMap<>();

    @Override
    public boolean addPluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin)
    {
        load(x, z);
        return pluginChunkTickets.computeIfAbsent(chunkKey(x, z), key -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, org.bukkit.plugin.Plugin plugin)
    {
        Set<org.bukkit.plugin.Plugin> holders = pluginChunkTickets.get(chunkKey(x, z));
        return holders != null && holders.remove(plugin);
    }

    @Override
    public Chunk[] getLoadedChunks()
    {
        List<Chunk> loaded = new ArrayList<>();
        chunks.forEach((key, isLoaded) ->
        {
            if(isLoaded)
            {
                loaded.add(new StandInChunk((int) (key >> 32), (int) (long) key));
            }
        });
        return loaded.toArray(Chunk[]::new);
    }

    /** A chunk of this world, named by its coordinates. */
    private final class StandInChunk implements Chunk
    {
        private final int x;
        private final int z;

        StandInChunk(int x, int z)
        {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX()
        {
            return x;
        }

        @Override
        public int getZ()
        {
            return z;
        }

        @Override
        public World getWorld()
        {
            return StandInWorld.this;
        }

        @Override
        public boolean isLoaded()
        {
            return isChunkLoaded(x, z);
        }

        @Override
        public Entity[] getEntities()
        {
            return StandInWorld.this.getEntities().stream()
                    .filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                            && entity.getLocation().getBlockZ() >> 4 == z)
                    .toArray(Entity[]::new);
        }

        /** The placed structures of that kind whose box overlaps this chunk's columns. */
        @Override
        public Collection<GeneratedStructure> getStructures(Structure structure)
        {
            return structures.stream().filter(placed -> placed.getStructure() == structure
                    && placed.getBoundingBox().getMinX() < (x + 1) * 16 && placed.getBoundingBox().getMaxX() >= x * 16
                    && placed.getBoundingBox().getMinZ() < (z + 1) * 16 && placed.getBoundingBox().getMaxZ() >= z * 16).toList();
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof StandInChunk that && that.getWorld() == getWorld() && that.x == x && that.z == z;
        }

        @Override
        public int hashCode()
        {
            return 31 * Long.hashCode(chunkKey(x, z)) + name.hashCode();
        }
    }

    /** Entities the world keeps and the online players standing in it. */
    @Override
    public List<Entity> getEntities()
    {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type)
    {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public Entity getEntity(UUID entityId)
    {
        for(Entity entity : getEntities())
        {
            if(entity.getUniqueId().equals(entityId))
            {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<Player> getPlayers()
    {
        List<Player> players = new ArrayList<>();
        for(StandInPlayer player : StandInServer.get().players())
        {
            if(player.getWorld() == this)
            {
                players.add(player);
            }
        }
        players.addAll(handle.bukkitPlayers());
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z)
    {
        return getNearbyEntities(new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z), entity -> true);
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter)
    {
        List<Entity> nearby = new ArrayList<>();
        for(Entity entity : getEntities())
        {
            Location at = entity.getLocation();
            if(at.getX() >= box.getMinX() && at.getX() <= box.getMaxX() && at.getY() >= box.getMinY()
                    && at.getY() <= box.getMaxY() && at.getZ() >= box.getMinZ() && at.getZ() <= box.getMaxZ()
                    && (filter == null || filter.test(entity)))
            {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    @Override
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location,
            double x, double y, double z)
    {
        List<T> nearby = new ArrayList<>();
        for(Entity entity : getNearbyEntities(location, x, y, z))
        {
            if(type.isInstance(entity))
            {
                nearby.add(type.cast(entity));
            }
        }
        return nearby;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type)
    {
        return StandInEntities.create(type, at(location));
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type)
    {
        return StandInEntities.create(type, at(location));
    }

    /** The arrow flies along the direction at the speed (the stand-in has no spread). */
    @Override
    public <T extends org.bukkit.entity.AbstractArrow> T spawnArrow(Location location, org.bukkit.util.Vector direction, float speed,
            float spread, Class<T> type)
    {
        T arrow = StandInEntities.create(type, at(location));
        arrow.setVelocity(direction.clone().normalize().multiply(speed));
        return arrow;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function)
    {
        T entity = StandInEntities.create(type, at(location));
        if(function != null)
        {
            function.accept(entity);
        }
        return entity;
    }

    /** The location in this world (spawning at a location puts the entity in this world). */
    private Location at(Location location)
    {
        Location copy = location.clone();
        copy.setWorld(this);
        return copy;
    }

    @Override
    public Item dropItem(Location location, ItemStack item)
    {
        Item dropped = (Item) StandInEntities.create(EntityType.ITEM, at(location));
        dropped.setItemStack(item.clone());
        // As on the server, an item entity that comes into the world fires ItemSpawnEvent; a cancelled one is gone.
        org.bukkit.event.entity.ItemSpawnEvent spawn = new org.bukkit.event.entity.ItemSpawnEvent(dropped);
        org.bukkit.Bukkit.getPluginManager().callEvent(spawn);
        if(spawn.isCancelled())
            dropped.remove();
        return dropped;
    }

    /** Dropped at the block's centre (the real server adds a small random offset). */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item)
    {
        Location centre = new Location(this, location.getBlockX() + 0.5, location.getBlockY() + 0.5,
                location.getBlockZ() + 0.5);
        return dropItem(centre, item);
    }

    @Override
    public Location getSpawnLocation()
    {
        if(spawn == null)
        {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(0));
            spawn = fixed != null ? fixed : new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
        }
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(Location location)
    {
        spawn = at(location);
        return true;
    }

    @Override
    public boolean setSpawnLocation(int x, int y, int z)
    {
        spawn = new Location(this, x, y, z);
        return true;
    }

    @Override
    public long getTime()
    {
        return time;
    }

    @Override
    public void setTime(long time)
    {
        this.time = Math.floorMod(time, 24000L);
    }

    @Override
    public boolean hasStorm()
    {
        return storm;
    }

    @Override
    public void setStorm(boolean storm)
    {
        this.storm = storm;
    }

    @Override
    public boolean isThundering()
    {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering)
    {
        this.thundering = thundering;
    }

    @Override
    public void setWeatherDuration(int duration)
    {
        weatherDuration = duration;
    }

    @Override
    public void setThunderDuration(int duration)
    {
        thunderDuration = duration;
    }

    @Override
    public void setDifficulty(Difficulty difficulty)
    {
        this.difficulty = difficulty;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value)
    {
        gameRules.put(rule, value);
        return true;
    }

    /**
     * Walks the ray in steps of a twentieth of a block and reports the first block it enters that
     * stops it: any non-air block, or with ignorePassableBlocks only solid ones; with
     * FluidCollisionMode.NEVER water and lava never stop it.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks)
    {
        // The ray advances in fixed steps of 0.05 through whole cubes, so the reported position
        // lies just inside the hit block, up to one step past its surface. A block entered across
        // an edge can report a diagonal face such as NORTH_EAST, or no face at all when the edge
        // involves a vertical step. The server traces exactly against each block's collision shape
        // and reports the point on the surface and one of the six faces.
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector position = start.toVector();
        int lastX = position.getBlockX();
        int lastY = position.getBlockY();
        int lastZ = position.getBlockZ();
        for(double travelled = 0; travelled <= maxDistance; travelled += 0.05)
        {
            int x = position.getBlockX();
            int y = position.getBlockY();
            int z = position.getBlockZ();
            Material type = dataAt(x, y, z).getMaterial();
            // fluidCollisionMode is never read: water and lava never stop the ray whatever the
            // mode. On the server, ALWAYS lets any fluid stop it and SOURCE_ONLY lets source
            // blocks stop it.
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            boolean stops = ignorePassableBlocks ? type.isSolid() : !type.isAir();
            if(stops && !fluid)
            {
                BlockFace face = null;
                for(BlockFace candidate : BlockFace.values())
                {
                    if(x + candidate.getModX() == lastX && y + candidate.getModY() == lastY
                            && z + candidate.getModZ() == lastZ)
                    {
                        face = candidate;
                    }
                }
                return new RayTraceResult(position.clone(), getBlockAt(x, y, z), face);
            }
            lastX = x;
            lastY = y;
            lastZ = z;
            position.add(step);
        }
        return null;
    }

    /**
     * Grows an oak (five logs, or eight for a big tree, under a crown of leaves) on soil with room
     * above; false where it cannot stand.
     */
    @Override
    public boolean generateTree(Location location, Random random, TreeType type)
    {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Only the height depends on the type: every TreeType, BIRCH or REDWOOD alike, gives an
        // oak of fixed shape, and the random argument is never used. The server grows the kind of
        // tree named, with sizes drawn from the random.
        int height = type == TreeType.BIG_TREE ? 8 : 5;
        if(!TREE_SOIL.contains(dataAt(x, y - 1, z).getMaterial()) || y + height + 1 >= MAX_HEIGHT)
        {
            return false;
        }
        for(int dy = 0; dy <= height; dy++)
        {
            if(!dataAt(x, y + dy, z).getMaterial().isAir())
            {
                return false;
            }
        }
        BlockData leaves = StandInBlockData.create(Material.OAK_LEAVES);
        for(int dy = height - 2; dy <= height; dy++)
        {
            int radius = dy == height ? 1 : 2;
            for(int dx = -radius; dx <= radius; dx++)
            {
                for(int dz = -radius; dz <= radius; dz++)
                {
                    if(dataAt(x + dx, y + dy, z + dz).getMaterial().isAir())
                    {
                        setData(x + dx, y + dy, z + dz, leaves);
                    }
                }
            }
        }
        BlockData log = StandInBlockData.create(Material.OAK_LOG);
        for(int dy = 0; dy < height; dy++)
        {
            setData(x, y + dy, z, log);
        }
        setData(x, y - 1, z, StandInBlockData.create(Material.DIRT));
        return true;
    }

    /** With breakBlocks, every block but bedrock within the power (as a radius) turns to air; it hurts no one. */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source)
    {
        // setFire is ignored and broken blocks drop nothing. The server lights fires when setFire
        // is true and lets some of the blasted blocks fall as items.
        int radius = (int) Math.floor(power);
        for(int dx = -radius; breakBlocks && dx <= radius; dx++)
        {
            for(int dy = -radius; dy <= radius; dy++)
            {
                for(int dz = -radius; dz <= radius; dz++)
                {
                    int x = location.getBlockX() + dx;
                    int y = location.getBlockY() + dy;
                    int z = location.getBlockZ() + dz;
                    if(dx * dx + dy * dy + dz * dz <= power * power && dataAt(x, y, z).getMaterial() != Material.BEDROCK)
                    {
                        setData(x, y, z, StandInBlockData.create(Material.AIR));
                    }
                }
            }
        }
        return true;
    }

    /**
     * An empty body: nobody sees anything, while the server shows a lightning strike that does no
     * damage.
     */
    @Override
    public void strikeLightningEffect(Location location)
    {
    }

    /**
     * Empty: no player hears the sound, while the server plays it to players near the location.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch)
    {
    }

    /**
     * All of these particle overloads are empty, so no player sees anything, while the server
     * sends the particles to players near the location. The data argument is not checked against
     * the particle's data type either. The server does check it, and throws
     * IllegalArgumentException on a value of the wrong type.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count)
    {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra)
    {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data)
    {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force)
    {
    }

    @Override
    public String toString()
    {
        return "StandInWorld{name=" + name + "}";
    }
}
