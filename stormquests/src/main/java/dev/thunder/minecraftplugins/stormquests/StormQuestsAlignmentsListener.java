/*
 * Credits one ALIGNMENT_ACTION step, targeted by the action's key, to the player whose alignment
 * changed, but only while that player is online.
 */
package dev.thunder.minecraftplugins.stormquests;

import com.thunder.alignments.AlignmentChangeEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class StormQuestsAlignmentsListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsAlignmentsListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAlignmentChange(AlignmentChangeEvent event) {
        Player player = Bukkit.getPlayer(event.profile().playerUuid());
        if (player != null) {
            plugin.service().credit(player, ObjectiveType.ALIGNMENT_ACTION, event.action().key(), 1);
        }
    }
}
