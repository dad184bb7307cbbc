/*
 * Credits COMMANDFOUNDRY_ACTION progress for homes, kit claims and teleports, one step per target.
 * Kit claims, and teleports with a reason, credit twice, once with a general target and once with
 * a specific one built through normalizeId, so objectives can count either. Players are resolved
 * as in the BlockLedger listener: online first, then a fake player from NpcsApi.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryHomeEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryKitClaimEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryTeleportEvent;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormQuestsCommandFoundryListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsCommandFoundryListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHome(CommandFoundryHomeEvent event) {
        // These action switches have no default, so a new action constant must be given a target
        // here.
        String target = switch (event.action()) {
            case SET -> "home-set";
            case DELETE -> "home-delete";
        };
        credit(event.home().ownerId(), target);
    }

    @EventHandler
    public void onKitClaim(CommandFoundryKitClaimEvent event) {
        credit(event.playerId(), "kit-claim");
        // A kit named "Starter Kit" gives "kit-starter-kit".
        credit(event.playerId(), "kit-" + QuestValidation.normalizeId(event.kit().name()));
    }

    @EventHandler
    public void onTeleport(CommandFoundryTeleportEvent event) {
        String target = switch (event.action()) {
            case REQUEST -> "teleport-request";
            case COMPLETE -> "teleport-complete";
            case CANCEL -> "teleport-cancel";
        };
        credit(event.playerId(), target);
        // A reason "Spawn" adds "teleport-spawn"; a null or blank reason adds nothing beyond the
        // general target.
        if (event.reason() != null && !event.reason().isBlank()) {
            credit(event.playerId(), "teleport-" + QuestValidation.normalizeId(event.reason()));
        }
    }

    private void credit(UUID playerId, String target) {
        // Events without a player id give no credit.
        if (playerId == null) {
            return;
        }
        player(playerId).ifPresent(player -> plugin.service()
            .credit(player, ObjectiveType.COMMANDFOUNDRY_ACTION, target, 1));
    }

    private Optional<Player> player(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return Optional.of(online);
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? Optional.empty() : provider.getProvider().fakePlayer(playerId);
    }
}
