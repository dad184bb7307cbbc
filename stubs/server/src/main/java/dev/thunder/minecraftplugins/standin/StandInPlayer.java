// Stand-in server: a player: messages (printed as "[<name>] <plain text>"), permissions, game mode, inventories and views.
package dev.thunder.minecraftplugins.standin;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * A player known to the server, online or not (the server holds the online ones). A player is in no
 * world's entity list; it stands in the default world's spawn until it moves.
 */
public class StandInPlayer extends StandInLivingEntity implements Player, org.bukkit.craftbukkit.entity.CraftPlayer
{
    private final String name;
    private final StandInPermissible permissions = new StandInPermissible(this);
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest = new StandInInventory(this, 27, "Ender Chest");
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private GameMode gameMode = GameMode.SURVIVAL;
    private StandInInventoryView openView;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private boolean flying;
    private boolean allowFlight;
    private float flySpeed = 0.1F;
    private int totalExperience;
    private int level;
    private long playerTime;
    private boolean playerTimeRelative = true;
    private WeatherType playerWeather;
    private net.minecraft.server.level.ServerPlayer handle;
    private boolean sleeping;

    public StandInPlayer(String name, UUID id)
    {
        super(EntityType.PLAYER, id, null);
        this.name = name;
    }

    /** The server-internal player behind this one, made on first use unless a plug-in made this player through it. */
    @Override
    public net.minecraft.server.level.ServerPlayer getHandle()
    {
        if(handle == null)
            handle = new net.minecraft.server.level.ServerPlayer(this);
        return handle;
    }

    public void setHandle(net.minecraft.server.level.ServerPlayer handle)
    {
        this.handle = handle;
    }

    @Override
    protected Location initialLocation()
    {
        return StandInServer.get().world(StandInServer.DEFAULT_WORLD).getSpawnLocation();
    }

    private void show(String line)
    {
        StandInServer.get().println("[" + name + "] " + line);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void sendMessage(String message)
    {
        for(String line : StandInServer.plain(message).split("\n", -1))
            show(line);
    }

    @Override
    public void sendMessage(Component message)
    {
        sendMessage(StandInServer.plain(message));
        remember(message);
    }

    /** Clickable run-command parts of the messages sent to this player, by their text; the newest wins. */
    private final Map<String, String> links = new java.util.concurrent.ConcurrentHashMap<>();

    private void remember(Component message)
    {
        if(message.clickEvent() != null && message.clickEvent().action() == net.kyori.adventure.text.event.ClickEvent.Action.RUN_COMMAND)
            links.put(StandInServer.plain(message), message.clickEvent().value());
        message.children().forEach(this::remember);
    }

    /** The command behind the clickable text (e.g. "[2]"), or null. */
    public String link(String text)
    {
        return links.get(text);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type)
    {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message)
    {
        show("[action bar] " + StandInServer.plain(message));
    }

    @Override
    public void showTitle(Title title)
    {
        show("[title] " + StandInServer.plain(title.title()) + " / " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch)
    {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch)
    {
    }

    @Override
    public void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra)
    {
    }

    @Override
    public boolean isOnline()
    {
        return StandInServer.get().getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer()
    {
        return isOnline() ? this : null;
    }

    /** A plug-in's fake player that is not online is valid while it is in its world, as on the server. */
    @Override
    public boolean isValid()
    {
        return !isDead() && (isOnline() || getWorld() != null && getWorld().getEntities().contains(this));
    }

    @Override
    public boolean isOp()
    {
        return StandInServer.get().isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value)
    {
        StandInServer.get().setOp(getUniqueId(), value);
    }

    @Override
    public boolean hasPermission(String name)
    {
        return permissions.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin)
    {
        return permissions.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment)
    {
        permissions.removeAttachment(attachment);
    }

    /** Permissions are worked out on every check, so there is nothing to recalculate. */
    @Override
    public void recalculatePermissions()
    {
    }

    @Override
    public boolean performCommand(String command)
    {
        return StandInServer.get().dispatchCommand(this, command);
    }

    @Override
    public void kick(Component message)
    {
        show("kicked: " + StandInServer.plain(message));
        StandInServer.get().quit(this);
    }

    @Override
    public boolean canSee(Player player)
    {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player)
    {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player)
    {
        hidden.remove(player.getUniqueId());
    }

    /** As on the server, the chunks around a player (two chunks each way) are loaded where the player goes. */
    @Override
    public void setLocation(Location to)
    {
        super.setLocation(to);
        if(to.getWorld() != null)
        {
            for(int dx = -2; dx <= 2; dx++)
                for(int dz = -2; dz <= 2; dz++)
                    to.getWorld().getChunkAt((to.getBlockX() >> 4) + dx, (to.getBlockZ() >> 4) + dz);
        }
    }

    /** Fires PlayerTeleportEvent; the player goes where the event says unless it is cancelled. */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause)
    {
        if(isDead())
            return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, location.clone(), cause);
        StandInServer.get().getPluginManager().callEvent(event);
        if(event.isCancelled())
            return false;
        setLocation(event.getTo());
        teleports++;
        if(from.getWorld() != event.getTo().getWorld())
            StandInServer.get().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    private int teleports;

    /** How often the player was teleported, so a move can tell that a listener teleported them. */
    public int teleports()
    {
        return teleports;
    }

    /** No bed or respawn anchor can be set in the stand-in. */
    @Override
    public Location getRespawnLocation()
    {
        return null;
    }

    /** The first block that is not air along the line of sight, within the distance. */
    @Override
    public Block getTargetBlockExact(int maxDistance)
    {
        Location eyes = getEyeLocation();
        Vector step = eyes.getDirection().multiply(0.05D);
        Location point = eyes.clone();
        for(double walked = 0; walked <= maxDistance; walked += 0.05D)
        {
            Block block = point.getBlock();
            if(!block.getType().isAir())
                return block;
            point.add(step);
        }
        return null;
    }

    @Override
    public boolean isFlying()
    {
        return flying;
    }

    @Override
    public void setFlying(boolean value)
    {
        if(value && !allowFlight)
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public boolean getAllowFlight()
    {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight)
    {
        allowFlight = flight;
        if(!flight)
            flying = false;
    }

    @Override
    public float getFlySpeed()
    {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value)
    {
        if(value < -1 || value > 1)
            throw new IllegalArgumentException(value + " is too high");
        flySpeed = value;
    }

    @Override
    public void giveExp(int amount)
    {
        totalExperience += amount;
    }

    /** The experience level, which sets what a death drops. */
    int level()
    {
        return level;
    }

    @Override
    public void giveExpLevels(int amount)
    {
        level = Math.max(0, level + amount);
    }

    @Override
    public void setPlayerTime(long time, boolean relative)
    {
        playerTime = time;
        playerTimeRelative = relative;
    }

    @Override
    public void resetPlayerTime()
    {
        setPlayerTime(0, true);
    }

    @Override
    public void setPlayerWeather(WeatherType type)
    {
        playerWeather = type;
    }

    @Override
    public void resetPlayerWeather()
    {
        playerWeather = null;
    }

    /** Only the player's screen would change: nothing to do here. */
    @Override
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item)
    {
    }

    @Override
    public void sendHurtAnimation(float yaw)
    {
    }

    @Override
    public int getStatistic(Statistic statistic)
    {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue)
    {
        if(newValue < 0)
            throw new IllegalArgumentException("Value must be greater than or equal to 0");
        statistics.put(statistic, newValue);
    }

    @Override
    public PlayerInventory getInventory()
    {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment()
    {
        return inventory;
    }

    @Override
    public Inventory getEnderChest()
    {
        return enderChest;
    }

    @Override
    public GameMode getGameMode()
    {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent; the mode changes unless it is cancelled. */
    @Override
    public void setGameMode(GameMode mode)
    {
        if(mode == gameMode)
            return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        StandInServer.get().getPluginManager().callEvent(event);
        if(event.isCancelled())
            return;
        gameMode = mode;
        if(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR)
            allowFlight = true;
        else
            setAllowFlight(false);
    }

    @Override
    public InventoryView openInventory(Inventory inventory)
    {
        String title = inventory instanceof StandInInventory standIn ? standIn.title() : "Chest";
        StandInInventoryView view = new StandInInventoryView(this, inventory, title);
        return open(view) ? view : null;
    }

    @Override
    public void openInventory(InventoryView view)
    {
        if(open(view instanceof StandInInventoryView standIn ? standIn
                : new StandInInventoryView(this, view.getTopInventory(), view.getTitle())))
            merchant = view instanceof org.bukkit.inventory.view.MerchantView merchantView ? merchantView.getMerchant() : null;
    }

    /** The merchant whose trades the open view shows, or null. */
    private org.bukkit.inventory.Merchant merchant;

    public org.bukkit.inventory.Merchant merchant()
    {
        return merchant;
    }

    /** Opens a merchant's trading screen; a villager's has the villager as holder of its top inventory. */
    public void openMerchant(org.bukkit.inventory.Merchant trader, String title)
    {
        if(open(new StandInInventoryView(this, new StandInInventory(trader instanceof org.bukkit.inventory.InventoryHolder holder
                ? holder : null, 3, title), title)))
            merchant = trader;
    }

    /** Closes what is open, then fires InventoryOpenEvent; the view opens unless it is cancelled. */
    private boolean open(StandInInventoryView view)
    {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        StandInServer.get().getPluginManager().callEvent(event);
        if(event.isCancelled())
            return false;
        openView = view;
        view.opened();
        return true;
    }

    /** The view the player has open, or null when only the own inventory is (the server's crafting view). */
    @Override
    public InventoryView getOpenInventory()
    {
        return openView;
    }

    @Override
    public void closeInventory()
    {
        StandInInventoryView view = openView;
        if(view == null)
            return;
        openView = null;
        merchant = null;
        StandInServer.get().getPluginManager().callEvent(new InventoryCloseEvent(view));
        view.closed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ItemStack getItemInHand()
    {
        return inventory.getItemInMainHand();
    }

    @Override
    public int getFoodLevel()
    {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value)
    {
        foodLevel = value;
    }

    @Override
    public void setSaturation(float value)
    {
        saturation = Math.min(value, foodLevel);
    }

    @Override
    public void setExhaustion(float value)
    {
        exhaustion = value;
    }

    /** Lies down where the player is (the stand-in checks nothing); the console's !sleep and !wake fire the bed events. */
    @Override
    public boolean sleep(Location location, boolean force)
    {
        sleeping = true;
        return true;
    }

    public void setSleeping(boolean sleeping)
    {
        this.sleeping = sleeping;
    }

    @Override
    public boolean isSleeping()
    {
        return sleeping;
    }

    @Override
    public String toString()
    {
        return "StandInPlayer{name=" + name + "}";
    }
}
