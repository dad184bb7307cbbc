/*
 * Runs a one-time welcome for new players. offer checks eligibility and stores the seen flag in
 * the player's persistent data. It then optionally plays a two-title intro and schedules
 * acceptance of the configured starter quest. The returned record reports which steps ran. The
 * flag is written before anything is scheduled, so a second offer call fails eligibility even
 * before the delayed accept runs.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.time.Duration;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class NewPlayerIntroManager {
    private final StormQuestsPlugin plugin;
    /**
     * Persistent-data key for the seen flag; eligibility checks only that it is present, not its
     * value.
     */
    private final NamespacedKey seenKey;

    public NewPlayerIntroManager(StormQuestsPlugin plugin) {
        this.plugin = plugin;
        this.seenKey = new NamespacedKey(plugin, "new_player_intro_seen");
    }

    public NewPlayerIntroOffer offer(Player player) {
        StormQuestsSettings.NewPlayer settings = plugin.settings().newPlayer();
        if (!settings.enabled() || !eligible(player, settings.starterQuestId())) {
            // When disabled or ineligible nothing happens and every flag is false, but the
            // configured starter id is still returned.
            return new NewPlayerIntroOffer(false, false, false, settings.starterQuestId());
        }
        player.getPersistentDataContainer().set(seenKey, PersistentDataType.INTEGER, 1);
        if (settings.introCutscene()) {
            playIntro(player);
        }
        if (settings.autoAcceptStarterQuest()) {
            // The task passes 100 as its delay and captures the starter id read at this moment.
            PluginSchedulers.runLater(plugin, () -> acceptStarterQuest(player, settings.starterQuestId()), 100L);
        }
        return new NewPlayerIntroOffer(true, settings.introCutscene(), settings.autoAcceptStarterQuest(), settings.starterQuestId());
    }

    // Only players who have never seen the intro and have no quest history qualify.
    private boolean eligible(Player player, String starterQuestId) {
        if (starterQuestId.isBlank()) {
            return false;
        }
        if (player.getPersistentDataContainer().has(seenKey, PersistentDataType.INTEGER)) {
            return false;
        }
        // Any existing state for the starter quest disqualifies the player, whatever its status.
        if (plugin.service().state(player.getUniqueId(), starterQuestId).isPresent()) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        // Any active quest or journal entry also disqualifies, so a player with quest history but
        // no seen flag is skipped.
        return plugin.service().activeQuests(playerId).isEmpty()
                && plugin.service().journalQuestIds(playerId).isEmpty();
    }

    private void playIntro(Player player) {
        Title.Times firstTiming = Title.Times.times(Duration.ofMillis(500L), Duration.ofMillis(2500L), Duration.ofMillis(800L));
        player.showTitle(Title.title(Component.text("A village bell rings"), Component.text("The elder is looking for capable hands."), firstTiming));
        player.playSound(player.getLocation(), Sound.BLOCK_BELL_USE, 0.7F, 0.85F);
        // The second title and sound are queued with a delay of 55 so the two play in sequence.
        PluginSchedulers.runLater(plugin, () -> {
            player.showTitle(Title.title(Component.text("Find the elder"), Component.text("Quest NPCs glow in growing villages."), Title.Times.times(Duration.ofMillis(400L), Duration.ofMillis(3000L), Duration.ofMillis(800L))));
            player.playSound(player.getLocation(), Sound.UI_TOAST_IN, 0.6F, 1.0F);
        }, 55L);
    }

    private void acceptStarterQuest(Player player, String starterQuestId) {
        // The player may leave during the delay, and then the starter quest is simply not granted.
        if (!player.isOnline() || !player.isValid()) {
            return;
        }
        // Rechecked because the player may have taken the quest since offer ran.
        if (plugin.service().state(player.getUniqueId(), starterQuestId).isPresent()) {
            return;
        }
        OperationResult result = plugin.service().acceptQuestResult(player, starterQuestId);
        // On success the message shows the display name, or the id if the quest is unknown, and
        // the journal is refreshed and a save requested; on failure the player gets a hint to
        // start the quest in person.
        if (result.success()) {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()
                    + "&aStarter quest added: &f" + plugin.service().quest(starterQuestId).map(QuestDefinition::displayName).orElse(starterQuestId)));
            plugin.journal().updateJournal(player, true);
            plugin.service().requestSave();
        } else {
            player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()
                    + "&eSpeak with a glowing village elder in a growing VillageGrowth village to begin your starter quest."));
        }
    }

    public record NewPlayerIntroOffer(boolean offered, boolean cutscenePlayed, boolean starterQuestScheduled, String starterQuestId) {
    }
}
