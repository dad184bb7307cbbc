/*
 * Answers permission and group questions about a player by using the ThunderPerms service when the
 * server has one registered, and otherwise falling back to Bukkit or a fixed "staff" group. Each
 * query looks the service up again through api(), so nothing is cached between calls.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ThunderPermsBridge {
    private final ThunderBansPlugin plugin;

    ThunderPermsBridge(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    boolean available() {
        return api().isPresent();
    }

    /**
     * A null or nil UUID gives false without any lookup. A resolve() result that is present
     * decides the answer. An empty result drops to Bukkit's permission check, so a player who is
     * offline and unresolved gets false.
     */
    boolean has(UUID playerId, String permission) {
        if (playerId == null || isZero(playerId)) {
            return false;
        }
        Optional<ThunderPermsApi> api = api();
        if (api.isPresent()) {
            var resolved = api.orElseThrow().resolve(playerId, permission);
            if (resolved.isPresent()) {
                return resolved.orElseThrow();
            }
        }
        Player player = Bukkit.getPlayer(playerId);
        return player != null && player.hasPermission(permission);
    }

    List<String> groups(UUID playerId) {
        if (playerId == null || isZero(playerId)) {
            return List.of();
        }
        return api().map(value -> value.groups(playerId)).orElse(List.of());
    }

    /**
     * Picks the group with the highest weight, counting a missing weight as 0. For example, groups
     * mod (weight 10) and admin (weight 50) give admin. No groups gives "staff".
     */
    String primaryGroup(UUID playerId) {
        Optional<ThunderPermsApi> api = api();
        if (api.isEmpty()) {
            return "staff";
        }
        return groups(playerId).stream()
                .max(Comparator.comparingInt(group -> api.orElseThrow().groupWeight(group).orElse(0)))
                .orElse("staff");
    }

    private Optional<ThunderPermsApi> api() {
        // Catching NoClassDefFoundError lets this run when the ThunderPermsApi class cannot be
        // loaded, so every caller takes its fallback.
        try {
            return Optional.ofNullable(plugin.getServer().getServicesManager().load(ThunderPermsApi.class));
        } catch (NoClassDefFoundError ignored) {
            return Optional.empty();
        }
    }

    private static boolean isZero(UUID uuid) {
        return uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L;
    }
}
