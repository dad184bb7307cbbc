package dev.thunder.minecraftplugins.stormeconomy;

import com.thunder.alignments.AlignmentChangeEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Pays the milestone reward when a player's alignment changes. The plugin registers it only when
 * Alignments and rewards.alignments are enabled.
 */
public final class AlignmentsEconomyRewardListener implements Listener {
    private final StormEconomyPlugin plugin;

    public AlignmentsEconomyRewardListener(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAlignmentChange(AlignmentChangeEvent event) {
        StormEconomySettings.RewardSettings rewards = plugin.settings().rewards();
        UUID playerId = event.profile().playerUuid();
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        plugin.service().reward(playerId, name == null ? "" : name, "alignments-milestone",
                rewards.alignmentsMilestoneAmountMinor(), rewards.alignmentsMilestoneCooldownMillis());
    }
}
