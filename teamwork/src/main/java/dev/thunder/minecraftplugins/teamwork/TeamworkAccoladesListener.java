/*
 * Listens at MONITOR priority for accolade events. When the accolades integration is enabled, it
 * turns protection, save and avenger accolades into teamwork activities, recorded for the actor
 * with the event's other subjects as teammates. Every other kind maps to null and is dropped.
 */
package dev.thunder.minecraftplugins.teamwork;

import dev.thunder.minecraftplugins.accolades.AccoladeEvent;
import dev.thunder.minecraftplugins.accolades.AccoladeKind;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Converts self-excluded accolades events into named external teamwork activities. */
public final class TeamworkAccoladesListener implements Listener {
    private final TeamworkPlugin plugin;

    public TeamworkAccoladesListener(TeamworkPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAccolade(AccoladeEvent event) {
        if (!plugin.settings().accoladesIntegrationEnabled()) return;
        TeamworkActivity activity = activityFor(event.kind());
        if (activity == null) return;
        // The actor is filtered out so they are never listed as their own teammate; the list may
        // end up empty and is still passed on.
        List<UUID> teammates = event.subjects().stream()
                .map(subject -> subject.id())
                .filter(subjectId -> !event.actorId().equals(subjectId))
                .toList();
        plugin.recordExternalActivity(event.actorId(), teammates, activity);
    }
    /**
     * The switch lists each kind with no default, so a new AccoladeKind constant needs a case here
     * before the code compiles.
     */
    private TeamworkActivity activityFor(AccoladeKind kind) {
        return switch (kind) {
            case PROTECTION -> TeamworkActivity.ACCOLADES_PROTECTION;
            case SAVE -> TeamworkActivity.ACCOLADES_SAVE;
            case AVENGER -> TeamworkActivity.ACCOLADES_AVENGER;
            case SHARPSHOOTER, SHUTDOWN, HOT_STREAK -> null;
        };
    }
}
