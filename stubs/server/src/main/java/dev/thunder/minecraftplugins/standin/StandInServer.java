// Stand-in server: the server behind org.bukkit.Bukkit, its console and the in-process test harness.
package dev.thunder.minecraftplugins.standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A plain stand-in of a Paper server: plug-ins, commands, events, services, a tick-driven
 * scheduler, online players, ops and in-memory worlds. Everything it shows goes through
 * {@link #println}. Ticks advance only when asked ({@code !tick [n]} or {@link #tick}).
 */
public final class StandInServer implements Server
{
    public static final String DEFAULT_WORLD = "world";
    private static volatile StandInServer instance;

    private final File root;
    private final File pluginsFolder;
    private final boolean echo;
    private final Logger logger = Logger.getLogger("StandInServer");
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler;
    private final StandInCommandMap commandMap;
    private final ConsoleSender console;
    private final ItemFactory itemFactory = new StandInItemFactory();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    /** The thread that made the server: the console's, or the test's. */
    private final Thread primaryThread = Thread.currentThread();
    private volatile boolean running = true;
    private final net.minecraft.server.MinecraftServer minecraftServer = new net.minecraft.server.MinecraftServer();

    private StandInServer(File root, File pluginsFolder, boolean echo)
    {
        this.root = root;
        this.pluginsFolder = pluginsFolder;
        this.echo = echo;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        for(Handler handler : logger.getHandlers())
            logger.removeHandler(handler);
        logger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                if(record.getLevel().intValue() < Level.INFO.intValue())
                    return;
                String message = record.getParameters() == null ? record.getMessage()
                    : java.text.MessageFormat.format(record.getMessage(), record.getParameters());
                println("[" + record.getLevel().getName() + "] " + message);
                if(record.getThrown() != null)
                {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    println(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        instance = this;
        Bukkit.setServer(this);
        pluginManager = new StandInPluginManager(this);
        scheduler = new StandInScheduler(this);
        console = new ConsoleSender(this);
        commandMap = new StandInCommandMap(this);
        world(DEFAULT_WORLD);
    }

    /** Starts a server on a plugins folder of jars, as the console start does. */
    public static StandInServer start(File pluginsFolder)
    {
        File root = pluginsFolder.getAbsoluteFile().getParentFile();
        StandInServer server = new StandInServer(root, pluginsFolder.getAbsoluteFile(), true);
        new PluginLoader(server).loadJars(pluginsFolder);
        return server;
    }

    /**
     * Starts an in-process server for a test: it loads every plug-in whose plugin.yml is on the
     * class path; data folders go under {@code dataFolderRoot/plugins}. A server still running
     * from an earlier test is stopped first.
     */
    public static StandInServer startForTest(Path dataFolderRoot)
    {
        if(instance != null)
            instance.stop();
        File root = dataFolderRoot.toAbsolutePath().toFile();
        StandInServer server = new StandInServer(root, new File(root, "plugins"), false);
        new PluginLoader(server).loadClassPath(Thread.currentThread().getContextClassLoader());
        return server;
    }

    /** The server-internal handle. */
    public net.minecraft.server.MinecraftServer getServer()
    {
        return minecraftServer;
    }

    public static StandInServer get()
    {
        return instance;
    }

    /** Every line the server shows goes through here. */
    public void println(String line)
    {
        synchronized(output)
        {
            output.add(line);
        }
        if(echo)
            System.out.println(line);
    }

    /** All lines shown so far. */
    public List<String> output()
    {
        synchronized(output)
        {
            return new ArrayList<>(output);
        }
    }

    /** The plain text of the messages a player was sent, in order. */
    public List<String> sentTo(String player)
    {
        String prefix = "[" + player + "] ";
        List<String> sent = new ArrayList<>();
        for(String line : output())
        {
            if(line.startsWith(prefix))
                sent.add(line.substring(prefix.length()));
        }
        return sent;
    }

    public static String plain(Component component)
    {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Drops legacy colour codes (section sign and one character). */
    public static String plain(String legacy)
    {
        return legacy == null ? "" : legacy.replaceAll("\u00a7.", "");
    }

    public boolean isRunning()
    {
        return running;
    }

    public File pluginsFolder()
    {
        return pluginsFolder;
    }

    public StandInCommandMap commandMap()
    {
        return commandMap;
    }

    public StandInPluginManager pluginManager()
    {
        return pluginManager;
    }

    public StandInScheduler scheduler()
    {
        return scheduler;
    }

    /** Runs a console line: a command, {@code as <player> <command line>}, or a {@code !}-action. */
    public void dispatchLine(String consoleLine)
    {
        String line = consoleLine.strip();
        if(line.isEmpty())
            return;
        if(line.startsWith("!"))
        {
            if(!ConsoleActions.run(this, consoleLine.stripLeading()))
                console.sendMessage("Unknown action: " + line);
            return;
        }
        if(line.startsWith("as "))
        {
            String[] parts = line.split(" ", 3);
            if(parts.length < 3)
            {
                console.sendMessage("Usage: as <player> <command line>");
                return;
            }
            if(online(parts[1]) == null)
                dispatchLine("!join " + parts[1]);
            StandInPlayer player = online(parts[1]);
            if(player != null)
                chatCommand(player, parts[2].startsWith("/") ? parts[2] : "/" + parts[2]);
            return;
        }
        dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line);
    }

    /** A command a player types in chat: fires PlayerCommandPreprocessEvent, then runs it. */
    public void chatCommand(StandInPlayer player, String message)
    {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if(event.isCancelled())
            return;
        dispatchCommand(player, event.getMessage().substring(1));
    }

    public Collection<StandInPlayer> players()
    {
        synchronized(online)
        {
            return new ArrayList<>(online.values());
        }
    }

    private StandInPlayer online(String name)
    {
        for(StandInPlayer player : players())
        {
            if(player.getName().equalsIgnoreCase(name))
                return player;
        }
        return null;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name)
    {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The player is online and PlayerJoinEvent is fired (the login before it,
     * AsyncPlayerPreLoginEvent, is the console's !join).
     */
    public StandInPlayer join(String name)
    {
        StandInPlayer already = online(name);
        if(already != null)
            return already;
        StandInPlayer player = known(name);
        if(player == null)
        {
            player = new StandInPlayer(name, offlineId(name));
            synchronized(online)
            {
                known.put(player.getUniqueId(), player);
            }
        }
        synchronized(online)
        {
            online.put(player.getUniqueId(), player);
        }
        getLogger().info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: PlayerQuitEvent is fired. */
    public void quit(StandInPlayer player)
    {
        synchronized(online)
        {
            if(online.remove(player.getUniqueId()) == null)
                return;
        }
        getLogger().info(player.getName() + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    private StandInPlayer known(String name)
    {
        synchronized(online)
        {
            for(StandInPlayer player : known.values())
            {
                if(name.equalsIgnoreCase(player.getName()))
                    return player;
            }
        }
        return null;
    }

    public boolean isOp(UUID id)
    {
        synchronized(ops)
        {
            return ops.contains(id);
        }
    }

    public void setOp(UUID id, boolean op)
    {
        synchronized(ops)
        {
            if(op)
                ops.add(id);
            else
                ops.remove(id);
        }
    }

    /** The world of that name, created (flat, or by the given generator) and loaded on first use. */
    public StandInWorld world(String name)
    {
        return world(name, null);
    }

    private StandInWorld world(String name, org.bukkit.generator.ChunkGenerator generator)
    {
        StandInWorld world;
        synchronized(worlds)
        {
            world = worlds.get(name);
            if(world != null)
                return world;
            world = new StandInWorld(name, generator);
            worlds.put(name, world);
        }
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public void tick(int n)
    {
        for(int i = 0; i < n; i++)
        {
            for(World world : getWorlds())
                ((StandInWorld) world).tick();
            // The statistics that count ticks online (play time, time since rest).
            for(StandInPlayer player : players())
            {
                player.setStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE, player.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE) + 1);
                player.setStatistic(org.bukkit.Statistic.TIME_SINCE_REST, player.getStatistic(org.bukkit.Statistic.TIME_SINCE_REST) + 1);
            }
            scheduler.tick();
        }
    }

    /** Disables every plug-in (in reverse load order) and shuts the server down. */
    public void stop()
    {
        if(!running)
            return;
        running = false;
        println("[INFO] Stopping the server");
        pluginManager.disablePlugins();
        scheduler.shutdown();
        if(instance == this)
        {
            instance = null;
            Bukkit.setServer(null);
        }
    }

    @Override
    public String getName()
    {
        return "StandIn";
    }

    @Override
    public String getVersion()
    {
        return "1.0.0-StandIn (MC: 1.21)";
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * The stand-in checks no accounts (players get offline-mode UUIDs) but reports online mode, as a
     * public server runs; -Dstandin.online-mode=false reports offline mode.
     */
    @Override
    public boolean getOnlineMode()
    {
        return Boolean.parseBoolean(System.getProperty("standin.online-mode", "true"));
    }

    @Override
    public File getWorldContainer()
    {
        return root;
    }

    /** Ticks are counted, not timed: the stand-in always reports the full rate. */
    @Override
    public double[] getTPS()
    {
        return new double[] {20.0, 20.0, 20.0};
    }

    @Override
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager()
    {
        return servicesManager;
    }

    @Override
    public boolean isPrimaryThread()
    {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public BukkitScheduler getScheduler()
    {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler()
    {
        return scheduler.global();
    }

    @Override
    public RegionScheduler getRegionScheduler()
    {
        return scheduler.region();
    }

    @Override
    public AsyncScheduler getAsyncScheduler()
    {
        return scheduler.async();
    }

    @Override
    public PluginCommand getPluginCommand(String name)
    {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender()
    {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        if(commandMap.dispatch(sender, commandLine))
            return true;
        // Paper's wording of this reply can be set in its configuration; here it is fixed.
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** Sends the message to every online player and to the console. */
    @Override
    public int broadcast(Component message)
    {
        int count = 0;
        for(StandInPlayer player : players())
        {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        // Every online player gets the message with no permission check, whereas Bukkit sends it
        // only to senders with the bukkit.broadcast.user permission. The returned count adds one
        // for the console, so with two players online it is 3.
        return count + 1;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers()
    {
        return players();
    }

    /** An online player whose name is this one or starts with it, as on the real server. */
    @Override
    public Player getPlayer(String name)
    {
        Player exact = getPlayerExact(name);
        if(exact != null)
            return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        for(StandInPlayer player : players())
        {
            // This returns the first prefix match in join order. Bukkit instead picks, among
            // prefix matches, the name closest in length to the query. For "al" with "alexander"
            // joined before "al_x", this gives alexander and Bukkit gives al_x.
            if(player.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                return player;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id)
    {
        synchronized(online)
        {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name)
    {
        return online(name);
    }

    /** A player who has joined before, else a new one known only by the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name)
    {
        StandInPlayer player = known(name);
        // A name not seen before always gets the offline-mode UUID, even while getOnlineMode()
        // reports true. A real online-mode server looks the name up with the profile service
        // instead.
        return player != null ? player : new StandInPlayer(name, offlineId(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id)
    {
        synchronized(online)
        {
            StandInPlayer player = known.get(id);
            return player == null ? new StandInPlayer(null, id) : player;
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name)
    {
        return known(name);
    }

    @Override
    public Entity getEntity(UUID id)
    {
        Player player = getPlayer(id);
        if(player != null)
            return player;
        for(World world : getWorlds())
        {
            for(Entity entity : world.getEntities())
            {
                if(entity.getUniqueId().equals(id))
                    return entity;
            }
        }
        return null;
    }

    /** Selectors @a, @p, @r, @s, @e, or a player's name. */
    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector)
    {
        List<Entity> selected = new ArrayList<>();
        List<StandInPlayer> players = new ArrayList<>(players());
        // Only the bare selector is matched. Arguments such as @a[limit=1] fall to default and
        // throw, while vanilla parses them.
        switch(selector)
        {
            case "@a" -> selected.addAll(players);
            // @p takes the sender if it is a player, else the first player in join order, rather
            // than the player nearest the sender as in vanilla.
            case "@p" ->
            {
                if(sender instanceof Player player)
                    selected.add(player);
                else if(!players.isEmpty())
                    selected.add(players.get(0));
            }
            case "@r" ->
            {
                if(!players.isEmpty())
                    selected.add(players.get(ThreadLocalRandom.current().nextInt(players.size())));
            }
            case "@s" ->
            {
                if(sender instanceof Entity entity)
                    selected.add(entity);
            }
            case "@e" -> getWorlds().forEach(world -> selected.addAll(world.getEntities()));
            default ->
            {
                if(selector.startsWith("@"))
                    throw new IllegalArgumentException("Unknown selector " + selector);
                Player player = getPlayerExact(selector);
                if(player != null)
                    selected.add(player);
            }
        }
        return selected;
    }

    @Override
    public EntityFactory getEntityFactory()
    {
        return StandInEntities.factory();
    }

    @Override
    public World getWorld(String name)
    {
        synchronized(worlds)
        {
            return worlds.get(name);
        }
    }

    @Override
    public World getWorld(UUID id)
    {
        for(World world : getWorlds())
        {
            if(world.getUID().equals(id))
                return world;
        }
        return null;
    }

    @Override
    public List<World> getWorlds()
    {
        synchronized(worlds)
        {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World createWorld(WorldCreator creator)
    {
        // Only the name and generator are used. Environment, seed, world type and the creator's
        // other settings have no effect on the world made.
        return world(creator.name(), creator.generator());
    }

    @Override
    public BlockData createBlockData(Material material)
    {
        return StandInBlockData.create(material);
    }

    @Override
    public BlockData createBlockData(String data)
    {
        return StandInBlockData.parse(data);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title)
    {
        // The title is flattened to plain text, so colours and other styling are lost, unlike
        // Paper, which keeps the component.
        return new StandInInventory(owner, size, plain(title));
    }

    @Override
    public Merchant createMerchant()
    {
        return new StandInMerchant();
    }

    @Override
    public ItemFactory getItemFactory()
    {
        return itemFactory;
    }

    /** The stand-in has no recipe book. */
    @Override
    public List<Recipe> getRecipesFor(ItemStack result)
    {
        return new ArrayList<>();
    }
}
