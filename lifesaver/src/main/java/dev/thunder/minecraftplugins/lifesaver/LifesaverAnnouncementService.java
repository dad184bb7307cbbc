/*
 * Turns protection and save announcements into an optional Bukkit event, chat messages, configured
 * rewards and history entries, gated by per-kind toggles and a shared player cooldown. announceAll
 * takes a batch: it keeps only enabled kinds, acquires one cooldown covering every protector and
 * victim involved, then processes each announcement. announceExternal does the same for one
 * announcement, using cooldown subjects supplied by the caller. Each announcement then runs
 * through event, delivery, reward and history in that order. Rewards also pass a separate
 * per-protector, per-kind reward cooldown.
 */
package dev.thunder.minecraftplugins.lifesaver;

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

public final class LifesaverAnnouncementService {
    /**
     * Parses '&' color codes, used only for reward messages; announcement messages are sent as
     * plain text in a single color.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final JavaPlugin plugin;
    private final CooldownManager cooldownManager;
    private final RewardCooldownManager rewardCooldownManager;
    /**
     * Not final so setHistoryService can swap storage; it is dereferenced for every announcement
     * processed.
     */
    private LifesaverHistoryService historyService;

    public LifesaverAnnouncementService(
            JavaPlugin plugin,
            CooldownManager cooldownManager,
            RewardCooldownManager rewardCooldownManager,
            LifesaverHistoryService historyService
    ) {
        this.plugin = plugin;
        this.cooldownManager = cooldownManager;
        this.rewardCooldownManager = rewardCooldownManager;
        this.historyService = historyService;
    }

    public void setHistoryService(LifesaverHistoryService historyService) {
        this.historyService = historyService;
    }

    /**
     * One cooldown acquisition covers the whole filtered batch, so either every enabled
     * announcement goes out or none does. Disabled kinds add no cooldown subjects. Returns true
     * only when at least one announcement was processed.
     */
    public boolean announceAll(List<ProtectionAnnouncement> announcements, LifesaverSettings settings) {
        List<ProtectionAnnouncement> enabledAnnouncements = announcements.stream()
                .filter(announcement -> shouldAnnounce(announcement, settings))
                .toList();
        if (enabledAnnouncements.isEmpty() || !cooldownAllows(enabledAnnouncements, settings)) {
            return false;
        }

        enabledAnnouncements.forEach(announcement -> announceWithoutCooldown(announcement, settings));
        return true;
    }

    public boolean announceExternal(
            ProtectionAnnouncement announcement,
            Collection<UUID> cooldownSubjects,
            LifesaverSettings settings
    ) {
        // The cooldown subjects here come from the caller, not from the cooldownProtector and
        // cooldownVictim settings.
        if (!settings.enabled() || !shouldAnnounce(announcement, settings)) {
            return false;
        }
        if (settings.cooldownEnabled()
                && !cooldownManager.tryAcquire(cooldownSubjects, settings.cooldownMillis())) {
            return false;
        }
        announceWithoutCooldown(announcement, settings);
        return true;
    }

    private boolean shouldAnnounce(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        return switch (announcement.kind()) {
            case PROTECTION -> settings.announceProtections();
            case SAVE -> settings.announceSaves();
        };
    }

    /**
     * Collects protector and/or victim ids according to the settings. If neither flag is set, the
     * list is empty and tryAcquire succeeds without blocking anyone. Repeated ids across
     * announcements are collapsed by tryAcquire.
     */
    private boolean cooldownAllows(List<ProtectionAnnouncement> announcements, LifesaverSettings settings) {
        if (!settings.cooldownEnabled()) {
            return true;
        }

        List<UUID> cooldownSubjects = new ArrayList<>();
        for (ProtectionAnnouncement announcement : announcements) {
            if (settings.cooldownProtector()) {
                cooldownSubjects.add(announcement.protectorId());
            }
            if (settings.cooldownVictim()) {
                cooldownSubjects.addAll(announcement.victimIds());
            }
        }

        return cooldownManager.tryAcquire(cooldownSubjects, settings.cooldownMillis());
    }

    /**
     * The event fires before any message is sent. History is recorded even when the reward step
     * returns early.
     */
    private void announceWithoutCooldown(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        if (settings.emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new LifesaverProtectionEvent(announcement));
        }
        deliver(announcement, settings);
        applyReward(announcement, settings);
        historyService.record(announcement, settings);
    }

    private void deliver(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        Component message = Component.text(
                formatMessage(announcement, settings),
                colorFor(announcement, settings)
        );

        // GLOBAL mode sends to every eligible online player. Otherwise only the protector and
        // victims are targeted: the LinkedHashSet makes a protector who is also a victim receive
        // one copy, and ids with no online player are skipped.
        if (settings.deliveryMode() == LifesaverSettings.DeliveryMode.GLOBAL) {
            Bukkit.getOnlinePlayers().stream()
                    .filter(player -> isEligibleMessageRecipient(player, settings))
                    .forEach(player -> player.sendMessage(message));
        } else {
            LinkedHashSet<UUID> recipientIds = new LinkedHashSet<>();
            recipientIds.add(announcement.protectorId());
            recipientIds.addAll(announcement.victimIds());
            for (UUID recipientId : recipientIds) {
                Player recipient = Bukkit.getPlayer(recipientId);
                if (recipient != null && isEligibleMessageRecipient(recipient, settings)) {
                    recipient.sendMessage(message);
                }
            }
        }

        // The console copy ignores delivery mode and the world and vanish filters.
        if (settings.sendToConsole()) {
            Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    /**
     * The reward settings are chosen by kind. Nothing runs unless that reward is enabled and the
     * protector is online, and the reward cooldown is checked only after both of those hold.
     */
    private void applyReward(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        LifesaverSettings.RewardActionSettings reward = switch (announcement.kind()) {
            case PROTECTION -> settings.rewards().protection();
            case SAVE -> settings.rewards().save();
        };
        if (!reward.enabled()) {
            return;
        }

        Player protector = Bukkit.getPlayer(announcement.protectorId());
        if (protector == null || !protector.isOnline()) {
            return;
        }
        // A false result here skips all reward commands and the reward message.
        if (!rewardCooldownManager.tryAcquire(protector.getUniqueId(), announcement.kind(), reward.cooldownMillis())) {
            return;
        }

        Map<String, String> placeholders = rewardPlaceholders(announcement, protector);
        // Console commands run before commands performed as the protector.
        runRewardCommands(protector, reward.consoleCommands(), placeholders, true);
        runRewardCommands(protector, reward.playerCommands(), placeholders, false);

        if (!reward.message().isBlank()) {
            protector.sendMessage(LEGACY.deserialize(applyPlaceholders(reward.message(), placeholders)));
        }
    }

    private void runRewardCommands(
            Player protector,
            List<String> commands,
            Map<String, String> placeholders,
            boolean console
    ) {
        for (String configuredCommand : commands) {
            // Placeholders are substituted before the slash is stripped, so a leading slash coming
            // from a substituted value is also removed. Commands that are blank after substitution
            // are skipped.
            String command = stripLeadingSlash(applyPlaceholders(configuredCommand, placeholders));
            if (command.isBlank()) {
                continue;
            }

            if (console) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } else {
                protector.performCommand(command);
            }
        }
    }

    private Map<String, String> rewardPlaceholders(ProtectionAnnouncement announcement, Player protector) {
        // Passes Integer.MAX_VALUE as the limit here, whereas chat messages pass
        // settings.maxDisplayedVictims(). Map.of throws NullPointerException if any value is null.
        // "victim" and "victims" share one value. "protector" is the live player name, while
        // "protector_display" comes from the announcement.
        String victims = VictimListFormatter.format(announcement.victimNames(), Integer.MAX_VALUE);
        return Map.of(
                "protector", protector.getName(),
                "protector_display", announcement.protectorName(),
                "protector_uuid", protector.getUniqueId().toString(),
                "victim", victims,
                "victims", victims,
                "victim_count", Integer.toString(announcement.victims().size()),
                "attacker", announcement.attackerName(),
                "attacker_type", announcement.attackerType(),
                "kind", announcement.kind().name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * The save template is used for SAVE and the protection template for every other kind.
     * "{victim}" with its closing brace is not a substring of "{victims}" or "{victim_count}", so
     * the replace order among these does not matter. {victim_count} counts victims(), not the
     * displayed names.
     */
    private String formatMessage(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        String template = announcement.kind() == AnnouncementKind.SAVE
                ? settings.saveMessage()
                : settings.protectionMessage();
        String victims = VictimListFormatter.format(announcement.victimNames(), settings.maxDisplayedVictims());

        return template
                .replace("{protector}", announcement.protectorName())
                .replace("{victims}", victims)
                .replace("{victim}", victims)
                .replace("{victim_count}", Integer.toString(announcement.victims().size()))
                .replace("{attacker}", announcement.attackerName())
                .replace("{attacker_type}", announcement.attackerType());
    }

    private NamedTextColor colorFor(ProtectionAnnouncement announcement, LifesaverSettings settings) {
        return announcement.kind() == AnnouncementKind.SAVE
                ? settings.saveColor()
                : settings.protectionColor();
    }

    /**
     * Keys are wrapped in braces before replacing. The placeholders come from Map.of, whose
     * iteration order is unspecified, so the order of substitution is too.
     */
    private String applyPlaceholders(String input, Map<String, String> placeholders) {
        String formatted = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            formatted = formatted.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return formatted;
    }

    private String stripLeadingSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * A player is eligible when online and in a world the settings allow. When
     * ignoreVanishedMetadata is on, the player must also carry no truthy vanish metadata.
     */
    private boolean isEligibleMessageRecipient(Player player, LifesaverSettings settings) {
        return player.isOnline()
                && settings.worldAllowed(player.getWorld().getName())
                && !(settings.ignoreVanishedMetadata() && hasTruthyMetadata(player, "vanished", "Vanished"));
    }

    /**
     * Checks each given key, and any truthy value under it from any plugin counts, so both
     * spellings of the vanish key are honored.
     */
    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue metadataValue : player.getMetadata(key)) {
                if (metadataValue.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}
