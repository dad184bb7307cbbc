/*
 * Builds and refreshes a written-book quest journal for each player, and shows the next unfinished
 * objective of a player's tracked quest on the action bar. updateJournal turns the service's
 * journal quest ids into one text page each through pages and page. It then rewrites every book in
 * the inventory that ownedJournal recognises, or hands out a new one through createJournal when
 * none is found. Books are recognised by two persistent-data keys built in the constructor, which
 * applyBook writes: a marker and the owner's UUID string. Objective wording flows through
 * objectiveText, which dispatches on objective type to the plugin-specific helpers, npcName and
 * friendlyTarget.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class QuestJournalManager {
    private static final String TITLE = "Quest Journal";
    private static final String AUTHOR = "StormQuests";

    private final StormQuestsPlugin plugin;
    /**
     * journalKey marks a book as a journal with the value 1, and ownerKey holds the owner's UUID
     * as a string; ownedJournal tests both to find a player's books again.
     */
    private final NamespacedKey journalKey;
    private final NamespacedKey ownerKey;

    public QuestJournalManager(StormQuestsPlugin plugin) {
        this.plugin = plugin;
        this.journalKey = new NamespacedKey(plugin, "quest_journal");
        this.ownerKey = new NamespacedKey(plugin, "quest_journal_owner");
    }

    /**
     * Every recognised journal in the inventory is rewritten, so duplicate copies all get the same
     * pages. A new book is created only when none was found, giveIfMissing is true and there is at
     * least one page. Items the inventory cannot take are dropped at the player's location, and
     * the player is told the journal dropped.
     */
    public void updateJournal(Player player, boolean giveIfMissing) {
        if (!plugin.settings().journal().enabled()) {
            return;
        }
        List<String> pages = pages(player.getUniqueId());
        boolean replaced = false;
        PlayerInventory inventory = player.getInventory();
        // getContents can hold null slots; ownedJournal returns false for them, so they are
        // skipped.
        for (ItemStack item : inventory.getContents()) {
            if (ownedJournal(item, player.getUniqueId())) {
                applyBook(item, player.getUniqueId(), pages);
                replaced = true;
            }
        }
        // An empty page list means the player has no journal quest ids, so no book is handed out,
        // even though applyBook would fill it with a placeholder page.
        if (!replaced && giveIfMissing && !pages.isEmpty()) {
            ItemStack journal = createJournal(player.getUniqueId(), pages);
            Map<Integer, ItemStack> extras = inventory.addItem(journal);
            if (!extras.isEmpty()) {
                extras.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()
                    + "&eYour Quest Journal dropped because your inventory was full."));
            } else {
                player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix()
                    + "&aYou received a Quest Journal."));
            }
        }
    }

    /**
     * Passes giveIfMissing as false, so this only refreshes books players already carry and never
     * creates new ones.
     */
    public void updateAllOnline() {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            updateJournal(online, false);
        }
    }

    /**
     * Players without a tracked quest get nothing. A tracked quest whose definition or player
     * state cannot be found is skipped silently, so no stale action bar is sent.
     */
    public void updateTrackedOnline() {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            plugin.service().trackedQuest(online.getUniqueId()).ifPresent(questId -> {
                Optional<QuestDefinition> quest = plugin.service().quest(questId);
                Optional<PlayerQuestState> state = plugin.service().state(online.getUniqueId(), questId);
                if (quest.isEmpty() || state.isEmpty()) {
                    return;
                }
                QuestDefinition definition = quest.orElseThrow();
                PlayerQuestState questState = state.orElseThrow();
                online.sendActionBar(MessageFormatter.component(trackedLine(online, definition, questState)));
            });
        }
    }

    private ItemStack createJournal(UUID ownerId, List<String> pages) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        applyBook(item, ownerId, pages);
        return item;
    }

    /**
     * Starts from fresh meta from the item factory instead of the item's own meta, so addPages
     * writes onto an empty book and old pages are replaced, not appended to. If the factory does
     * not return BookMeta, the item is left untouched. An empty page list becomes a single
     * placeholder page.
     */
    private void applyBook(ItemStack item, UUID ownerId, List<String> pages) {
        if (!(Bukkit.getItemFactory().getItemMeta(Material.WRITTEN_BOOK) instanceof BookMeta meta)) {
            return;
        }
        List<Component> components = new ArrayList<>();
        for (String page : pages.isEmpty() ? List.of("No quests recorded yet.") : pages) {
            components.add(Component.text(page));
        }
        meta.title(Component.text(TITLE));
        meta.author(Component.text(AUTHOR));
        meta.addPages(components.toArray(Component[]::new));
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        meta.displayName(Component.text(TITLE));
        meta.lore(List.of(
            Component.text("Tracks up to " + plugin.settings().journal().maxQuestPages() + " quest entries."),
            Component.text("Completed entries are replaced when new quests need space.")
        ));
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // Without these two entries ownedJournal could not find the book again, and updateJournal
        // would keep handing out new copies.
        data.set(journalKey, PersistentDataType.INTEGER, 1);
        data.set(ownerKey, PersistentDataType.STRING, ownerId.toString());
        item.setItemMeta(meta);
    }

    /**
     * Returns true for any written book that carries the marker and whose owner entry is missing,
     * blank or equal to ownerId. An unowned marked book therefore matches every player, and
     * applyBook then stamps it with the current player's UUID.
     */
    private boolean ownedJournal(ItemStack item, UUID ownerId) {
        if (item == null || item.getType() != Material.WRITTEN_BOOK
            || !(item.getItemMeta() instanceof BookMeta meta)) {
            return false;
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        if (!data.has(journalKey, PersistentDataType.INTEGER)) {
            return false;
        }
        String owner = data.get(ownerKey, PersistentDataType.STRING);
        return owner == null || owner.isBlank() || owner.equals(ownerId.toString());
    }

    private List<String> pages(UUID playerId) {
        List<String> journal = plugin.service().journalQuestIds(playerId);
        List<String> pages = new ArrayList<>();
        for (String questId : journal) {
            Optional<QuestDefinition> quest = plugin.service().quest(questId);
            Optional<PlayerQuestState> state = plugin.service().state(playerId, questId);
            pages.add(page(playerId, questId, quest, state));
        }
        return pages;
    }

    /**
     * With no definition, the page shows only the raw id. With no player state, the status falls
     * back to ABANDONED and all progress counts as 0. Each objective line caps progress at its
     * amount: for example, progress 7.5 on an amount of 5 prints "5/5", while 2.5 of 10 prints
     * "2.5/10".
     */
    private String page(UUID playerId, String questId, Optional<QuestDefinition> quest, Optional<PlayerQuestState> state) {
        if (quest.isEmpty()) {
            return "Unknown Quest\n\nId: " + questId + "\nStatus: unavailable";
        }
        QuestDefinition definition = quest.orElseThrow();
        QuestStatus status = state.map(PlayerQuestState::status).orElse(QuestStatus.ABANDONED);
        StringBuilder builder = new StringBuilder();
        builder.append(definition.displayName()).append('\n');
        builder.append("Status: ").append(label(status)).append("\n\n");
        if (!definition.description().isBlank()) {
            builder.append(definition.description()).append("\n\n");
        }
        for (QuestObjective objective : definition.objectives()) {
            double current = state.map(value -> value.progress().getOrDefault(objective.id(), 0.0D)).orElse(0.0D);
            builder.append("- ").append(objectiveText(playerId, definition.id(), objective)).append(": ")
                .append(trim(Math.min(current, objective.amount()))).append("/").append(trim(objective.amount()))
                .append('\n');
        }
        if (status == QuestStatus.COMPLETED) {
            builder.append("\nCompleted.");
        } else if (status == QuestStatus.ABANDONED) {
            builder.append("\nAbandoned.");
        }
        return trimPage(builder.toString());
    }

    /**
     * The active objective is the first one in definition order whose progress plus 0.0001 is
     * still below its amount. The tolerance means progress of 9.99995 toward 10 counts as done.
     * When every objective passes, the quest reads as ready to complete. The & codes are colour
     * markers handed to MessageFormatter.
     */
    private String trackedLine(Player player, QuestDefinition quest, PlayerQuestState state) {
        Optional<QuestObjective> active = quest.objectives().stream()
            .filter(candidate -> state.progress().getOrDefault(candidate.id(), 0.0D) + 0.0001D < candidate.amount())
            .findFirst();
        if (active.isEmpty()) {
            return "&d" + quest.displayName() + " &aReady to complete";
        }
        QuestObjective objective = active.orElseThrow();
        double current = Math.min(state.progress().getOrDefault(objective.id(), 0.0D), objective.amount());
        return "&d" + quest.displayName()
            + " &8- &f" + objectiveText(player.getUniqueId(), quest.id(), objective)
            + " &7" + trim(current) + "/" + trim(objective.amount());
    }

    /**
     * NPC types go through objectiveText so NPC names are resolved. NPC deliveries also append the
     * amount, for example an amount of 3 adds " x3". Every other type uses the objective's own
     * describe text.
     */
    public String describeObjective(UUID playerId, String questId, QuestObjective objective) {
        return switch (objective.type()) {
            case NPC_INTERACT, NPC_ESCORT ->
                objectiveText(playerId, questId, objective);
            case NPC_DELIVER_ITEM ->
                objectiveText(playerId, questId, objective) + " x" + trim(objective.amount());
            default -> objective.describe();
        };
    }

    /**
     * The target is prettified once up front, but the NPC, plugin-action and delivery cases ignore
     * it and parse the raw target themselves. This switch expression has no default branch, so it
     * must name every objective type, and adding a type means adding a case here.
     */
    private String objectiveText(UUID playerId, String questId, QuestObjective objective) {
        String target = friendlyTarget(objective.target());
        return switch (objective.type()) {
            case KILL_ENTITY -> "Defeat " + target;
            case COLLECT_ITEM -> "Collect " + target;
            case DELIVER_ITEM -> "Deliver " + target;
            case NPC_INTERACT -> "Speak with " + npcName(objective.target());
            case NPC_ESCORT -> "Escort " + npcName(objective.target());
            case NPC_DELIVER_ITEM -> npcDeliveryText(objective.target());
            case TRAVEL_DISTANCE -> "Travel";
            case VISIT_BIOME -> "Visit " + target;
            case MINE_BLOCK -> "Mine " + target;
            case PLACE_BLOCK -> "Place " + target;
            case CRAFT_ITEM -> "Craft " + target;
            case VISIT_WORLD -> "Visit " + target;
            case STORMMMO_XP_GAIN -> "Earn StormMMO XP";
            case STORMMMO_LEVEL_REACH -> "Reach StormMMO level";
            case ACCOLADES_PROTECTION -> "Protect an ally";
            case ACCOLADES_SAVE -> "Save an ally";
            case ACCOLADES_SHARPSHOOTER -> "Land a sharpshooter kill";
            case ACCOLADES_SHUTDOWN -> "Shut down a streak";
            case ACCOLADES_HOT_STREAK -> "Reach a hot streak";
            case ACCOLADES_AVENGER -> "Avenge a player";
            case TEAMWORK_COOPERATION -> "Help your party";
            case ALIGNMENT_ACTION -> "Take alignment action";
            case STORMECONOMY_ACTION -> stormEconomyText(objective.target());
            case STORMDISGUISES_ACTION -> stormDisguisesText(objective.target());
            case STORMFACTIONS_ACTION -> "Support your faction";
            case BLOCKLEDGER_ACTION -> blockLedgerText(objective.target());
            case STORMCONTRACTS_ACTION -> stormContractsText(objective.target());
            case THREATMETER_LEVEL_REACH -> "Reach ThreatMeter " + target + " danger";
            case COMMANDFOUNDRY_ACTION -> commandFoundryText(objective.target());
            case VISIT_LOCATION -> "Travel to " + target + locationSuffix(playerId, questId, objective.target());
            case SEARCH_CONTAINER -> "Search " + target + locationSuffix(playerId, questId, objective.target());
            case QUEST_ITEM -> "Recover " + target;
            case EXTERNAL_PROGRESS -> "Help " + target;
        };
    }

    /**
     * Expects exactly "npc:item". For example, "village-smith:iron_ingot" becomes "Deliver Iron
     * Ingot to " followed by npcName("village-smith"). The limit of -1 keeps a trailing empty
     * part, so "smith:" still has two parts and its item reads "Objective". Any other count falls
     * back to the generic text.
     */
    private String npcDeliveryText(String rawTarget) {
        String[] parts = rawTarget.split(":", -1);
        if (parts.length != 2) {
            return "Deliver quest supplies";
        }
        return "Deliver " + friendlyTarget(parts[1]) + " to " + npcName(parts[0]);
    }

    private String blockLedgerText(String action) {
        return switch (action) {
            case "case-create" -> "Create a BlockLedger case";
            default -> "Work BlockLedger case";
        };
    }

    private String stormEconomyText(String detail) {
        // The "reward:" prefix is checked before the exact matches: "reward:diamond_sword" reads
        // "Receive Diamond Sword", while a bare "reward" falls through to the switch.
        if (detail.startsWith("reward:")) {
            return "Receive " + friendlyTarget(detail.substring("reward:".length()));
        }
        return switch (detail) {
            case "reward" -> "Receive an economy reward";
            case "pay" -> "Pay another player";
            case "bank-deposit" -> "Deposit to a bank";
            case "bank-withdraw" -> "Withdraw from a bank";
            default -> "Use StormEconomy";
        };
    }

    /**
     * The "clear:profile:x" form must be tested before the general three-part rule, or it would
     * read "Clear Profile disguise X". Under the general rule "apply:mob:zombie" reads "Use Mob
     * disguise Zombie", and any parts after the third are ignored.
     */
    private String stormDisguisesText(String detail) {
        String[] parts = detail.split(":", -1);
        if (parts.length == 3 && parts[0].equals("clear") && parts[1].equals("profile")) {
            return "Clear disguise profile " + friendlyTarget(parts[2]);
        }
        if (parts.length >= 3 && (parts[0].equals("apply") || parts[0].equals("clear"))) {
            return (parts[0].equals("apply") ? "Use" : "Clear") + " "
                + friendlyTarget(parts[1]) + " disguise " + friendlyTarget(parts[2]);
        }
        if (parts.length == 2 && parts[0].equals("profile")) {
            return "Use disguise profile " + friendlyTarget(parts[1]);
        }
        return switch (detail) {
            case "apply" -> "Use a disguise";
            case "clear" -> "Clear a disguise";
            default -> "Use StormDisguises";
        };
    }

    private String stormContractsText(String action) {
        return switch (action) {
            case "post" -> "Post a StormContracts contract";
            case "track" -> "Track a StormContracts contract";
            case "claim" -> "Submit a StormContracts claim";
            case "payout" -> "Complete paid StormContracts work";
            case "progress" -> "Make StormContracts progress";
            default -> "Work StormContracts notice";
        };
    }

    private String commandFoundryText(String action) {
        return switch (action) {
            case "home-set" -> "Set a CommandFoundry home";
            case "home-delete" -> "Delete a CommandFoundry home";
            case "kit-claim" -> "Claim a CommandFoundry kit";
            case "teleport-request" -> "Send a CommandFoundry teleport request";
            case "teleport-complete" -> "Complete a CommandFoundry teleport";
            case "teleport-cancel" -> "Cancel a CommandFoundry teleport";
            default -> "Use CommandFoundry";
        };
    }

    /**
     * Yields " (hint)" when the runtime has a location hint for this player, quest and target, and
     * an empty string otherwise.
     */
    private String locationSuffix(UUID playerId, String questId, String target) {
        return plugin.runtime().locationHint(playerId, questId, target)
            .map(hint -> " (" + hint + ")")
            .orElse("");
    }

    /**
     * A name from the NPC bridge wins. Otherwise every "village-" in the target is removed and the
     * rest is prettified, so "village-smith" reads "Smith".
     */
    private String npcName(String target) {
        Optional<String> generated = plugin.npcBridge().friendlyNpcTarget(target);
        if (generated.isPresent()) {
            return generated.orElseThrow();
        }
        return friendlyTarget(target.replace("village-", ""));
    }

    /**
     * Colons, hyphens and underscores become spaces, and each word's first letter is upper-cased
     * with the rest left as is. For example, "minecraft:zombie_villager" reads "Minecraft Zombie
     * Villager". A target made only of separators, such as "--", leaves no words and also yields
     * "Objective".
     */
    private String friendlyTarget(String target) {
        if (target == null || target.isBlank() || target.equals("*")) {
            return "Objective";
        }
        String value = target.replace(':', ' ').replace('-', ' ').replace('_', ' ');
        String[] parts = value.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.length() == 0 ? "Objective" : builder.toString();
    }

    /**
     * Upper-cases only the first letter and keeps any underscores, so COMPLETED becomes
     * "Completed".
     */
    private static String label(QuestStatus status) {
        String lower = status.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Whole numbers print without a decimal point, for example 3.0 as "3". Other values print with
     * one decimal place in the root locale, so 2.5 prints as "2.5" with a dot.
     */
    private static String trim(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Pages over 1023 characters are cut to 1020 characters plus "...", which keeps the result at
     * exactly 1023.
     */
    private static String trimPage(String value) {
        return value.length() <= 1023 ? value : value.substring(0, 1020) + "...";
    }
}
