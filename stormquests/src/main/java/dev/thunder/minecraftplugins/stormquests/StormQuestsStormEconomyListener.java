/*
 * Translates economy transactions and rewards into quest progress. StormEconomyQuestCreditRules
 * decides whether an event earns credit and for which player, target and amount. When it does,
 * credit resolves the player, online first and then through the NPC service's fake player handle,
 * and passes the amount to the quest service under the economy objective type.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyRewardEvent;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyTransactionEvent;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Converts StormEconomy events into quest progress signals. */
public final class StormQuestsStormEconomyListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsStormEconomyListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onTransaction(StormEconomyTransactionEvent event) {
        // An empty result from the rules means the transaction earns nothing, and no player lookup
        // happens.
        StormEconomyQuestCreditRules.transactionCredit(event.transaction()).ifPresent(this::credit);
    }

    @EventHandler
    public void onReward(StormEconomyRewardEvent event) {
        StormEconomyQuestCreditRules.rewardCredit(event.playerId(), event.rewardKey(), event.amountMinor(), event.transaction())
                .ifPresent(this::credit);
    }

    private void credit(StormEconomyQuestCreditRules.Credit credit) {
        player(credit.playerId()).ifPresent(player ->
                plugin.service().credit(player, ObjectiveType.STORMECONOMY_ACTION, credit.target(), credit.amount()));
    }

    /**
     * Returns empty when the player is offline and no NPC service is registered, so the credit is
     * dropped.
     */
    private Optional<Player> player(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return Optional.of(online);
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? Optional.empty() : provider.getProvider().fakePlayerHandle(playerId);
    }
}
