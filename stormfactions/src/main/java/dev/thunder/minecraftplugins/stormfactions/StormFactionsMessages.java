/*
 * Static builders for the plugin's chat output as Adventure components, using one colour scheme:
 * gold brand, aqua accent, gray muted text, and green, yellow and red for success, warning and
 * error. The status lines share prefixed(), which puts a bold marker before white message text.
 * action and suggest produce underlined clickable text with a gray hover hint.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

final class StormFactionsMessages {
    private static final NamedTextColor BRAND = NamedTextColor.GOLD;
    private static final NamedTextColor ACCENT = NamedTextColor.AQUA;
    private static final NamedTextColor MUTED = NamedTextColor.GRAY;
    private static final NamedTextColor GOOD = NamedTextColor.GREEN;
    private static final NamedTextColor BAD = NamedTextColor.RED;
    private static final NamedTextColor WARN = NamedTextColor.YELLOW;

    /**
     * The private constructor keeps the class to static use only.
     */
    private StormFactionsMessages() {
    }

    static Component header(String title) {
        return Component.text("StormFactions", BRAND, TextDecoration.BOLD)
                .append(Component.text(" / ", MUTED))
                .append(Component.text(title, ACCENT));
    }

    static Component line(String label, String value) {
        return Component.text(label + ": ", MUTED).append(Component.text(value, NamedTextColor.WHITE));
    }

    static Component line(String label, Component value) {
        return Component.text(label + ": ", MUTED).append(value);
    }

    /**
     * Chooses success or error styling from the flag; a failure with message "No bank." renders as
     * a bold red X followed by that text.
     */
    static Component result(StormFactionsResult result) {
        return result.success() ? success(result.message()) : error(result.message());
    }

    static Component success(String message) {
        return prefixed("OK", GOOD, message);
    }

    static Component warning(String message) {
        return prefixed("!", WARN, message);
    }

    static Component error(String message) {
        return prefixed("X", BAD, message);
    }

    static Component usage(String usage) {
        return prefixed("Usage", WARN, usage);
    }

    /**
     * runCommand executes the command as soon as it is clicked, while suggest below uses
     * suggestCommand, which only fills the chat box so the player can edit the arguments first.
     */
    static Component action(String label, String command, String hover) {
        return Component.text(label, ACCENT)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover, MUTED)));
    }

    static Component suggest(String label, String command, String hover) {
        return Component.text(label, ACCENT)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.suggestCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover, MUTED)));
    }

    /**
     * Emits one bracketed link per page from 1 to pages, separated by spaces, with the current
     * page gold and bold. For base "/f list", page 2 of 3 gives [1] [2] [3] with [2] highlighted,
     * and clicking [3] runs "/f list 3". A pages value of 0 or less yields an empty component.
     */
    static Component pageControls(String commandBase, int page, int pages) {
        TextComponent.Builder builder = Component.text();
        for (int index = 1; index <= pages; index++) {
            if (index > 1) {
                builder.append(Component.text(" "));
            }
            Component pageNumber = Component.text("[" + index + "]", index == page ? BRAND : ACCENT)
                    .clickEvent(ClickEvent.runCommand(commandBase + " " + index))
                    .hoverEvent(HoverEvent.showText(Component.text("Open page " + index, MUTED)));
            builder.append(index == page ? pageNumber.decorate(TextDecoration.BOLD) : pageNumber);
        }
        return builder.build();
    }

    /**
     * Land turns red only when capacity is positive and land exceeds it: 12/10 is red, but 12/0
     * stays white.
     */
    static Component factionSummary(Faction faction, int members, int land, int capacity, double power, int decimals) {
        return Component.text(faction.displayName(), BRAND)
                .append(Component.text(" [" + faction.tag() + "] ", MUTED))
                .append(Component.text("members ", MUTED))
                .append(Component.text(Integer.toString(members), NamedTextColor.WHITE))
                .append(Component.text(" | land ", MUTED))
                .append(Component.text(land + "/" + capacity,
                        capacity > 0 && land > capacity ? BAD : NamedTextColor.WHITE))
                .append(Component.text(" | power ", MUTED))
                .append(Component.text(formatPower(power, decimals), GOOD));
    }

    /**
     * Negative decimals are clamped to 0, and Locale.ROOT forces a dot separator whatever the
     * server locale; 7.456 with 2 decimals gives "7.46".
     */
    static String formatPower(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
    }

    private static Component prefixed(String marker, NamedTextColor colour, String message) {
        return Component.text(marker, colour, TextDecoration.BOLD)
                .append(Component.text(" ", MUTED))
                .append(Component.text(message, NamedTextColor.WHITE));
    }
}
