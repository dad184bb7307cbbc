/*
 * Turns faction events into faction objective progress, each keyed by a fixed target word. Create
 * credits the leader, claim credits the acting player, join credits the new member, bank credits
 * the actor under "bank-" plus the action, and power changes credit the player. Only online
 * players are credited; a null or offline player id drops the event.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.stormfactions.StormFactionBankEvent;
import dev.thunder.minecraftplugins.stormfactions.StormFactionClaimEvent;
import dev.thunder.minecraftplugins.stormfactions.StormFactionCreateEvent;
import dev.thunder.minecraftplugins.stormfactions.StormFactionMemberJoinEvent;
import dev.thunder.minecraftplugins.stormfactions.StormFactionPowerChangeEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Advances faction quest objectives when StormFactions events fire. */
public final class StormQuestsStormFactionsListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsStormFactionsListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onFactionCreate(StormFactionCreateEvent event) {
        credit(event.faction().leaderId(), "create", 1.0D);
    }

    @EventHandler
    public void onFactionClaim(StormFactionClaimEvent event) {
        credit(event.claim().actorId(), "claim", 1.0D);
    }

    @EventHandler
    public void onFactionJoin(StormFactionMemberJoinEvent event) {
        credit(event.member().uuid(), "join", 1.0D);
    }

    @EventHandler
    public void onFactionBank(StormFactionBankEvent event) {
        // Bank credit is never less than 1: an amount of 0 minor units still counts as 1, while
        // 250 counts as 250.
        credit(event.actorId(), "bank-" + event.action(), Math.max(1.0D, event.amountMinor()));
    }

    @EventHandler
    public void onFactionPowerChange(StormFactionPowerChangeEvent event) {
        // Only gains count, credited as the difference: power rising from 3 to 5 credits 2, while
        // a drop earns nothing.
        if (event.newPower() > event.oldPower()) {
            credit(event.playerId(), "power", event.newPower() - event.oldPower());
        }
    }

    private void credit(UUID playerId, String target, double amount) {
        if (playerId == null) {
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            plugin.service().credit(player, ObjectiveType.STORMFACTIONS_ACTION, target, amount);
        }
    }
}
