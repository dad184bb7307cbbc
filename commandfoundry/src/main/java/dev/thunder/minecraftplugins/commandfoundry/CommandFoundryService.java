/*
 * Runs the plugin's player services: homes, warps, spawns, teleports with warmups and requests,
 * kits, messaging flags, mail, vanish, flight and god toggles, punishments and an audit trail. All
 * of it sits on one CommandFoundryData object that load() replaces from storage. Methods change
 * that object and then call save(), which writes it back through the current storage. Teleports
 * first pass restriction, cooldown, safe-landing and world checks in teleport(); they then either
 * finish at once or wait for a scheduled warmup task before completeTeleport() records the back
 * location and cooldown. Shared state is guarded by synchronizing on this instance, and events are
 * only fired when the settings allow it.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryAuditEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryHomeEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryKitClaimEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryPunishmentEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryTeleportEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryVanishEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryWarpEvent;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

public final class CommandFoundryService implements CommandFoundryApi {
    /**
     * Cap on stored audit entries; audit() drops the oldest entries beyond this count.
     */
    private static final int MAX_AUDIT_RECORDS = 10_000;

    private final CommandFoundryPlugin plugin;
    private CommandFoundrySettings settings;
    private CommandFoundryStorage storage;
    /**
     * Starts empty so lookups work before load() runs; load() replaces the whole object rather
     * than merging into it.
     */
    private CommandFoundryData data = new CommandFoundryData();
    /**
     * Pending teleport requests keyed by target, so a target holds at most one incoming request
     * and a newer request replaces the older one.
     */
    private final Map<UUID, TeleportRequest> incomingRequests = new HashMap<>();
    /**
     * The same request objects keyed by requester; each is meant to be removed from both maps
     * together.
     */
    private final Map<UUID, TeleportRequest> outgoingRequests = new HashMap<>();
    /**
     * At most one scheduled warmup per player; startWarmup() cancels any earlier one before adding
     * a new entry.
     */
    private final Map<UUID, PendingTeleport> warmups = new HashMap<>();
    /**
     * Epoch millis at which each player may teleport again; kept in memory only, so cooldowns
     * reset when the service is recreated.
     */
    private final Map<UUID, Long> teleportCooldowns = new HashMap<>();
    /**
     * Last messaging partner per player for replies; kept in memory and never saved.
     */
    private final Map<UUID, UUID> lastMessagePartners = new HashMap<>();
    /**
     * Players whose teleport is in progress inside completeTeleport(); teleport listeners use it
     * to tell this plugin's teleports apart from others.
     */
    private final Set<UUID> activeCommandFoundryTeleports = new HashSet<>();
    /**
     * Players whose invisibility was switched on by vanish; used to tell vanish invisibility apart
     * from invisibility set by anything else.
     */
    private final Set<UUID> commandFoundryInvisiblePlayers = new HashSet<>();
    /**
     * Subset of vanished players who were already invisible before vanish, so un-vanishing leaves
     * them invisible.
     */
    private final Set<UUID> previouslyInvisiblePlayers = new HashSet<>();

    public CommandFoundryService(CommandFoundryPlugin plugin, CommandFoundrySettings settings, CommandFoundryStorage storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
    }

    /**
     * Swaps settings and storage only; the in-memory data is kept, and load() must be called to
     * read from the new storage.
     */
    public synchronized void updateSettings(CommandFoundrySettings newSettings, CommandFoundryStorage newStorage) {
        this.settings = newSettings;
        this.storage = newStorage;
    }

    /**
     * Replaces all data from storage, then at once deactivates punishments that expired while the
     * data sat on disk.
     */
    public synchronized void load() {
        this.data = storage.load();
        cleanupExpiredPunishments(System.currentTimeMillis());
    }

    /**
     * Expired punishments are deactivated first, so the written data never shows them as active;
     * returns whatever the storage reports.
     */
    public synchronized boolean save() {
        cleanupExpiredPunishments(System.currentTimeMillis());
        return storage.save(data);
    }

    public synchronized boolean backup() {
        return storage.backup(data);
    }

    /**
     * Returns the live data object itself, so changes made through it bypass this class's locking
     * and are only written on the next save().
     */
    public synchronized CommandFoundryData data() {
        return data;
    }

    /**
     * Creates the profile on first sight and refreshes the stored name and last-seen time on every
     * call. Methods that only read a flag through this overload therefore also update last-seen,
     * which save() will persist.
     */
    public synchronized PlayerProfile profile(Player player) {
        long now = System.currentTimeMillis();
        PlayerProfile profile = data.players().computeIfAbsent(player.getUniqueId(), id -> new PlayerProfile(id, player.getName(), now));
        profile.setName(player.getName());
        profile.setLastSeenMillis(now);
        return profile;
    }

    /**
     * Unlike the Player overload, this never creates a profile; an unknown id gives an empty
     * Optional.
     */
    public synchronized Optional<PlayerProfile> profile(UUID playerId) {
        return Optional.ofNullable(data.players().get(playerId));
    }

    /**
     * Tries the text as a UUID first; if it parses, only the id lookup is done, even when it
     * misses.
     */
    public synchronized Optional<PlayerProfile> profile(String nameOrUuid) {
        try {
            UUID uuid = UUID.fromString(nameOrUuid);
            return profile(uuid);
        } catch (IllegalArgumentException ignored) {
            // Name lookup is intentional.
        }

        // Matches the account name or the nickname, ignoring case, and returns the first hit in
        // the map's iteration order when several profiles match.
        String normalized = nameOrUuid.toLowerCase(Locale.ROOT);
        return data.players().values().stream()
                .filter(profile -> profile.name().equalsIgnoreCase(normalized) || profile.nickname().equalsIgnoreCase(normalized))
                .findFirst();
    }

    public synchronized void recordSeen(Player player) {
        PlayerProfile profile = profile(player);
        profile.setLastSeenMillis(System.currentTimeMillis());
        profile.setLastLocation(StoredLocation.from(player.getLocation()));
    }

    /**
     * Restores per-player time, weather and vanish on the live player from the stored profile.
     */
    public synchronized void applyPersonalState(Player player) {
        PlayerProfile profile = profile(player);
        // A negative tick value means no personal time is set, so the player follows world time
        // again.
        if (profile.playerTimeTicks() >= 0L) {
            player.setPlayerTime(profile.playerTimeTicks(), false);
        } else {
            player.resetPlayerTime();
        }
        // Only "clear" and "downfall" are stored by setPlayerWeather(); a blank or any other value
        // resets the player to the world weather.
        switch (profile.playerWeather().toLowerCase(Locale.ROOT)) {
            case "clear" -> player.setPlayerWeather(WeatherType.CLEAR);
            case "downfall" -> player.setPlayerWeather(WeatherType.DOWNFALL);
            default -> player.resetPlayerWeather();
        }
        applyVanish(player, profile.vanished());
    }

    /**
     * Grants on the Bukkit permission or the plugin-wide admin node first, and only then asks
     * ThunderPerms, when that service is available, for the same two nodes.
     */
    public boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission) || sender.hasPermission("commandfoundry.admin")) {
            return true;
        }
        ThunderPermsApi thunderPerms = thunderPerms();
        return thunderPerms != null && (thunderPerms.hasPermission(sender, permission) || thunderPerms.hasPermission(sender, "commandfoundry.admin"));
    }

    public boolean require(CommandSender sender, String permission) {
        if (hasPermission(sender, permission)) {
            return true;
        }
        sender.sendMessage(MessageFormatter.message(settings, "&cYou do not have permission: " + permission));
        return false;
    }

    /**
     * Returns true when the command may go ahead: free commands, a disabled economy integration
     * and a missing economy service all let it through. Only a failed withdrawal blocks the
     * command, and the player is told the economy's message.
     */
    public boolean charge(Player player, String commandName) {
        long cost = settings.economy().cost(commandName);
        if (cost <= 0L || !settings.integrations().stormEconomy()) {
            return true;
        }
        StormEconomyApi economy = stormEconomy();
        if (economy == null) {
            return true;
        }
        // The reason string tags the withdrawal with the command name, for example
        // "commandfoundry:home".
        EconomyResult result = economy.withdraw(player.getUniqueId(), cost, null, "commandfoundry:" + commandName);
        if (!result.success()) {
            player.sendMessage(MessageFormatter.message(settings, "&cCommand cost failed: " + result.message()));
            return false;
        }
        return true;
    }

    /**
     * A blank or null name becomes "home" before the pattern check.
     */
    public synchronized CommandResult setHome(Player player, String rawName) {
        String name = cleanName(rawName, "home");
        if (!settings.homes().namePattern().matcher(name).matches()) {
            return CommandResult.fail("&cInvalid home name.");
        }
        // The limit only applies to new keys: with maxHomes 3 and three homes, overwriting "base"
        // still works, while adding a fourth name is refused unless the player holds the unlimited
        // permission.
        long existing = homes(player.getUniqueId()).size();
        String key = homeKey(player.getUniqueId(), name);
        if (!data.homes().containsKey(key) && existing >= settings.homes().maxHomes() && !hasPermission(player, "commandfoundry.home.unlimited")) {
            return CommandResult.fail("&cYou have reached the home limit.");
        }
        long now = System.currentTimeMillis();
        HomeRecord previous = data.homes().get(key);
        // Overwriting keeps the original creation time and only refreshes the update time and
        // location.
        HomeRecord home = new HomeRecord(player.getUniqueId(), name, StoredLocation.from(player.getLocation()), previous == null ? now : previous.createdMillis(), now);
        // Stored under the record's own key() while lookups and removals here use homeKey(), so
        // the two have to produce the same string for the home to be found again.
        data.homes().put(home.key(), home);
        fire(new CommandFoundryHomeEvent(CommandFoundryHomeEvent.Action.SET, home));
        save();
        return CommandResult.ok("&aHome '" + name + "' set.");
    }

    /**
     * Takes a UUID rather than a Player so homes of offline owners can be removed; a missing home
     * gives a failure result and no event.
     */
    public synchronized CommandResult deleteHome(UUID playerId, String rawName) {
        String name = cleanName(rawName, "home");
        HomeRecord removed = data.homes().remove(homeKey(playerId, name));
        if (removed == null) {
            return CommandResult.fail("&cHome not found.");
        }
        fire(new CommandFoundryHomeEvent(CommandFoundryHomeEvent.Action.DELETE, removed));
        save();
        return CommandResult.ok("&aHome deleted.");
    }

    /**
     * Renames by removing the old record and putting a new one with the same location and creation
     * time.
     */
    public synchronized CommandResult renameHome(Player player, String rawName, String rawNewName) {
        String oldName = cleanName(rawName, "home");
        String newName = cleanName(rawNewName, "home");
        if (!settings.homes().namePattern().matcher(newName).matches()) {
            return CommandResult.fail("&cInvalid new home name.");
        }
        String oldKey = homeKey(player.getUniqueId(), oldName);
        String newKey = homeKey(player.getUniqueId(), newName);
        // A change in case only, such as "base" to "Base", yields the same key, so the clash check
        // is skipped and the record is simply replaced under the new display name.
        if (!newKey.equals(oldKey) && data.homes().containsKey(newKey)) {
            return CommandResult.fail("&cA home with that name already exists.");
        }
        // Removal happens after the clash check, so a refused rename leaves the old home in place.
        HomeRecord current = data.homes().remove(oldKey);
        if (current == null) {
            return CommandResult.fail("&cHome not found.");
        }
        long now = System.currentTimeMillis();
        HomeRecord renamed = new HomeRecord(player.getUniqueId(), newName, current.location(), current.createdMillis(), now);
        data.homes().put(renamed.key(), renamed);
        audit(player, "home-rename", oldName, newName);
        save();
        return CommandResult.ok("&aHome renamed to '" + newName + "'.");
    }

    /**
     * Names are trimmed and matched without case, and a blank name looks up the home called
     * "home".
     */
    @Override
    public synchronized Optional<HomeRecord> home(UUID playerId, String name) {
        return Optional.ofNullable(data.homes().get(homeKey(playerId, cleanName(name, "home"))));
    }

    /**
     * Scans every stored home for this owner and sorts by name without regard to case; the list
     * returned by toList() cannot be modified.
     */
    @Override
    public synchronized List<HomeRecord> homes(UUID playerId) {
        return data.homes().values().stream()
                .filter(home -> home.ownerId().equals(playerId))
                .sorted(Comparator.comparing(HomeRecord::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Warps are keyed by the lower-cased name, so "Mine" and "mine" are the same warp; a null
     * permission is stored as an empty string.
     */
    public synchronized CommandResult setWarp(Player player, String rawName, String permission) {
        String name = cleanName(rawName, "warp");
        if (!settings.warps().namePattern().matcher(name).matches()) {
            return CommandResult.fail("&cInvalid warp name.");
        }
        long now = System.currentTimeMillis();
        WarpRecord previous = data.warps().get(name.toLowerCase(Locale.ROOT));
        // Overwriting an existing warp keeps its creation time.
        WarpRecord warp = new WarpRecord(name, StoredLocation.from(player.getLocation()), permission == null ? "" : permission, previous == null ? now : previous.createdMillis(), now);
        data.warps().put(warp.key(), warp);
        fire(new CommandFoundryWarpEvent(CommandFoundryWarpEvent.Action.CREATE, warp));
        audit(player, "warp-set", name, "permission=" + warp.permission());
        save();
        return CommandResult.ok("&aWarp '" + name + "' set.");
    }

    public synchronized CommandResult deleteWarp(String rawName) {
        WarpRecord removed = data.warps().remove(cleanName(rawName, "warp").toLowerCase(Locale.ROOT));
        if (removed == null) {
            return CommandResult.fail("&cWarp not found.");
        }
        fire(new CommandFoundryWarpEvent(CommandFoundryWarpEvent.Action.DELETE, removed));
        save();
        return CommandResult.ok("&aWarp deleted.");
    }

    @Override
    public synchronized Optional<WarpRecord> warp(String name) {
        return Optional.ofNullable(data.warps().get(cleanName(name, "warp").toLowerCase(Locale.ROOT)));
    }

    @Override
    public synchronized List<WarpRecord> warps() {
        return data.warps().values().stream().sorted(Comparator.comparing(WarpRecord::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * A null or blank scope means the global spawn; any other scope, usually a world name, is
     * lower-cased.
     */
    public synchronized CommandResult setSpawn(Player player, String scope) {
        String normalizedScope = scope == null || scope.isBlank() ? SpawnRecord.GLOBAL_SCOPE : scope.toLowerCase(Locale.ROOT);
        SpawnRecord spawn = new SpawnRecord(normalizedScope, StoredLocation.from(player.getLocation()), System.currentTimeMillis());
        data.spawns().put(spawn.key(), spawn);
        audit(player, "spawn-set", normalizedScope, spawn.location().compact());
        save();
        return CommandResult.ok("&aSpawn set for " + normalizedScope + ".");
    }

    /**
     * Uses the same scope rules as setSpawn(), so deleting with no scope removes the global spawn.
     */
    public synchronized CommandResult deleteSpawn(CommandSender actor, String scope) {
        String normalizedScope = scope == null || scope.isBlank() ? SpawnRecord.GLOBAL_SCOPE : scope.toLowerCase(Locale.ROOT);
        SpawnRecord removed = data.spawns().remove(normalizedScope);
        if (removed == null) {
            return CommandResult.fail("&cSpawn not found for " + normalizedScope + ".");
        }
        audit(actor, "spawn-delete", normalizedScope, removed.location().compact());
        save();
        return CommandResult.ok("&aSpawn deleted for " + normalizedScope + ".");
    }

    /**
     * A global spawn, when set, wins over any per-world spawn; only without it is the lower-cased
     * world name looked up.
     */
    @Override
    public synchronized Optional<SpawnRecord> spawn(String worldName) {
        SpawnRecord global = data.spawns().get(SpawnRecord.GLOBAL_SCOPE);
        if (global != null) {
            return Optional.of(global);
        }
        if (worldName == null || worldName.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(data.spawns().get(worldName.toLowerCase(Locale.ROOT)));
    }

    /**
     * Looks up exactly one scope, with no fallback from a world to the global spawn.
     */
    @Override
    public synchronized Optional<SpawnRecord> spawnScope(String scope) {
        String normalizedScope = scope == null || scope.isBlank() ? SpawnRecord.GLOBAL_SCOPE : scope.toLowerCase(Locale.ROOT);
        return Optional.ofNullable(data.spawns().get(normalizedScope));
    }

    /**
     * Not synchronized as a whole, since it may call player.teleport(), which fires events back
     * into this plugin; shared state is locked inside the helpers.
     */
    public CommandResult teleport(Player player, Location destination, String reason) {
        if (restricted(player)) {
            return CommandResult.fail("&cYou cannot teleport while jailed or frozen.");
        }
        if (!canTeleportNow(player)) {
            return CommandResult.fail("&cTeleport is on cooldown.");
        }
        // The world check below is made against this adjusted landing spot, not the requested
        // location.
        Optional<Location> safeDestination = SafeLocationFinder.safeNear(destination, settings.teleports().safeLandingScanRadius());
        if (safeDestination.isEmpty()) {
            return CommandResult.fail("&cNo safe destination found.");
        }
        Location target = safeDestination.orElseThrow();
        if (!allowedWorldChange(player.getLocation(), target) && !hasPermission(player, "commandfoundry.bypass")) {
            return CommandResult.fail("&cCross-world teleport is disabled.");
        }

        // With the instant permission the warmup is zero and the teleport happens in this call;
        // otherwise a scheduled task finishes it.
        int warmupTicks = hasPermission(player, "commandfoundry.teleport.instant") ? 0 : settings.teleports().warmupTicks();
        if (warmupTicks <= 0) {
            return completeTeleport(player, target, reason)
                    ? CommandResult.ok("&aTeleported.")
                    : CommandResult.fail("&cTeleport failed.");
        }

        startWarmup(player, target, reason, warmupTicks);
        // Shown as whole seconds with a floor of one: 100 ticks shows 5, and 10 ticks shows 1
        // rather than 0.
        return CommandResult.ok("&eTeleporting in " + Math.max(1, warmupTicks / 20) + " seconds. Do not move.");
    }

    /**
     * Sends the player to a spawn in a usable world when the saved world is on the ignore list, or
     * when the back rules choose the spawn fallback, for example because no safe landing was found
     * near the saved spot.
     */
    public CommandResult teleportBack(Player player, Location destination) {
        if (CommandFoundryBackRules.ignoredBackWorld(settings.teleports(), worldName(destination))) {
            return teleport(player, defaultBackFallback(player), "back-rescue");
        }
        Optional<Location> safeDestination = SafeLocationFinder.safeNear(destination, settings.teleports().safeLandingScanRadius());
        if (CommandFoundryBackRules.shouldUseSpawnFallback(settings.teleports(), worldName(player.getLocation()), worldName(destination), safeDestination.isPresent())) {
            return teleport(player, defaultBackFallback(player), "back-rescue");
        }
        // Passes the saved location itself, so teleport() runs its own safe-landing search again.
        return teleport(player, destination, "back");
    }

    /**
     * Does not check whether the target accepts requests; callers handle that. The request expires
     * at now plus the configured timeout.
     */
    public synchronized CommandResult requestTeleport(Player requester, Player target, boolean here) {
        if (requester.getUniqueId().equals(target.getUniqueId())) {
            return CommandResult.fail("&cYou cannot send a teleport request to yourself.");
        }
        if (restricted(requester)) {
            return CommandResult.fail("&cYou cannot request teleport while jailed or frozen.");
        }
        long now = System.currentTimeMillis();
        TeleportRequest request = new TeleportRequest(
                requester.getUniqueId(),
                requester.getName(),
                target.getUniqueId(),
                target.getName(),
                here,
                now,
                now + settings.teleports().requestTimeoutMillis()
        );
        incomingRequests.put(target.getUniqueId(), request);
        outgoingRequests.put(requester.getUniqueId(), request);
        // For tpahere the event location is the requester's position, since the target will come
        // there; for tpa it is the target's position.
        fire(new CommandFoundryTeleportEvent(CommandFoundryTeleportEvent.Action.REQUEST, requester.getUniqueId(), StoredLocation.from(here ? requester.getLocation() : target.getLocation()), here ? "tpahere" : "tpa"));
        return CommandResult.ok("&aTeleport request sent to " + target.getName() + ".");
    }

    /**
     * Expired requests are removed from both maps when they are read here, so expiry needs no
     * timer.
     */
    public synchronized Optional<TeleportRequest> incomingRequest(UUID targetId) {
        TeleportRequest request = incomingRequests.get(targetId);
        if (request == null) {
            return Optional.empty();
        }
        if (request.expired(System.currentTimeMillis())) {
            incomingRequests.remove(targetId);
            outgoingRequests.remove(request.requesterId());
            return Optional.empty();
        }
        return Optional.of(request);
    }

    /**
     * Always returns true; both maps are cleared by the ids stored in the request.
     */
    public synchronized boolean removeTeleportRequest(TeleportRequest request) {
        incomingRequests.remove(request.targetId());
        outgoingRequests.remove(request.requesterId());
        return true;
    }

    public synchronized boolean cancelOutgoingRequest(UUID requesterId) {
        TeleportRequest request = outgoingRequests.remove(requesterId);
        if (request == null) {
            return false;
        }
        // The two-argument remove only clears the target's entry while it still holds this same
        // request, so a newer request from someone else to that target is kept.
        incomingRequests.remove(request.targetId(), request);
        fire(new CommandFoundryTeleportEvent(CommandFoundryTeleportEvent.Action.CANCEL, requesterId, null, "request-cancel"));
        return true;
    }

    /**
     * Only a location is picked here; the chosen spot then goes through teleport(), so cooldown,
     * restriction and warmup rules still apply.
     */
    public CommandResult randomTeleport(Player player) {
        World world = player.getWorld();
        Optional<Location> target = SafeLocationFinder.random(
                world,
                ThreadLocalRandom.current(),
                settings.teleports().randomTeleportRadius(),
                settings.teleports().randomTeleportAttempts()
        );
        return target.map(location -> teleport(player, location, "rtp"))
                .orElseGet(() -> CommandResult.fail("&cCould not find a safe random destination."));
    }

    public synchronized void rememberBack(Player player) {
        rememberBack(player.getUniqueId(), StoredLocation.from(player.getLocation()));
    }

    /**
     * Saves at once so the back location survives a crash or restart.
     */
    public synchronized void rememberBackAndSave(Player player) {
        rememberBack(player);
        save();
    }

    public synchronized void rememberBackAndSave(Player player, Location location) {
        rememberBack(player.getUniqueId(), StoredLocation.from(location));
        save();
    }

    /**
     * Records back locations for teleports started by commands or other plugins. This plugin's own
     * teleports are skipped because completeTeleport() records them itself after success.
     */
    public void rememberBackForExternalTeleport(Player player, Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (isCommandFoundryTeleport(player.getUniqueId()) || !recordsBackForTeleport(from, to, cause)) {
            return;
        }
        if (!CommandFoundryBackRules.shouldRecordOrigin(settings.teleports(), worldName(from))) {
            return;
        }
        // The lock covers only the map update; save() locks on its own.
        synchronized (this) {
            rememberBack(player.getUniqueId(), StoredLocation.from(from));
        }
        save();
    }

    @Override
    public synchronized Optional<StoredLocation> backLocation(UUID playerId) {
        return Optional.ofNullable(data.backLocations().get(playerId));
    }

    /**
     * Any existing kit with the same key is replaced, and the new kit is reusable, with its
     * display name equal to its name.
     */
    public synchronized KitRecord createKitFromInventory(Player player, String rawName, long cooldownMillis) {
        String name = cleanName(rawName, "kit");
        KitRecord kit = new KitRecord(name, name, cooldownMillis, "", false);
        for (ItemStack item : player.getInventory().getContents()) {
            String payload = ItemStackCodec.encode(item, plugin.getLogger());
            // Items whose encoding comes back blank are left out of the kit, so the item count in
            // the audit can be lower than the inventory size.
            if (!payload.isBlank()) {
                kit.itemPayloads().add(payload);
            }
        }
        data.kits().put(kit.key(), kit);
        audit(player, "kit-create", name, "items=" + kit.itemPayloads().size());
        save();
        return kit;
    }

    public synchronized boolean deleteKit(String rawName) {
        return data.kits().remove(cleanName(rawName, "kit").toLowerCase(Locale.ROOT)) != null;
    }

    /**
     * A null name or "all" removes every kit cooldown for the player by key prefix and returns how
     * many were removed; a single kit name returns 1 or 0.
     */
    public synchronized int resetKitCooldown(UUID targetId, String rawName) {
        if (rawName == null || rawName.equalsIgnoreCase("all")) {
            int before = data.kitCooldowns().size();
            // The trailing colon in the prefix stops one UUID from matching a longer key that
            // merely starts with it.
            data.kitCooldowns().keySet().removeIf(key -> key.startsWith(targetId + ":"));
            save();
            return before - data.kitCooldowns().size();
        }
        boolean removed = data.kitCooldowns().remove(kitCooldownKey(targetId, cleanName(rawName, "kit"))) != null;
        save();
        return removed ? 1 : 0;
    }

    @Override
    public synchronized Optional<KitRecord> kit(String name) {
        return Optional.ofNullable(data.kits().get(cleanName(name, "kit").toLowerCase(Locale.ROOT)));
    }

    @Override
    public synchronized List<KitRecord> kits() {
        return data.kits().values().stream().sorted(Comparator.comparing(KitRecord::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Unknown kits can never be claimed, and a player with no cooldown entry counts as available
     * from time zero.
     */
    @Override
    public synchronized boolean canClaimKit(UUID playerId, String kitName, long nowMillis) {
        KitRecord kit = data.kits().get(cleanName(kitName, "kit").toLowerCase(Locale.ROOT));
        if (kit == null) {
            return false;
        }
        long available = data.kitCooldowns().getOrDefault(kitCooldownKey(playerId, kit.name()), 0L);
        return available <= nowMillis;
    }

    /**
     * Checks and writes the cooldown under one lock, so two claims cannot both pass the check.
     */
    public synchronized CommandResult markKitClaimed(Player player, KitRecord kit) {
        long now = System.currentTimeMillis();
        if (!canClaimKit(player.getUniqueId(), kit.name(), now)) {
            // Remaining time is the stored availability minus now, for example 61,000 minus 1,000
            // gives 60 seconds.
            long available = data.kitCooldowns().getOrDefault(kitCooldownKey(player.getUniqueId(), kit.name()), now);
            return CommandResult.fail("&cKit cooldown remaining: " + DurationParser.describeMillis(available - now));
        }
        // A kit cooldown of zero or less falls back to the configured default; with now at 1,000
        // and a cooldown of 60,000 the kit becomes available again at 61,000.
        long cooldown = kit.cooldownMillis() <= 0L ? settings.kits().defaultCooldownMillis() : kit.cooldownMillis();
        // One-time kits store Long.MAX_VALUE, so canClaimKit() stays false until
        // resetKitCooldown() removes the entry.
        data.kitCooldowns().put(kitCooldownKey(player.getUniqueId(), kit.name()), kit.oneTime() ? Long.MAX_VALUE : now + cooldown);
        fire(new CommandFoundryKitClaimEvent(player.getUniqueId(), kit));
        save();
        return CommandResult.ok("&aKit claimed: " + kit.displayName());
    }

    /**
     * Returns true when the player now ignores the target and false when an existing ignore was
     * removed.
     */
    public synchronized boolean toggleIgnore(Player player, Player target) {
        // The key is one-way: the player ignoring the target says nothing about the target
        // ignoring the player.
        String key = ignoreKey(player.getUniqueId(), target.getUniqueId());
        if (data.ignores().remove(key)) {
            save();
            return false;
        }
        data.ignores().add(key);
        save();
        return true;
    }

    public synchronized boolean ignores(UUID source, UUID target) {
        return data.ignores().contains(ignoreKey(source, target));
    }

    public synchronized boolean toggleMessagesEnabled(Player player) {
        PlayerProfile profile = profile(player);
        profile.setMessagesEnabled(!profile.messagesEnabled());
        save();
        return profile.messagesEnabled();
    }

    public synchronized boolean messagesEnabled(Player player) {
        return profile(player).messagesEnabled();
    }

    public synchronized boolean toggleTeleportRequests(Player player) {
        PlayerProfile profile = profile(player);
        profile.setTeleportRequestsEnabled(!profile.teleportRequestsEnabled());
        save();
        return profile.teleportRequestsEnabled();
    }

    public synchronized boolean teleportRequestsEnabled(Player player) {
        return profile(player).teleportRequestsEnabled();
    }

    public synchronized boolean toggleTeleportAutoAccept(Player player) {
        PlayerProfile profile = profile(player);
        profile.setTeleportAutoAccept(!profile.teleportAutoAccept());
        save();
        return profile.teleportAutoAccept();
    }

    public synchronized boolean teleportAutoAccept(Player player) {
        return profile(player).teleportAutoAccept();
    }

    /**
     * Partners live only in memory and are overwritten by the most recent conversation.
     */
    public synchronized void setReplyPartner(UUID player, UUID partner) {
        lastMessagePartners.put(player, partner);
    }

    public synchronized Optional<UUID> replyPartner(UUID player) {
        return Optional.ofNullable(lastMessagePartners.get(player));
    }

    /**
     * Senders that are not players, such as the console, are stored with a null sender id and only
     * their name; the text is redacted before it is stored.
     */
    public synchronized MailRecord sendMail(CommandSender sender, UUID recipientId, String message) {
        MailRecord mail = new MailRecord(
                UUID.randomUUID(),
                sender instanceof Player player ? player.getUniqueId() : null,
                sender.getName(),
                recipientId,
                SensitiveTextRedactor.redact(message),
                System.currentTimeMillis(),
                false
        );
        data.mail().add(mail);
        save();
        return mail;
    }

    /**
     * Mail is returned oldest first by creation time.
     */
    public synchronized List<MailRecord> mail(UUID playerId) {
        return data.mail().stream()
                .filter(mail -> mail.recipientId().equals(playerId))
                .sorted(Comparator.comparingLong(MailRecord::createdMillis))
                .toList();
    }

    public synchronized void clearMail(UUID playerId) {
        data.mail().removeIf(mail -> mail.recipientId().equals(playerId));
        save();
    }

    public synchronized boolean toggleAfk(Player player) {
        PlayerProfile profile = profile(player);
        profile.setAfk(!profile.afk());
        save();
        return profile.afk();
    }

    public synchronized boolean setNickname(Player player, String nickname) {
        PlayerProfile profile = profile(player);
        profile.setNickname(nickname);
        save();
        return true;
    }

    /**
     * Returns the first profile whose nickname matches, ignoring case; account names are not
     * checked here.
     */
    public synchronized Optional<PlayerProfile> realName(String nickname) {
        return data.players().values().stream()
                .filter(profile -> profile.nickname().equalsIgnoreCase(nickname))
                .findFirst();
    }

    /**
     * The stored flag is flipped first, so applyVanish() and the event both see the new state.
     */
    public synchronized boolean toggleVanish(Player player) {
        PlayerProfile profile = profile(player);
        profile.setVanished(!profile.vanished());
        applyVanish(player, profile.vanished());
        fire(new CommandFoundryVanishEvent(player.getUniqueId(), profile.vanished()));
        audit(player, "vanish", player.getName(), Boolean.toString(profile.vanished()));
        save();
        return profile.vanished();
    }

    /**
     * Not synchronized as a whole: the permission checks may reach the ThunderPerms service, while
     * the invisibility bookkeeping takes its own lock. Viewers with the see permission are shown
     * the player even while vanished.
     */
    public void applyVanish(Player player, boolean vanished) {
        applyVanishInvisibility(player, vanished);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(player)) {
                continue;
            }
            if (vanished && !hasPermission(viewer, "commandfoundry.vanish.see")) {
                viewer.hidePlayer(plugin, player);
            } else {
                viewer.showPlayer(plugin, player);
            }
        }
        // Mobs already chasing the player drop the target only at the moment of vanishing.
        if (vanished) {
            clearMobTargets(player);
        }
    }

    /**
     * For a viewer who has just joined: hides each vanished player the viewer may not see. It
     * never shows anyone, since non-vanished players are already visible.
     */
    public synchronized void applyVanishFor(Player viewer) {
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.equals(viewer) || !isVanished(candidate.getUniqueId())) {
                continue;
            }
            if (!hasPermission(viewer, "commandfoundry.vanish.see")) {
                viewer.hidePlayer(plugin, candidate);
            }
        }
    }

    /**
     * Runs the vanish logic for every online player against the stored flag, covering both
     * directions.
     */
    public void applyVanishToOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            applyVanish(player, isVanished(player.getUniqueId()));
        }
    }

    /**
     * Drops live-session vanish state. The stored vanish flag in the profile is left unchanged.
     */
    public synchronized void forgetRuntimeVanishState(UUID playerId) {
        // With both marks gone, the next vanish treats the player as fresh and records their
        // current invisibility again.
        commandFoundryInvisiblePlayers.remove(playerId);
        previouslyInvisiblePlayers.remove(playerId);
    }

    /**
     * Undoes all vanish effects on the live server while leaving stored flags alone, so a later
     * applyVanishToOnlinePlayers() can restore them.
     */
    public void clearRuntimeVanishEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // This has to run before the sets are cleared below: applyVanishInvisibility() only
            // clears invisibility for players still marked in commandFoundryInvisiblePlayers.
            applyVanishInvisibility(player, false);
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!viewer.equals(player)) {
                    viewer.showPlayer(plugin, player);
                }
            }
        }
        synchronized (this) {
            commandFoundryInvisiblePlayers.clear();
            previouslyInvisiblePlayers.clear();
        }
    }

    /**
     * Reads the stored profile flag, so an unknown player counts as not vanished.
     */
    @Override
    public synchronized boolean isVanished(UUID playerId) {
        return profile(playerId).map(PlayerProfile::vanished).orElse(false);
    }

    private synchronized void applyVanishInvisibility(Player player, boolean vanished) {
        UUID playerId = player.getUniqueId();
        // The earlier invisibility is recorded only on the first vanish call. A repeat call would
        // see the invisibility vanish itself set and wrongly record it as earlier.
        if (vanished) {
            if (!commandFoundryInvisiblePlayers.contains(playerId)) {
                if (player.isInvisible()) {
                    previouslyInvisiblePlayers.add(playerId);
                } else {
                    previouslyInvisiblePlayers.remove(playerId);
                }
                commandFoundryInvisiblePlayers.add(playerId);
            }
            player.setInvisible(true);
            return;
        }

        // Players not marked by vanish keep whatever invisibility they have.
        if (!commandFoundryInvisiblePlayers.remove(playerId)) {
            return;
        }
        // Invisibility is cleared only when it was absent before vanish; a player already
        // invisible before vanish stays invisible.
        if (!previouslyInvisiblePlayers.remove(playerId)) {
            player.setInvisible(false);
        }
    }

    /**
     * Scans every mob in every loaded world, so the cost grows with the entity count.
     */
    private void clearMobTargets(Player player) {
        for (World world : Bukkit.getWorlds()) {
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                if (mob.getTarget() != null && mob.getTarget().getUniqueId().equals(player.getUniqueId())) {
                    mob.setTarget(null);
                }
            }
        }
    }

    public synchronized boolean toggleFlight(Player player) {
        PlayerProfile profile = profile(player);
        profile.setFlight(!profile.flight());
        player.setAllowFlight(profile.flight());
        // Turning flight off also stops current flight, so the player falls instead of hovering.
        if (!profile.flight()) {
            player.setFlying(false);
        }
        save();
        return profile.flight();
    }

    public synchronized boolean toggleGod(Player player) {
        PlayerProfile profile = profile(player);
        profile.setGod(!profile.god());
        save();
        return profile.god();
    }

    /**
     * Reads the stored flag without creating a profile; unknown players are not in god mode.
     */
    public synchronized boolean god(UUID playerId) {
        return profile(playerId).map(PlayerProfile::god).orElse(false);
    }

    public synchronized PunishmentRecord punish(CommandSender actor, Player target, PunishmentType type, long durationMillis, String reason) {
        long now = System.currentTimeMillis();
        // A duration of zero or less stores an expiry of 0 instead of now plus the duration.
        long expires = durationMillis <= 0L ? 0L : now + durationMillis;
        PunishmentRecord punishment = new PunishmentRecord(
                UUID.randomUUID(),
                type,
                target.getUniqueId(),
                target.getName(),
                actor instanceof Player player ? player.getUniqueId() : null,
                actor.getName(),
                trimReason(reason),
                now,
                expires,
                true
        );
        data.punishments().add(punishment);
        PlayerProfile profile = profile(target);
        // Only FREEZE sets a profile flag here; jails get their jail name in jail(), and other
        // types exist only as records.
        if (type == PunishmentType.FREEZE) {
            profile.setFrozen(true);
        }
        fire(new CommandFoundryPunishmentEvent(CommandFoundryPunishmentEvent.Action.CREATE, punishment));
        audit(actor, type.name().toLowerCase(Locale.ROOT), target.getName(), punishment.reason());
        save();
        return punishment;
    }

    /**
     * Builds on punish(), which already saves, and then saves again after setting the jail name.
     */
    public synchronized PunishmentRecord jail(CommandSender actor, Player target, JailRecord jail, long durationMillis, String reason) {
        PunishmentRecord punishment = punish(actor, target, PunishmentType.JAIL, durationMillis, reason);
        profile(target).setJailName(jail.name());
        save();
        return punishment;
    }

    /**
     * Clears the profile flag and deactivates every active FREEZE record, since isFrozen() checks
     * both.
     */
    public synchronized boolean unfreeze(Player target) {
        PlayerProfile profile = profile(target);
        profile.setFrozen(false);
        deactivateActive(target.getUniqueId(), PunishmentType.FREEZE);
        save();
        return true;
    }

    /**
     * Clears the jail name and deactivates every active JAIL record, mirroring unfreeze().
     */
    public synchronized boolean unjail(Player target) {
        PlayerProfile profile = profile(target);
        profile.setJailName("");
        deactivateActive(target.getUniqueId(), PunishmentType.JAIL);
        save();
        return true;
    }

    public synchronized boolean deleteJail(CommandSender actor, String rawName) {
        JailRecord removed = data.jails().remove(cleanName(rawName, "jail").toLowerCase(Locale.ROOT));
        if (removed != null) {
            audit(actor, "jail-delete", removed.name(), removed.location().compact());
            save();
            return true;
        }
        return false;
    }

    public synchronized JailRecord setJail(Player actor, String name) {
        JailRecord jail = new JailRecord(cleanName(name, "jail"), StoredLocation.from(actor.getLocation()), System.currentTimeMillis());
        data.jails().put(jail.key(), jail);
        audit(actor, "jail-set", jail.name(), jail.location().compact());
        save();
        return jail;
    }

    public synchronized Optional<JailRecord> jail(String name) {
        return Optional.ofNullable(data.jails().get(cleanName(name, "jail").toLowerCase(Locale.ROOT)));
    }

    public synchronized List<JailRecord> jails() {
        return data.jails().values().stream().sorted(Comparator.comparing(JailRecord::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * True when the profile flag is set or any active FREEZE record remains after expired ones are
     * cleaned up.
     */
    @Override
    public synchronized boolean isFrozen(UUID playerId) {
        cleanupExpiredPunishments(System.currentTimeMillis());
        return profile(playerId).map(PlayerProfile::frozen).orElse(false)
                || activePunishments(playerId).stream().anyMatch(punishment -> punishment.type() == PunishmentType.FREEZE);
    }

    /**
     * Expired jail punishments are cleaned up first, so a lapsed jail time clears the name before
     * it is read.
     */
    @Override
    public synchronized Optional<String> jailName(UUID playerId) {
        cleanupExpiredPunishments(System.currentTimeMillis());
        return profile(playerId).map(PlayerProfile::jailName).filter(name -> !name.isBlank());
    }

    @Override
    public synchronized List<PunishmentRecord> activePunishments(UUID playerId) {
        cleanupExpiredPunishments(System.currentTimeMillis());
        return data.punishments().stream()
                .filter(punishment -> punishment.targetId().equals(playerId) && punishment.active())
                .toList();
    }

    /**
     * Runs the expiry cleanup through activePunishments(), so the record returned is still in
     * force.
     */
    public synchronized Optional<PunishmentRecord> activePunishment(UUID playerId, PunishmentType type) {
        return activePunishments(playerId).stream().filter(punishment -> punishment.type() == type).findFirst();
    }

    /**
     * Skips the expiry cleanup and its possible save, so a record whose time has passed can still
     * come back while it has not been deactivated.
     */
    public synchronized Optional<PunishmentRecord> activePunishmentCached(UUID playerId, PunishmentType type) {
        return data.punishments().stream()
                .filter(punishment -> punishment.targetId().equals(playerId))
                .filter(punishment -> punishment.type() == type)
                .filter(PunishmentRecord::active)
                .findFirst();
    }

    /**
     * Adds an entry without saving; callers save afterwards. The detail text is redacted before it
     * is stored.
     */
    public synchronized void audit(CommandSender actor, String action, String target, String detail) {
        AuditRecord audit = new AuditRecord(
                UUID.randomUUID(),
                actor instanceof Player player ? player.getUniqueId() : null,
                actor.getName(),
                action,
                target == null ? "" : target,
                SensitiveTextRedactor.redact(detail == null ? "" : detail),
                System.currentTimeMillis()
        );
        data.audits().add(audit);
        // Drops the oldest entries from the front: with 10,001 entries, subList(0, 1) is cleared
        // and exactly 10,000 remain.
        if (data.audits().size() > MAX_AUDIT_RECORDS) {
            data.audits().subList(0, data.audits().size() - MAX_AUDIT_RECORDS).clear();
        }
        fire(new CommandFoundryAuditEvent(audit));
    }

    public synchronized void setPlayerTime(Player player, long ticks) {
        PlayerProfile profile = profile(player);
        profile.setPlayerTimeTicks(ticks);
        player.setPlayerTime(ticks, false);
        save();
    }

    public synchronized void resetPlayerTime(Player player) {
        PlayerProfile profile = profile(player);
        // The reset marker is what applyPersonalState() reads as "follow world time".
        profile.setPlayerTimeTicks(PlayerProfile.PLAYER_TIME_RESET);
        player.resetPlayerTime();
        save();
    }

    public synchronized void setPlayerWeather(Player player, WeatherType weatherType) {
        PlayerProfile profile = profile(player);
        // Any weather other than CLEAR is stored as "downfall", matching the two values that
        // applyPersonalState() understands.
        profile.setPlayerWeather(weatherType == WeatherType.CLEAR ? "clear" : "downfall");
        player.setPlayerWeather(weatherType);
        save();
    }

    public synchronized void resetPlayerWeather(Player player) {
        PlayerProfile profile = profile(player);
        profile.setPlayerWeather("");
        player.resetPlayerWeather();
        save();
    }

    /**
     * Materials are stored by their namespaced key string, such as "minecraft:stone"; returns
     * whether the material is now unlimited.
     */
    public synchronized boolean toggleUnlimited(Player player, Material material) {
        PlayerProfile profile = profile(player);
        String key = material.key().asString();
        boolean enabled;
        if (profile.unlimitedMaterials().remove(key)) {
            enabled = false;
        } else {
            profile.unlimitedMaterials().add(key);
            enabled = true;
        }
        save();
        return enabled;
    }

    public synchronized boolean unlimited(Player player, Material material) {
        return profile(player).unlimitedMaterials().contains(material.key().asString());
    }

    /**
     * Returns the newest entries first. The count is clamped to at least 1, so a limit of 0 still
     * returns the latest entry when any exist, and an empty log gives an empty list.
     */
    @Override
    public synchronized List<AuditRecord> auditRecords(int limit) {
        int count = Math.max(1, Math.min(limit, data.audits().size()));
        // reversed() gives a view of the live list in reverse order rather than a copy, so later
        // audits can change what it shows.
        return data.audits().subList(Math.max(0, data.audits().size() - count), data.audits().size()).reversed();
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    public CommandFoundrySettings settings() {
        return settings;
    }

    /**
     * Keeps the order in which the server lists online players.
     */
    public Set<String> onlinePlayerNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Compares blocks rather than exact positions, so turning the head or small steps inside the
     * origin block do not cancel the warmup.
     */
    public void cancelWarmupForMove(Player player, Location location) {
        if (!settings.teleports().cancelOnMove()) {
            return;
        }
        PendingTeleport pending = warmups.get(player.getUniqueId());
        if (pending != null && !pending.originBlock().sameBlock(location)) {
            cancelWarmup(player.getUniqueId(), "&cTeleport cancelled because you moved.");
        }
    }

    public void cancelWarmupForDamage(Player player) {
        if (settings.teleports().cancelOnDamage()) {
            cancelWarmup(player.getUniqueId(), "&cTeleport cancelled because you took damage.");
        }
    }

    /**
     * Removes the entry before cancelling the task, so the scheduled task cannot also run its
     * teleport; offline players get no message, but the cancel event still fires.
     */
    public void cancelWarmup(UUID playerId, String message) {
        PendingTeleport pending = warmups.remove(playerId);
        if (pending == null) {
            return;
        }
        pending.task().cancel();
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.sendMessage(MessageFormatter.message(settings, message));
        }
        fire(new CommandFoundryTeleportEvent(CommandFoundryTeleportEvent.Action.CANCEL, playerId, StoredLocation.from(pending.destination()), "warmup-cancel"));
    }

    /**
     * Only one warmup per player: a new teleport replaces any pending one, and the player is told
     * the earlier one was cancelled.
     */
    private void startWarmup(Player player, Location target, String reason, int warmupTicks) {
        cancelWarmup(player.getUniqueId(), "&cPrevious teleport cancelled.");
        StoredLocation origin = StoredLocation.from(player.getLocation());
        // The task removes its own entry first, so a cancel arriving during the teleport finds
        // nothing to cancel.
        BukkitTask task = PluginSchedulers.runLater(plugin, () -> {
            synchronized (this) {
                warmups.remove(player.getUniqueId());
            }
            if (!completeTeleport(player, target, reason)) {
                player.sendMessage(MessageFormatter.message(settings, "&cTeleport failed."));
            }
        }, warmupTicks);
        warmups.put(player.getUniqueId(), new PendingTeleport(player.getUniqueId(), origin, target, reason, task));
    }

    private boolean completeTeleport(Player player, Location target, String reason) {
        // The origin is read just before the teleport, after any warmup, and is the point saved as
        // the back location.
        StoredLocation origin = StoredLocation.from(player.getLocation());
        // Mark the teleport as our own so rememberBackForExternalTeleport skips it;
        // the back location is recorded below once the teleport succeeded.
        synchronized (this) {
            activeCommandFoundryTeleports.add(player.getUniqueId());
        }
        boolean teleported;
        try {
            // The finally block clears the marker even if teleport() throws, so later external
            // teleports are not wrongly skipped.
            teleported = player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            synchronized (this) {
                activeCommandFoundryTeleports.remove(player.getUniqueId());
            }
        }
        if (!teleported) {
            return false;
        }
        synchronized (this) {
            // When the origin world may not be recorded, any older back location is dropped rather
            // than kept.
            if (CommandFoundryBackRules.shouldRecordOrigin(settings.teleports(), origin.world())) {
                rememberBack(player.getUniqueId(), origin);
            } else {
                data.backLocations().remove(player.getUniqueId());
            }
            // Cooldown starts only after a successful teleport: with a 5,000 ms cooldown, a
            // teleport at time 10,000 allows the next one from 15,000.
            teleportCooldowns.put(player.getUniqueId(), System.currentTimeMillis() + settings.teleports().cooldownMillis());
        }
        save();
        fire(new CommandFoundryTeleportEvent(CommandFoundryTeleportEvent.Action.COMPLETE, player.getUniqueId(), StoredLocation.from(target), reason));
        return true;
    }

    public synchronized boolean isCommandFoundryTeleport(UUID playerId) {
        return activeCommandFoundryTeleports.contains(playerId);
    }

    private synchronized void rememberBack(UUID playerId, StoredLocation location) {
        data.backLocations().put(playerId, location);
    }

    /**
     * Uses the spawn of the current world unless that world is ignored; otherwise the first world
     * not ignored, and if every world is ignored, the current world's spawn anyway.
     */
    private Location defaultBackFallback(Player player) {
        World currentWorld = player.getWorld();
        if (!CommandFoundryBackRules.ignoredBackWorld(settings.teleports(), currentWorld.getName())) {
            return currentWorld.getSpawnLocation();
        }
        return Bukkit.getWorlds().stream()
                .filter(world -> !CommandFoundryBackRules.ignoredBackWorld(settings.teleports(), world.getName()))
                .findFirst()
                .orElse(currentWorld)
                .getSpawnLocation();
    }

    /**
     * Gives an empty string for a missing location or world, so the back rules can take it as a
     * plain name.
     */
    private String worldName(Location location) {
        return location == null || location.getWorld() == null ? "" : location.getWorld().getName();
    }

    /**
     * Only teleports caused by plugins or commands are recorded, and only when they moved the
     * player far enough.
     */
    private boolean recordsBackForTeleport(Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || !meaningfulTeleport(from, to)) {
            return false;
        }
        return cause == PlayerTeleportEvent.TeleportCause.PLUGIN || cause == PlayerTeleportEvent.TeleportCause.COMMAND;
    }

    /**
     * A change of world, or a missing world, always counts. Within one world the squared distance
     * must be at least 9, that is three blocks: a two-block move gives 4 and is ignored.
     */
    private boolean meaningfulTeleport(Location from, Location to) {
        if (from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            return true;
        }
        return from.distanceSquared(to) >= 9.0D;
    }

    /**
     * Players with the bypass permission skip the cooldown; others are cleared once the stored
     * time is not after now.
     */
    private synchronized boolean canTeleportNow(Player player) {
        if (hasPermission(player, "commandfoundry.bypass")) {
            return true;
        }
        return teleportCooldowns.getOrDefault(player.getUniqueId(), 0L) <= System.currentTimeMillis();
    }

    /**
     * Same-world moves are always allowed. A change of world needs allowCrossWorld, and a change
     * of environment, such as overworld to nether, also needs allowCrossDimension.
     */
    private boolean allowedWorldChange(Location from, Location to) {
        World fromWorld = from.getWorld();
        World toWorld = to.getWorld();
        if (fromWorld == null || toWorld == null || fromWorld.equals(toWorld)) {
            return true;
        }
        if (!settings.teleports().allowCrossWorld()) {
            return false;
        }
        return settings.teleports().allowCrossDimension() || fromWorld.getEnvironment() == toWorld.getEnvironment();
    }

    /**
     * Frozen or jailed players are blocked unless they hold the bypass permission.
     */
    private boolean restricted(Player player) {
        return !hasPermission(player, "commandfoundry.bypass")
                && (isFrozen(player.getUniqueId()) || jailName(player.getUniqueId()).isPresent());
    }

    /**
     * Writes through storage.save() directly rather than save(), because save() calls this method
     * and would recurse; the write happens only when at least one record changed.
     */
    private synchronized void cleanupExpiredPunishments(long nowMillis) {
        boolean changed = false;
        for (PunishmentRecord punishment : data.punishments()) {
            if (punishment.active() && punishment.expired(nowMillis)) {
                punishment.deactivate();
                if (punishment.type() == PunishmentType.FREEZE) {
                    profile(punishment.targetId()).ifPresent(profile -> profile.setFrozen(false));
                }
                if (punishment.type() == PunishmentType.JAIL) {
                    profile(punishment.targetId()).ifPresent(profile -> profile.setJailName(""));
                }
                fire(new CommandFoundryPunishmentEvent(CommandFoundryPunishmentEvent.Action.EXPIRE, punishment));
                changed = true;
            }
        }
        if (changed) {
            storage.save(data);
        }
    }

    /**
     * Deactivates every matching active record, not just the first, and fires an event for each
     * one.
     */
    private synchronized void deactivateActive(UUID target, PunishmentType type) {
        for (PunishmentRecord punishment : data.punishments()) {
            if (punishment.targetId().equals(target) && punishment.type() == type && punishment.active()) {
                punishment.deactivate();
                fire(new CommandFoundryPunishmentEvent(CommandFoundryPunishmentEvent.Action.DEACTIVATE, punishment));
            }
        }
    }

    /**
     * A blank reason becomes a default text, and long reasons are cut to the configured length:
     * with a limit of 5, "griefing" becomes "grief".
     */
    private String trimReason(String rawReason) {
        String reason = rawReason == null || rawReason.isBlank() ? "No reason specified." : rawReason.trim();
        int max = settings.moderation().maxReasonLength();
        return reason.length() <= max ? reason : reason.substring(0, max);
    }

    private ThunderPermsApi thunderPerms() {
        // Since && binds tighter than ||, this returns null when the integration is off, or when
        // detection is on and the ThunderPerms plugin is not enabled.
        if (!settings.integrations().thunderPerms() || settings.integrations().detectSoftDependencies() && !Bukkit.getPluginManager().isPluginEnabled("ThunderPerms")) {
            return null;
        }
        RegisteredServiceProvider<ThunderPermsApi> provider = Bukkit.getServicesManager().getRegistration(ThunderPermsApi.class);
        return provider == null ? null : provider.getProvider();
    }

    private StormEconomyApi stormEconomy() {
        // Same precedence as thunderPerms(): null when the integration is off, or when detection
        // is on and the StormEconomy plugin is not enabled.
        if (!settings.integrations().stormEconomy() || settings.integrations().detectSoftDependencies() && !Bukkit.getPluginManager().isPluginEnabled("StormEconomy")) {
            return null;
        }
        RegisteredServiceProvider<StormEconomyApi> provider = Bukkit.getServicesManager().getRegistration(StormEconomyApi.class);
        return provider == null ? null : provider.getProvider();
    }

    /**
     * Every event in this class goes through here, so turning off emitBukkitEvents silences them
     * all.
     */
    private void fire(Event event) {
        if (settings.integrations().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    /**
     * Null or blank input becomes the fallback, such as "home"; other input is trimmed but keeps
     * its case.
     */
    private static String cleanName(String raw, String fallback) {
        return raw == null || raw.isBlank() ? fallback : raw.trim();
    }

    /**
     * Lower-casing makes home names case-insensitive per owner, for example "<uuid>:base" for both
     * "Base" and "base".
     */
    private static String homeKey(UUID ownerId, String name) {
        return ownerId + ":" + name.toLowerCase(Locale.ROOT);
    }

    private static String ignoreKey(UUID source, UUID target) {
        return source + ":" + target;
    }

    /**
     * The kit name is lower-cased, so cooldowns match however the kit name is typed.
     */
    private static String kitCooldownKey(UUID playerId, String kitName) {
        return playerId + ":" + kitName.toLowerCase(Locale.ROOT);
    }
}
