/*
 * Turns accolade events into quest credit for the online actor: each accolade kind maps to its own
 * objective type, the target is the kind's lowercase name such as "hot_streak", and the amount is
 * the number of subjects, at least 1. Offline actors are skipped.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.accolades.AccoladeEvent;
import dev.thunder.minecraftplugins.accolades.AccoladeKind;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class StormQuestsAccoladesListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsAccoladesListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAccolade(AccoladeEvent event) {
        Player actor = Bukkit.getPlayer(event.actorId());
        if (actor == null) {
            return;
        }
        ObjectiveType type = objectiveType(event.kind());
        plugin.service().credit(actor, type, event.kind().name().toLowerCase(Locale.ROOT), Math.max(1, event.subjects().size()));
    }

    private ObjectiveType objectiveType(AccoladeKind kind) {
        // There is no default branch, so every AccoladeKind constant must be mapped here for the
        // switch to compile.
        return switch (kind) {
            case PROTECTION -> ObjectiveType.ACCOLADES_PROTECTION;
            case SAVE -> ObjectiveType.ACCOLADES_SAVE;
            case SHARPSHOOTER -> ObjectiveType.ACCOLADES_SHARPSHOOTER;
            case SHUTDOWN -> ObjectiveType.ACCOLADES_SHUTDOWN;
            case HOT_STREAK -> ObjectiveType.ACCOLADES_HOT_STREAK;
            case AVENGER -> ObjectiveType.ACCOLADES_AVENGER;
        };
    }
}
