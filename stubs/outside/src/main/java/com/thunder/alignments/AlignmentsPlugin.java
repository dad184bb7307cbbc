// Stand-in of Alignments, another project's plug-in.
package com.thunder.alignments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the AlignmentsApi service and keeps every recorded action, in order.
 */
public final class AlignmentsPlugin extends JavaPlugin implements AlignmentsApi
{
    public record RecordedAction(UUID playerId, String playerName, AlignmentAction action, UUID targetId, String targetName,
                                 String worldName, String detail, boolean useCooldown)
    {
    }

    private final List<RecordedAction> recorded = new ArrayList<>();

    @Override
    public void onEnable()
    {
        getServer().getServicesManager().register(AlignmentsApi.class, this, this, ServicePriority.Normal);
    }

    @Override
    public boolean recordAction(UUID playerId, String playerName, AlignmentAction action, UUID targetId, String targetName,
                                String worldName, String detail, boolean useCooldown)
    {
        recorded.add(new RecordedAction(playerId, playerName, action, targetId, targetName, worldName, detail, useCooldown));
        getServer().getPluginManager().callEvent(new AlignmentChangeEvent(new AlignmentProfile(playerId, playerName), action));
        getLogger().info(playerName + " " + action + " " + targetName + ": " + detail);
        return true;
    }

    public List<RecordedAction> recorded()
    {
        return recorded;
    }
}
