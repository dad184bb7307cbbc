/*
 * Credits BLOCKLEDGER_ACTION progress to a case's creator when a BlockLedger case operation maps
 * to a quest target. Operations that BlockLedgerQuestCreditRules maps to no target, and cases
 * without a creator, are ignored.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.blockledger.BlockLedgerCaseEvent;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormQuestsBlockLedgerListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsBlockLedgerListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCase(BlockLedgerCaseEvent event) {
        Optional<String> target = BlockLedgerQuestCreditRules.caseTarget(event.operation());
        if (target.isEmpty()) {
            return;
        }
        UUID creatorId = event.ledgerCase().creatorId();
        if (creatorId == null) {
            return;
        }
        // orElseThrow cannot fail here, since the empty case already returned above.
        player(creatorId).ifPresent(player -> plugin.service()
            .credit(player, ObjectiveType.BLOCKLEDGER_ACTION, target.orElseThrow(), 1));
    }

    /**
     * Prefers the online player; otherwise asks a registered NpcsApi service for a fake player, so
     * an offline creator can still be credited when that service provides one.
     */
    private Optional<Player> player(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return Optional.of(online);
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? Optional.empty() : provider.getProvider().fakePlayer(playerId);
    }
}
