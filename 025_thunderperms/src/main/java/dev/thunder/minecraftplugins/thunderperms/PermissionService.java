/*
 * Keeps the permission data loaded from storage in memory and applies it to online players through
 * Bukkit permission attachments. Each mutating method changes a user or group profile, then
 * re-applies the affected player (or every online player for group-wide changes), then saves only
 * if the settings ask to save after each command. hasPermission answers checks directly through
 * the calculator, while attach and apply precompute values for every permission Bukkit has
 * registered plus the exact nodes configured on the user and on all groups. The attachments map
 * holds one attachment per online player, and turning the plugin off in settings makes
 * applyAllOnline detach everyone.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;

public final class PermissionService {

    private final ThunderPermsPlugin plugin;
    private final PermissionStorage storage;
    private final PermissionCalculator calculator;
    /**
     * One attachment per online player UUID; attach creates it once through computeIfAbsent and
     * reuses it on every re-apply, and detach removes the entry.
     */
    private final ConcurrentMap<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();

    /**
     * Not final because updateSettings replaces it; every check reads the current value, so a
     * change takes effect on the next call.
     */
    private ThunderPermsSettings settings;
    /**
     * Replaced wholesale by load; profiles handed out before a reload belong to the old data
     * object.
     */
    private PermissionData data;

    public PermissionService(
            ThunderPermsPlugin plugin,
            ThunderPermsSettings settings,
            PermissionStorage storage,
            PermissionCalculator calculator
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.calculator = calculator;
        // Data is loaded eagerly with the initial settings; nothing is applied to online players
        // here, that happens through attach or applyAllOnline.
        this.data = storage.load(settings);
    }

    public void updateSettings(ThunderPermsSettings settings) {
        this.settings = settings;
    }

    public PermissionData data() {
        return data;
    }

    /**
     * Non-player senders always get true. For players: plugin off means op status alone decides,
     * op bypass short-circuits to true, otherwise the calculator resolves for the player's current
     * world and an unresolved node counts as false.
     */
    public boolean hasPermission(CommandSender sender, String permission) {
        if (sender instanceof Player player) {
            if (!settings.enabled()) {
                return player.isOp();
            }
            if (settings.opBypass() && player.isOp()) {
                return true;
            }
            return calculator.resolve(data, player.getUniqueId(), permission, player.getWorld().getName(), System.currentTimeMillis())
                    .orElse(false);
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
     * Lookup order is exact online name, then UUID text, then a stored name; for example an
     * offline "Steve" falls through to data.userByName because the UUID parse throws.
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
            // Any well-formed UUID yields a profile, creating one with an empty name and the
            // default group if none is stored; nothing is saved here.
            return Optional.of(userOrCreate(uuid, ""));
        } catch (IllegalArgumentException ignored) {
            return data.userByName(query);
        }
    }

    public Optional<Boolean> resolve(UserProfile user, String permission) {
        // Passes an empty world name, whereas resolveDetailed takes the world from its caller.
        return calculator.resolve(data, user.uuid(), permission, "", System.currentTimeMillis());
    }

    public Optional<ResolutionResult> resolveDetailed(UserProfile user, String permission, String worldName) {
        return calculator.resolveDetailed(data, user.uuid(), permission, worldName, System.currentTimeMillis());
    }

    public void setUserPermission(UserProfile user, String permission, boolean value) {
        setUserPermission(user, PermissionAssignment.permanent(permission, value));
    }

    /**
     * Order is mutate, re-apply the player if online, then save, so the attachment reflects the
     * change even when saving is turned off.
     */
    public void setUserPermission(UserProfile user, PermissionAssignment assignment) {
        user.setPermission(assignment);
        applyIfOnline(user.uuid());
        saveIfConfigured();
    }

    public void unsetUserPermission(UserProfile user, String permission) {
        user.unsetPermission(permission);
        applyIfOnline(user.uuid());
        saveIfConfigured();
    }

    public void unsetUserPermission(UserProfile user, String permission, String world) {
        user.unsetPermission(permission, world);
        applyIfOnline(user.uuid());
        saveIfConfigured();
    }

    public GroupProfile createGroup(String name) {
        return createGroup(name, 0);
    }

    /**
     * The weight is applied and a save made only for a newly created group; an existing group
     * keeps its weight and the call changes nothing. No players are re-applied because a new group
     * has no members yet.
     */
    public GroupProfile createGroup(String name, int weight) {
        boolean existed = data.group(name).isPresent();
        GroupProfile group = data.groupOrCreate(name, weight);
        if (!existed) {
            group.setWeight(weight);
            saveIfConfigured();
        }
        return group;
    }

    /**
     * A group change can affect any member or descendant group, so every online player is
     * re-applied rather than working out who is affected.
     */
    public void setGroupWeight(GroupProfile group, int weight) {
        group.setWeight(weight);
        applyAllOnline();
        saveIfConfigured();
    }

    public void setGroupPermission(GroupProfile group, String permission, boolean value) {
        setGroupPermission(group, PermissionAssignment.permanent(permission, value));
    }

    public void setGroupPermission(GroupProfile group, PermissionAssignment assignment) {
        group.setPermission(assignment);
        applyAllOnline();
        saveIfConfigured();
    }

    public void unsetGroupPermission(GroupProfile group, String permission) {
        group.unsetPermission(permission);
        applyAllOnline();
        saveIfConfigured();
    }

    public void unsetGroupPermission(GroupProfile group, String permission, String world) {
        group.unsetPermission(permission, world);
        applyAllOnline();
        saveIfConfigured();
    }

    public void addUserGroup(UserProfile user, String groupName) {
        addUserGroup(user, GroupMembership.permanent(groupName));
    }

    public void addUserGroup(UserProfile user, GroupMembership membership) {
        user.addGroup(membership);
        applyIfOnline(user.uuid());
        saveIfConfigured();
    }

    /**
     * If the last group is removed the user is put back into the default group, so a user never
     * ends up with no membership through this call.
     */
    public void removeUserGroup(UserProfile user, String groupName) {
        user.removeGroup(groupName);
        if (user.groups().isEmpty()) {
            user.addGroup(GroupMembership.permanent(settings.defaultGroup()));
        }
        applyIfOnline(user.uuid());
        saveIfConfigured();
    }

    /**
     * Returns false and changes nothing when the link would form a cycle. A parent equal to the
     * group itself is not added, but players are still re-applied, data saved, and true returned.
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
        return true;
    }

    public void removeGroupParent(GroupProfile group, String parentName) {
        group.parents().remove(ThunderPermsSettings.normalizeName(parentName));
        applyAllOnline();
        saveIfConfigured();
    }

    /**
     * Discards in-memory data and re-reads storage, then re-applies everyone so attachments match
     * the reloaded data.
     */
    public void load() {
        data = storage.load(settings);
        applyAllOnline();
    }

    public void save() {
        storage.save(settings, data);
    }

    /**
     * Saves first so the backup copies the current in-memory state rather than whatever was last
     * written.
     */
    public boolean backup() {
        save();
        return storage.backup(settings);
    }

    public PermissionDataDiagnostics.Report diagnostics() {
        return PermissionDataDiagnostics.scan(data, settings.defaultGroup(), System.currentTimeMillis());
    }

    /**
     * Saves whenever repair made changes, regardless of the save-after-command setting.
     */
    public PermissionDataDiagnostics.RepairResult repair() {
        PermissionDataDiagnostics.RepairResult result = PermissionDataDiagnostics.repair(
                data,
                settings.defaultGroup(),
                System.currentTimeMillis()
        );
        if (result.changes() > 0) {
            applyAllOnline();
            save();
        }
        return result;
    }

    public int deleteGroup(String groupName, String replacementGroup) {
        // Only the replacement name is normalized here; groupName is passed to data.deleteGroup as
        // given.
        String normalizedReplacement = ThunderPermsSettings.normalizeName(replacementGroup);
        int changes = data.deleteGroup(groupName, normalizedReplacement);
        if (changes > 0) {
            applyAllOnline();
            saveIfConfigured();
        }
        return changes;
    }

    public String storageDescription() {
        return storage.description(settings);
    }

    public boolean storageHealthy() {
        return storage.healthy();
    }

    /**
     * Expired entries are removed using the current time; players are re-applied and data saved
     * only when something actually expired.
     */
    public boolean cleanupExpired() {
        boolean changed = data.cleanupExpired(System.currentTimeMillis(), settings.defaultGroup());
        if (changed) {
            applyAllOnline();
            saveIfConfigured();
        }
        return changed;
    }

    /**
     * Does nothing while the plugin is off. It purges expired entries, makes sure a profile
     * exists, reuses or creates the attachment, recomputes it, then saves so a newly created
     * profile is stored.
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
     * Removing the attachment and recalculating drops every value this plugin set; a player with
     * no entry is left untouched.
     */
    public void detach(Player player) {
        PermissionAttachment attachment = attachments.remove(player.getUniqueId());
        if (attachment != null) {
            player.removeAttachment(attachment);
            player.recalculatePermissions();
        }
    }

    public void detachAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            detach(player);
        }
        // Clearing after the loop also drops entries whose players are no longer online.
        attachments.clear();
    }

    public void applyAllOnline() {
        if (!settings.enabled()) {
            detachAll();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            attach(player);
        }
    }

    /**
     * Bukkit.getPlayer returns null for offline players, so offline changes are only stored and
     * applied on their next attach.
     */
    private void applyIfOnline(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            attach(player);
        }
    }

    private void apply(Player player, PermissionAttachment attachment) {
        // Every old value is cleared first so nodes removed from the data do not linger; the key
        // set is copied because unsetPermission changes the map being iterated.
        for (String permission : Set.copyOf(attachment.getPermissions().keySet())) {
            attachment.unsetPermission(permission);
        }

        // Ops under bypass keep an empty attachment and rely on Bukkit's own op handling.
        if (settings.opBypass() && player.isOp()) {
            player.recalculatePermissions();
            return;
        }

        Set<String> permissionsToApply = knownPermissions(player.getUniqueId());
        for (String permission : permissionsToApply) {
            Optional<Boolean> resolved = calculator.resolve(data, player.getUniqueId(), permission, player.getWorld().getName(), System.currentTimeMillis());
            // An unresolved node is left unset, so Bukkit's default for that permission applies.
            resolved.ifPresent(value -> attachment.setPermission(permission, value));
        }
        // Bukkit does not pick up attachment changes until permissions are recalculated.
        player.recalculatePermissions();
    }

    /**
     * Collects registered plugin permissions plus exact nodes from this user and from every group,
     * not only the user's groups, in insertion order without duplicates.
     */
    private Set<String> knownPermissions(UUID uuid) {
        Set<String> permissions = new LinkedHashSet<>();
        for (Permission permission : Bukkit.getPluginManager().getPermissions()) {
            permissions.add(PermissionNode.normalize(permission.getName()));
        }
        data.user(uuid).ifPresent(user -> permissions.addAll(exactPermissions(user.permissions().values().stream()
                .map(PermissionAssignment::permission)
                .collect(Collectors.toSet()))));
        for (GroupProfile group : data.allGroups()) {
            permissions.addAll(exactPermissions(group.permissions().values().stream()
                    .map(PermissionAssignment::permission)
                    .collect(Collectors.toSet())));
        }
        return permissions;
    }

    private Set<String> exactPermissions(Set<String> configuredNodes) {
        Set<String> exact = new LinkedHashSet<>();
        for (String node : configuredNodes) {
            // Wildcard nodes cannot be set by name on an attachment, so "essentials.*" is skipped
            // while "essentials.home" is kept; wildcards still take effect through the calculator
            // on the concrete nodes.
            if (!node.contains("*")) {
                exact.add(PermissionNode.normalize(node));
            }
        }
        return exact;
    }

    private void saveIfConfigured() {
        if (settings.saveAfterCommand()) {
            save();
        }
    }
}
