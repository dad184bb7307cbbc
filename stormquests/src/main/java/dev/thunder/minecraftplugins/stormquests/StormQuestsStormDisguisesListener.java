/*
 * Credits disguise objectives when a disguise changes: each quest target on the event adds 1.0
 * progress of the disguise objective type for the affected player. The player is looked up first
 * among online players, then through a registered NPC service's fake player handle. If neither
 * finds one, the event is ignored.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormdisguises.event.StormDisguiseChangeEvent;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Bridges StormDisguises disguise changes into quest objective targets. */
public final class StormQuestsStormDisguisesListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsStormDisguisesListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDisguiseChange(StormDisguiseChangeEvent event) {
        player(event.playerId()).ifPresent(player -> {
            for (String target : event.questTargets()) {
                plugin.service().credit(player, ObjectiveType.STORMDISGUISES_ACTION, target, 1.0D);
            }
        });
    }

    /**
     * A real online player is always tried first, and no fallback is attempted when no NPC service
     * is registered.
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
