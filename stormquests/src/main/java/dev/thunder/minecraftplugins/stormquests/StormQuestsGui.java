/*
 * Builds the plugin's chest menus (a quest board, per-quest details, a point shop, a quest list
 * for editing and a per-quest editor) and handles clicks and chat replies for them. Each open
 * method creates a fresh MenuHolder, fills a 54-slot inventory and records which action string
 * belongs to each clickable slot. handleClick looks up the clicked slot's action in that holder,
 * and click dispatches on the action's prefix to reopen a menu, call the quest service or start a
 * chat prompt. A prompt closes the inventory and parks a per-player consumer in a shared map,
 * which handleChat removes and runs on that player's next chat line. Every field edit made through
 * mutateQuest disables the quest, reports the change to the service and reopens the quest editor.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.stormmmo.MmoSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Inventory GUI layer: quest board, quest details, shop, and editor.
 */
public final class StormQuestsGui {

    /**
     * Items per page: the top five rows of nine slots (0 to 44), which leaves the bottom row of
     * each 54-slot menu for Previous (45), the centre item (49) and Next (53).
     */
    private static final int PAGE_SIZE = 45;

    private final StormQuestsPlugin plugin;
    /**
     * Pending chat prompts keyed by player UUID, at most one per player; a new prompt replaces any
     * earlier one and handleChat removes the entry when it consumes it.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public StormQuestsGui(final StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    public void openQuestBoard(final Player player, final int requestedPage) {
        // Only enabled quests that the NPC bridge reports as visible for this player are listed,
        // and they are copied into an ArrayList because Stream.toList returns an unmodifiable list
        // that could not be sorted in place.
        final List<QuestDefinition> quests = new ArrayList<>(plugin.service().enabledQuests().stream()
                .filter(quest -> plugin.npcBridge().visibleOnBoard(player, quest))
                .toList());
        // Orders quests by their availability status sort order first and by id second, so the
        // order stays stable within each status group.
        quests.sort(availabilityComparator(player));
        final MenuHolder holder = new MenuHolder(MenuType.QUEST_BOARD, requestedPage, "");
        final Inventory inventory = create(holder, 54, "StormQuests Board");
        fillPagedQuests(player, inventory, holder, quests, requestedPage, false);

        // The points item in the centre slot gets no entry in the action map, so clicking it does
        // nothing.
        inventory.setItem(49, item(Material.EMERALD, "&dQuest Points", List.of(pointsLine(player))));
        player.openInventory(inventory);
    }

    public void openQuestDetails(final Player player, final String questId) {
        final Optional<QuestDefinition> optionalQuest = plugin.service().quest(questId);
        if (optionalQuest.isEmpty()) {
            message(player, "&cQuest not found.");
            return;
        }
        // orElseThrow cannot throw here because the empty case returned just above.
        final QuestDefinition quest = optionalQuest.orElseThrow();
        final MenuHolder holder = new MenuHolder(MenuType.QUEST_DETAILS, 1, quest.id());
        final Inventory inventory = create(holder, 54, "Quest: " + quest.id());
        inventory.setItem(4, item(Material.BOOK, "&d" + quest.displayName(), questLore(player, quest)));

        // Objectives fill slots 10 through 34, so at most 25 are shown; any later ones in the list
        // are not rendered, and the loop stops before reaching the button row at 38 and beyond.
        int slot = 10;
        for (final QuestObjective objective : quest.objectives()) {
            if (slot >= 35) {
                break;
            }
            inventory.setItem(slot++, item(Material.PAPER, "&f" + objective.id(), List.of(
                    "&7" + plugin.journal().describeObjective(player.getUniqueId(), quest.id(), objective)
            )));
        }

        // Each button's action carries the quest id after the colon, so click can act on the right
        // quest without reading the holder's stored id.
        holder.actions().put(38, "accept:" + quest.id());
        inventory.setItem(38, item(Material.LIME_DYE, "&aAccept", List.of("&7Start this quest.")));
        holder.actions().put(40, "complete:" + quest.id());
        inventory.setItem(40, item(Material.NETHER_STAR, "&eComplete", List.of("&7Claim rewards when objectives are done.")));
        holder.actions().put(42, "abandon:" + quest.id());
        inventory.setItem(42, item(Material.RED_DYE, "&cAbandon", List.of("&7Stop tracking this quest.")));
        holder.actions().put(49, "board");
        inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
        player.openInventory(inventory);
    }

    public void openShop(final Player player, final int requestedPage) {
        // Copies the enabled rewards so pageItems can take a subList view of this list.
        final List<ShopReward> rewards = new ArrayList<>(plugin.service().enabledShopRewards());
        final MenuHolder holder = new MenuHolder(MenuType.SHOP, requestedPage, "");
        final Inventory inventory = create(holder, 54, "Quest Point Shop");

        // Rewards on the requested page go into slots 0 upward in list order, and each slot is
        // bound to a "buy:" action with that reward's id.
        int slot = 0;
        for (final ShopReward reward : pageItems(rewards, requestedPage)) {
            holder.actions().put(slot, "buy:" + reward.id());
            inventory.setItem(slot, item(Material.EMERALD, "&d" + reward.displayName(), List.of(
                    "&7Id: &f" + reward.id(),
                    "&7Cost: &f" + reward.pointCost() + " point(s)",
                    "&7Click to buy."
            )));
            slot++;
        }

        inventory.setItem(49, item(Material.GOLD_NUGGET, "&eYour points", List.of(pointsLine(player))));
        // Previous is added only above page 1, so page 1 (or a page number of 0 or less) never
        // offers a way to go back further.
        if (requestedPage > 1) {
            holder.actions().put(45, "shop-page:" + (requestedPage - 1));
            inventory.setItem(45, item(Material.ARROW, "&7Previous", List.of()));
        }
        // With 46 rewards, pages returns 2, so page 1 gets a Next button and page 2 does not.
        if (requestedPage < pages(rewards.size())) {
            holder.actions().put(53, "shop-page:" + (requestedPage + 1));
            inventory.setItem(53, item(Material.ARROW, "&7Next", List.of()));
        }
        player.openInventory(inventory);
    }

    public void openEditor(final Player player, final int requestedPage) {
        final List<QuestDefinition> quests = new ArrayList<>(plugin.service().quests());
        final MenuHolder holder = new MenuHolder(MenuType.EDITOR, requestedPage, "");
        final Inventory inventory = create(holder, 54, "StormQuests Editor");
        // Unlike the board, the editor lists every quest, including disabled ones, with no
        // visibility filter and no sorting.
        fillPagedQuests(player, inventory, holder, quests, requestedPage, true);
        holder.actions().put(49, "create");
        inventory.setItem(49, item(Material.LIME_DYE, "&aCreate Quest", List.of("&7Enter a new quest id in chat.")));
        player.openInventory(inventory);
    }

    public void openQuestEditor(final Player player, final String questId) {
        final Optional<QuestDefinition> optionalQuest = plugin.service().quest(questId);
        if (optionalQuest.isEmpty()) {
            message(player, "&cQuest not found.");
            return;
        }
        final QuestDefinition quest = optionalQuest.orElseThrow();
        final MenuHolder holder = new MenuHolder(MenuType.QUEST_EDITOR, 1, quest.id());
        final Inventory inventory = create(holder, 54, "Edit Quest: " + quest.id());
        inventory.setItem(4, item(quest.enabled() ? Material.WRITABLE_BOOK : Material.BOOK,
                "&d" + quest.displayName(), editorLore(quest)));

        // Each action call binds the slot to its action string and places a single-lore-line
        // button, so the slot layout seen here is the same one click reads back.
        action(inventory, holder, 10, "toggle:" + quest.id(), Material.LEVER,
                quest.enabled() ? "&eDisable" : "&aEnable", "&7Validation runs before enabling.");
        action(inventory, holder, 11, "display:" + quest.id(), Material.NAME_TAG, "&fDisplay Name", "&7Set with a chat prompt.");
        action(inventory, holder, 12, "description:" + quest.id(), Material.OAK_SIGN, "&fDescription", "&7Set with a chat prompt.");
        action(inventory, holder, 13, "repeat:" + quest.id(), Material.CLOCK,
                quest.repeatable() ? "&eRepeatable: on" : "&7Repeatable: off", "&7Toggle repeat behavior.");
        action(inventory, holder, 14, "cooldown:" + quest.id(), Material.COMPASS, "&fCooldown", "&7Set repeat cooldown seconds.");
        action(inventory, holder, 15, "party:" + quest.id(), Material.PLAYER_HEAD,
                quest.partySharing() ? "&eParty sharing: on" : "&7Party sharing: off", "&7Toggle StormParty sharing.");
        action(inventory, holder, 16, "share-range:" + quest.id(), Material.SPYGLASS, "&fShare Range", "&7Set party share range blocks.");
        action(inventory, holder, 28, "objective:" + quest.id(), Material.IRON_PICKAXE, "&aAdd Objective",
                "&7Chat: <type> <target> <amount>");
        action(inventory, holder, 29, "command:" + quest.id(), Material.COMMAND_BLOCK, "&aAdd Reward Command", "&7Chat a console command.");
        action(inventory, holder, 30, "points:" + quest.id(), Material.GOLD_NUGGET, "&aSet Point Reward", "&7Chat a positive integer.");
        action(inventory, holder, 31, "money:" + quest.id(), Material.GOLD_INGOT, "&aSet Money Reward", "&7Chat minor units.");
        action(inventory, holder, 32, "mmo:" + quest.id(), Material.EXPERIENCE_BOTTLE, "&aSet StormMMO XP",
                "&7Chat: <skill> <xp>");
        // Clone and delete both return to the first page of the quest list once they finish.
        action(inventory, holder, 34, "clone:" + quest.id(), Material.MAP, "&bClone", "&7Enter a new quest id.");
        action(inventory, holder, 35, "delete:" + quest.id(), Material.BARRIER, "&cDelete", "&7Deletes progress for this quest.");
        holder.actions().put(49, "editor");
        inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
        player.openInventory(inventory);
    }

    public void handleClick(final InventoryClickEvent event) {
        // Clicks in any inventory this class did not build are left untouched.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        // Cancelling happens before any other check, so no item can be taken from or placed into
        // these menus, even by a click on a slot that has no action.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // The raw slot numbers 0 to 53 of the top inventory line up with the keys used when
        // building the menu; clicks in the player's own inventory use higher raw slots that are
        // never keys in the map, so they are ignored.
        final String action = holder.actions().get(event.getRawSlot());
        if (action == null) {
            return;
        }
        click(player, holder, action);
    }

    /**
     * Returns true whenever the player had a pending prompt, even if it then turns out to be
     * expired or cancelled, and false when no prompt was waiting.
     */
    public boolean handleChat(final Player player, final String input) {
        // The prompt is removed before any check, so exactly one chat line consumes it whether the
        // reply is used, rejected as expired or cancelled.
        final Prompt prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) {
            return false;
        }
        // The expiry check, the cancel check and the consumer all run inside the task given to
        // PluginSchedulers.run, not directly in this call.
        PluginSchedulers.run(plugin, () -> {
            if (System.currentTimeMillis() > prompt.expiresMillis()) {
                message(player, "&cEditor prompt expired.");
                return;
            }
            // Only the whole reply "cancel", in any letter case, aborts; a reply such as "cancel
            // it" is passed to the consumer as ordinary input.
            if (input.equalsIgnoreCase("cancel")) {
                message(player, "&eEditor prompt cancelled.");
                return;
            }
            prompt.consumer().accept(input);
        });
        // The true result is returned at once, independent of what the scheduled task later does
        // with the input.
        return true;
    }

    private void click(final Player player, final MenuHolder holder, final String action) {
        // Splitting with a limit of 2 keeps any later colons inside the value: "shop-page:3" gives
        // type "shop-page" and value "3", while "board" gives value "".
        final String[] parts = action.split(":", 2);
        final String type = parts[0];
        final String value = parts.length > 1 ? parts[1] : "";
        switch (type) {
            case "quest" -> {
                // A "quest:" click is routed by the menu it came from: in the quest list for
                // editing it opens the quest editor, on the board a sneak-click opens details, and
                // a plain click tries to accept the quest.
                if (holder.type() == MenuType.EDITOR) {
                    openQuestEditor(player, value);
                } else if (player.isSneaking()) {
                    openQuestDetails(player, value);
                } else {
                    // An unknown id is treated as a locked quest with the reason "Quest not
                    // found.", so it takes the non-acceptable branch, which shows a message and
                    // then tries to open details.
                    final Optional<QuestDefinition> optionalQuest = plugin.service().quest(value);
                    final QuestAvailability availability = optionalQuest
                            .map(quest -> plugin.service().questAvailability(player, quest))
                            .orElse(QuestAvailability.locked("Quest not found."));
                    if (!availability.acceptable()) {
                        message(player, "&e" + availabilityLabel(availability) + ": " + availability.reason());
                        openQuestDetails(player, value);
                        break;
                    }
                    // The quest is only accepted when the availability check passed; the service's
                    // result message is shown green on success and red on failure, and details are
                    // reopened either way.
                    final OperationResult result = plugin.service().acceptQuestResult(player, value);
                    message(player, result.success() ? "&a" + result.message() : "&c" + result.message());
                    openQuestDetails(player, value);
                }
            }
            case "accept" -> {
                final OperationResult result = plugin.service().acceptQuestResult(player, value);
                message(player, result.success() ? "&a" + result.message() : "&c" + result.message());
                openQuestDetails(player, value);
            }
            case "complete" -> {
                final OperationResult result = plugin.service().completeQuestResult(player, value);
                message(player, result.success() ? "&a" + result.message() : "&c" + result.message());
                openQuestDetails(player, value);
            }
            case "abandon" -> {
                final OperationResult result = plugin.service().abandonQuestResult(player.getUniqueId(), value);
                message(player, result.success() ? "&e" + result.message() : "&c" + result.message());
                // Of the actions in this method, only abandon calls requestSave, and only when the
                // abandon succeeded.
                if (result.success()) {
                    plugin.service().requestSave();
                }
                openQuestDetails(player, value);
            }
            case "board" -> openQuestBoard(player, 1);
            case "board-page" -> openQuestBoard(player, parseInt(value).orElse(1));
            case "shop-page" -> openShop(player, parseInt(value).orElse(1));
            case "buy" -> {
                final OperationResult result = plugin.service().buyShopRewardResult(player, value);
                message(player, result.success() ? "&a" + result.message() : "&c" + result.message());
                // After a purchase the shop reopens on the page stored in the holder, so the
                // player stays where they clicked.
                openShop(player, holder.page());
            }
            case "editor" -> openEditor(player, 1);
            case "editor-page" -> openEditor(player, parseInt(value).orElse(1));
            // The typed id is normalized, then checked for validity and for no existing quest with
            // that id; createQuest receives the id for both of its last two arguments.
            case "create" -> prompt(player, "&eEnter quest id, or 'cancel'.", input -> {
                final String id = QuestValidation.normalizeId(input);
                // On an invalid or duplicate id the quest list reopens on the page the Create
                // button was clicked from.
                if (QuestValidation.validId(id) && plugin.service().quest(id).isEmpty()) {
                    plugin.service().createQuest(player, id, id);
                    openQuestEditor(player, id);
                } else {
                    message(player, "&cInvalid or duplicate quest id.");
                    openEditor(player, holder.page());
                }
            });
            case "toggle" -> {
                // An empty result from toggleQuest causes each of the quest's validation issues to
                // be shown as a separate red message before the editor reopens.
                final Optional<QuestDefinition> quest = plugin.service().toggleQuest(player, value);
                if (quest.isEmpty()) {
                    plugin.service().validateQuest(value).forEach(issue -> message(player, "&c" + issue));
                }
                openQuestEditor(player, value);
            }
            case "display" -> prompt(player, "&eEnter display name, or 'cancel'.", input ->
                    updateQuestText(player, value, "display", input));
            case "description" -> prompt(player, "&eEnter description, or 'cancel'.", input ->
                    updateQuestText(player, value, "description", input));
            // The repeat and party toggles apply immediately through mutateQuest, which also
            // disables the quest.
            case "repeat" -> mutateQuest(player, value, "repeat", quest -> quest.setRepeatable(!quest.repeatable()));
            case "cooldown" -> prompt(player, "&eEnter cooldown seconds, or 'cancel'.", input ->
                    updateCooldown(player, value, input));
            case "party" -> mutateQuest(player, value, "party", quest -> quest.setPartySharing(!quest.partySharing()));
            case "share-range" -> prompt(player, "&eEnter share range in blocks, or 'cancel'.", input ->
                    updateShareRange(player, value, input));
            case "objective" -> prompt(player, "&eEnter objective: <type> <target> <amount>, or 'cancel'.", input ->
                    addObjective(player, value, input));
            case "command" -> prompt(player, "&eEnter reward command without '/', or 'cancel'.", input -> {
                final Optional<QuestDefinition> quest = plugin.service().addRewardCommand(player, value, input);
                message(player, quest.isPresent() ? "&aReward command added." : "&cCommand blocked or quest missing.");
                openQuestEditor(player, value);
            });
            case "points" -> prompt(player, "&eEnter point reward, or 'cancel'.", input -> updatePoints(player, value, input));
            case "money" -> prompt(player, "&eEnter money reward in minor units, or 'cancel'.", input ->
                    updateMoney(player, value, input));
            case "mmo" -> prompt(player, "&eEnter StormMMO reward: <skill> <xp>, or 'cancel'.", input ->
                    updateMmo(player, value, input));
            case "clone" -> prompt(player, "&eEnter new quest id, or 'cancel'.", input -> {
                final Optional<QuestDefinition> clone = plugin.service().cloneQuest(player, value, input);
                message(player, clone.isPresent() ? "&aQuest cloned." : "&cClone failed.");
                openEditor(player, 1);
            });
            case "delete" -> {
                // Deletion takes effect on a single click, with no chat prompt in between.
                plugin.service().deleteQuest(player, value);
                message(player, "&aQuest deleted.");
                openEditor(player, 1);
            }
            // Unrecognized action types are ignored, leaving the menu open with the click already
            // cancelled.
            default -> {
            }
        }
    }

    private void fillPagedQuests(
            final Player player,
            final Inventory inventory,
            final MenuHolder holder,
            final List<QuestDefinition> quests,
            final int requestedPage,
            final boolean editor
    ) {
        int slot = 0;
        // Fills slots 0 upward with the quests on the requested page and binds each slot to
        // "quest:<id>"; the editor flag decides the icon, the lore and the page-action prefix.
        for (final QuestDefinition quest : pageItems(quests, requestedPage)) {
            holder.actions().put(slot, "quest:" + quest.id());
            // In editor mode availability is never computed and stays null; it is only read in the
            // board branch.
            final QuestAvailability availability = editor ? null : plugin.service().questAvailability(player, quest);
            final Material material = editor
                    ? quest.enabled() ? Material.WRITABLE_BOOK : Material.BOOK
                    : availabilityMaterial(availability);
            final List<String> lore = editor ? editorLore(quest) : questLore(player, quest);
            // The name colour follows the quest's enabled flag in both modes, so disabled quests
            // show in grey on the editor list.
            inventory.setItem(slot, item(material, (quest.enabled() ? "&d" : "&7") + quest.displayName(), lore));
            slot++;
        }
        if (requestedPage > 1) {
            // Page buttons carry "editor-page:" or "board-page:" so click reopens the same kind of
            // list; with 91 quests, page 2 gets Previous to 1 and Next to 3.
            holder.actions().put(45, (editor ? "editor-page:" : "board-page:") + (requestedPage - 1));
            inventory.setItem(45, item(Material.ARROW, "&7Previous", List.of()));
        }
        if (requestedPage < pages(quests.size())) {
            holder.actions().put(53, (editor ? "editor-page:" : "board-page:") + (requestedPage + 1));
            inventory.setItem(53, item(Material.ARROW, "&7Next", List.of()));
        }
    }

    private List<String> questLore(final Player player, final QuestDefinition quest) {
        final List<String> lore = new ArrayList<>();
        lore.add("&7Id: &f" + quest.id());
        if (!quest.description().isBlank()) {
            lore.add("&7" + quest.description());
        }
        final Optional<PlayerQuestState> state = plugin.service().state(player.getUniqueId(), quest.id());
        final QuestAvailability availability = plugin.service().questAvailability(player, quest);
        lore.add("&7Status: &f" + availabilityLabel(availability));
        if (!availability.reason().isBlank()) {
            lore.add("&7Reason: &f" + availability.reason());
        }
        // The saved-state line appears only when the service holds a state for this player and
        // quest; its status name is lowercased with Locale.ROOT.
        state.map(PlayerQuestState::status)
                .ifPresent(status -> lore.add("&7Saved state: &f" + status.name().toLowerCase(Locale.ROOT)));
        lore.add("&7Objectives: &f" + quest.objectives().size());
        // The requirements line is skipped when the quest needs neither completed quests nor MMO
        // skill levels.
        if (!quest.requiredCompletedQuests().isEmpty() || !quest.mmoSkillRequirements().isEmpty()) {
            lore.add("&7Requires: &f" + requirementText(quest));
        }
        lore.add("&7Rewards: &f" + rewardText(player, quest));
        // The hint matches the routing in click: only an acceptable quest is accepted by a plain
        // click.
        lore.add(availability.acceptable()
                ? "&8Click to accept. Sneak-click for details."
                : "&8Click for details. Sneak-click also opens details.");
        return lore;
    }

    private List<String> editorLore(final QuestDefinition quest) {
        final List<String> lore = new ArrayList<>();
        lore.add("&7Id: &f" + quest.id());
        lore.add("&7Enabled: &f" + quest.enabled());
        lore.add("&7Repeatable: &f" + quest.repeatable());
        lore.add("&7Cooldown: &f" + plugin.service().formatDuration(quest.cooldownMillis()));
        lore.add("&7Party sharing: &f" + quest.partySharing() + " &8(" + quest.partyShareRange() + " blocks)");
        lore.add("&7Objectives: &f" + quest.objectives().size());
        if (!quest.requiredCompletedQuests().isEmpty() || !quest.mmoSkillRequirements().isEmpty()) {
            lore.add("&7Requires: &f" + requirementText(quest));
        }
        // rewardText is given a null player here, unlike the board lore, which passes the viewing
        // player.
        lore.add("&7Rewards: &f" + rewardText(null, quest));
        final List<String> issues = QuestValidation.validateQuest(quest, plugin.settings());
        // Only the first validation issue fits in the lore; the toggle action is what shows the
        // full list.
        lore.add(issues.isEmpty() ? "&aValid" : "&cInvalid: " + issues.getFirst());
        return lore;
    }

    /**
     * Builds a comma-separated reward summary from the service's preview, listing only parts with
     * a positive amount or a non-blank action, and gives "none" when nothing is listed.
     */
    private String rewardText(final Player player, final QuestDefinition quest) {
        final QuestRewardPreview preview = plugin.service().rewardPreview(player, quest);
        final List<String> rewards = new ArrayList<>();
        if (preview.questPoints() > 0) {
            rewards.add(preview.questPoints() + " points");
        }
        if (preview.moneyMinor() > 0) {
            rewards.add(preview.moneyMinor() + " money" + scalingSuffix(preview.moneyMultiplier()));
        }
        if (preview.mmoXp() > 0.0D) {
            // A skill name that MmoSkill.parse cannot match falls back to the word "StormMMO", so
            // 12.5 XP with an unknown skill reads "12.50 StormMMO XP".
            final String skill = MmoSkill.parse(preview.mmoSkill())
                    .map(value -> value.displayName() + " ")
                    .orElse("StormMMO ");
            rewards.add(trim(preview.mmoXp()) + " " + skill + "XP" + scalingSuffix(preview.mmoXpMultiplier()));
        }
        if (!preview.alignmentAction().isBlank()) {
            rewards.add("Alignments " + preview.alignmentAction());
        }
        if (preview.commandRewardCount() > 0) {
            rewards.add(preview.commandRewardCount() + " commands");
        }
        return rewards.isEmpty() ? "none" : String.join(", ", rewards);
    }

    private String scalingSuffix(final double multiplier) {
        // Multipliers up to 1.0001 add nothing, so 1.0 shows no suffix while 1.5 shows "
        // &8(x1.50)".
        return multiplier > 1.0001D ? " &8(x" + trim(multiplier) + ")" : "";
    }

    private String trim(final double value) {
        // Whole numbers print without decimals and all others with two: 3.0 gives "3", 2.25 gives
        // "2.25" and 1.5 gives "1.50".
        return value == Math.rint(value)
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value);
    }

    private String requirementText(final QuestDefinition quest) {
        final List<String> requirements = new ArrayList<>();
        for (final String completed : quest.requiredCompletedQuests()) {
            // Each required quest is shown by its display name when the service knows it, and by
            // the raw id otherwise.
            requirements.add("Complete " + plugin.service().quest(completed)
                    .map(QuestDefinition::displayName)
                    .orElse(completed));
        }
        for (final Map.Entry<String, Integer> entry : quest.mmoSkillRequirements().entrySet()) {
            final String skill = MmoSkill.parse(entry.getKey())
                    .map(MmoSkill::displayName)
                    .orElse(entry.getKey());
            requirements.add(skill + " " + entry.getValue());
        }
        return String.join(", ", requirements);
    }

    private String pointsLine(final Player player) {
        final PointAccount account = plugin.service().pointAccount(player.getUniqueId());
        return "&7Available: &f" + account.available() + " &7Lifetime: &f" + account.lifetime();
    }

    private Comparator<QuestDefinition> availabilityComparator(final Player player) {
        // Availability is asked from the service each time the comparator compares two quests, so
        // one sort can query the same quest several times.
        return Comparator
                .comparingInt((final QuestDefinition quest) -> plugin.service()
                        .questAvailability(player, quest)
                        .status()
                        .sortOrder())
                .thenComparing(QuestDefinition::id);
    }

    private Material availabilityMaterial(final QuestAvailability availability) {
        // The switch has no default branch, so it only compiles while these five constants cover
        // every status value.
        return switch (availability.status()) {
            case AVAILABLE -> Material.WRITABLE_BOOK;
            case ACTIVE -> Material.MAP;
            case COOLDOWN -> Material.CLOCK;
            case COMPLETED -> Material.BOOK;
            case LOCKED -> Material.BARRIER;
        };
    }

    private String availabilityLabel(final QuestAvailability availability) {
        // A status such as COOLDOWN becomes "cooldown"; underscores in any status name turn into
        // spaces.
        return availability.status().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private void updateQuestText(final Player player, final String questId, final String field, final String input) {
        mutateQuest(player, questId, field, quest -> {
            // Any field other than "display" is treated as the description.
            if (field.equals("display")) {
                quest.setDisplayName(input);
            } else {
                quest.setDescription(input);
            }
        });
    }

    private void updateCooldown(final Player player, final String questId, final String input) {
        final Optional<Long> seconds = parseLong(input);
        // Negative or non-integer input is rejected and the editor reopens without changes.
        if (seconds.isEmpty() || seconds.orElseThrow() < 0L) {
            message(player, "&cInvalid cooldown.");
            openQuestEditor(player, questId);
            return;
        }
        // Input is in seconds and stored in milliseconds: 90 becomes 90000.
        mutateQuest(player, questId, "cooldown", quest -> quest.setCooldownMillis(seconds.orElseThrow() * 1000L));
    }

    private void updateShareRange(final Player player, final String questId, final String input) {
        final Optional<Double> range = parseDouble(input);
        // The range must lie between 0 and 256 blocks inclusive; 256.5 or -1 are rejected.
        if (range.isEmpty() || range.orElseThrow() < 0.0D || range.orElseThrow() > 256.0D) {
            message(player, "&cInvalid share range.");
            openQuestEditor(player, questId);
            return;
        }
        mutateQuest(player, questId, "share_range", quest -> quest.setPartyShareRange(range.orElseThrow()));
    }

    private void updatePoints(final Player player, final String questId, final String input) {
        final Optional<Integer> points = parseInt(input);
        // Zero is accepted, which lets the point reward be cleared; only negative or non-integer
        // input is rejected.
        if (points.isEmpty() || points.orElseThrow() < 0) {
            message(player, "&cInvalid point reward.");
            openQuestEditor(player, questId);
            return;
        }
        mutateQuest(player, questId, "points", quest -> quest.rewards().setQuestPoints(points.orElseThrow()));
    }

    private void updateMoney(final Player player, final String questId, final String input) {
        final Optional<Long> money = parseLong(input);
        if (money.isEmpty() || money.orElseThrow() < 0L) {
            message(player, "&cInvalid money reward.");
            openQuestEditor(player, questId);
            return;
        }
        mutateQuest(player, questId, "money", quest -> quest.rewards().setMoneyMinor(money.orElseThrow()));
    }

    private void updateMmo(final Player player, final String questId, final String input) {
        // The reply is split on runs of whitespace after trimming, so "mining   40" still yields
        // two parts.
        final String[] parts = input.trim().split("\\s+");
        if (parts.length != 2) {
            message(player, "&cUse: <skill> <xp>.");
            openQuestEditor(player, questId);
            return;
        }
        final Optional<Double> xp = parseDouble(parts[1]);
        if (xp.isEmpty() || xp.orElseThrow() < 0.0D) {
            message(player, "&cInvalid XP amount.");
            openQuestEditor(player, questId);
            return;
        }
        mutateQuest(player, questId, "mmo_reward", quest -> {
            // The skill text is stored exactly as typed; it is not checked against MmoSkill here.
            quest.rewards().setMmoSkill(parts[0]);
            quest.rewards().setMmoXp(xp.orElseThrow());
        });
    }

    private void addObjective(final Player player, final String questId, final String input) {
        final String[] parts = input.trim().split("\\s+");
        // Exactly three words are needed, so a target that contains a space cannot be entered
        // through this prompt.
        if (parts.length != 3) {
            message(player, "&cUse: <type> <target> <amount>.");
            openQuestEditor(player, questId);
            return;
        }
        final Optional<ObjectiveType> type = ObjectiveType.parse(parts[0]);
        final Optional<Double> amount = parseDouble(parts[2]);
        // The amount must be strictly positive, so 0 is rejected here although zero is allowed for
        // point and money rewards.
        if (type.isEmpty() || amount.isEmpty() || amount.orElseThrow() <= 0.0D) {
            message(player, "&cInvalid objective.");
            openQuestEditor(player, questId);
            return;
        }
        // The service receives the target as typed along with the parsed type and amount; an empty
        // result is reported as a missing quest.
        final Optional<QuestDefinition> quest = plugin.service().addObjective(
                player, questId, type.orElseThrow(), parts[1], amount.orElseThrow()
        );
        message(player, quest.isPresent() ? "&aObjective added." : "&cQuest not found.");
        openQuestEditor(player, questId);
    }

    private void mutateQuest(
            final Player player,
            final String questId,
            final String action,
            final Consumer<QuestDefinition> mutator
    ) {
        // Looks up the live definition, applies the change to it in place, then disables it,
        // notifies the service and reopens the quest editor; a missing quest only sends a message
        // and reopens nothing.
        final Optional<QuestDefinition> optionalQuest = plugin.service().quest(questId);
        if (optionalQuest.isEmpty()) {
            message(player, "&cQuest not found.");
            return;
        }
        final QuestDefinition quest = optionalQuest.orElseThrow();
        mutator.accept(quest);
        // Every edit leaves the quest disabled, so it has to be re-enabled through the toggle,
        // which reports validation issues when toggleQuest fails.
        quest.setEnabled(false);
        // The action label passed here ("cooldown", "share_range", "mmo_reward" and so on) is also
        // built into the change note sent to the service.
        plugin.service().definitionUpdated(player, quest, action, "Edited " + action + " for " + quest.id());
        openQuestEditor(player, questId);
    }

    private void prompt(final Player player, final String text, final Consumer<String> consumer) {
        // Expiry is fixed when the prompt is created, as the current time plus the configured
        // editor timeout in milliseconds.
        prompts.put(player.getUniqueId(), new Prompt(
                System.currentTimeMillis() + plugin.settings().quests().editorPromptTimeoutMillis(),
                consumer
        ));
        // The inventory is closed so the player can type the reply in chat.
        player.closeInventory();
        message(player, text);
    }

    private void action(
            final Inventory inventory,
            final MenuHolder holder,
            final int slot,
            final String action,
            final Material material,
            final String name,
            final String lore
    ) {
        // The action entry and the item are written to the same slot, which is what keeps the
        // action map and the visible buttons in step.
        holder.actions().put(slot, action);
        inventory.setItem(slot, item(material, name, List.of(lore)));
    }

    private Inventory create(final MenuHolder holder, final int size, final String title) {
        // The holder is passed to createInventory, which is what lets handleClick recognise these
        // menus through getHolder.
        final Inventory inventory = Bukkit.createInventory(holder, size, Component.text(title));
        // The holder needs its inventory set right after creation so getInventory does not return
        // null.
        holder.setInventory(inventory);
        return inventory;
    }

    private ItemStack item(final Material material, final String name, final List<String> lore) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(MessageFormatter.component(name));
        meta.lore(lore.stream().map(MessageFormatter::component).toList());
        item.setItemMeta(meta);
        return item;
    }

    private <T> List<T> pageItems(final List<T> values, final int page) {
        // Page 1 maps to indexes 0 to 44 and page 2 to 45 to 89; with 50 items page 3 starts at
        // min(50, 90) = 50 and yields an empty list, and a page of 0 or below is treated as page
        // 1.
        final int from = Math.min(values.size(), Math.max(0, page - 1) * PAGE_SIZE);
        final int to = Math.min(values.size(), from + PAGE_SIZE);
        // subList returns a view backed by the given list, which is why callers pass their own
        // copies.
        return values.subList(from, to);
    }

    private int pages(final int size) {
        // Never returns less than 1: 0 items give 1 page, 45 give 1 and 46 give 2.
        return Math.max(1, (int) Math.ceil(size / (double) PAGE_SIZE));
    }

    /**
     * Leading and trailing spaces are trimmed, and any unparseable text, including values outside
     * the int range, becomes an empty Optional.
     */
    private Optional<Integer> parseInt(final String raw) {
        try {
            return Optional.of(Integer.parseInt(raw.trim()));
        } catch (final NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private Optional<Long> parseLong(final String raw) {
        try {
            return Optional.of(Long.parseLong(raw.trim()));
        } catch (final NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private Optional<Double> parseDouble(final String raw) {
        try {
            return Optional.of(Double.parseDouble(raw.trim()));
        } catch (final NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private void message(final Player player, final String message) {
        // Every message is prepended with the configured prefix and passed through
        // MessageFormatter.
        player.sendMessage(MessageFormatter.component(plugin.settings().messages().prefix() + message));
    }

    private enum MenuType {
        QUEST_BOARD,
        QUEST_DETAILS,
        SHOP,
        EDITOR,
        QUEST_EDITOR
    }

    /**
     * Marks an inventory as one of these menus and holds its menu type, page, quest id and
     * slot-to-action map; a new holder is built for every menu opened.
     */
    private static final class MenuHolder implements InventoryHolder {

        private final MenuType type;
        private final int page;
        private final String id;
        /**
         * Slot number to action string in the "type:value" form read by click; slots with no entry
         * are not clickable.
         */
        private final Map<Integer, String> actions = new LinkedHashMap<>();
        /**
         * Set by create immediately after the inventory is built, since the holder has to exist
         * before the inventory can be made.
         */
        private Inventory inventory;

        private MenuHolder(final MenuType type, final int page, final String id) {
            this.type = type;
            this.page = page;
            this.id = id;
        }

        private MenuType type() {
            return type;
        }

        private int page() {
            return page;
        }

        private String id() {
            return id;
        }

        private Map<Integer, String> actions() {
            return actions;
        }

        private void setInventory(final Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            // Returns the inventory given to setInventory, or null if setInventory has not yet
            // been called.
            return inventory;
        }
    }

    /**
     * A pending chat prompt: the wall-clock time in milliseconds after which a reply is refused,
     * and the handler that receives an accepted reply.
     */
    private record Prompt(long expiresMillis, Consumer<String> consumer) {
    }
}
