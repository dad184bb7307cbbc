/*
 * Builds 54-slot chest screens whose holder is a Menu that maps slots to "type:value" action
 * strings. handleClick looks up the clicked slot's action, and click dispatches on its prefix to
 * reopen a screen or call the service. Each player's create-screen state lives in a Draft. Reward
 * stacks move between the open inventory and Draft.items: takeRewards runs on close and openCreate
 * puts them back, and keep tells a prompt or reopen apart from a real close. A prompt stores a
 * consumer for the player's next chat line. handleChat schedules that consumer and reopens the
 * create screen. returnAllDrafts empties every draft.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.ArrayList;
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
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Inventory screens: board, details, create, creator claims and claim box. Not a listener itself;
 * StormContractsListener passes it the clicks, drags, closes and chat lines. Screens are known by
 * their Menu holder, and each action is a "type:value" string on a slot.
 */
public final class StormContractsGui {
    /**
     * Rows one to five (slots 0-44) hold a page of entries; the bottom row holds the controls.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * The create screen takes reward stacks from slot 18 on, up to max-reward-item-stacks or 27.
     */
    private static final int FIRST_REWARD_SLOT = 18;

    private final StormContractsPlugin plugin;
    /**
     * One draft per player UUID. openCreate creates it on first use. It is removed by a successful
     * post, by a create-screen close while keep is false, or by returnAllDrafts.
     */
    private final Map<UUID, Draft> drafts = new ConcurrentHashMap<>();
    /**
     * Each prompt takes the player's next chat line; the chat arrives off the main thread.
     */
    private final Map<UUID, Consumer<String>> prompts = new ConcurrentHashMap<>();

    public StormContractsGui(StormContractsPlugin plugin) {
        this.plugin = plugin;
    }

    public void openBoard(Player player, int requestedPage) {
        List<ContractListing> contracts = new ArrayList<>(plugin.service().activeContracts());
        // Ceiling division with at least one page: 46 contracts give (46 + 44) / 45 = 2 pages, and
        // 0 contracts give max(1, 0) = 1 page.
        int pages = Math.max(1, (contracts.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the request into 1..pages: 0 becomes 1, and 5 with 2 pages becomes 2.
        int page = Math.max(1, Math.min(requestedPage, pages));
        Menu menu = new Menu(MenuType.BOARD);
        Inventory inventory = create(menu, "Contracts " + page + "/" + pages);
        // Page 2 starts at list index 45; each entry goes to slot index - start, so entries only
        // fill slots 0-44.
        int start = (page - 1) * PAGE_SIZE;
        for (int index = start; index < Math.min(start + PAGE_SIZE, contracts.size()); index++) {
            ContractListing contract = contracts.get(index);
            List<String> lore = new ArrayList<>(List.of("Id: " + contract.id(), "By: " + contract.creatorName(),
                    "Reward: " + StormContractsCommand.formatMoney(contract.rewardMoneyMinor()) + " + " + contract.rewardItemPayloads().size() + " item stack(s)"));
            contract.objectives().forEach(objective -> lore.add("- " + objective.describe()));
            lore.add("Click for details.");
            action(menu, index - start, "details:" + contract.id(), item(Material.PAPER, contract.title(), lore));
        }
        // Slots 45 and 53 are the bottom corners. Each arrow appears only when that neighbouring
        // page exists, and its action reopens the board at that page.
        if (page > 1) {
            action(menu, 45, "board:" + (page - 1), item(Material.ARROW, "Previous", List.of()));
        }
        if (page < pages) {
            action(menu, 53, "board:" + (page + 1), item(Material.ARROW, "Next", List.of()));
        }
        player.openInventory(inventory);
    }

    public void openDetails(Player player, String contractId) {
        Optional<ContractListing> found = plugin.service().contract(contractId);
        if (found.isEmpty()) {
            player.sendMessage(MessageFormatter.error("Contract not found."));
            return;
        }
        ContractListing contract = found.orElseThrow();
        // Whether a snapshot exists decides both the progress lore and which button (Track or Stop
        // tracking) is offered below.
        Optional<ContractProgressSnapshot> progress = plugin.service().progress(player.getUniqueId(), contract.id());
        Menu menu = new Menu(MenuType.DETAILS);
        Inventory inventory = create(menu, "Contract: " + contract.id());
        inventory.setItem(4, item(Material.BOOK, contract.title(), List.of(contract.description(),
                "By: " + contract.creatorName(), "Status: " + contract.status() + ", review: " + contract.reviewMode(),
                "Reward: " + StormContractsCommand.formatMoney(contract.rewardMoneyMinor()), "Expires in: " + StormContractsCommand.formatRemaining(contract.expiresMillis()))));
        int slot = 19;
        for (ContractObjective objective : contract.objectives()) {
            // An objective missing from the snapshot counts as 0 done.
            double done = progress.map(snapshot -> snapshot.progress().getOrDefault(objective.id(), 0D)).orElse(0D);
            // Done is capped at the target, so 15 blocks mined toward 10 shows 10/10.
            inventory.setItem(slot++, item(Material.PAPER, objective.describe(), progress.isPresent()
                    ? List.of("Progress: " + StormContractsCommand.trim(Math.min(done, objective.amount())) + "/" + StormContractsCommand.trim(objective.amount()))
                    : List.of()));
        }
        // Reward previews use slots 28-34, at most seven stacks. A payload that does not decode is
        // skipped without using a slot.
        slot = 28;
        for (String payload : contract.rewardItemPayloads()) {
            if (slot > 34) {
                break;
            }
            Optional<ItemStack> reward = ItemStackCodec.decode(payload, plugin.getLogger());
            if (reward.isPresent()) {
                inventory.setItem(slot++, reward.orElseThrow());
            }
        }
        // Back always returns to the first board page, not the page the player came from.
        action(menu, 45, "board:1", item(Material.ARROW, "Back", List.of()));
        // The creator gets only Cancel. Everyone else gets Track or Stop tracking, plus Submit.
        if (contract.creatorId().equals(player.getUniqueId())) {
            action(menu, 51, "cancel:" + contract.id(), item(Material.BARRIER, "Cancel contract",
                    List.of("Refunds the escrow; reward items go to your claim box.")));
        } else {
            action(menu, 47, (progress.isPresent() ? "untrack:" : "track:") + contract.id(), progress.isPresent()
                    ? item(Material.GRAY_DYE, "Stop tracking", List.of())
                    : item(Material.LIME_DYE, "Track", List.of("Credit your activity to this contract.")));
            action(menu, 49, "submit:" + contract.id(), item(Material.EMERALD, "Submit",
                    List.of("Hands in delivery items and claims the reward.")));
        }
        player.openInventory(inventory);
    }

    public void openCreate(Player player) {
        // An existing draft is reused, so reopening keeps earlier edits. A new draft starts with
        // the configured default expiry.
        Draft draft = drafts.computeIfAbsent(player.getUniqueId(),
                id -> new Draft(plugin.settings().contracts().defaultExpiryMillis()));
        // A create screen this replaces keeps its reward items in the draft (see handleClose).
        draft.keep = true;
        Menu menu = new Menu(MenuType.CREATE);
        Inventory inventory = create(menu, "Create Contract");
        List<String> summary = new ArrayList<>(List.of("Title: " + draft.title, "Description: " + draft.description,
                "Review: " + draft.reviewMode, "Expires after: " + StormContractsCommand.formatRemaining(System.currentTimeMillis() + draft.expiryMillis),
                "Reward: " + StormContractsCommand.formatMoney(draft.rewardMoneyMinor)));
        draft.objectives.forEach(objective -> summary.add("- " + objective.describe()));
        inventory.setItem(4, item(Material.WRITABLE_BOOK, "Draft", summary));
        action(menu, 10, "title", item(Material.NAME_TAG, "Set title", List.of("Type it in chat.")));
        action(menu, 11, "description", item(Material.OAK_SIGN, "Set description", List.of("Type it in chat.")));
        action(menu, 12, "review", item(Material.COMPARATOR, "Review: " + draft.reviewMode, List.of("Click to switch.")));
        action(menu, 13, "objective", item(Material.IRON_PICKAXE, "Add objective", List.of("Type: <type> <target> <amount>")));
        action(menu, 15, "expiry", item(Material.CLOCK, "Set expiry", List.of("Type a duration such as 3d or 12h.")));
        action(menu, 16, "money", item(Material.GOLD_INGOT, "Set reward money", List.of("Type an amount such as 12.50.")));
        action(menu, 49, "post", item(Material.EMERALD, "Post contract", List.of("Reward items go in the empty slots.")));
        // Every slot but the reward slots holds something, so items moved in land in a reward slot.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null && !rewardSlot(slot)) {
                inventory.setItem(slot, item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
            }
        }
        // Opening first matters. If a create screen is already open, its close event (with keep
        // true) moves its reward items into draft.items, and only then are they placed in the new
        // inventory.
        player.openInventory(inventory);
        int slot = FIRST_REWARD_SLOT;
        for (ItemStack reward : draft.items) {
            inventory.setItem(slot++, reward);
        }
        // After this the stacks exist only in the inventory. Resetting keep makes a later real
        // close return them to the player.
        draft.items.clear();
        draft.keep = false;
    }

    public void openCreatorClaims(Player player) {
        Menu menu = new Menu(MenuType.CLAIMS);
        Inventory inventory = create(menu, "Claims on your contracts");
        int slot = 0;
        // Scans every claim and shows only pending-review claims on this player's contracts, up to
        // 45. Further matches are skipped.
        for (ContractClaim claim : plugin.service().data().claims().values()) {
            ContractListing contract = plugin.service().data().contracts().get(claim.contractId());
            if (slot >= PAGE_SIZE || claim.status() != ClaimStatus.PENDING_REVIEW || contract == null
                    || !contract.creatorId().equals(player.getUniqueId())) {
                continue;
            }
            action(menu, slot++, "claim:" + claim.id(), item(Material.PAPER, contract.title(), List.of(
                    "Claim " + claim.id(), "By: " + claim.fulfillerName(),
                    "Delivered: " + claim.deliveredItemPayloads().size() + " item stack(s)",
                    "Left-click: approve and pay", "Right-click: reject")));
        }
        player.openInventory(inventory);
    }

    /**
     * Display only. Entries get no action, so clicking them does nothing, and Withdraw all is the
     * only control.
     */
    public void openClaimBox(Player player) {
        Menu menu = new Menu(MenuType.CLAIM_BOX);
        Inventory inventory = create(menu, "Claim Box");
        int slot = 0;
        for (ClaimBoxEntry entry : plugin.service().claimBox(player.getUniqueId())) {
            if (slot >= PAGE_SIZE) {
                break;
            }
            Optional<ItemStack> decoded = ItemStackCodec.decode(entry.itemPayload(), plugin.getLogger());
            // An enum name such as REFUND_ITEM is shown as "refund item".
            String type = entry.type().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            // The icon is a fresh stack of the decoded item's material, not the stored stack. An
            // undecodable payload shows a barrier named "unreadable item".
            inventory.setItem(slot++, item(decoded.map(ItemStack::getType).orElse(Material.BARRIER),
                    decoded.map(ItemStackCodec::readable).orElse("unreadable item"), List.of(type + " from " + entry.source())));
        }
        action(menu, 49, "withdraw", item(Material.CHEST, "Withdraw all", List.of("Moves what fits into your inventory.")));
        player.openInventory(inventory);
    }

    /**
     * Every draft's reward items go back to their owner: into the inventory when online (what does
     * not fit, and everything of an offline owner, into the claim box).
     */
    public void returnAllDrafts() {
        for (Map.Entry<UUID, Draft> entry : drafts.entrySet()) {
            Player owner = Bukkit.getPlayer(entry.getKey());
            // If the owner still has the create screen open, its reward items are pulled into the
            // draft first, so giveBack sees them.
            if (owner != null && owner.getOpenInventory() != null
                    && owner.getOpenInventory().getTopInventory().getHolder() instanceof Menu menu
                    && menu.type == MenuType.CREATE) {
                takeRewards(menu.inventory, entry.getValue());
            }
            // A null owner (offline) is passed through, and giveBack then sends everything to the
            // claim box.
            giveBack(owner, entry.getKey(), entry.getValue().items);
        }
        drafts.clear();
        // Clearing prompts means chat lines typed after this are no longer treated as answers.
        prompts.clear();
    }

    /**
     * Clicks on these screens are cancelled, except in the create screen's reward slots and in
     * the player's own inventory below it.
     */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        // Raw slots 0-53 are this screen; 54 and above are the player's own inventory shown below
        // it.
        int rawSlot = event.getRawSlot();
        // These clicks stay uncancelled so items can be moved. A shift-click from below lands in
        // the first free top slot, which the create screen's filler panes make a reward slot.
        if (menu.type == MenuType.CREATE && (rawSlot >= menu.inventory.getSize() || rewardSlot(rawSlot))) {
            return;
        }
        event.setCancelled(true);
        // Slots with no recorded action, such as filler panes and previews, are cancelled and do
        // nothing.
        String action = menu.actions.get(rawSlot);
        if (action != null && event.getWhoClicked() instanceof Player player) {
            click(player, menu, action, event.getClick().isRightClick());
        }
    }

    /**
     * Every drag on these screens is cancelled, the create screen included, so reward items must
     * be placed by clicking.
     */
    public void handleDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }

    /**
     * Closing the create screen moves its reward items into the draft. Unless a prompt or a
     * reopen closed it, the draft is dropped and the items go back to the player.
     */
    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu) || menu.type != MenuType.CREATE
                || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        Draft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            return;
        }
        // Items are taken on every close, so they sit in the draft whether it is kept or dropped.
        takeRewards(menu.inventory, draft);
        if (!draft.keep) {
            drafts.remove(player.getUniqueId());
            giveBack(player, player.getUniqueId(), draft.items);
            player.sendMessage(MessageFormatter.info("Contract draft closed; reward items returned."));
        }
    }

    /**
     * True when the line answered a prompt; it is then handled on the main thread and the create
     * screen opens again. "cancel" leaves the draft unchanged.
     */
    public boolean handleChat(Player player, String input) {
        // Removing the prompt means it answers exactly one line; the next line is ordinary chat
        // again.
        Consumer<String> prompt = prompts.remove(player.getUniqueId());
        if (prompt == null) {
            return false;
        }
        // The draft change and the reopen both happen inside this scheduled task rather than on
        // the chat thread.
        PluginSchedulers.run(plugin, () -> {
            if (!input.trim().equalsIgnoreCase("cancel")) {
                prompt.accept(input.trim());
            }
            // The screen reopens even after "cancel". If returnAllDrafts dropped the draft in the
            // meantime, openCreate starts a fresh one.
            openCreate(player);
        });
        return true;
    }

    /**
     * The split is at the first colon only, so a value may itself contain colons.
     */
    private void click(Player player, Menu menu, String action, boolean rightClick) {
        String[] parts = action.split(":", 2);
        String value = parts.length > 1 ? parts[1] : "";
        // The draft is null outside the create flow. Only the create actions (review, post and the
        // prompts) read it.
        Draft draft = drafts.get(player.getUniqueId());
        switch (parts[0]) {
            case "board" -> openBoard(player, Integer.parseInt(value));
            case "details" -> openDetails(player, value);
            // Track, submit and cancel report the service's message, then reopen details so the
            // screen shows the new state.
            case "track" -> reply(player, plugin.service().trackResult(player, value), () -> openDetails(player, value));
            case "untrack" -> {
                plugin.service().untrack(player.getUniqueId(), value);
                player.sendMessage(MessageFormatter.success("Stopped tracking " + value + "."));
                openDetails(player, value);
            }
            case "submit" -> reply(player, plugin.service().submitResult(player, value), () -> openDetails(player, value));
            case "cancel" -> reply(player, plugin.service().cancelResult(player, value), () -> openDetails(player, value));
            case "claim" -> {
                UUID claimId = UUID.fromString(value);
                // Right-click rejects with a fixed reason; any other click approves and pays.
                boolean done = rightClick
                        ? plugin.service().reject(claimId, player.getUniqueId(), player.getName(), "Rejected by the creator.")
                        : plugin.service().approve(claimId, player.getUniqueId(), player.getName());
                player.sendMessage(done
                        ? MessageFormatter.success((rightClick ? "Rejected" : "Approved") + " claim " + claimId + ".")
                        : MessageFormatter.error("Could not " + (rightClick ? "reject" : "approve") + " that claim."));
                // The list is rebuilt so a handled claim disappears from it.
                openCreatorClaims(player);
            }
            case "withdraw" -> {
                int withdrawn = plugin.service().withdrawClaimBox(player);
                player.sendMessage(MessageFormatter.success("Withdrew " + withdrawn + " item stack(s) from your claim box."));
                openClaimBox(player);
            }
            case "review" -> {
                // Toggles between the two review modes, then redraws the screen.
                draft.reviewMode = draft.reviewMode == ReviewMode.AUTO ? ReviewMode.CREATOR : ReviewMode.AUTO;
                openCreate(player);
            }
            case "post" -> post(player, menu, draft);
            case "title" -> prompt(player, draft, "Type the contract title.", input -> draft.title = input);
            case "description" -> prompt(player, draft, "Type the contract description.", input -> draft.description = input);
            case "objective" -> prompt(player, draft, "Type an objective: <type> <target> <amount>, e.g. mine_block stone 10.",
                    input -> addObjective(player, draft, input));
            // On bad text, parsed keeps the old expiry and tells the player why.
            case "expiry" -> prompt(player, draft, "Type the expiry, e.g. 3d or 12h.",
                    input -> draft.expiryMillis = parsed(player, () -> StormContractsValidation.parseDuration(input).toMillis(), draft.expiryMillis));
            case "money" -> prompt(player, draft, "Type the reward money, e.g. 12.50.",
                    input -> draft.rewardMoneyMinor = parsed(player, () -> PlayerBountyRequest.parseMoneyMinor(input), draft.rewardMoneyMinor));
            default -> {
            }
        }
    }

    /**
     * Reward stacks are only read here, not removed, so a failed post leaves them in the screen.
     */
    private void post(Player player, Menu menu, Draft draft) {
        List<ItemStack> rewards = new ArrayList<>();
        for (int slot = FIRST_REWARD_SLOT; rewardSlot(slot); slot++) {
            ItemStack item = menu.inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                rewards.add(item);
            }
        }
        OperationResult result = plugin.service().postContract(player, draft.title, draft.description, draft.reviewMode,
                draft.rewardMoneyMinor, List.copyOf(draft.objectives), rewards, draft.expiryMillis);
        // On failure the screen stays open with the draft unchanged.
        if (!result.success()) {
            player.sendMessage(MessageFormatter.error(result.message()));
            return;
        }
        // The posted listing holds the items now, so the closing screen has nothing to return.
        for (int slot = FIRST_REWARD_SLOT; rewardSlot(slot); slot++) {
            menu.inventory.setItem(slot, null);
        }
        // The draft is removed before closing, so handleClose finds no draft and returns nothing.
        drafts.remove(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(MessageFormatter.success(result.message()));
    }

    /**
     * keep is set before the close, so handleClose stores the reward items instead of returning
     * them. The consumer is registered after the close.
     */
    private void prompt(Player player, Draft draft, String question, Consumer<String> consumer) {
        draft.keep = true;
        player.closeInventory();
        prompts.put(player.getUniqueId(), consumer);
        player.sendMessage(MessageFormatter.info(question + " Type 'cancel' to keep the current value."));
    }

    private void addObjective(Player player, Draft draft, String input) {
        // For example, "mine_block stone 10" gives type MINE_BLOCK, target "stone" and amount 10.
        String[] parts = input.split("\\s+");
        Optional<ContractObjectiveType> type = ContractObjectiveType.parse(parts[0]);
        if (parts.length != 3 || type.isEmpty()) {
            player.sendMessage(MessageFormatter.error("Use: <type> <target> <amount>; types: mine_block, craft_item, "
                    + "collect_item, deliver_item, kill_entity, kill_player."));
            return;
        }
        if (draft.objectives.size() >= plugin.settings().contracts().maxObjectives()) {
            player.sendMessage(MessageFormatter.error("Contract has too many objectives."));
            return;
        }
        double amount;
        try {
            // Text that is not a number becomes 0. validateObjective then decides whether that
            // amount is accepted.
            amount = Double.parseDouble(parts[2]);
        } catch (NumberFormatException exception) {
            amount = 0D;
        }
        // The id is the type key plus the new position, so a third objective of type mine_block
        // gets "mine_block-3".
        ContractObjective objective = new ContractObjective(
                type.orElseThrow().key() + "-" + (draft.objectives.size() + 1), type.orElseThrow(), parts[1], amount);
        // On a validation issue the draft is left unchanged and the player sees the message.
        Optional<String> issue = StormContractsValidation.validateObjective(objective);
        if (issue.isPresent()) {
            player.sendMessage(MessageFormatter.error(issue.orElseThrow()));
            return;
        }
        draft.objectives.add(objective);
        player.sendMessage(MessageFormatter.success("Added objective " + objective.describe() + "."));
    }

    /**
     * The parsed value, or the fallback after telling the player why the text was refused.
     */
    private static <T> T parsed(Player player, java.util.function.Supplier<T> parser, T fallback) {
        // NumberFormatException extends IllegalArgumentException, so number parse errors also fall
        // back.
        try {
            return parser.get();
        } catch (IllegalArgumentException exception) {
            player.sendMessage(MessageFormatter.error(exception.getMessage() == null ? "Invalid value." : exception.getMessage()));
            return fallback;
        }
    }

    private void reply(Player player, OperationResult result, Runnable reopen) {
        player.sendMessage(result.success() ? MessageFormatter.success(result.message()) : MessageFormatter.error(result.message()));
        reopen.run();
    }

    /**
     * Moves each non-air stack from the reward slots into draft.items and empties the slot, so a
     * stack is never held in both places.
     */
    private void takeRewards(Inventory inventory, Draft draft) {
        for (int slot = FIRST_REWARD_SLOT; rewardSlot(slot); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                draft.items.add(item);
                inventory.setItem(slot, null);
            }
        }
    }

    private void giveBack(Player owner, UUID ownerId, List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>(items);
        if (owner != null && owner.isOnline()) {
            // addItem returns the stacks that did not fit; only those go on to the claim box.
            left = new ArrayList<>(owner.getInventory().addItem(items.toArray(ItemStack[]::new)).values());
        }
        for (ItemStack item : left) {
            // Leftovers, or everything when the owner is offline, become refund entries with
            // source "draft".
            plugin.service().depositClaimBox(ownerId, ClaimBoxEntryType.REFUND_ITEM, "draft", item);
        }
        // Clearing the caller's list means the draft no longer holds these stacks.
        items.clear();
    }

    /**
     * Reward slots run from 18 up to 18 + min(27, max) - 1: a max of 9 gives 18-26, and a max of
     * 40 gives 18-44. The loops stop at the first slot outside this range.
     */
    private boolean rewardSlot(int slot) {
        return slot >= FIRST_REWARD_SLOT
                && slot < FIRST_REWARD_SLOT + Math.min(27, plugin.settings().contracts().maxRewardItemStacks());
    }

    /**
     * Six rows of nine. The Menu holds the inventory so getInventory and action can reach it.
     */
    private static Inventory create(Menu menu, String title) {
        menu.inventory = Bukkit.createInventory(menu, 54, Component.text(title));
        return menu.inventory;
    }

    /**
     * Records the action for handleClick and places the icon. Display-only items use setItem
     * directly instead.
     */
    private static void action(Menu menu, int slot, String action, ItemStack item) {
        menu.actions.put(slot, action);
        menu.inventory.setItem(slot, item);
    }

    /**
     * Each lore string becomes one line under the display name.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(Component.text(name));
            meta.lore(lore.stream().map(Component::text).toList());
        });
        return item;
    }

    /**
     * Only CREATE gets special handling in handleClick, handleClose and returnAllDrafts.
     */
    private enum MenuType {
        BOARD,
        DETAILS,
        CREATE,
        CLAIMS,
        CLAIM_BOX
    }

    /**
     * Being the holder is how the handlers recognise these screens and find the slot actions.
     */
    private static final class Menu implements InventoryHolder {
        private final MenuType type;
        private final Map<Integer, String> actions = new LinkedHashMap<>();
        private Inventory inventory;

        private Menu(MenuType type) {
            this.type = type;
        }

        @Override
        public @NotNull Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * A contract being written on the create screen. keep is set while a prompt or a reopen
     * closes the screen, so the closing keeps the reward items here instead of returning them.
     */
    private static final class Draft {
        private String title = "";
        private String description = "";
        private ReviewMode reviewMode = ReviewMode.AUTO;
        private final List<ContractObjective> objectives = new ArrayList<>();
        /**
         * A duration in milliseconds, not a timestamp.
         */
        private long expiryMillis;
        /**
         * In minor currency units, as parseMoneyMinor returns.
         */
        private long rewardMoneyMinor;
        /**
         * Reward stacks held while the create screen is closed. openCreate moves them back into
         * the screen and empties this list.
         */
        private final List<ItemStack> items = new ArrayList<>();
        private volatile boolean keep;

        private Draft(long expiryMillis) {
            this.expiryMillis = expiryMillis;
        }
    }
}
