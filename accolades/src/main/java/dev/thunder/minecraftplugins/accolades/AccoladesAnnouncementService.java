/*
 * Turns accolade announcements into visible effects. A batch from announceAll, or a single
 * announcement from announceExternal, is filtered by per-kind settings and checked against the
 * shared cooldown manager before it is published. Publishing fires a Bukkit event when enabled,
 * sends a chat message, runs reward commands and a reward message for the actor under a separate
 * reward cooldown, and records history, optionally followed by an asynchronous save. Settings are
 * passed into each call rather than held, while the history service can be replaced at runtime.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/** Applies announcement policy, emits the API event, delivers messages, runs rewards, and stores history. */
public final class AccoladesAnnouncementService {
    /**
     * Parses '&' color codes in configured reward messages; announcement chat messages are instead
     * plain text in one color per kind.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final JavaPlugin plugin;
    private final CooldownManager cooldownManager;
    private final RewardCooldownManager rewardCooldownManager;
    /**
     * Not final, so the setter can swap in a new history service; each publish uses whichever one
     * is set at that moment.
     */
    private AccoladesHistoryService historyService;

    public AccoladesAnnouncementService(JavaPlugin plugin, CooldownManager cooldownManager,
                                        RewardCooldownManager rewardCooldownManager, AccoladesHistoryService historyService) {
        this.plugin = plugin;
        this.cooldownManager = cooldownManager;
        this.rewardCooldownManager = rewardCooldownManager;
        this.historyService = historyService;
    }

    public void setHistoryService(AccoladesHistoryService historyService) { this.historyService = historyService; }

    /**
     * Attempts to publish a batch of recognitions.
     *
     * <p>Cooldown is checked for each enabled recognition in turn; if any is denied, nothing in the batch is
     * published. Otherwise each enabled recognition is published.</p>
     */
    public boolean announceAll(List<AccoladeAnnouncement> announcements, AccoladesSettings settings) {
        // Kinds disabled in settings are dropped first, so they neither consume cooldown nor block
        // the rest of the batch.
        List<AccoladeAnnouncement> enabledAnnouncements = announcements.stream()
                .filter(announcement -> shouldAnnounce(announcement, settings)).toList();
        // An empty filtered batch returns false without touching any cooldown.
        if (enabledAnnouncements.isEmpty() || !cooldownAllows(enabledAnnouncements, settings)) return false;

        enabledAnnouncements.forEach(announcement -> announceWithoutCooldown(announcement, settings));
        return true;
    }

    /** Publishes one external recognition using caller-defined cooldown subjects. */
    public boolean announceExternal(AccoladeAnnouncement announcement, Collection<UUID> cooldownSubjects, AccoladesSettings settings) {
        // Unlike announceAll, this path also checks the global enabled flag, and the cooldown
        // subjects come from the caller instead of the actor and subject ids.
        if (!settings.enabled() || !shouldAnnounce(announcement, settings)) return false;
        if (settings.cooldownEnabled() && !cooldownManager.tryAcquire(
                announcement.kind(), cooldownSubjects, settings.cooldownMillis())) return false;
        announceWithoutCooldown(announcement, settings);
        return true;
    }

    private boolean shouldAnnounce(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        return settings.shouldAnnounce(announcement.kind());
    }

    /**
     * Settings choose the cooldown subjects for each announcement: the actor, the subjects, or
     * both. Acquisition goes in batch order and stops at the first denial.
     */
    private boolean cooldownAllows(List<AccoladeAnnouncement> announcements, AccoladesSettings settings) {
        if (!settings.cooldownEnabled()) return true;
        for (AccoladeAnnouncement announcement : announcements) {
            List<UUID> subjectsForKind = new ArrayList<>();
            if (settings.cooldownProtector()) subjectsForKind.add(announcement.actorId());
            if (settings.cooldownVictim()) subjectsForKind.addAll(announcement.subjectIds());
            if (!cooldownManager.tryAcquire(announcement.kind(), subjectsForKind, settings.cooldownMillis())) return false;
        }
        return true;
    }

    private void announceWithoutCooldown(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        // Listeners see the event before messages, rewards and history run, and history is saved
        // only when record reports that it stored the announcement.
        if (settings.emitBukkitEvents())
            plugin.getServer().getPluginManager().callEvent(new AccoladeEvent(announcement));
        deliver(announcement, settings);
        applyReward(announcement, settings);
        boolean recorded = historyService.record(announcement, settings);
        if (recorded && settings.historySaveAfterAnnouncement()) historyService.saveIfDirtyAsync(plugin);
    }

    private void deliver(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        // The formatted template becomes one text component with a single per-kind color, so any
        // '&' codes in it are shown literally rather than parsed.
        Component message = Component.text(formatMessage(announcement, settings), colorFor(announcement, settings));
        if (settings.deliveryMode() == AccoladesSettings.DeliveryMode.GLOBAL) {
            Bukkit.getOnlinePlayers().stream()
                    .filter(player -> isEligibleMessageRecipient(player, settings))
                    .forEach(player -> player.sendMessage(message));
        } else {
            // The linked set messages each player at most once, actor first, even when the actor
            // is also a subject; ids with no online player return null and are skipped.
            LinkedHashSet<UUID> recipientIds = new LinkedHashSet<>();
            recipientIds.add(announcement.actorId());
            recipientIds.addAll(announcement.subjectIds());
            for (UUID recipientId : recipientIds) {
                Player recipient = Bukkit.getPlayer(recipientId);
                if (recipient != null && isEligibleMessageRecipient(recipient, settings)) recipient.sendMessage(message);
            }
        }
        // The console gets the message whatever the delivery mode.
        if (settings.sendToConsole()) Bukkit.getConsoleSender().sendMessage(message);
    }

    private void applyReward(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        AccoladesSettings.RewardActionSettings reward = settings.reward(announcement.kind());
        if (!reward.enabled()) return;
        Player actor = Bukkit.getPlayer(announcement.actorId());
        // An offline actor gets nothing and uses up no reward cooldown, because the cooldown is
        // acquired only after this check.
        if (actor == null || !actor.isOnline()) return;
        if (!rewardCooldownManager.tryAcquire(
                actor.getUniqueId(), announcement.kind(), reward.cooldownMillis())) return;

        Map<String, String> placeholders = rewardPlaceholders(announcement, actor);
        // Console commands run before player commands, and the optional message is sent last.
        runRewardCommands(actor, reward.consoleCommands(), placeholders, settings, true);
        runRewardCommands(actor, reward.playerCommands(), placeholders, settings, false);
        if (!reward.message().isBlank())
            actor.sendMessage(LEGACY.deserialize(applyPlaceholders(reward.message(), placeholders)));
    }

    private void runRewardCommands(Player actor, List<String> commands, Map<String, String> placeholders,
                                   AccoladesSettings settings, boolean console) {
        for (String configuredCommand : commands) {
            // Placeholders are filled before the slash is stripped and before the block check, so
            // a substituted value can still match a blocked prefix.
            String command = stripLeadingSlash(applyPlaceholders(configuredCommand, placeholders));
            if (command.isBlank()) continue;
            if (isBlockedRewardCommand(command, settings)) {
                // Only the first word is logged, which keeps the arguments out of the log.
                plugin.getLogger().warning("Blocked unsafe Accolades reward command prefix: " + safeCommandPreview(command));
                continue;
            }
            if (console) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            else actor.performCommand(command);
        }
    }

    private Map<String, String> rewardPlaceholders(AccoladeAnnouncement announcement, Player actor) {
        // The largest int is passed as the display limit so commands get the full subject list,
        // whereas chat uses the configured maximum. The plain actor keys use the live online name,
        // while the display keys use the name stored in the announcement.
        String subjects = VictimListFormatter.format(announcement.subjectNames(), Integer.MAX_VALUE);
        return Map.ofEntries(
                Map.entry("actor", actor.getName()),
                Map.entry("actor_display", announcement.actorName()),
                Map.entry("actor_uuid", actor.getUniqueId().toString()),
                Map.entry("subject", subjects),
                Map.entry("subjects", subjects),
                Map.entry("subject_count", Integer.toString(announcement.subjects().size())),
                Map.entry("protector", actor.getName()),
                Map.entry("protector_display", announcement.actorName()),
                Map.entry("protector_uuid", actor.getUniqueId().toString()),
                Map.entry("victim", subjects),
                Map.entry("victims", subjects),
                Map.entry("victim_count", Integer.toString(announcement.subjects().size())),
                Map.entry("source", announcement.sourceName()),
                Map.entry("source_type", announcement.sourceType()),
                Map.entry("value", formatValue(announcement.value())),
                Map.entry("detail", announcement.detail()),
                Map.entry("attacker", announcement.attackerName()),
                Map.entry("attacker_type", announcement.attackerType()),
                Map.entry("kind", announcement.kind().name().toLowerCase(java.util.Locale.ROOT))
        );
    }

    private String formatMessage(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        // Tokens are replaced literally; {subject}, {subjects}, {victim} and {victims} all receive
        // the same list cut to maxDisplayedVictims, while the count tokens use the full subject
        // size.
        String template = settings.message(announcement.kind());
        String subjects = VictimListFormatter.format(announcement.subjectNames(), settings.maxDisplayedVictims());
        return template
                .replace("{actor}", announcement.actorName())
                .replace("{actor_uuid}", announcement.actorId().toString())
                .replace("{subject}", subjects)
                .replace("{subjects}", subjects)
                .replace("{subject_count}", Integer.toString(announcement.subjects().size()))
                .replace("{protector}", announcement.protectorName())
                .replace("{victims}", subjects)
                .replace("{victim}", subjects)
                .replace("{victim_count}", Integer.toString(announcement.subjects().size()))
                .replace("{source}", announcement.sourceName())
                .replace("{source_type}", announcement.sourceType())
                .replace("{value}", formatValue(announcement.value()))
                .replace("{detail}", announcement.detail())
                .replace("{attacker}", announcement.attackerName())
                .replace("{attacker_type}", announcement.attackerType());
    }

    private NamedTextColor colorFor(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        return settings.color(announcement.kind());
    }

    private String applyPlaceholders(String input, Map<String, String> placeholders) {
        String formatted = input;
        // Each key is wrapped in braces, so the key "kind" replaces {kind}, for example with
        // "save" for a SAVE accolade.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) formatted = formatted.replace("{" + entry.getKey() + "}", entry.getValue());
        return formatted;
    }

    private String stripLeadingSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private boolean isBlockedRewardCommand(String command, AccoladesSettings settings) {
        // A normalized command matches a prefix only as a whole word: the prefix "op" blocks "op"
        // and "op someone" but not "option".
        String normalizedCommand = AccoladesSettings.normalizeCommandPrefix(command);
        for (String prefix : settings.blockedRewardCommandPrefixes())
            if (normalizedCommand.equals(prefix) || normalizedCommand.startsWith(prefix + " ")) return true;
        return false;
    }

    private String safeCommandPreview(String command) {
        int firstSpace = command.indexOf(' ');
        return firstSpace < 0 ? command : command.substring(0, firstSpace);
    }

    private String formatValue(double value) {
        // Whole numbers print without decimals, so 2.0 gives "2"; other values get one decimal in
        // the root locale, so 2.5 gives "2.5".
        if (Math.rint(value) == value) return Long.toString(Math.round(value));
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private boolean isEligibleMessageRecipient(Player player, AccoladesSettings settings) {
        // A recipient must be online and in an allowed world; when the vanish setting is on,
        // players with a true "vanished" or "Vanished" metadata value are skipped.
        return player.isOnline()
                && settings.worldAllowed(player.getWorld().getName())
                && (!settings.ignoreVanishedMetadata() || !hasTruthyMetadata(player, "vanished", "Vanished"));
    }

    private boolean hasTruthyMetadata(Player player, String... keys) {
        // A value stored by any plugin under either key counts, and the first true one is enough.
        for (String key : keys)
            for (MetadataValue metadataValue : player.getMetadata(key))
                if (metadataValue.asBoolean()) return true;
        return false;
    }
}
