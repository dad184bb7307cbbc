/*
 * Sends the chat notices after a bounty is posted: a confirmation with a clickable view button to
 * the creator, a warning to the target if online, and, when the broadcast setting is on, an
 * announcement with a track button to other players. Broadcast recipients need contract permission
 * and must not be NPC fake players, as checked by the plugin service. Money is shown in major
 * units with two decimals.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class PlayerBountyMessages {
    private PlayerBountyMessages() {
    }

    /**
     * Meant for success results: a failure result carries a null target id and an empty contract
     * id.
     */
    static void sendPostedMessages(StormContractsPlugin plugin, Player creator, PlayerBountyPostResult result) {
        creator.sendMessage(Component.text(result.message() + " ", NamedTextColor.GREEN)
                .append(viewButton(result.contractId())));

        // Lookup by UUID finds only players on the server, so an offline target gets no message.
        Player target = Bukkit.getPlayer(result.targetId());
        if (target != null && target.isOnline() && !plugin.service().isNpcFakePlayer(target)) {
            target.sendMessage(Component.text("A " + result.mode().key() + " bounty was posted on you for "
                    + formatMoney(result.rewardMoneyMinor()) + " coins.", NamedTextColor.RED));
        }

        // The creator and target have already been told by this point; this setting only controls
        // the wider announcement.
        if (!plugin.settings().contracts().playerBounties().broadcast()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Skips the creator and target, who got their own messages, NPC fake players and
            // anyone without contract permission.
            if (online.getUniqueId().equals(creator.getUniqueId())
                    || online.getUniqueId().equals(result.targetId())
                    || plugin.service().isNpcFakePlayer(online)
                    || !plugin.service().hasPermission(online, "stormcontracts.contract")) {
                continue;
            }
            online.sendMessage(Component.text("New " + result.mode().key() + " bounty on " + result.targetName()
                    + " for " + formatMoney(result.rewardMoneyMinor()) + " coins. ", NamedTextColor.AQUA)
                    .append(trackButton(result.contractId())));
        }
    }

    private static Component viewButton(String contractId) {
        // Clicking makes the reader run "/contract info <id>" as themselves.
        return Component.text("[View contract]", NamedTextColor.GOLD, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/contract info " + contractId))
                .hoverEvent(HoverEvent.showText(Component.text("Open contract " + contractId, NamedTextColor.YELLOW)));
    }

    private static Component trackButton(String contractId) {
        return Component.text("[Track bounty]", NamedTextColor.GOLD, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/contract track " + contractId))
                .hoverEvent(HoverEvent.showText(Component.text("Track bounty " + contractId, NamedTextColor.YELLOW)));
    }

    private static String formatMoney(long minor) {
        // Divides by 100 and formats with Locale.ROOT so the separator is a dot: 1505 gives
        // "15.05" and 7 gives "0.07".
        return String.format(Locale.ROOT, "%.2f", minor / 100.0);
    }
}
