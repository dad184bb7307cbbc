/*
 * Exposes ban lookups, ticket listing, ban creation and revocation to other plugins by delegating
 * each call to the plugin's service.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class ThunderBansApi {
    private final ThunderBansPlugin plugin;

    ThunderBansApi(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    public Optional<BanRecord> activeBan(UUID playerId, String playerName) {
        return plugin.service().activeBan(playerId, playerName);
    }

    public List<BanRecord> bans() {
        return plugin.service().bans();
    }

    public List<TicketRecord> tickets() {
        return plugin.service().tickets();
    }

    public Optional<BanRecord> banById(String banId) {
        return plugin.service().banById(banId);
    }

    /**
     * Shorter overload that passes the scope as "local".
     */
    public BanRecord ban(UUID targetId, String targetName, UUID actorId, String actorName, String reason, long expiresAtMillis) {
        return ban(targetId, targetName, actorId, actorName, reason, expiresAtMillis, "local");
    }

    /**
     * Scope text goes through the lenient BanScope.from, so unknown text becomes LOCAL. A global
     * ban first calls plugin.requireGlobalBanAllowed before anything is created. Bans made here
     * are tagged with source "api", the STANDARD rating key and an empty evidence list.
     */
    public BanRecord ban(UUID targetId, String targetName, UUID actorId, String actorName, String reason, long expiresAtMillis, String scope) {
        BanScope banScope = BanScope.from(scope);
        if (banScope == BanScope.GLOBAL) {
            plugin.requireGlobalBanAllowed();
        }
        return plugin.service().ban(
                targetId,
                targetName,
                actorId,
                actorName,
                reason,
                expiresAtMillis,
                banScope,
                "api",
                BanRating.STANDARD.key(),
                List.of()
        );
    }

    public Optional<BanRecord> revoke(String banIdOrName) {
        return plugin.service().revoke(banIdOrName);
    }
}
