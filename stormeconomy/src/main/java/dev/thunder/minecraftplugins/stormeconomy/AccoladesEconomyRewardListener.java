/*
 * Pays economy rewards for accolade events. Each event's kind is mapped to a configured amount in
 * minor units, and a positive amount is paid to the event's actor through the plugin's service.
 * The payment also carries a reward key built from the kind and the configured cooldown.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.accolades.AccoladeEvent;
import dev.thunder.minecraftplugins.accolades.AccoladeKind;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class AccoladesEconomyRewardListener implements Listener {
    private final StormEconomyPlugin plugin;

    public AccoladesEconomyRewardListener(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Handles every accolade kind. Settings are read on each event, so a
     * reload's amounts and toggle apply without registering the listener again.
     */
    @EventHandler
    public void onAccolade(AccoladeEvent event) {
        StormEconomySettings.AccoladesRewards rewards = plugin.settings().rewards().accolades();
        if (!rewards.enabled()) {
            return;
        }

        long amount = amountFor(rewards, event.kind());
        // Zero or negative amounts switch off the reward for that one kind, so no service call is
        // made.
        if (amount <= 0L) {
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(event.actorId());
        // A null or blank actor name falls back to the server's offline-player name. That name can
        // itself be null, which the call below turns into an empty string.
        String name = event.actorName() == null || event.actorName().isBlank() ? player.getName() : event.actorName();
        // The reward key is the kind's constant name, lowercased with underscores turned to
        // hyphens; for example, HOT_STREAK gives "accolades-hot-streak".
        plugin.service().reward(
                event.actorId(),
                name == null ? "" : name,
                "accolades-" + event.kind().name().toLowerCase(Locale.ROOT).replace('_', '-'),
                amount,
                rewards.cooldownMillis());
    }

    private long amountFor(StormEconomySettings.AccoladesRewards rewards, AccoladeKind kind) {
        // The switch expression has no default branch, so it must list every AccoladeKind
        // constant, and a new kind needs a case here.
        return switch (kind) {
            case SHARPSHOOTER -> rewards.sharpshooterAmountMinor();
            case PROTECTION -> rewards.protectionAmountMinor();
            case SAVE -> rewards.saveAmountMinor();
            case SHUTDOWN -> rewards.shutdownAmountMinor();
            case HOT_STREAK -> rewards.hotStreakAmountMinor();
            case AVENGER -> rewards.avengerAmountMinor();
        };
    }
}
