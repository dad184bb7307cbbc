/*
 * Gives other plugins access to permissions by delegating to PermissionService. Queries look the
 * player or group up in service.data() and return an empty Optional, an empty collection or false
 * when it is absent. Mutations check that the target exists and then call the matching service
 * method. Collections are returned as unmodifiable copies, so later changes do not show in them.
 * Refresh, cleanup, diagnostics and storage status pass straight through.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * Public ThunderPerms integration API.
 */
public final class ThunderPermsApi {
    private final PermissionService service;

    public ThunderPermsApi(PermissionService service) {
        this.service = service;
    }

    public boolean hasPermission(CommandSender sender, String permission) {
        return service.hasPermission(sender, permission);
    }

    /**
     * Empty when the player has no stored profile, or when the service finds no result for the
     * node.
     */
    public Optional<Boolean> resolve(UUID playerUuid, String permission) {
        return service.data().user(playerUuid)
                .flatMap(user -> service.resolve(user, permission));
    }

    /**
     * Goes through resolveDetailed and keeps only the value, so it follows the same rules as the
     * detailed call.
     */
    public Optional<Boolean> resolve(UUID playerUuid, String permission, String worldName) {
        return service.data().user(playerUuid)
                .flatMap(user -> service.resolveDetailed(user, permission, worldName).map(ResolutionResult::value));
    }

    public Optional<ResolutionResult> resolveDetailed(UUID playerUuid, String permission, String worldName) {
        return service.data().user(playerUuid)
                .flatMap(user -> service.resolveDetailed(user, permission, worldName));
    }

    public Map<String, ResolutionResult> effectivePermissions(UUID playerUuid, String worldName) {
        return service.effectivePermissions(playerUuid, worldName);
    }

    /**
     * An unknown player gives an empty list rather than an empty Optional.
     */
    public List<ResolutionResult> resolveAll(UUID playerUuid, String permission, String worldName) {
        return service.data().user(playerUuid)
                .map(user -> service.resolveAll(user, permission, worldName))
                .orElse(List.of());
    }

    public boolean refreshPlayer(UUID playerUuid) {
        return service.refreshPlayer(playerUuid);
    }

    public int refreshAll() {
        return service.refreshAll();
    }

    public boolean cleanupExpired() {
        return service.cleanupExpired();
    }

    public PermissionDataDiagnostics.Report diagnostics() {
        return service.diagnostics();
    }

    /**
     * Creates the profile from UUID and name if needed, so this always returns true; expiry and
     * world go unchanged into PermissionAssignment.of.
     */
    public boolean setUserPermission(UUID playerUuid,
            String playerName,
            String permission,
            boolean value,
            long expiresAtMillis,
            String worldName) {
        UserProfile user = service.userOrCreate(playerUuid, playerName);
        service.setUserPermission(user, PermissionAssignment.of(permission, value, expiresAtMillis, worldName));
        return true;
    }

    public boolean unsetUserPermission(UUID playerUuid, String permission, String worldName) {
        Optional<UserProfile> user = service.data().user(playerUuid);
        if (user.isEmpty()) {
            return false;
        }
        // A null or blank world uses the world-less unset; any other world uses the world-specific
        // overload.
        if (worldName == null || worldName.isBlank()) {
            service.unsetUserPermission(user.orElseThrow(), permission);
        } else {
            service.unsetUserPermission(user.orElseThrow(), permission, worldName);
        }
        return true;
    }

    /**
     * The group must already exist; if it does not, false is returned before any user profile is
     * created.
     */
    public boolean addUserGroup(UUID playerUuid, String playerName, String groupName, long expiresAtMillis) {
        if (service.data().group(groupName).isEmpty()) {
            return false;
        }
        UserProfile user = service.userOrCreate(playerUuid, playerName);
        service.addUserGroup(user, new GroupMembership(groupName, expiresAtMillis));
        return true;
    }

    public boolean removeUserGroup(UUID playerUuid, String groupName) {
        Optional<UserProfile> user = service.data().user(playerUuid);
        if (user.isEmpty()) {
            return false;
        }
        service.removeUserGroup(user.orElseThrow(), groupName);
        return true;
    }

    public boolean setGroupPermission(String groupName,
            String permission,
            boolean value,
            long expiresAtMillis,
            String worldName) {
        Optional<GroupProfile> group = service.data().group(groupName);
        if (group.isEmpty()) {
            return false;
        }
        service.setGroupPermission(group.orElseThrow(),
                PermissionAssignment.of(permission, value, expiresAtMillis, worldName));
        return true;
    }

    public boolean unsetGroupPermission(String groupName, String permission, String worldName) {
        Optional<GroupProfile> group = service.data().group(groupName);
        if (group.isEmpty()) {
            return false;
        }
        if (worldName == null || worldName.isBlank()) {
            service.unsetGroupPermission(group.orElseThrow(), permission);
        } else {
            service.unsetGroupPermission(group.orElseThrow(), permission, worldName);
        }
        return true;
    }

    /**
     * && short-circuits, so the service is only asked once both groups exist, and its own answer
     * then decides the result.
     */
    public boolean addGroupParent(String groupName, String parentName) {
        Optional<GroupProfile> group = service.data().group(groupName);
        return group.isPresent()
                && service.data().group(parentName).isPresent()
                && service.addGroupParent(group.orElseThrow(), parentName);
    }

    /**
     * Only the child group is checked here; unlike addGroupParent, the parent need not exist.
     */
    public boolean removeGroupParent(String groupName, String parentName) {
        Optional<GroupProfile> group = service.data().group(groupName);
        if (group.isEmpty()) {
            return false;
        }
        service.removeGroupParent(group.orElseThrow(), parentName);
        return true;
    }

    public boolean userExists(UUID playerUuid) {
        return service.data().user(playerUuid).isPresent();
    }

    /**
     * Accepts a name or UUID text; how it is matched is left to service.resolveUser.
     */
    public Optional<UUID> userId(String nameOrUuid) {
        return service.resolveUser(nameOrUuid).map(UserProfile::uuid);
    }

    public Optional<String> userDisplayName(UUID playerUuid) {
        return service.data().user(playerUuid).map(UserProfile::displayName);
    }

    public boolean groupExists(String groupName) {
        return service.data().group(groupName).isPresent();
    }

    public Optional<Integer> groupWeight(String groupName) {
        return service.data().group(groupName).map(GroupProfile::weight);
    }

    /**
     * Returns the keys of the player's group map as an immutable snapshot.
     */
    public List<String> groups(UUID playerUuid) {
        return service.data().user(playerUuid)
                .map(user -> List.copyOf(user.groups().keySet()))
                .orElse(List.of());
    }

    public List<String> groupParents(String groupName) {
        return service.data().group(groupName)
                .map(group -> List.copyOf(group.parents()))
                .orElse(List.of());
    }

    public Map<String, PermissionAssignment> userPermissions(UUID playerUuid) {
        return service.data().user(playerUuid)
                .map(user -> Map.copyOf(user.permissions()))
                .orElse(Map.of());
    }

    public Map<String, PermissionAssignment> groupPermissions(String groupName) {
        return service.data().group(groupName)
                .map(group -> Map.copyOf(group.permissions()))
                .orElse(Map.of());
    }

    public Set<String> knownGroups() {
        return Set.copyOf(service.data().groups().keySet());
    }

    public String storageDescription() {
        return service.storageDescription();
    }

    public boolean storageHealthy() {
        return service.storageHealthy();
    }

    public String storageIssue() {
        return service.storageIssue();
    }
}
