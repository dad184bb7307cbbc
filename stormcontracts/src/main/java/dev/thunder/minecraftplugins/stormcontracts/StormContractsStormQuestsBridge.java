/*
 * Turns contract events into quest credit in StormQuests, reaching that plugin only through
 * reflection. Each handler maps an event to a target string and amount and passes them to credit.
 * credit drops the call when the integration is off, the player id is null, the amount is not
 * positive, or StormQuests is not enabled. Players are taken from the online list first, then as a
 * fake player from the NPCs plugin when it is enabled. Reflection errors and errors thrown by
 * StormQuests are logged as warnings and not rethrown, so event handling continues.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import dev.thunder.minecraftplugins.stormcontracts.event.StormContractClaimEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPayoutEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPostEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractProgressEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractTrackEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormContractsStormQuestsBridge implements Listener {
    private final StormContractsPlugin plugin;

    public StormContractsStormQuestsBridge(StormContractsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPost(StormContractPostEvent event) {
        credit(event.contract().creatorId(), "post", 1.0D);
    }

    @EventHandler
    public void onTrack(StormContractTrackEvent event) {
        // Only tracking earns credit; untracking does not.
        if (event.tracked()) {
            credit(event.playerId(), "track", 1.0D);
        }
    }

    @EventHandler
    public void onProgress(StormContractProgressEvent event) {
        // Credits only the increase, e.g. progress from 3.0 to 5.5 credits 2.5; a drop gives 0 and
        // nothing is sent.
        double delta = Math.max(0.0D, event.newAmount() - event.previousAmount());
        if (delta > 0.0D) {
            credit(event.playerId(), "progress", delta);
        }
    }

    @EventHandler
    public void onClaim(StormContractClaimEvent event) {
        credit(event.claim().fulfillerId(), "claim", 1.0D);
    }

    @EventHandler
    public void onPayout(StormContractPayoutEvent event) {
        credit(event.claim().fulfillerId(), "payout", 1.0D);
    }

    private void credit(UUID playerId, String target, double amount) {
        if (!plugin.settings().integrations().stormQuests() || playerId == null || amount <= 0.0D) {
            return;
        }
        // Looked up on every call, so credit begins to flow once StormQuests is enabled, without
        // reregistering this listener.
        Plugin stormQuests = Bukkit.getPluginManager().getPlugin("StormQuests");
        if (stormQuests == null || !stormQuests.isEnabled()) {
            return;
        }
        player(playerId).ifPresent(player -> creditStormQuests(stormQuests, player, target, amount));
    }

    private Optional<Player> player(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return Optional.of(online);
        }
        // Offline players can only be credited through an NPCs fake player; without the NPCs
        // plugin they get nothing.
        if (!Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return Optional.empty();
        }
        try {
            // The API class is loaded by name, so no compile-time dependency on the NPCs plugin is
            // needed.
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.npcs.NpcsApi");
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
            if (provider == null) {
                return Optional.empty();
            }
            Method fakePlayer = apiClass.getMethod("fakePlayer", UUID.class);
            Object result = fakePlayer.invoke(provider.getProvider(), playerId);
            // Only an Optional that holds a Player is accepted; an empty Optional or any other
            // return value falls through to empty.
            if (result instanceof Optional<?> optional && optional.orElse(null) instanceof Player player) {
                return Optional.of(player);
            }
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.WARNING, "Unable to resolve NPCs fake player for StormContracts quest credit.", exception);
        }
        return Optional.empty();
    }

    private void creditStormQuests(Plugin stormQuests, Player player, String target, double amount) {
        try {
            // Calls the public no-argument service() on the StormQuests plugin instance.
            Method serviceMethod = stormQuests.getClass().getMethod("service");
            Object service = serviceMethod.invoke(stormQuests);
            Class<?> objectiveClass = Class.forName("dev.thunder.minecraftplugins.stormquests.ObjectiveType");
            // Every credit uses the STORMCONTRACTS_ACTION objective; the target string tells the
            // actions apart.
            Object objective = Enum.valueOf(objectiveClass.asSubclass(Enum.class), "STORMCONTRACTS_ACTION");
            // The signature must match exactly, including the primitive double parameter, or
            // getMethod throws NoSuchMethodException.
            Method credit = service.getClass().getMethod("credit", Player.class, objectiveClass, String.class, double.class);
            credit.invoke(service, player, objective, target, amount);
        } catch (InvocationTargetException exception) {
            // Logs the exception StormQuests threw, not the reflective wrapper, falling back to
            // the wrapper if it has no cause.
            Throwable cause = exception.getCause();
            plugin.getLogger().log(Level.WARNING, "StormQuests rejected StormContracts quest credit.", cause == null ? exception : cause);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            plugin.getLogger().log(Level.WARNING, "Unable to attach StormContracts to StormQuests API.", exception);
        }
    }
}
