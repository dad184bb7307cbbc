/*
 * Pays the Teamwork cooperation reward through the economy service: the acting player first, then,
 * if enabled, each trusted teammate, all with the same amount, key and cooldown. Settings are read
 * on every event rather than kept in the listener.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.teamwork.TeamworkCooperationEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Pays the cooperation reward for Teamwork cooperation events. The plugin registers it only when
 * Teamwork and its reward section are enabled.
 */
public final class TeamworkEconomyRewardListener implements Listener {
    private static final String REWARD_KEY = "teamwork-cooperation";

    private final StormEconomyPlugin plugin;

    public TeamworkEconomyRewardListener(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCooperation(TeamworkCooperationEvent event) {
        StormEconomySettings.TeamworkRewards rewards = plugin.settings().rewards().teamwork();
        // A disabled section or a zero or negative amount skips the whole event, teammates
        // included.
        if (!rewards.enabled() || rewards.cooperationAmountMinor() <= 0L) {
            return;
        }
        Player player = event.player();
        plugin.service().reward(player.getUniqueId(), player.getName(), REWARD_KEY, rewards.cooperationAmountMinor(), rewards.cooldownMillis());
        if (!rewards.rewardTeammates()) {
            return;
        }
        for (UUID teammateId : event.trustedTeammateIds()) {
            // Teammates may be offline, so the name comes from the offline player and null becomes
            // "".
            String name = Bukkit.getOfflinePlayer(teammateId).getName();
            plugin.service().reward(teammateId, name == null ? "" : name, REWARD_KEY, rewards.cooperationAmountMinor(), rewards.cooldownMillis());
        }
    }
}
