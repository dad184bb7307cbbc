/*
 * Builds a six-row chest menu for one village's politics and handles clicks in it. openMain
 * resolves the player's current or nearest village and hands off to open. open frames the
 * inventory, draws one view through a render method and tags the inventory with a GuiHolder that
 * carries the view, village id and page. onInventoryClick reads that holder back, cancels the
 * click and routes the raw slot to the click method for the same view. That method calls the
 * plugin service and then reopens the view, so it redraws with fresh data. Render and click
 * methods must agree on slot layout, because clicks are decoded purely by slot number.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no per-player state between clicks; everything a click needs is carried by the GuiHolder
 * of the inventory being clicked.
 */
public final class VillagePoliticsGui implements Listener {
    /**
     * Six rows of nine slots; fillFrame's row 5 check, contentIndex's upper bound of 43 and the
     * corner button slots all assume exactly this size.
     */
    private static final int SIZE = 54;
    /**
     * Bottom-left frame corner. The arrow is placed only outside the main view, so on the
     * dashboard this slot keeps its pane, and a click there falls through to clickMain, which has
     * no case for it.
     */
    private static final int BACK_SLOT = 45;
    /**
     * Bottom-right frame corner, given the close button in every view.
     */
    private static final int CLOSE_SLOT = 53;
    private final VillagePoliticsPlugin plugin;

    public VillagePoliticsGui(VillagePoliticsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Picks the village from the player's surroundings rather than from an id, and always starts
     * on the dashboard at page 0.
     */
    public void openMain(Player player) {
        Optional<PoliticsVillageView> village = this.plugin.service().currentOrNearestVillage(player);
        if (village.isEmpty()) {
            player.sendMessage(Component.text("No remembered village is nearby.", NamedTextColor.YELLOW));
            return;
        }
        this.open(player, GuiView.MAIN, village.orElseThrow().id(), 0);
    }

    /**
     * Serves both first opening and the refresh after every click action, so the enabled setting
     * and the village lookup are checked again on each refresh; if either fails, the player only
     * gets a message and no new inventory is created.
     */
    void open(Player player, GuiView view, String villageId, int page) {
        if (!this.plugin.settings().gui().enabled()) {
            player.sendMessage(Component.text("VillagePolitics GUI is disabled.", NamedTextColor.RED));
            return;
        }
        Optional<PoliticsVillageView> village = this.plugin.service().village(villageId);
        if (village.isEmpty()) {
            player.sendMessage(Component.text("Village not found.", NamedTextColor.RED));
            return;
        }
        // The holder is created here and is the only record of which view, village and page this
        // inventory shows; onInventoryClick reads it back through getHolder.
        Inventory inventory = Bukkit.createInventory(new GuiHolder(view, villageId, page), SIZE, Component.text(VillagePoliticsGui.title(view, village.orElseThrow()), NamedTextColor.GOLD));
        // The frame is drawn before the view, so a view that writes into border slots, such as
        // election candidates reaching slots 26 and 27, replaces the panes there.
        VillagePoliticsGui.fillFrame(inventory);
        switch (view) {
            case MAIN: {
                this.renderMain(inventory, village.orElseThrow());
                break;
            }
            case ELECTION: {
                this.renderElection(inventory, village.orElseThrow());
                break;
            }
            case MAYOR: {
                this.renderMayor(inventory, village.orElseThrow());
                break;
            }
            case BANK: {
                this.renderBank(inventory, village.orElseThrow());
                break;
            }
            case BUILDS: {
                this.renderBuilds(inventory, village.orElseThrow());
                break;
            }
            case DIPLOMACY: {
                // Only diplomacy, trade and relations receive the page value; the other views
                // ignore it.
                this.renderDiplomacy(inventory, village.orElseThrow(), page);
                break;
            }
            case HOTELS: {
                this.renderHotels(inventory, village.orElseThrow());
                break;
            }
            case TRADE: {
                this.renderTrade(inventory, village.orElseThrow(), page);
                break;
            }
            case EVENTS: {
                this.renderEvents(inventory, village.orElseThrow());
                break;
            }
            case RELATIONS: {
                this.renderRelations(inventory, village.orElseThrow(), page);
            }
        }
        // The dashboard has nowhere to go back to, so only sub-views get the arrow.
        if (view != GuiView.MAIN) {
            inventory.setItem(BACK_SLOT, VillagePoliticsGui.item(Material.ARROW, "Back", List.of("Return to dashboard")));
        }
        inventory.setItem(CLOSE_SLOT, VillagePoliticsGui.item(Material.BARRIER, "Close", List.of()));
        player.openInventory(inventory);
    }

    /**
     * Ignores inventories not built by open, identified by their GuiHolder, so other plugins' and
     * vanilla inventories are untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        int slot;
        if (!(event.getInventory().getHolder() instanceof GuiHolder)) return;
        GuiHolder holder;
        Player player;
        holder = (GuiHolder)event.getInventory().getHolder();
        // Cancelling happens before the clicked-inventory check, so item movement is blocked for
        // any click while this menu is open, including clicks in the player's own inventory below
        // it; only clicks in the menu itself go on to be dispatched.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player) || event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getInventory())) return;
        player = (Player)event.getWhoClicked();
        // Because the clicked inventory is the menu on top, the raw slot equals the menu's own
        // slot index, which the render methods used when placing items.
        slot = event.getRawSlot();
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        // The view check keeps slot 45 on the dashboard from reopening the dashboard; it is passed
        // on to clickMain instead.
        if (slot == BACK_SLOT && holder.view() != GuiView.MAIN) {
            this.open(player, GuiView.MAIN, holder.villageId(), 0);
            return;
        }
        // EVENTS and RELATIONS have no case here, so in those views only the back and close slots
        // respond.
        switch (holder.view()) {
            case MAIN: {
                this.clickMain(player, holder, slot);
                break;
            }
            case ELECTION: {
                this.clickElection(player, holder, slot);
                break;
            }
            case MAYOR: {
                this.clickMayor(player, holder, slot);
                break;
            }
            case BANK: {
                this.clickBank(player, holder, slot);
                break;
            }
            case BUILDS: {
                this.clickBuilds(player, holder, slot);
                break;
            }
            case DIPLOMACY: {
                this.clickDiplomacy(player, holder, slot);
                break;
            }
            case HOTELS: {
                this.clickHotels(player, holder, slot);
                break;
            }
            case TRADE: {
                this.clickTrade(player, holder, slot);
                break;
            }
        }
    }

    private void renderMain(Inventory inventory, PoliticsVillageView village) {
        // Dashboard header, built from the village's four stats plus the mayor name, with "none"
        // when the name is blank.
        inventory.setItem(4, VillagePoliticsGui.item(Material.BELL, village.name(), List.of("Influence " + village.influence() + "  Security " + village.security(), "Wealth " + village.wealth() + "  Unrest " + village.unrest(), "Mayor: " + (village.mayorName().isBlank() ? "none" : village.mayorName()))));
        // The balance is printed as the raw minor-unit number, and the second lore line names the
        // bank or the fallback treasury.
        inventory.setItem(19, VillagePoliticsGui.item(Material.EMERALD, "Bank", List.of("Balance: " + village.treasuryMinor(), VillagePoliticsGui.bankLabel(village))));
        inventory.setItem(20, VillagePoliticsGui.item(Material.PLAYER_HEAD, "Election", List.of("Nominate and vote")));
        inventory.setItem(21, VillagePoliticsGui.item(Material.WRITABLE_BOOK, "Mayor Controls", List.of("Policies, notice, and spending")));
        // The rentals line reads the village's flag at render time; clickHotels refreshes the
        // hotel view, not this one, after toggling.
        inventory.setItem(22, VillagePoliticsGui.item(Material.OAK_DOOR, "Village Beds", List.of(village.rentalsEnabled() ? "Rentals enabled" : "Rentals disabled")));
        inventory.setItem(23, VillagePoliticsGui.item(Material.BRICKS, "Builds", List.of("Request housing, jobs, and templates")));
        inventory.setItem(24, VillagePoliticsGui.item(Material.MAP, "Diplomacy", List.of("Trust and avoid villages")));
        inventory.setItem(25, VillagePoliticsGui.item(Material.MINECART, "Trade", List.of("Routes and resource transfers")));
        inventory.setItem(31, VillagePoliticsGui.item(Material.FIREWORK_ROCKET, "Events", List.of("Active village events")));
        inventory.setItem(32, VillagePoliticsGui.item(Material.COMPASS, "Relations", List.of("Relationship tiers")));
    }

    /**
     * With no active election, only the nominate button at slot 22 is drawn; clickElection treats
     * slot 22 as a nomination only in that same case.
     */
    private void renderElection(Inventory inventory, PoliticsVillageView village) {
        Optional<ElectionView> election = this.plugin.service().activeElection(village.id());
        if (election.isEmpty()) {
            inventory.setItem(22, VillagePoliticsGui.item(Material.NAME_TAG, "Nominate Yourself", List.of("Start or join the next election")));
            return;
        }
        ElectionView view = election.orElseThrow();
        inventory.setItem(4, VillagePoliticsGui.item(Material.PAPER, "Election " + String.valueOf(view.phase()), List.of("Candidates: " + view.candidates().size())));
        int slot = 19;
        for (Map.Entry<UUID, String> candidate : view.candidates().entrySet()) {
            // A candidate's tally is the number of entries in the votes map whose value is that
            // candidate's UUID; for example, three entries of which two hold candidate A's UUID
            // give A two votes.
            long votes = view.votes().values().stream().filter(candidate.getKey()::equals).count();
            inventory.setItem(slot++, VillagePoliticsGui.item(Material.PLAYER_HEAD, candidate.getValue(), List.of("Votes: " + votes, "Click to vote")));
            // Candidates fill consecutive slots 19 to 34, running through the frame columns at 26
            // and 27, so at most 16 are drawn; after slot 34 the counter reaches 35 and the loop
            // stops.
            if (slot <= 34) continue;
            break;
        }
        // The extra nominate button appears only during nomination, though clickElection acts on
        // slot 40 whatever the phase.
        if (view.phase() == ElectionPhase.NOMINATION) {
            inventory.setItem(40, VillagePoliticsGui.item(Material.NAME_TAG, "Nominate Yourself", List.of("Join this election")));
        }
    }

    /**
     * Policy buttons start at slot 19, one per MayorPolicy constant in declaration order, and
     * appear only when a mayor record exists; clickMayor decodes them by the same offset from 19.
     */
    private void renderMayor(Inventory inventory, PoliticsVillageView village) {
        Optional<MayorView> mayor = this.plugin.service().mayor(village.id());
        inventory.setItem(4, VillagePoliticsGui.item(Material.GOLDEN_HELMET, "Mayor Office", List.of("Mayor: " + (village.mayorName().isBlank() ? "none" : village.mayorName()))));
        if (mayor.isPresent()) {
            int slot = 19;
            for (MayorPolicy policy : MayorPolicy.values()) {
                // A policy absent from the mayor's map is shown with its default value, the same
                // fallback clickMayor uses when working out the next value.
                String value = mayor.orElseThrow().policies().getOrDefault(policy, policy.defaultValue());
                inventory.setItem(slot++, VillagePoliticsGui.item(Material.REPEATER, policy.displayName(), List.of("Current: " + value, "Click to cycle")));
            }
        }
        // The "100 minor units" lore matches the fixed amount that clickMayor passes to
        // spendTreasury for slots 28 to 32.
        inventory.setItem(28, VillagePoliticsGui.item(Material.IRON_GOLEM_SPAWN_EGG, "Improve Security", List.of("Spend 100 minor units")));
        inventory.setItem(29, VillagePoliticsGui.item(Material.EMERALD, "Improve Wealth", List.of("Spend 100 minor units")));
        inventory.setItem(30, VillagePoliticsGui.item(Material.BEACON, "Boost Influence", List.of("Spend 100 minor units")));
        inventory.setItem(31, VillagePoliticsGui.item(Material.WHITE_BANNER, "Reduce Unrest", List.of("Spend 100 minor units")));
        inventory.setItem(32, VillagePoliticsGui.item(Material.SHIELD, "Reduce Wariness", List.of("Spend 100 minor units")));
        // A blank notice shows the command hint instead; the notice itself is only set outside
        // this GUI.
        inventory.setItem(40, VillagePoliticsGui.item(Material.PAPER, "Notice", List.of(village.notice().isBlank() ? "Use /mayor notice <text>" : village.notice())));
    }

    private void renderBank(Inventory inventory, PoliticsVillageView village) {
        // Same balance and bank label as the dashboard's bank button, enlarged into the bank
        // view's centre.
        inventory.setItem(22, VillagePoliticsGui.item(Material.EMERALD_BLOCK, "Village Bank", List.of("Balance: " + village.treasuryMinor(), VillagePoliticsGui.bankLabel(village))));
        inventory.setItem(30, VillagePoliticsGui.item(Material.FIREWORK_STAR, "Sponsor Event", List.of("Spend 100 minor units")));
        inventory.setItem(32, VillagePoliticsGui.item(Material.CHEST, "Sponsor Contract", List.of("Spend 100 minor units")));
    }

    private void renderBuilds(Inventory inventory, PoliticsVillageView village) {
        // Slots 20 and 22 are the only ones clickBuilds turns into requests; the template button
        // at 24 points to a command.
        inventory.setItem(20, VillagePoliticsGui.item(Material.RED_BED, "Request Housing", List.of("Ask VillageGrowth for beds")));
        inventory.setItem(22, VillagePoliticsGui.item(Material.COMPOSTER, "Request Farmer Job", List.of("Ask VillageGrowth for a farmer worksite")));
        inventory.setItem(24, VillagePoliticsGui.item(Material.BRICKS, "Custom Template", List.of("Use /mayor build template <id>")));
        // Resource and shortage data come from the VillageGrowth integration at render time.
        inventory.setItem(31, VillagePoliticsGui.item(Material.CHEST, "Resources", this.resourceLore(village.id())));
    }

    private void renderDiplomacy(Inventory inventory, PoliticsVillageView village, int page) {
        // Every other village, sorted by name ignoring case; clickDiplomacy rebuilds this list
        // with the same filter and ordering to map a click back to a village.
        List<PoliticsVillageView> villages = this.plugin.service().villages().stream().filter(other -> !other.id().equals(village.id())).sorted(Comparator.comparing(PoliticsVillageView::name, String.CASE_INSENSITIVE_ORDER)).toList();
        int slot = 10;
        // 28 entries per page fill the four inner rows of seven slots, 10 to 43.
        for (PoliticsVillageView other : VillagePoliticsGui.page(villages, page, 28)) {
            // The state is looked up again for each listed village; with no state, every stance
            // reads as neutral.
            PoliticsVillageState state = this.plugin.service().villageState(village.id()).orElse(null);
            VillageTrustStance stance = state == null ? VillageTrustStance.NEUTRAL : state.trustStance(other.id());
            inventory.setItem(slot, VillagePoliticsGui.item(VillagePoliticsGui.materialForTrust(stance), other.name(), List.of("Trust: " + stance.displayName(), "Click to cycle")));
            // nextContentSlot steps past the frame columns, keeping each entry inside the inner
            // grid.
            slot = VillagePoliticsGui.nextContentSlot(slot);
        }
    }

    private void renderHotels(Inventory inventory, PoliticsVillageView village) {
        // Room totals and open rooms both come from the stormHotels integration, keyed by the
        // hotel id the service assigns to this village.
        String hotelId = this.plugin.service().hotelId(village.id());
        inventory.setItem(4, VillagePoliticsGui.item(Material.OAK_DOOR, "Village Beds", List.of(village.rentalsEnabled() ? "Rentals enabled" : "Rentals disabled", "Hotel: " + hotelId, "Rooms: " + this.plugin.service().integrations().stormHotels().roomCount(hotelId), "Open: " + this.plugin.service().integrations().stormHotels().availableRoomCount(hotelId))));
        inventory.setItem(20, VillagePoliticsGui.item(Material.LIME_DYE, "Enable Rentals", List.of("Mayor action")));
        inventory.setItem(21, VillagePoliticsGui.item(Material.GRAY_DYE, "Disable Rentals", List.of("Mayor action")));
        inventory.setItem(22, VillagePoliticsGui.item(Material.CLOCK, "Sync Beds", List.of("Register remembered beds")));
        inventory.setItem(30, VillagePoliticsGui.item(Material.RED_BED, "Rent Bed", List.of("Prepaid stay")));
        inventory.setItem(32, VillagePoliticsGui.item(Material.BLUE_BED, "Lease Bed", List.of("Recurring lease")));
    }

    private void renderTrade(Inventory inventory, PoliticsVillageView village, int page) {
        inventory.setItem(4, VillagePoliticsGui.item(Material.MINECART, "Trade Routes", List.of("Routes involving " + village.name())));
        // 21 routes per page fill three inner rows, slots 10 to 34, leaving the row with slot 40
        // free for the export button.
        List<VillageTradeRoute> routes = this.plugin.service().tradeRoutes(village.id()).stream().toList();
        int slot = 10;
        for (VillageTradeRoute route : VillagePoliticsGui.page(routes, page, 21)) {
            // The route's material group is the item name, and a blank last result means the route
            // has not run yet.
            inventory.setItem(slot, VillagePoliticsGui.item(Material.CHEST_MINECART, route.materialGroup(), List.of(route.sourceVillageId() + " -> " + route.destinationVillageId(), "Amount: " + route.amount() + "  Price: " + route.priceMinor(), route.enabled() ? "Enabled" : "Disabled", route.lastResult().isBlank() ? "No runs yet" : route.lastResult())));
            slot = VillagePoliticsGui.nextContentSlot(slot);
        }
        inventory.setItem(40, VillagePoliticsGui.item(Material.EMERALD, "Create Default Export", List.of("Exports first available resource to a trusted village")));
    }

    private void renderEvents(Inventory inventory, PoliticsVillageView village) {
        int slot = 10;
        // Only the first 28 active events are shown, enough to fill the inner grid, and this view
        // does not page.
        for (PoliticsEventView event : this.plugin.service().activeEvents(village.id()).stream().limit(28L).toList()) {
            // Each lore shows the event status name followed by rounded progress over target.
            inventory.setItem(slot, VillagePoliticsGui.item(Material.FIREWORK_ROCKET, event.type().displayName(), List.of(event.status().name(), VillagePoliticsGui.formatProgress(event.progress(), event.target()))));
            slot = VillagePoliticsGui.nextContentSlot(slot);
        }
    }

    private void renderRelations(Inventory inventory, PoliticsVillageView village, int page) {
        int slot = 10;
        // Relations are paged 28 at a time, like diplomacy.
        for (VillageRelationshipView relation : VillagePoliticsGui.page(this.plugin.service().relationships(village.id()).stream().toList(), page, 28)) {
            // A relationship stores two village ids in either order, so the entry is labelled with
            // whichever id is not this village.
            String other = relation.firstVillageId().equals(village.id()) ? relation.secondVillageId() : relation.firstVillageId();
            inventory.setItem(slot, VillagePoliticsGui.item(Material.COMPASS, other, List.of(relation.tier().displayName(), "Score: " + relation.score())));
            slot = VillagePoliticsGui.nextContentSlot(slot);
        }
    }

    /**
     * Slot numbers mirror the buttons placed by renderMain; every target view opens at page 0 for
     * the same village.
     */
    private void clickMain(Player player, GuiHolder holder, int slot) {
        switch (slot) {
            case 20: {
                this.open(player, GuiView.ELECTION, holder.villageId(), 0);
                break;
            }
            case 21: {
                this.open(player, GuiView.MAYOR, holder.villageId(), 0);
                break;
            }
            case 19: {
                this.open(player, GuiView.BANK, holder.villageId(), 0);
                break;
            }
            case 22: {
                this.open(player, GuiView.HOTELS, holder.villageId(), 0);
                break;
            }
            case 23: {
                this.open(player, GuiView.BUILDS, holder.villageId(), 0);
                break;
            }
            case 24: {
                this.open(player, GuiView.DIPLOMACY, holder.villageId(), 0);
                break;
            }
            case 25: {
                this.open(player, GuiView.TRADE, holder.villageId(), 0);
                break;
            }
            case 31: {
                this.open(player, GuiView.EVENTS, holder.villageId(), 0);
                break;
            }
            case 32: {
                this.open(player, GuiView.RELATIONS, holder.villageId(), 0);
            }
        }
    }

    private void clickElection(Player player, GuiHolder holder, int slot) {
        // The election is fetched again at click time rather than trusted from the drawn screen,
        // so the phase check below reflects the current state.
        Optional<ElectionView> election = this.plugin.service().activeElection(holder.villageId());
        // Slot 22 nominates only when no election is running, matching the button drawn in that
        // case; slot 40 calls nominate in any phase and leaves acceptance to the service.
        if ((slot == 22 && election.isEmpty()) || slot == 40) {
            VillagePoliticsGui.show(player, this.plugin.service().nominate(player, holder.villageId()));
            this.open(player, GuiView.ELECTION, holder.villageId(), holder.page());
            return;
        }
        // Votes are cast only during the voting phase, and only from the candidate slot range 19
        // to 34 used by renderElection.
        if (election.isPresent() && election.orElseThrow().phase() == ElectionPhase.VOTING && slot >= 19 && slot <= 34) {
            // The slot-to-candidate mapping relies on iterating the candidates in the same order
            // as renderElection did, so slot 19 is the first candidate and slot 20 the second.
            List<UUID> candidates = new ArrayList<UUID>(election.orElseThrow().candidates().keySet());
            int index = slot - 19;
            // Clicks past the last candidate are ignored; with three candidates, slot 23 gives
            // index 4 and nothing happens.
            if (index >= 0 && index < candidates.size()) {
                VillagePoliticsGui.show(player, this.plugin.service().vote(player, holder.villageId(), candidates.get(index)));
                this.open(player, GuiView.ELECTION, holder.villageId(), holder.page());
            }
        }
    }

    private void clickMayor(Player player, GuiHolder holder, int slot) {
        // The range check covers exactly the policy slots that renderMayor draws, one per
        // MayorPolicy constant starting at 19.
        if (slot >= 19 && slot < 19 + MayorPolicy.values().length) {
            MayorPolicy policy = MayorPolicy.values()[slot - 19];
            Optional<MayorView> mayor = this.plugin.service().mayor(holder.villageId());
            String current = mayor.map(value -> value.policies().getOrDefault(policy, policy.defaultValue())).orElse(policy.defaultValue());
            // indexOf returns -1 for a value not in the allowed list, so the cycle restarts at the
            // first allowed value.
            int currentIndex = policy.allowedValues().indexOf(current);
            // floorMod wraps the last value back to the start; with three allowed values and the
            // current one at index 2, (2 + 1) mod 3 gives 0.
            String next = policy.allowedValues().get(Math.floorMod(currentIndex + 1, policy.allowedValues().size()));
            VillagePoliticsGui.show(player, this.plugin.service().setPolicy(player, holder.villageId(), policy, next));
            this.open(player, GuiView.MAYOR, holder.villageId(), holder.page());
            return;
        }
        // Slots 28 to 32 map to the five budget buttons drawn by renderMayor; any other slot
        // yields null, and nothing happens.
        MayorBudgetAction action = switch (slot) {
            case 28 -> MayorBudgetAction.IMPROVE_SECURITY;
            case 29 -> MayorBudgetAction.IMPROVE_WEALTH;
            case 30 -> MayorBudgetAction.BOOST_INFLUENCE;
            case 31 -> MayorBudgetAction.REDUCE_UNREST;
            case 32 -> MayorBudgetAction.REDUCE_WARINESS;
            default -> null;
        };
        if (action != null) {
            // The amount is fixed at 100 minor units, matching the lore on the buttons.
            VillagePoliticsGui.show(player, this.plugin.service().spendTreasury(player, holder.villageId(), action, 100L));
            this.open(player, GuiView.MAYOR, holder.villageId(), holder.page());
        }
    }

    private void clickBank(Player player, GuiHolder holder, int slot) {
        // Only the two sponsor buttons act; other slots in the bank view do nothing and do not
        // refresh it.
        MayorBudgetAction action = switch (slot) {
            case 30 -> MayorBudgetAction.SPONSOR_EVENT;
            case 32 -> MayorBudgetAction.SPONSOR_CONTRACT;
            default -> null;
        };
        if (action != null) {
            VillagePoliticsGui.show(player, this.plugin.service().spendTreasury(player, holder.villageId(), action, 100L));
            this.open(player, GuiView.BANK, holder.villageId(), holder.page());
        }
    }

    /**
     * Every click in this view, whether on a button or not, ends by reopening the builds view.
     */
    private void clickBuilds(Player player, GuiHolder holder, int slot) {
        if (slot == 20) {
            // Housing is requested with an empty detail string, and the farmer button requests the
            // "profession" kind with "farmer" as its detail.
            VillagePoliticsGui.show(player, this.plugin.service().requestBuild(player, holder.villageId(), "housing", ""));
        } else if (slot == 22) {
            VillagePoliticsGui.show(player, this.plugin.service().requestBuild(player, holder.villageId(), "profession", "farmer"));
        }
        this.open(player, GuiView.BUILDS, holder.villageId(), holder.page());
    }

    private void clickDiplomacy(Player player, GuiHolder holder, int slot) {
        // Rebuilt with the same filter and sort as renderDiplomacy, so a slot's grid index picks
        // the same village that was drawn there.
        List<PoliticsVillageView> villages = this.plugin.service().villages().stream().filter(other -> !other.id().equals(holder.villageId())).sorted(Comparator.comparing(PoliticsVillageView::name, String.CASE_INSENSITIVE_ORDER)).toList();
        // contentIndex gives -1 for frame slots and slots outside the inner rows; the bounds check
        // then rejects those, along with indices past the end of the list.
        int index = VillagePoliticsGui.contentIndex(slot);
        if (index >= 0 && index < villages.size()) {
            PoliticsVillageState state = this.plugin.service().villageState(holder.villageId()).orElse(null);
            VillageTrustStance current = state == null ? VillageTrustStance.NEUTRAL : state.trustStance(villages.get(index).id());
            // Clicking cycles the stance neutral, then trusted, then avoided, then back to
            // neutral.
            VillageTrustStance next = switch (current) {
                case NEUTRAL -> VillageTrustStance.TRUSTED;
                case TRUSTED -> VillageTrustStance.AVOIDED;
                case AVOIDED -> VillageTrustStance.NEUTRAL;
            };
            VillagePoliticsGui.show(player, this.plugin.service().setTrust(player, holder.villageId(), villages.get(index).id(), next));
            this.open(player, GuiView.DIPLOMACY, holder.villageId(), holder.page());
        }
    }

    private void clickHotels(Player player, GuiHolder holder, int slot) {
        // If the village is gone, the click is dropped and the view is not refreshed.
        Optional<PoliticsVillageView> village = this.plugin.service().village(holder.villageId());
        if (village.isEmpty()) {
            return;
        }
        if (slot == 20 || slot == 21) {
            // Slot 20 enables rentals and slot 21 disables them; both pass the configured default
            // rent and lease prices.
            VillagePoliticsGui.show(player, this.plugin.service().configureRentals(player, holder.villageId(), slot == 20, this.plugin.settings().hotels().defaultRentMinor(), this.plugin.settings().hotels().defaultLeaseMinor()));
        } else if (slot == 22) {
            VillagePoliticsGui.show(player, this.plugin.service().syncVillageBeds(holder.villageId()));
        } else if (slot == 30 || slot == 32) {
            // The boolean is true only for slot 32, selecting a recurring lease; slot 30 books a
            // prepaid stay.
            VillagePoliticsGui.show(player, this.plugin.service().rentVillageBed(player, holder.villageId(), slot == 32));
        }
        this.open(player, GuiView.HOTELS, holder.villageId(), holder.page());
    }

    /**
     * Only the export button at slot 40 acts, so clicks on route entries do nothing.
     */
    private void clickTrade(Player player, GuiHolder holder, int slot) {
        if (slot != 40) {
            return;
        }
        Optional<PoliticsVillageState> state = this.plugin.service().villageState(holder.villageId());
        if (state.isEmpty()) {
            return;
        }
        // The target is the first trusted village met while iterating the state's stance map, and
        // the group below is the first resource key from VillageGrowth; which ones come first
        // depends on those maps' iteration order.
        Optional<String> target = state.orElseThrow().trustStances().entrySet().stream().filter(entry -> entry.getValue() == VillageTrustStance.TRUSTED).map(Map.Entry::getKey).findFirst();
        Optional<String> group = this.plugin.service().integrations().villageGrowth().resources(holder.villageId()).keySet().stream().findFirst();
        if (target.isEmpty() || group.isEmpty()) {
            player.sendMessage(Component.text("Trust another village and stock resources before creating a default export.", NamedTextColor.RED));
            return;
        }
        // The export amount and price come from the trade settings, not from the player.
        VillagePoliticsGui.show(player, this.plugin.service().createTradeRoute(player, holder.villageId(), target.orElseThrow(), group.orElseThrow(), this.plugin.settings().trade().defaultAmount(), this.plugin.settings().trade().defaultPriceMinor()));
        this.open(player, GuiView.TRADE, holder.villageId(), holder.page());
    }

    /**
     * Each lore line is the string form of the full resources or shortages map returned by
     * VillageGrowth.
     */
    private List<String> resourceLore(String villageId) {
        ArrayList<String> lore = new ArrayList<String>();
        lore.add("Resources: " + String.valueOf(this.plugin.service().integrations().villageGrowth().resources(villageId)));
        lore.add("Shortages: " + String.valueOf(this.plugin.service().integrations().villageGrowth().shortages(villageId)));
        return lore;
    }

    /**
     * Shows the service's message to the player, green on success and red otherwise.
     */
    private static void show(Player player, ActionResult result) {
        player.sendMessage(Component.text(result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    /**
     * The dashboard is titled with the village name; each sub-view has a fixed title.
     */
    private static String title(GuiView view, PoliticsVillageView village) {
        return switch (view) {
            case MAIN -> village.name();
            case ELECTION -> "Election";
            case MAYOR -> "Mayor";
            case BANK -> "Bank";
            case BUILDS -> "Builds";
            case DIPLOMACY -> "Diplomacy";
            case HOTELS -> "Village Beds";
            case TRADE -> "Trade";
            case EVENTS -> "Events";
            case RELATIONS -> "Relations";
        };
    }

    /**
     * A blank bank name is shown as "Fallback treasury".
     */
    private static String bankLabel(PoliticsVillageView village) {
        return village.bankName().isBlank() ? "Fallback treasury" : village.bankName();
    }

    /**
     * Banner colour encodes the stance: lime for trusted, white for neutral and red for avoided.
     */
    private static Material materialForTrust(VillageTrustStance stance) {
        return switch (stance) {
            case TRUSTED -> Material.LIME_BANNER;
            case NEUTRAL -> Material.WHITE_BANNER;
            case AVOIDED -> Material.RED_BANNER;
        };
    }

    // Fills the top and bottom rows and the outer columns with glass panes.
    private static void fillFrame(Inventory inventory) {
        // A single pane named with one space is built once and placed into every border slot.
        ItemStack filler = VillagePoliticsGui.item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); ++slot) {
            int row = slot / 9;
            int column = slot % 9;
            // Slots not on the edge are skipped; slot 17 is row 1, column 8 and gets a pane, while
            // slot 10, at row 1, column 1, is left empty.
            if (row != 0 && row != 5 && column != 0 && column != 8) continue;
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Builds a gold-named item with grey lore lines and every ItemFlag added, which hides extras
     * such as attribute and enchantment tooltips.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material);
        stack.editMeta(meta -> {
            meta.displayName(Component.text(name, NamedTextColor.GOLD));
            meta.lore(lore.stream().map(line -> Component.text(line, NamedTextColor.GRAY)).toList());
            meta.addItemFlags(ItemFlag.values());
        });
        return stack;
    }

    // Advances to the next slot inside the frame, skipping the right and left border columns.
    private static int nextContentSlot(int slot) {
        // From 16 the next slot is 17, and 17 mod 9 is 8, so the result jumps to 19, the first
        // inner slot of the next row.
        int next = slot + 1;
        return next % 9 == 8 ? next + 2 : next;
    }

    // Maps a slot inside the frame to its position in the 7-column content grid, or -1.
    private static int contentIndex(int slot) {
        // Accepts only the inner rows 1 to 4 without their edge columns; slot 10 gives 0, slot 19
        // gives 7 and slot 43 gives 3 * 7 + 6 = 27, matching the order nextContentSlot fills.
        if (slot < 10 || slot > 43 || slot % 9 == 0 || slot % 9 == 8) {
            return -1;
        }
        int row = slot / 9 - 1;
        int column = slot % 9 - 1;
        return row * 7 + column;
    }

    /**
     * A negative page is treated as page 0, and a start at or past the end returns an empty list;
     * with 30 items, page 1 of size 28 gives items 28 and 29.
     */
    private static <T> List<T> page(List<T> values, int page, int pageSize) {
        int start = Math.max(0, page) * pageSize;
        if (start >= values.size()) {
            return List.of();
        }
        // subList returns a view of the given list, not a copy.
        return values.subList(start, Math.min(values.size(), start + pageSize));
    }

    /**
     * Math.round rounds halves up, so progress 2.5 over target 9.49 shows as "3/9".
     */
    private static String formatProgress(double progress, double target) {
        return Math.round(progress) + "/" + Math.round(target);
    }

    /**
     * One constant per screen; open, title and onInventoryClick all switch on it.
     */
    private static enum GuiView {
        MAIN,
        ELECTION,
        MAYOR,
        BANK,
        BUILDS,
        DIPLOMACY,
        HOTELS,
        TRADE,
        EVENTS,
        RELATIONS;

    }

    /**
     * Acts only as a tag: getInventory returns null, and the record exists to carry the view,
     * village id and page from open to onInventoryClick.
     */
    private record GuiHolder(GuiView view, String villageId, int page) implements InventoryHolder
    {
        public Inventory getInventory() {
            return null;
        }
    }
}
