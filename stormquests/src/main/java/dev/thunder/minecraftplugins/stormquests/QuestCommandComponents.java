/*
 * Builds clickable chat lines for the quest and shop commands. Each public method formats text
 * through MessageFormatter and joins buttons built by action, which runs a command when clicked,
 * or by suggest, which only fills the chat box. Every button carries hover text. Quest list and
 * chain lines add a status badge, and list lines also add a primary button chosen from
 * availability. A null availability gives no badge and an Accept button.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

final class QuestCommandComponents {
    private QuestCommandComponents() {
    }

    static Component questListLine(QuestDefinition quest) {
        // With no availability the line has no status badge and offers Accept.
        return questListLine(quest, null);
    }

    static Component questListLine(QuestDefinition quest, QuestAvailability availability) {
        // Example: quest "herbs" named "Herb Run" with two objectives reads "herbs - Herb Run (2
        // objective(s))", then the badge, Info, Rewards and the primary button, each separated by
        // a single space.
        return MessageFormatter.component("&f" + quest.id() + " &8- &d" + quest.displayName() + " &7(" + quest.objectives().size() + " objective(s)) ")
                .append(status(availability))
                .append(Component.text(" "))
                .append(action("&b[Info]", "/quest info " + quest.id(), "Show details for " + quest.displayName()))
                .append(Component.text(" "))
                .append(action("&6[Rewards]", "/quest rewards " + quest.id(), "Preview rewards for " + quest.displayName()))
                .append(Component.text(" "))
                .append(primaryQuestAction(quest, availability));
    }

    static Component questInfoActions(String questId) {
        return MessageFormatter.component("&7Actions: ")
                .append(action("&a[Accept]", "/quest accept " + questId, "Accept this quest"))
                .append(Component.text(" "))
                .append(action("&e[Track]", "/quest track " + questId, "Track this quest"))
                .append(Component.text(" "))
                .append(action("&d[Board]", "/questboard", "Open the quest board"));
    }

    static Component questProgressActions(String questId) {
        return MessageFormatter.component("&7Actions: ")
                .append(action("&e[Track]", "/quest track " + questId, "Track this quest"))
                .append(Component.text(" "))
                .append(action("&a[Complete]", "/quest complete " + questId, "Complete this quest if every objective is ready"))
                .append(Component.text(" "))
                .append(action("&c[Abandon]", "/quest abandon " + questId, "Abandon this quest"));
    }

    static Component questRewardActions(String questId) {
        return MessageFormatter.component("&7Actions: ")
                .append(action("&b[Info]", "/quest info " + questId, "Show full quest details"))
                .append(Component.text(" "))
                .append(action("&e[Track]", "/quest track " + questId, "Track this quest"))
                .append(Component.text(" "))
                .append(action("&a[Complete]", "/quest complete " + questId, "Complete this quest if every objective is ready"));
    }

    /**
     * Like a list line, but the caller's label comes first, the id sits in parentheses after the
     * name, and there is no primary button.
     */
    static Component questChainLine(String label, QuestDefinition quest, QuestAvailability availability) {
        return MessageFormatter.component(label + " &f" + quest.displayName() + " &8(" + quest.id() + ") ")
                .append(status(availability))
                .append(Component.text(" "))
                .append(action("&b[Info]", "/quest info " + quest.id(), "Show details for " + quest.displayName()))
                .append(Component.text(" "))
                .append(action("&6[Rewards]", "/quest rewards " + quest.id(), "Preview rewards for " + quest.displayName()));
    }

    static Component questShopLine(ShopReward reward) {
        return MessageFormatter.component("&f" + reward.id() + " &8- &d" + reward.displayName() + " &7(" + reward.pointCost() + " point(s)) ")
                .append(action("&a[Buy]", "/questshop buy " + reward.id(), "Buy " + reward.displayName()));
    }

    static Component questBoardHint() {
        return MessageFormatter.component("&7Use ")
                .append(action("&f[Quest Board]", "/questboard", "Open the quest board"))
                .append(MessageFormatter.component(" &7or click quest actions above."));
    }

    static Component shopHint() {
        // Uses suggest because the command still needs a reward id; a click puts "/questshop buy "
        // in the chat box for the player to finish.
        return MessageFormatter.component("&7Click ")
                .append(suggest("&a[Buy]", "/questshop buy ", "Type /questshop buy <reward>"))
                .append(MessageFormatter.component(" &7beside a reward, or run &f/questshop buy <reward>&7."));
    }

    /**
     * runCommand makes the client send the command as the player when the text is clicked.
     */
    private static Component action(String text, String command, String hover) {
        return MessageFormatter.component(text)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    private static Component status(QuestAvailability availability) {
        if (availability == null) {
            return Component.empty();
        }
        // Example: a COOLDOWN availability with reason "Wait 5m" shows the colored Cooldown badge
        // and hovers "cooldown: Wait 5m"; with a blank reason the hover is just "cooldown".
        String reason = availability.reason().isBlank() ? "" : ": " + availability.reason();
        return MessageFormatter.component("&8[" + availability.status().coloredLabel() + "&8]")
                .hoverEvent(HoverEvent.showText(Component.text(availability.status().name().toLowerCase(Locale.ROOT) + reason)));
    }

    private static Component primaryQuestAction(QuestDefinition quest, QuestAvailability availability) {
        // Accept also covers a missing availability, and ACTIVE gets Progress. Cooldown, locked
        // and completed all get Why?, which opens the info page and hovers the reason, or a
        // generic hint when the reason is blank.
        if (availability == null || availability.acceptable()) {
            return action("&a[Accept]", "/quest accept " + quest.id(), "Accept " + quest.displayName());
        }
        if (availability.status() == QuestAvailabilityStatus.ACTIVE) {
            return action("&e[Progress]", "/quest progress " + quest.id(), "Show active quest progress");
        }
        return action("&7[Why?]", "/quest info " + quest.id(), availability.reason().isBlank() ? "Show quest requirements" : availability.reason());
    }

    private static Component suggest(String text, String command, String hover) {
        return MessageFormatter.component(text)
                .clickEvent(ClickEvent.suggestCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover)));
    }
}
