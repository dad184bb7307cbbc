/*
 * Connects the PermissionData model to Bukkit. Data is loaded from PermissionStorage at
 * construction and on load(), permission questions go to PermissionCalculator, and the resolved
 * values are written onto a per-player PermissionAttachment. Every mutating method follows the
 * same order: change the model, reapply attachments (for the one user if online, or for all online
 * players on group changes), save if settings ask for it, then fire a plugin event. Settings can
 * be swapped through updateSettings, while data is replaced as a whole by load().
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;

public final class PermissionService {
    private final ThunderPermsPlugin plugin;
    private final PermissionStorage storage;
    private final PermissionCalculator calculator;
    /**
     * Holds one attachment per player UUID, so repeated attach calls reuse the same attachment and
     * detach can find it to remove it.
     */
    private final ConcurrentMap<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    private ThunderPermsSettings settings;
    /**
     * load() replaces this whole object, so a reference obtained earlier from data() no longer
     * reflects later loads.
     */
    private PermissionData data;

    public PermissionService(
            ThunderPermsPlugin plugin,
            ThunderPermsSettings settings,
            PermissionStorage storage,
            PermissionCalculator calculator) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.calculator = calculator;
        this.data = storage.load(settings);
    }

    public void updateSettings(ThunderPermsSettings settings) {
        this.settings = settings;
    }

    public PermissionData data() {
        return data;
    }

    /**
     * Non-player senders always pass. When the plugin is disabled, only op status decides.
     * Otherwise the calculator answers for the player's current world, and a missing result counts
     * as false.
     */
    public boolean hasPermission(CommandSender sender, String permission) {
        if (sender instanceof Player player) {
            if (!settings.enabled()) {
                return player.isOp();
            }
            if (settings.opBypass() && player.isOp()) {
                return true;
            }
            return calculator.resolve(data, player.getUniqueId(), permission, player.getWorld().getName(), System.currentTimeMillis()).orElse(false);
        }
        return true;
    }

    public UserProfile userOrCreate(Player player) {
        return data.userOrCreate(player.getUniqueId(), player.getName(), settings.defaultGroup());
    }

    public UserProfile userOrCreate(UUID uuid, String name) {
        return data.userOrCreate(uuid, name, settings.defaultGroup());
    }

    /**
     * Tries, in order, an exact online name, then a UUID string, then a search of offline profiles
     * by last known name. A valid UUID always yields a profile, because userOrCreate is called
     * with an empty name and creates the profile if it is missing.
     */
    public Optional<UserProfile> resolveUser(String query) {
        if (query == null || query.isBlank()) {
            return Optional.empty();
        }
        Player online = Bukkit.getPlayerExact(query);
        if (online != null) {
            return Optional.of(userOrCreate(online));
        }
        try {
            UUID uuid = UUID.fromString(query);
            return Optional.of(userOrCreate(uuid, ""));
        } catch (IllegalArgumentException ignored) {
            return data.userByName(query);
        }
    }

    /**
     * Passes an empty world name rather than any player's world, unlike hasPermission.
     */
    public Optional<Boolean> resolve(UserProfile user, String permission) {
        return calculator.resolve(data, user.uuid(), permission, "", System.currentTimeMillis());
    }

    public Optional<ResolutionResult> resolveDetailed(UserProfile user, String permission, String worldName) {
        return calculator.resolveDetailed(data, user.uuid(), permission, worldName, System.currentTimeMillis());
    }

    public List<ResolutionResult> resolveAll(UserProfile user, String permission, String worldName) {
        return calculator.resolveAll(data, user.uuid(), permission, worldName, System.currentTimeMillis());
    }

    /**
     * Only nodes from knownPermissions are tried, so nodes containing '*' never appear as keys.
     * Nodes the calculator leaves unresolved are omitted. Unknown users get an empty map, and the
     * result is an immutable copy.
     */
    public Map<String, ResolutionResult> effectivePermissions(UUID uuid, String worldName) {
        if (data.user(uuid).isEmpty()) {
            return Map.of();
        }
        Map<String, ResolutionResult> effective = new LinkedHashMap<>();
        for (String permission : knownPermissions(uuid)) {
            calculator.resolveDetailed(data, uuid, permission, worldName, System.currentTimeMillis())
                    .ifPresent(result -> effective.put(permission, result));
        }
        return Map.copyOf(effective);
    }

    public void setUserPermission(UserProfile user, String permission, boolean value) {
        setUserPermission(user, PermissionAssignment.permanent(permission, value));
    }

    /**
     * The attachment is reapplied before the save, so an online player sees the change even when
     * saving after commands is off.
     */
    public void setUserPermission(UserProfile user, PermissionAssignment assignment) {
        user.setPermission(assignment);
        applyIfOnline(user.uuid());
        saveIfConfigured();
        callEvent(new ThunderPermsPermissionChangeEvent(user.uuid(), "", assignment, "set"));
    }

    public void unsetUserPermission(UserProfile user, String permission) {
        user.unsetPermission(permission);
        applyIfOnline(user.uuid());
        saveIfConfigured();
        // The event carries a permanent false assignment rebuilt from the node name, because the
        // removed assignment is not returned by unsetPermission.
        callEvent(new ThunderPermsPermissionChangeEvent(user.uuid(), "", PermissionAssignment.permanent(permission, false), "unset"));
    }

    public void unsetUserPermission(UserProfile user, String permission, String world) {
        user.unsetPermission(permission, world);
        applyIfOnline(user.uuid());
        saveIfConfigured();
        callEvent(new ThunderPermsPermissionChangeEvent(user.uuid(), "", PermissionAssignment.of(permission, false, 0L, world), "unset"));
    }

    public GroupProfile createGroup(String name) {
        return createGroup(name, 0);
    }

    /**
     * Existence is checked first because groupOrCreate does not report whether it created the
     * group. Only a new group is saved and announced; an existing one comes back unchanged. No
     * attachments are reapplied here.
     */
    public GroupProfile createGroup(String name, int weight) {
        boolean existed = data.group(name).isPresent();
        GroupProfile group = data.groupOrCreate(name, weight);
        if (!existed) {
            group.setWeight(weight);
            saveIfConfigured();
            callEvent(new ThunderPermsGroupChangeEvent(group.name(), "create", "weight=" + group.weight()));
        }
        return group;
    }

    /**
     * Group changes can affect any member or descendant group, so every online player is reapplied
     * rather than one user.
     */
    public void setGroupWeight(GroupProfile group, int weight) {
        group.setWeight(weight);
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsGroupChangeEvent(group.name(), "weight", "weight=" + group.weight()));
    }

    public void setGroupPermission(GroupProfile group, String permission, boolean value) {
        setGroupPermission(group, PermissionAssignment.permanent(permission, value));
    }

    public void setGroupPermission(GroupProfile group, PermissionAssignment assignment) {
        group.setPermission(assignment);
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsPermissionChangeEvent(null, group.name(), assignment, "set"));
    }

    public void unsetGroupPermission(GroupProfile group, String permission) {
        group.unsetPermission(permission);
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsPermissionChangeEvent(null, group.name(), PermissionAssignment.permanent(permission, false), "unset"));
    }

    public void unsetGroupPermission(GroupProfile group, String permission, String world) {
        group.unsetPermission(permission, world);
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsPermissionChangeEvent(null, group.name(), PermissionAssignment.of(permission, false, 0L, world), "unset"));
    }

    public void addUserGroup(UserProfile user, String groupName) {
        addUserGroup(user, GroupMembership.permanent(groupName));
    }

    public void addUserGroup(UserProfile user, GroupMembership membership) {
        user.addGroup(membership);
        applyIfOnline(user.uuid());
        saveIfConfigured();
        callEvent(new ThunderPermsGroupMembershipChangeEvent(user.uuid(), membership, "add"));
    }

    /**
     * Whenever removal leaves the user with no groups, the configured default group is re-added.
     * The event reports the group name exactly as passed in.
     */
    public void removeUserGroup(UserProfile user, String groupName) {
        user.removeGroup(groupName);
        if (user.groups().isEmpty()) {
            user.addGroup(GroupMembership.permanent(settings.defaultGroup()));
        }
        applyIfOnline(user.uuid());
        saveIfConfigured();
        callEvent(new ThunderPermsGroupMembershipChangeEvent(user.uuid(), GroupMembership.permanent(groupName), "remove"));
    }

    /**
     * A detected cycle returns false before anything changes, and no event is fired. Otherwise the
     * normalized parent name is stored.
     */
    public boolean addGroupParent(GroupProfile group, String parentName) {
        String normalized = ThunderPermsSettings.normalizeName(parentName);
        if (data.wouldCreateParentCycle(group.name(), normalized)) {
            return false;
        }
        if (!normalized.equals(group.name())) {
            group.parents().add(normalized);
        }
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsGroupChangeEvent(group.name(), "parent-add", "parent=" + normalized));
        return true;
    }

    public void removeGroupParent(GroupProfile group, String parentName) {
        String normalized = ThunderPermsSettings.normalizeName(parentName);
        group.parents().remove(normalized);
        applyAllOnline();
        saveIfConfigured();
        callEvent(new ThunderPermsGroupChangeEvent(group.name(), "parent-remove", "parent=" + normalized));
    }

    public void load() {
        this.data = storage.load(settings);
        applyAllOnline();
    }

    public void save() {
        storage.save(settings, data);
    }

    /**
     * Saving first makes the backup include in-memory changes that have not been stored yet. The
     * boolean result comes from storage.
     */
    public boolean backup() {
        save();
        return storage.backup(settings);
    }

    public PermissionDataDiagnostics.Report diagnostics() {
        return PermissionDataDiagnostics.scan(data, settings.defaultGroup(), System.currentTimeMillis());
    }

    /**
     * Reapplying and saving happen only when something was repaired, and this save ignores the
     * save-after-command setting. The repair event fires even when nothing changed.
     */
    public PermissionDataDiagnostics.RepairResult repair() {
        PermissionDataDiagnostics.RepairResult result = PermissionDataDiagnostics.repair(data, settings.defaultGroup(), System.currentTimeMillis());
        if (result.changes() > 0) {
            applyAllOnline();
            save();
        }
        callEvent(new ThunderPermsRepairEvent(result));
        return result;
    }

    public PermissionData.DeleteGroupImpact deleteGroupImpact(String groupName) {
        return data.deleteGroupImpact(groupName);
    }

    /**
     * A change count above zero means the group existed. The event uses the group name as given,
     * not its normalized form.
     */
    public int deleteGroup(String groupName, String replacementGroup) {
        String normalizedReplacement = ThunderPermsSettings.normalizeName(replacementGroup);
        int changes = data.deleteGroup(groupName, normalizedReplacement);
        if (changes > 0) {
            applyAllOnline();
            saveIfConfigured();
            callEvent(new ThunderPermsGroupChangeEvent(groupName, "delete", "replacement=" + normalizedReplacement + " changes=" + changes));
        }
        return changes;
    }

    public String storageDescription() {
        return storage.description(settings);
    }

    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.issue();
    }

    public boolean cleanupExpired() {
        boolean changed = data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        if (changed) {
            applyAllOnline();
            saveIfConfigured();
        }
        return changed;
    }

    /**
     * Does nothing when the plugin is disabled. Expired entries are cleaned first so they are not
     * applied. If cleanup changes anything, it re-enters attach for every online player through
     * applyAllOnline. The profile is then created if missing, so it gets the default group, before
     * the attachment is filled. Each call may save.
     */
    public void attach(Player player) {
        if (!settings.enabled()) {
            return;
        }
        cleanupExpired();
        userOrCreate(player);
        PermissionAttachment attachment = attachments.computeIfAbsent(player.getUniqueId(), uuid -> player.addAttachment(plugin));
        apply(player, attachment);
        saveIfConfigured();
    }

    /**
     * Players without a tracked attachment are left alone. Recalculating after removal makes the
     * removed nodes stop applying at once.
     */
    public void detach(Player player) {
        PermissionAttachment attachment = attachments.remove(player.getUniqueId());
        if (attachment != null) {
            player.removeAttachment(attachment);
            player.recalculatePermissions();
        }
    }

    /**
     * Clearing the map afterwards also drops entries for players who are no longer online.
     */
    public void detachAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            detach(player);
        }
        attachments.clear();
    }

    /**
     * With no plugin, nothing touches Bukkit attachments. When disabled, attachments are removed
     * instead of refreshed.
     */
    public void applyAllOnline() {
        if (plugin == null) {
            return;
        }
        if (!settings.enabled()) {
            detachAll();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            attach(player);
        }
    }

    /**
     * Returns true whenever the player is online, whether they were refreshed or detached.
     */
    public boolean refreshPlayer(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return false;
        }
        if (!settings.enabled()) {
            detach(player);
            return true;
        }
        attach(player);
        return true;
    }

    /**
     * The count is taken before detaching in disabled mode, so both branches return the number of
     * online players processed.
     */
    public int refreshAll() {
        if (!settings.enabled()) {
            int online = Bukkit.getOnlinePlayers().size();
            detachAll();
            return online;
        }
        int refreshed = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            attach(player);
            refreshed++;
        }
        return refreshed;
    }

    private void applyIfOnline(UUID uuid) {
        if (plugin == null) {
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            attach(player);
        }
    }

    /**
     * Every node set earlier is cleared before new values are written. The key set is copied first
     * because unsetPermission changes the map being iterated.
     */
    private void apply(Player player, PermissionAttachment attachment) {
        for (String permission : Set.copyOf(attachment.getPermissions().keySet())) {
            attachment.unsetPermission(permission);
        }
        // Ops bypassing checks get an empty attachment, and the event reports 0 applied nodes.
        if (settings.opBypass() && player.isOp()) {
            player.recalculatePermissions();
            callEvent(new ThunderPermsAttachmentApplyEvent(player.getUniqueId(), player.getName(), 0));
            return;
        }

        // Only nodes the calculator resolves are set; unresolved nodes stay unset and keep their
        // normal Bukkit behaviour. The world is read at apply time.
        Set<String> permissionsToApply = knownPermissions(player.getUniqueId());
        int applied = 0;
        for (String permission : permissionsToApply) {
            Optional<Boolean> resolved = calculator.resolve(
                    data,
                    player.getUniqueId(),
                    permission,
                    player.getWorld().getName(),
                    System.currentTimeMillis());
            if (resolved.isPresent()) {
                attachment.setPermission(permission, resolved.orElseThrow());
                applied++;
            }
        }
        player.recalculatePermissions();
        callEvent(new ThunderPermsAttachmentApplyEvent(player.getUniqueId(), player.getName(), applied));
    }

    /**
     * Collects server-registered permissions plus exact nodes from this user's own assignments and
     * from every group, not only the user's groups. All names pass through
     * PermissionNode.normalize. The catch covers Bukkit having no server, so only configured nodes
     * are returned.
     */
    public Set<String> knownPermissions(UUID uuid) {
        Set<String> permissions = new LinkedHashSet<>();
        try {
            Server server = Bukkit.getServer();
            if (server != null) {
                for (Permission permission : server.getPluginManager().getPermissions()) {
                    permissions.add(PermissionNode.normalize(permission.getName()));
                }
            }
        } catch (IllegalStateException ignored) {
            // No server available; only configured nodes are collected.
        }
        data.user(uuid).ifPresent(user -> permissions.addAll(exactPermissions(
                user.permissions().values().stream().map(PermissionAssignment::permission).collect(Collectors.toSet()))));
        for (GroupProfile group : data.allGroups()) {
            permissions.addAll(exactPermissions(
                    group.permissions().values().stream().map(PermissionAssignment::permission).collect(Collectors.toSet())));
        }
        return permissions;
    }

    /**
     * Nodes containing '*' are dropped here. They only take effect through the concrete nodes the
     * calculator resolves from them.
     */
    private Set<String> exactPermissions(Set<String> configuredNodes) {
        Set<String> exact = new LinkedHashSet<>();
        for (String node : configuredNodes) {
            if (!node.contains("*")) {
                exact.add(PermissionNode.normalize(node));
            }
        }
        return exact;
    }

    /**
     * Events are skipped when there is no plugin or it is not enabled.
     */
    private void callEvent(Event event) {
        if (plugin != null && plugin.isEnabled()) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    /**
     * save() itself is unconditional; backup and repair call it directly.
     */
    private void saveIfConfigured() {
        if (settings.saveAfterCommand()) {
            save();
        }
    }
}
