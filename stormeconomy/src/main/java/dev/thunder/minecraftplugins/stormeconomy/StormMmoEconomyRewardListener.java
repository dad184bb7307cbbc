/*
 * Pays economy rewards for StormMMO level-ups and XP gains. Each handler first reads the current
 * reward settings from the plugin and returns early if that reward kind is disabled. Otherwise it
 * computes an amount and passes it to the plugin's service together with the player's UUID and
 * name, a reward key and a cooldown.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.stormmmo.StormMmoLevelUpEvent;
import dev.thunder.minecraftplugins.stormmmo.StormMmoXpGainEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class StormMmoEconomyRewardListener implements Listener {

    private final StormEconomyPlugin plugin;

    public StormMmoEconomyRewardListener(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLevelUp(StormMmoLevelUpEvent event) {
        // Settings are read again on every event, so the handler always uses whatever the plugin's
        // settings currently return.
        StormEconomySettings.StormMmoRewards rewards = plugin.settings().rewards().stormMmo();
        if (!rewards.enabled() || !rewards.levelUpEnabled()) {
            return;
        }
        // A jump from level 4 to 7 pays for 3 levels. An event whose new level is not above the
        // old one still pays for 1 level.
        int levelsGained = Math.max(1, event.newLevel() - event.oldLevel());
        long amount;
        try {
            // multiplyExact throws instead of wrapping. An oversized per-level amount therefore
            // skips the reward rather than paying a wrapped-around negative value.
            amount = Math.multiplyExact(rewards.levelUpAmountPerLevelMinor(), levelsGained);
        } catch (ArithmeticException exception) {
            plugin.getLogger().warning("Skipping StormMMO level reward because the configured amount is too large.");
            return;
        }
        plugin.service().reward(
                event.player().getUniqueId(),
                event.player().getName(),
                "stormmmo-level-" + event.skill().key(),
                amount,
                rewards.levelUpCooldownMillis());
    }

    @EventHandler
    public void onXpGain(StormMmoXpGainEvent event) {
        StormEconomySettings.StormMmoRewards rewards = plugin.settings().rewards().stormMmo();
        // Non-positive XP amounts are ignored, so only real gains can produce a reward.
        if (!rewards.enabled() || !rewards.xpGainEnabled() || event.amount() <= 0.0D) {
            return;
        }
        // With 50 per 100 XP and a 30 XP gain, round(50 × 30 / 100) = 15. A negative configured
        // rate clamps to 0.
        long amount = Math.max(0L, Math.round(rewards.xpGainAmountPer100XpMinor() * event.amount() / 100.0D));
        plugin.service().reward(
                event.player().getUniqueId(),
                event.player().getName(),
                "stormmmo-xp-" + event.skill().key(),
                amount,
                rewards.xpGainCooldownMillis());
    }
}
