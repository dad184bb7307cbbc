/*
 * End-to-end tests for contracts. Each test boots a fresh server in a JUnit temporary directory,
 * optionally writing a config.yml first, then drives it with command lines passed to dispatchLine.
 * Some lines are run as a named player ("as Alice ..."), and lines starting with "!" are control
 * lines such as clicks, chat, gives and ticks. Tests then check the messages each recipient
 * received, along with contract status, claims, claim boxes and inventories read through the
 * service or the public StormContractsApi. The server is stopped after every test, and a few tests
 * stop and restart it to check saving and reloading.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import static dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType.DELIVER_ITEM;
import static dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType.MINE_BLOCK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.StorageBackend;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractClaimEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPayoutEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractPostEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractProgressEvent;
import dev.thunder.minecraftplugins.stormcontracts.event.StormContractTrackEvent;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Helpers share the server started by start, so start must run before any helper that reaches
 * Bukkit.
 */
class StormContractsTest {
    /**
     * A fresh directory per test, so each run begins with no plugin data unless a test writes
     * some.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The config is written before startup so the plugin reads it when it enables; null keeps the
     * defaults.
     */
    private void start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/StormContracts/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() {
        // The null check covers a test that failed before start ran; a test that already stopped
        // the server calls stop a second time here.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> console() {
        // Messages sent to the console recipient, in the order they were sent.
        return server.sentTo("console");
    }

    private StormContractsService service() {
        // Looked up on every call, so after a restart it returns the newly enabled plugin's
        // service.
        return ((StormContractsPlugin) Bukkit.getPluginManager().getPlugin("StormContracts")).service();
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        // Reuses an online player, or else joins one with that name, so the first call for a name
        // joins that player.
        return player != null ? player : server.join(name);
    }

    /** Bob posts a contract rewarding 2 diamonds, expiring in an hour; returns its id. */
    private String post(String title, ReviewMode mode, ContractObjectiveType type, String target, int amount) {
        // Money reward is 0 and the description is empty. The assertion reports the service's
        // message if posting fails.
        OperationResult result = service().postContract(player("Bob"), title, "", mode, 0L,
                List.of(new ContractObjective("goal", type, target, amount)), List.of(new ItemStack(Material.DIAMOND, 2)), 3_600_000L);
        assertTrue(result.success(), result.message());
        // The id is the normalized title; for example "Dig Dirt" becomes "dig-dirt", as the tests
        // below rely on.
        return StormContractsValidation.normalizeId(title);
    }

    private ContractStatus status(String id) {
        // Fails the test if no contract has that id.
        return service().contract(id).orElseThrow().status();
    }

    private int count(String name, Material material) {
        // Sums every slot of the inventory that holds the material, skipping empty slots.
        return Arrays.stream(player(name).getInventory().getContents())
                .filter(item -> item != null && item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private String title(String name) {
        // The open view's title shows which GUI screen a click or command opened.
        return player(name).getOpenInventory().getTitle();
    }

    @Test
    void board() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("contracts");
        // reward=0.00 reflects the zero money reward from post, and items=1 the single diamond
        // stack.
        assertTrue(console().stream().anyMatch(line -> line.startsWith("dig-dirt - Dig Dirt [ACTIVE] reward=0.00 items=1")));
        // Clicking slot 0 of the board opens the detail screen of the first contract.
        run("as Alice contractboard", "!click Alice 0");
        assertEquals("Contract: dig-dirt", title("Alice"));
    }

    @Test
    void info() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        // The console gets text output, including the objective line and the not-found message,
        // while the player gets the detail GUI.
        run("contract info dig-dirt", "contract info nothing", "as Alice contract info dig-dirt");
        assertTrue(console().containsAll(List.of("  - mine_block dirt x1", "Contract not found.")));
        assertEquals("Contract: dig-dirt", title("Alice"));
    }

    @Test
    void create() throws IOException {
        start(null);
        // The create screen is driven by slot clicks followed by chat answers. Slot 10 sets the
        // title and slot 13 sets an objective; the shift-click on 81 moves Bob's diamonds into the
        // draft, and slot 49 posts it.
        run("as Bob contract create", "!click Bob 10", "!chat Bob Dig Dirt", "!tick", "!click Bob 13",
                "!chat Bob mine_block dirt 2", "!tick", "!give Bob diamond 3", "!click Bob 81 shift_left", "!click Bob 49");
        assertTrue(server.sentTo("Bob").contains("Posted contract dig-dirt."));
        ContractListing listing = service().contract("dig-dirt").orElseThrow();
        assertEquals("mine_block dirt x2", listing.objectives().getFirst().describe());
        assertEquals("3x diamond", ItemStackCodec.readable(ItemStackCodec.decode(listing.rewardItemPayloads().getFirst(), null).orElseThrow()));
        // Bob has no diamonds left because the draft's items were moved into the contract's
        // reward.
        assertEquals(0, count("Bob", Material.DIAMOND));
    }

    @Test
    void createEscrowsMoneyAndReturnsClosedDrafts() throws IOException {
        start(null);
        // Bob holds 10 coins. The unknown target is rejected; posting with 12.50 and no objective
        // fails, and then fails again for lack of funds. Posting with 7.50 succeeds, leaving 10 -
        // 7.50 = 2.50.
        run("!join Bob", "eco give Bob 10", "as Bob contract create", "!click Bob 13", "!chat Bob mine_block nothing 2", "!tick",
                "!click Bob 16", "!chat Bob 12.50", "!tick", "!click Bob 49", "!click Bob 13", "!chat Bob mine_block dirt 2", "!tick",
                "!click Bob 49", "!click Bob 16", "!chat Bob 7.50", "!tick", "!click Bob 49", "as Bob money");
        assertTrue(server.sentTo("Bob").containsAll(List.of("Invalid material target: nothing", "Contract needs at least one objective.",
                "Insufficient funds.", "Bob has 2.50 coins.")));
        // A second draft is loaded with diamonds and closed without posting; the assertion checks
        // all 3 came back to Bob.
        run("as Bob contract create", "!give Bob diamond 3", "!click Bob 81 shift_left");
        player("Bob").closeInventory();
        assertEquals(3, count("Bob", Material.DIAMOND));
    }

    @Test
    void bounty() throws IOException {
        start(null);
        // Alice's bounty commands fail in turn for targeting herself, asking for capture, using a
        // negative amount and naming an unknown player. The last one posts 10.00 on Bob, and Carol
        // then kills him.
        run("!join Bob", "!join Carol", "!join Alice", "eco give Alice 100", "as Alice contract bounty Alice 10",
                "as Alice contract bounty capture Bob 10", "as Alice contract bounty Bob -5", "as Alice contract bounty Nobody 5",
                "as Alice contract bounty Bob 10 griefing", "!link Carol [Track bounty]", "!kill Bob Carol", "as Carol money");
        assertTrue(server.sentTo("Alice").containsAll(List.of("You cannot place a bounty on yourself.",
                "Capture bounties require StormCourts.", "Money must be a positive number with up to two decimal places.",
                "That player is not online or cached on this server. Use an exact name or UUID.")));
        assertTrue(server.sentTo("Bob").contains("A kill bounty was posted on you for 10.00 coins."));
        // Carol started with no coins, so 10.00 shows she received the full bounty.
        assertTrue(server.sentTo("Carol").contains("Carol has 10.00 coins."));
    }

    @Test
    void trackAndUntrack() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("as Bob contract track dig-dirt", "as Alice contract track dig-dirt", "as Alice contract track dig-dirt",
                "as Alice contract untrack dig-dirt", "as Alice contract untrack dig-dirt");
        // The exact-list assertions also prove no other messages went to these players.
        assertEquals(List.of("You cannot fulfill your own contract."), server.sentTo("Bob"));
        assertEquals(List.of("Tracking contract dig-dirt.", "You are already tracking that contract.", "Stopped tracking dig-dirt.",
                "You are not tracking that contract."), server.sentTo("Alice"));
    }

    @Test
    void progress() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 2);
        // The dirt is placed first so that breaking it raises a block-break for dirt, giving 1 of
        // the 2 needed.
        run("as Alice contract track dig-dirt", "!place Alice dirt 1 64 1", "!break Alice 1 64 1", "as Alice contract progress");
        assertTrue(server.sentTo("Alice").containsAll(List.of("dig-dirt - Dig Dirt", "  - mine_block dirt x2: 1/2")));
    }

    @Test
    void submit() throws IOException {
        start(null);
        post("Bring Dirt", ReviewMode.AUTO, DELIVER_ITEM, "dirt", 3);
        // The first submit fails because Alice holds no dirt. The second takes 3 dirt, pays the 2
        // diamonds and completes the contract.
        run("as Alice contract track bring-dirt", "as Alice contract submit bring-dirt", "!give Alice dirt 3",
                "as Alice contract submit bring-dirt");
        assertTrue(server.sentTo("Alice").containsAll(List.of("You need 3 dirt.", "Contract paid.")));
        assertEquals(ContractStatus.COMPLETED, status("bring-dirt"));
        assertEquals(2, count("Alice", Material.DIAMOND));
        // The delivered dirt goes to the creator's claim box, not straight into Bob's inventory.
        assertEquals(ClaimBoxEntryType.DELIVERED_ITEM, service().claimBox(player("Bob").getUniqueId()).getFirst().type());
    }

    @Test
    void cancel() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("as Alice contract cancel dig-dirt", "as Bob contract cancel dig-dirt");
        assertTrue(server.sentTo("Alice").contains("Only the creator can cancel that contract."));
        assertTrue(server.sentTo("Bob").contains("Contract cancelled and escrow refunded."));
        assertEquals(ContractStatus.CANCELLED, status("dig-dirt"));
        // The escrowed diamonds are refunded into Bob's claim box rather than his inventory.
        assertEquals(ClaimBoxEntryType.REFUND_ITEM, service().claimBox(player("Bob").getUniqueId()).getFirst().type());
    }

    @Test
    void creatorReviewsClaims() throws IOException {
        start(null);
        post("Bring Dirt", ReviewMode.CREATOR, DELIVER_ITEM, "dirt", 3);
        // In CREATOR mode a submit only files a claim; a right click on the first claim in Bob's
        // claims screen rejects it.
        run("as Alice contract track bring-dirt", "!give Alice dirt 3", "as Alice contract submit bring-dirt",
                "as Bob contract claims", "!click Bob 0 right");
        assertTrue(server.sentTo("Alice").contains("Completion claim submitted for creator review."));
        assertEquals(ContractStatus.ACTIVE, status("bring-dirt"));
        // The rejected delivery comes back to Alice's claim box tagged with the contract id.
        assertEquals("rejected:bring-dirt", service().claimBox(player("Alice").getUniqueId()).getFirst().source());
        // The second round repeats the delivery and approves it with a plain click.
        run("as Alice contract track bring-dirt", "!give Alice dirt 3", "as Alice contract submit bring-dirt",
                "as Bob contract claims", "!click Bob 0");
        assertEquals(ContractStatus.COMPLETED, status("bring-dirt"));
        assertEquals(2, count("Alice", Material.DIAMOND));
    }

    @Test
    void claimBox() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        // Cancelling fills Bob's claim box, and slot 49 of the claim box screen withdraws it.
        run("as Bob contract cancel dig-dirt", "as Bob contract claimbox", "!click Bob 49");
        assertTrue(server.sentTo("Bob").contains("Withdrew 1 item stack(s) from your claim box."));
        assertEquals(2, count("Bob", Material.DIAMOND));
        assertTrue(service().claimBox(player("Bob").getUniqueId()).isEmpty());
    }

    @Test
    void claimBoxKeepsAnEntryThatFitsOnlyInPart() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        Player bob = player("Bob");
        // All 36 storage slots hold full stone stacks; slot 0 then gets 63 diamonds, leaving room
        // for 1 of the 2 refunded diamonds.
        for (int slot = 0; slot < 36; slot++) bob.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 63));
        run("as Bob contract cancel dig-dirt");
        // An entry that does not fit whole is kept, and 0 entries are withdrawn.
        assertEquals(0, service().withdrawClaimBox(bob));
        bob.getInventory().setItem(1, null);
        // Emptying slot 1 makes room, so the entry is withdrawn: 63 + 2 = 65 diamonds.
        assertEquals(1, service().withdrawClaimBox(bob));
        assertEquals(65, count("Bob", Material.DIAMOND));
    }

    @Test
    void deliveredItemsComeBackOnUntrackAndRefund() throws IOException {
        start(null);
        // The unmet stone objective keeps the contract open after both deliveries are taken on
        // submit.
        service().postContract(player("Bob"), "Dirt And Stone", "", ReviewMode.AUTO, 0L, List.of(
                new ContractObjective("dirt", DELIVER_ITEM, "dirt", 3), new ContractObjective("stone", MINE_BLOCK, "stone", 1)),
                List.of(new ItemStack(Material.DIAMOND)), 60_000L);
        run("as Alice contract track dirt-and-stone", "as Carol contract track dirt-and-stone", "!give Alice dirt 3",
                "!give Carol dirt 3", "as Alice contract submit dirt-and-stone", "as Carol contract submit dirt-and-stone",
                "as Alice contract untrack dirt-and-stone", "as Bob contract cancel dirt-and-stone");
        // Alice's delivery returns on untrack, and Carol's is returned when Bob cancels, each with
        // its own source tag.
        assertEquals(List.of("untrack:dirt-and-stone"),
                service().claimBox(player("Alice").getUniqueId()).stream().map(ClaimBoxEntry::source).toList());
        assertEquals(List.of("refund-delivery:dirt-and-stone"),
                service().claimBox(player("Carol").getUniqueId()).stream().map(ClaimBoxEntry::source).toList());
    }

    @Test
    void statusLine() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("stormcontracts", "as Alice stormcontracts status");
        // The bare command prints the status line to the console; Alice is refused for lacking
        // permission.
        assertTrue(console().getLast().endsWith("healthy=true, contracts=1, active=1, claims=0, claimBoxItems=0."));
        assertEquals(List.of("You do not have permission."), server.sentTo("Alice"));
    }

    @Test
    void audit() throws IOException {
        start(null);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("as Alice contract track dig-dirt", "stormcontracts audit 1");
        // "audit 1" shows one entry, the latest, which records Alice's tracking.
        assertTrue(console().getLast().endsWith(" Alice track dig-dirt - Tracked contract."));
    }

    @Test
    void storageSaveBackupReloadOnMariaDb() throws Exception {
        // Needs a MariaDB server reachable at this URL with these credentials.
        String url = "jdbc:mariadb://127.0.0.1:3306/thunder_test";
        try (Connection connection = new DatabaseStorageSettings(StorageBackend.MARIADB, "", "", "", "", "", url, "thunder", "thunder")
                .openConnection(dir.toFile()); Statement statement = connection.createStatement()) {
            // Dropping the state table first makes the run start from empty storage.
            statement.execute("DROP TABLE IF EXISTS stormcontracts_stormcontracts_state");
        }
        String config = "storage:\n  type: mariadb\n  mariadb:\n    jdbc-url: " + url + "\n    username: thunder\n    password: thunder\n";
        start(config);
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("stormcontracts storage", "stormcontracts save", "stormcontracts backup", "stormcontracts reload");
        assertTrue(console().containsAll(List.of("Storage: MariaDB:jdbc:mariadb://127.0.0.1:3306/thunder_test, healthy=true, issue=",
                "StormContracts saved.", "StormContracts backup created.", "StormContracts reloaded.")));
        // The backup command writes exactly one file into the backups folder.
        assertEquals(1, Files.list(dir.resolve("plugins/StormContracts/backups")).count());
        server.stop();
        // Restarting with the same config reloads the contract from the database.
        start(config);
        assertEquals(ContractStatus.ACTIVE, status("dig-dirt"));
    }

    @Test
    void corruptYamlIsMovedAside() throws IOException {
        Path data = dir.resolve("plugins/StormContracts/stormcontracts.yml");
        Files.createDirectories(data.getParent());
        // Unparseable YAML makes loading fail at startup.
        Files.writeString(data, "contracts: [unclosed");
        start(null);
        run("stormcontracts storage");
        assertTrue(console().stream().anyMatch(line -> line.contains("healthy=false, issue=YAML StormContracts load failed")));
        // The broken file is no longer at its path, and storage reports itself unhealthy.
        assertFalse(Files.exists(data));
    }

    @Test
    void moderation() throws IOException {
        start(null);
        post("Dig One", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        post("Dig Two", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("stormcontracts pause dig-one", "stormcontracts refund dig-two", "stormcontracts remove dig-one", "stormcontracts pause dig-one");
        // Pausing a removed contract fails.
        assertEquals(List.of("Paused dig-one.", "Refunded dig-two.", "Removed dig-one.", "Could not pause that contract."), console());
        assertEquals(ContractStatus.REFUNDED, status("dig-two"));
        assertEquals(ContractStatus.REMOVED, status("dig-one"));
        // Refunding dig-two and removing dig-one each returned that contract's diamonds, giving 2
        // entries.
        assertEquals(2, service().claimBox(player("Bob").getUniqueId()).size());
    }

    @Test
    void staffReview() throws IOException {
        start(null);
        post("Bring Dirt", ReviewMode.CREATOR, DELIVER_ITEM, "dirt", 1);
        run("as Alice contract track bring-dirt", "!give Alice dirt 1", "as Alice contract submit bring-dirt");
        UUID first = service().data().claims().keySet().iterator().next();
        // Rejecting stores the given reason; approving the already rejected claim then fails.
        run("stormcontracts reject " + first + " wrong item", "stormcontracts approve " + first);
        assertEquals("wrong item", service().claim(first).orElseThrow().reason());
        run("as Alice contract track bring-dirt", "!give Alice dirt 1", "as Alice contract submit bring-dirt");
        // The second claim is taken as the last key of the claims map.
        UUID second = new ArrayList<>(service().data().claims().keySet()).getLast();
        run("stormcontracts approve " + second);
        assertEquals(List.of("Rejected claim " + first + ".", "Could not approve that claim.", "Approved claim " + second + "."), console());
        assertEquals(ContractStatus.COMPLETED, status("bring-dirt"));
    }

    @Test
    void resetProgress() throws IOException {
        start(null);
        post("Dig One", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        post("Dig Two", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("as Alice contract track dig-one", "as Alice contract track dig-two", "stormcontracts reset Alice dig-one");
        assertEquals(1, service().trackedContracts(player("Alice").getUniqueId()).size());
        // Resetting without a contract id clears Alice's remaining progress; the repeat finds
        // nothing to reset.
        run("stormcontracts reset Alice", "stormcontracts reset Alice");
        assertEquals(List.of("Reset contract progress.", "Reset contract progress.", "No matching progress was found."), console());
    }

    @Test
    void timerExpiresAndPaysOverdueReviews() throws Exception {
        // A review timeout of 0 makes a pending claim overdue at once.
        start("contracts:\n  review-timeout-seconds: 0\n");
        // The 1 ms lifetime has passed after the short sleep below.
        service().postContract(player("Bob"), "Soon Gone", "", ReviewMode.AUTO, 0L,
                List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1)), List.of(new ItemStack(Material.EMERALD)), 1L);
        post("Bring Dirt", ReviewMode.CREATOR, DELIVER_ITEM, "dirt", 1);
        run("as Alice contract track bring-dirt", "!give Alice dirt 1", "as Alice contract submit bring-dirt");
        Thread.sleep(5);
        // After 39 ticks nothing has changed; the next tick is the one that runs the expiry and
        // review check.
        run("!tick 39");
        assertEquals(ContractStatus.ACTIVE, status("soon-gone"));
        run("!tick");
        assertEquals(ContractStatus.REFUNDED, status("soon-gone"));
        assertEquals("refund:soon-gone", service().claimBox(player("Bob").getUniqueId()).getFirst().source());
        assertEquals(ContractStatus.COMPLETED, status("bring-dirt"));
        // The overdue CREATOR claim was approved, paying Alice the 2 diamonds.
        assertEquals(2, count("Alice", Material.DIAMOND));
    }

    @Test
    void expiredEscrowIsRefundedOnceTheEconomyIsBack() throws Exception {
        start(null);
        run("!join Bob", "eco give Bob 10");
        // 500 minor units escrow 5.00 of Bob's 10 coins.
        service().postContract(player("Bob"), "Soon Gone", "", ReviewMode.AUTO, 500L,
                List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1)), List.of(), 1L);
        Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("StormEconomy"));
        Thread.sleep(5);
        // With the economy disabled the expired contract stays EXPIRED, as its money cannot be
        // returned yet.
        run("!tick 40");
        assertEquals(ContractStatus.EXPIRED, status("soon-gone"));
        // After the economy is enabled again, 1200 more ticks pass and the refund goes through,
        // restoring 10.00.
        run("!enable StormEconomy", "!tick 1200", "as Bob money");
        assertEquals(ContractStatus.REFUNDED, status("soon-gone"));
        assertEquals("Bob has 10.00 coins.", server.sentTo("Bob").getLast());
    }

    @Test
    void cancelledOrRemovedEscrowIsNotRefundedAgain() throws IOException {
        start(null);
        run("!join Bob", "eco give Bob 10");
        // Each contract escrows 5.00, so Bob is left with no coins until the refunds.
        for (String title : List.of("Dig One", "Dig Two")) service().postContract(player("Bob"), title, "", ReviewMode.AUTO, 500L,
                List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1)), List.of(), 3_600_000L);
        run("as Bob contract cancel dig-one", "stormcontracts remove dig-two", "stormcontracts refund dig-one",
                "stormcontracts refund dig-two", "as Bob money");
        // Cancelling and removing each refunded 5.00 once; the later refund commands added nothing
        // beyond 10.00.
        assertEquals("Bob has 10.00 coins.", server.sentTo("Bob").getLast());
    }

    @Test
    void autosaveAndSaveOnDisable() throws IOException {
        // Autosave runs every 20 ticks.
        start("storage:\n  autosave-interval-ticks: 20\n");
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        Path data = dir.resolve("plugins/StormContracts/stormcontracts.yml");
        Files.delete(data);
        // The deleted data file is written again by autosave.
        run("!tick 20");
        assertTrue(Files.readString(data).contains("dig-dirt"));
        Files.delete(data);
        server.stop();
        // Stopping the server saves again on disable.
        assertTrue(Files.exists(data));
    }

    @Test
    void gameActivityCreditsObjectives() throws IOException {
        start(null);
        OperationResult gather = service().postContract(player("Bob"), "Gather", "", ReviewMode.CREATOR, 0L, List.of(
                new ContractObjective("sticks", ContractObjectiveType.CRAFT_ITEM, "stick", 4),
                new ContractObjective("apples", ContractObjectiveType.COLLECT_ITEM, "apple", 2),
                new ContractObjective("zombie", ContractObjectiveType.KILL_ENTITY, "zombie", 1)), List.of(new ItemStack(Material.DIAMOND)), 60_000L);
        assertTrue(gather.success());
        // Four sticks from one craft, two single apple pickups adding up to 2, and one zombie
        // killed by Alice each fill their objective.
        run("as Alice contract track gather", "!craft Alice stick 4", "!pickup Alice apple 1",
                "!pickup Alice apple 1", "!spawn zombie 3 64 3", "!kill Zombie Alice", "as Alice contract progress gather");
        assertTrue(server.sentTo("Alice").containsAll(List.of("  - craft_item stick x4: 4/4", "  - collect_item apple x2: 2/2",
                "  - kill_entity zombie x1: 1/1")));
    }

    @Test
    void disableReturnsDraftItems() throws IOException {
        start(null);
        // Diamonds are moved into an open draft that is never posted.
        run("as Bob contract create", "!give Bob diamond 3", "!click Bob 81 shift_left");
        Player bob = player("Bob");
        assertEquals(0, count("Bob", Material.DIAMOND));
        server.stop();
        // The Player object from before the stop shows the draft's diamonds back in its inventory.
        assertEquals(3, Arrays.stream(bob.getInventory().getContents()).filter(item -> item != null && item.getType() == Material.DIAMOND)
                .mapToInt(ItemStack::getAmount).sum());
    }

    /**
     * Registered as a listener to record the contract events in firing order; progress entries
     * include the new amount.
     */
    public static final class Recorder implements Listener {
        final List<String> events = new ArrayList<>();

        @EventHandler
        public void post(StormContractPostEvent event) {
            events.add("post");
        }

        @EventHandler
        public void track(StormContractTrackEvent event) {
            events.add("track");
        }

        @EventHandler
        public void progress(StormContractProgressEvent event) {
            events.add("progress " + event.newAmount());
        }

        @EventHandler
        public void claim(StormContractClaimEvent event) {
            events.add("claim");
        }

        @EventHandler
        public void payout(StormContractPayoutEvent event) {
            events.add("payout");
        }
    }

    @Test
    void eventsAreFired() throws IOException {
        start(null);
        Recorder recorder = new Recorder();
        Bukkit.getPluginManager().registerEvents(recorder, Bukkit.getPluginManager().getPlugin("StormContracts"));
        post("Dig Dirt", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        run("as Alice contract track dig-dirt", "!place Alice dirt 1 64 1", "!break Alice 1 64 1", "as Alice contract submit dig-dirt");
        // The progress amount is a double, hence "1.0".
        assertEquals(List.of("post", "track", "progress 1.0", "claim", "payout"), recorder.events);
    }

    @Test
    void apiReadsContractsProgressClaimsAndClaimBox() throws IOException {
        start(null);
        StormContractsApi api = Bukkit.getServicesManager().load(StormContractsApi.class);
        post("Bring Dirt", ReviewMode.CREATOR, DELIVER_ITEM, "dirt", 1);
        run("as Alice contract track bring-dirt", "!give Alice dirt 1", "as Alice contract submit bring-dirt");
        UUID alice = player("Alice").getUniqueId();
        UUID claimId = service().data().claims().keySet().iterator().next();
        // Lookup by title works because the title normalizes to the id.
        assertTrue(api.contract("Bring Dirt").orElseThrow().hasClaim());
        // The contract with a pending claim is not listed among active contracts.
        assertTrue(api.activeContracts().isEmpty());
        // Progress is keyed by objective id.
        assertEquals(1D, api.progress(alice, "bring-dirt").orElseThrow().progress().get("goal"));
        assertEquals(1, api.trackedContracts(alice).size());
        assertEquals(alice, api.claim(claimId).orElseThrow().fulfillerId());
        run("stormcontracts reject " + claimId);
        // Rejecting the claim puts Alice's delivered dirt into her claim box.
        assertEquals(1, api.claimBox(alice).size());
    }

    @Test
    void apiPostsSystemContracts() throws IOException {
        start(null);
        StormContractsApi api = Bukkit.getServicesManager().load(StormContractsApi.class);
        String target = UUID.randomUUID().toString();
        // Asks for a lifetime of Long.MAX_VALUE milliseconds.
        String id = api.postSystemContract(UUID.randomUUID(), "StormCourts", "Capture Eve", "Bring Eve to court.", ReviewMode.AUTO, 500L,
                List.of(new ContractObjective("capture", ContractObjectiveType.CAPTURE_PLAYER, target, 1)), Long.MAX_VALUE).orElseThrow();
        ContractListing listing = api.contract(id).orElseThrow();
        assertEquals(500L, listing.rewardMoneyMinor());
        // The expiry is capped at no more than 2,592,000,000 ms (30 days) from now.
        assertTrue(listing.expiresMillis() <= System.currentTimeMillis() + 2_592_000_000L);
        // A system contract with no objectives is refused, and the Optional is empty.
        assertTrue(api.postSystemContract(UUID.randomUUID(), "StormCourts", "Nothing", "", ReviewMode.AUTO, 500L, List.of(), 1000L).isEmpty());
        Player alice = player("Alice");
        assertTrue(api.track(alice, id));
        assertTrue(api.credit(alice, ContractObjectiveType.CAPTURE_PLAYER, target, 1));
        assertEquals(ContractStatus.COMPLETED, status(id));
        run("as Alice money");
        // The 500 minor units are paid as 5.00 coins to Alice, who started with none.
        assertTrue(server.sentTo("Alice").contains("Alice has 5.00 coins."));
    }

    @Test
    void systemContractsRefundNoMoneyTheyNeverEscrowed() throws Exception {
        start(null);
        StormContractsApi api = Bukkit.getServicesManager().load(StormContractsApi.class);
        UUID bob = player("Bob").getUniqueId();
        List<ContractObjective> goal = List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1));
        // Both contracts carry a 500 money reward but name Bob only as creator.
        String soon = api.postSystemContract(bob, "Bob", "Soon Gone", "", ReviewMode.AUTO, 500L, goal, 1L).orElseThrow();
        String kept = api.postSystemContract(bob, "Bob", "Dig Dirt", "", ReviewMode.AUTO, 500L, goal, 3_600_000L).orElseThrow();
        Thread.sleep(5);
        run("!tick 40", "stormcontracts remove " + kept, "as Bob money");
        assertEquals(ContractStatus.REFUNDED, status(soon));
        assertEquals(ContractStatus.REMOVED, status(kept));
        // Bob ends with 0.00, so neither expiry nor removal credited him money he never paid.
        assertEquals("Bob has 0.00 coins.", server.sentTo("Bob").getLast());
    }

    @Test
    void apiDrivesContracts() throws IOException {
        start(null);
        StormContractsApi api = Bukkit.getServicesManager().load(StormContractsApi.class);
        post("Dig One", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        post("Dig Two", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        Player alice = player("Alice");
        assertTrue(api.track(alice, "dig-one"));
        // Credit for a target no tracked objective needs returns false.
        assertFalse(api.credit(alice, MINE_BLOCK, "stone", 1));
        // The namespaced key matches the plain "dirt" target.
        assertTrue(api.credit(alice, MINE_BLOCK, "minecraft:dirt", 1));
        assertTrue(api.submit(alice, "dig-one"));
        assertFalse(api.cancel(alice, "dig-two"));
        assertTrue(api.refund("dig-two", null, "StormCourts", "case closed"));
        // The second refund fails because the contract is already refunded.
        assertFalse(api.refund("dig-two", null, "StormCourts", "case closed"));
        // With no storage config the backend is YAML.
        assertTrue(api.storageHealthy() && api.storageDescription().startsWith("YAML:"));
        assertEquals(2, count("Alice", Material.DIAMOND));
    }

    @Test
    void creatorAndTrackingLimits() throws IOException {
        // Each creator may hold one active contract and each player may track one.
        start("contracts:\n  max-active-per-creator: 1\n  max-tracked-per-player: 1\n");
        post("Dig One", ReviewMode.AUTO, MINE_BLOCK, "dirt", 1);
        assertEquals("You have too many active contracts.", service().postContract(player("Bob"), "Dig Two", "", ReviewMode.AUTO, 0L,
                List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1)), List.of(new ItemStack(Material.DIAMOND)), 1000L).message());
        // Carol's contract is accepted because the limit is per creator.
        service().postContract(player("Carol"), "Dig Three", "", ReviewMode.AUTO, 0L,
                List.of(new ContractObjective("goal", MINE_BLOCK, "dirt", 1)), List.of(new ItemStack(Material.DIAMOND)), 60_000L);
        run("as Alice contract track dig-one", "as Alice contract track dig-three");
        // Alice's second track is refused at the tracking limit.
        assertEquals("You are tracking too many contracts.", server.sentTo("Alice").getLast());
    }
}
