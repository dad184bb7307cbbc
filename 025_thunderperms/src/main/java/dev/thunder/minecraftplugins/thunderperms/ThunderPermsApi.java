/*
 * Lets other plugins query permission data without touching the live profiles. Each method looks
 * up a user by UUID or a group by name through the service's data store and maps what it finds.
 * When the lookup finds nothing, it returns an empty Optional, list or map. Collections handed out
 * are made with List.copyOf, Map.copyOf or Set.copyOf, so callers cannot add or remove entries in
 * the stored profiles. All state lives in the wrapped service, and none is kept here.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public final class ThunderPermsApi {

    private final PermissionService service;

    public ThunderPermsApi(PermissionService service) {
        this.service = service;
    }

    public boolean hasPermission(CommandSender sender, String permission) {
        return service.hasPermission(sender, permission);
    }

    public Optional<Boolean> resolve(UUID playerUuid, String permission) {
        return service.data().user(playerUuid).flatMap(user -> service.resolve(user, permission));
    }

    /**
     * Unlike the two-argument overload, this goes through resolveDetailed so the world name takes
     * part in resolution, then keeps only the boolean value.
     */
    public Optional<Boolean> resolve(UUID playerUuid, String permission, String worldName) {
        return service.data().user(playerUuid)
                .flatMap(user -> service.resolveDetailed(user, permission, worldName).map(ResolutionResult::value));
    }

    public Optional<ResolutionResult> resolveDetailed(UUID playerUuid, String permission, String worldName) {
        return service.data().user(playerUuid)
                .flatMap(user -> service.resolveDetailed(user, permission, worldName));
    }

    public boolean userExists(UUID playerUuid) {
        return service.data().user(playerUuid).isPresent();
    }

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
     * Order follows the key order of the user's group map, which is insertion order in
     * UserProfile. An unknown UUID gives an empty list rather than an error.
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
}
