/*
 * Exercises the StormQuests plugin end to end on a server started by StandInServer.startForTest.
 * Each test writes stormquests.yml (DATA plus optional extra sections) and optionally config.yml
 * into a fresh temp plugin folder, starts the server, ops and joins Alice, then issues console
 * commands, "as <player>" commands and "!"-prefixed world actions through run(). Assertions read
 * chat sent to a name or to "console", quest state from the plugin's service, open inventory
 * titles and slots, world blocks and entities. Persistence tests stop the server, edit files on
 * disk and start it again on the same folder; stop() closes whichever server is current after each
 * test.
 */
package dev.thunder.minecraftplugins.stormquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thunder.alignments.AlignmentAction;
import com.thunder.alignments.AlignmentsPlugin;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestAcceptEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestCompleteEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestProgressEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormQuestsTest {
    /** Quests and a shop reward of the data file the tests start with; the 34 premade quests are seeded beside them. */
    static final String DATA = """
            quests:
              bounty:
                display-name: Bounty
                enabled: true
                objectives:
                  bread: {type: DELIVER_ITEM, target: bread, amount: 2}
                  zombie: {type: KILL_ENTITY, target: zombie, amount: 1}
                rewards: {money-minor: 500, quest-points: 10, mmo-skill: mining, mmo-xp: 20, alignment-action: cooperation, commands: ['eco give {player} 1']}
                cutscenes:
                  complete: {enabled: true, title: Bounty done, subtitle: Well hunted}
              bounty-two:
                display-name: Bounty Two
                enabled: true
                requirements: {completed-quests: [bounty]}
                objectives:
                  skeleton: {type: KILL_ENTITY, target: skeleton, amount: 1}
              field:
                display-name: Field Work
                enabled: true
                objectives:
                  mine: {type: MINE_BLOCK, target: stone, amount: 1}
                  place: {type: PLACE_BLOCK, target: torch, amount: 1}
                  craft: {type: CRAFT_ITEM, target: torch, amount: 4}
                  collect: {type: COLLECT_ITEM, target: cobblestone, amount: 3}
                  travel: {type: TRAVEL_DISTANCE, target: '*', amount: 10}
                  biome: {type: VISIT_BIOME, target: plains, amount: 1}
                  world: {type: VISIT_WORLD, target: world, amount: 1}
              hunt:
                display-name: Hunt
                enabled: true
                objectives:
                  camp: {type: VISIT_LOCATION, target: camp, amount: 1}
                  cache: {type: SEARCH_CONTAINER, target: cache, amount: 1}
                  clue: {type: QUEST_ITEM, target: clue, amount: 2}
                  raiders: {type: KILL_ENTITY, target: zombie, amount: 3}
              links:
                display-name: Links
                enabled: true
                objectives:
                  xp: {type: STORMMMO_XP_GAIN, target: mining, amount: 10}
                  level: {type: STORMMMO_LEVEL_REACH, target: mining, amount: 5}
                  pay: {type: STORMECONOMY_ACTION, target: pay, amount: 1}
                  disguise: {type: STORMDISGUISES_ACTION, target: 'apply:block:hay_block', amount: 1}
                  team: {type: TEAMWORK_COOPERATION, target: '*', amount: 1}
                  protect: {type: ACCOLADES_PROTECTION, target: '*', amount: 1}
                  align: {type: ALIGNMENT_ACTION, target: cooperation, amount: 1}
                  faction: {type: STORMFACTIONS_ACTION, target: create, amount: 1}
                  ledger: {type: BLOCKLEDGER_ACTION, target: case-create, amount: 1}
                  threat: {type: THREATMETER_LEVEL_REACH, target: high, amount: 1}
                  home: {type: COMMANDFOUNDRY_ACTION, target: home-set, amount: 1}
                  bonus: {type: STORMECONOMY_ACTION, target: 'reward:stormmmo-level-mining', amount: 1}
                  contract: {type: STORMCONTRACTS_ACTION, target: post, amount: 1}
              shared:
                display-name: Shared
                enabled: true
                party-sharing: true
                objectives:
                  zombie: {type: KILL_ENTITY, target: zombie, amount: 2}
            shop-rewards:
              cape: {display-name: Hero Cape, point-cost: 5, purchase-limit: 1, commands: ['eco give {player} 1']}
            """;

    /**
     * JUnit gives each test its own directory, so a server only ever sees the files start() and
     * the test itself write.
     */
    @TempDir
    Path dir;
    /**
     * Reassigned when a test restarts the server, so stop() always closes the latest instance.
     */
    StandInServer server;

    /** Starts with the data file, an optional StormQuests config and Alice (op) online. */
    private void start(String config) throws IOException {
        // An empty moreData leaves the data file exactly DATA.
        start(config, "");
    }

    /** Starts with the data file and more of it (top-level sections). */
    private void start(String config, String moreData) throws IOException {
        Path folder = dir.resolve("plugins/StormQuests");
        Files.createDirectories(folder);
        // moreData is appended raw, so it must start with a new top-level key at column 0; DATA's
        // trailing newline keeps the join valid YAML.
        Files.writeString(folder.resolve("stormquests.yml"), DATA + moreData);
        // A null config writes no config.yml, leaving the plugin's defaults in force; a config
        // from an earlier run of the same folder would remain.
        if (config != null) {
            Files.writeString(folder.resolve("config.yml"), config);
        }
        // Both files are written before startup so the plugin reads them while enabling.
        server = StandInServer.startForTest(dir);
        // Alice is opped before joining, so her first join already has op rights; that join is
        // also what triggers the new-player intro checked later.
        run("op Alice", "!join Alice");
    }

    @AfterEach
    void stop() {
        // Null when start() failed before the server came up.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private boolean said(String who, String text) {
        // Substring match against every line sent to that name so far, so an earlier message also
        // satisfies it.
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private StormQuestsPlugin plugin() {
        return (StormQuestsPlugin) Bukkit.getPluginManager().getPlugin("StormQuests");
    }

    private Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private double progress(String name, String quest, String objective) {
        // Reads live state by the online player's UUID; orElseThrow fails the test when the quest
        // has no state, and an objective never credited reads 0.0.
        return plugin().service().state(player(name).getUniqueId(), quest).orElseThrow().progress().getOrDefault(objective, 0.0);
    }

    private QuestStatus status(String name, String quest) {
        // Keyed by StandInServer.offlineId so it works for offline players too; null means the
        // player has no state for that quest.
        return plugin().service().state(StandInServer.offlineId(name), quest).map(PlayerQuestState::status).orElse(null);
    }

    private String title(String name) {
        // Gives "" when no view is open, so equality checks fail instead of throwing.
        return player(name).getOpenInventory() == null ? "" : player(name).getOpenInventory().getTitle();
    }

    /** The slot of the open screen whose item has this name, or -1. */
    private int slot(String name, String itemName) {
        Inventory top = player(name).getOpenInventory().getTopInventory();
        // Scans from slot 0, so the first item whose plain display name matches wins.
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            // Plain text comparison ignores colours in item names.
            if (item != null && StandInServer.plain(item.getItemMeta().displayName()).equals(itemName)) return slot;
        }
        return -1;
    }

    /** Records StormQuests' events. */
    public static final class Recorder implements Listener {
        /**
         * Kept in dispatch order; eventsFollowTheEmitSetting relies on the accept event first and
         * the complete event last.
         */
        final List<Event> events = new ArrayList<>();

        @EventHandler
        public void accept(StormQuestAcceptEvent event) {
            events.add(event);
        }

        @EventHandler
        public void progress(StormQuestProgressEvent event) {
            events.add(event);
        }

        @EventHandler
        public void complete(StormQuestCompleteEvent event) {
            events.add(event);
        }
    }

    private List<Event> record() {
        Recorder recorder = new Recorder();
        // A restarted server has a new plugin, so a test calls record() again after each restart.
        Bukkit.getPluginManager().registerEvents(recorder, plugin());
        return recorder.events;
    }

    // Job 1
    @Test
    void questsChatBoardPagesByAvailability() throws IOException {
        start(null);
        // Accepting bounty first makes it appear as Active on the board.
        run("as Alice quest accept bounty", "as Alice quests", "as Alice quests 2");
        List<String> sent = server.sentTo("Alice");
        // Lines are located relative to the page-1 header: field (Available) is 1 line below it,
        // bounty (Active) 6 below and bounty-two (Locked, with a Why? button) 8 below.
        int header = sent.indexOf("[StormQuests] StormQuests board (page 1/5)");
        assertEquals("[StormQuests] field - Field Work (7 objective(s)) [Available] [Info] [Rewards] [Accept]", sent.get(header + 1));
        assertEquals("[StormQuests] bounty - Bounty (2 objective(s)) [Active] [Info] [Rewards] [Progress]", sent.get(header + 6));
        assertEquals("[StormQuests] bounty-two - Bounty Two (1 objective(s)) [Locked] [Info] [Rewards] [Why?]", sent.get(header + 8));
        // The page-2 header is only checked with said(), as its lines follow the page-1 block in
        // the same list.
        assertTrue(said("Alice", "StormQuests board (page 2/5)"));
    }

    // Jobs 2, 28
    @Test
    void questBoardScreenAcceptsOnClickAndShowsDetailsOnSneakClick() throws IOException {
        start(null);
        run("as Alice questboard");
        assertEquals("StormQuests Board", title("Alice"));
        // 49 is the middle of the bottom row of a 54-slot screen.
        assertEquals(49, slot("Alice", "Quest Points"));
        // A plain click on a quest accepts it and then opens its details screen.
        run("!click Alice " + slot("Alice", "Bounty"));
        assertEquals(QuestStatus.ACTIVE, status("Alice", "bounty"));
        assertEquals("Quest: bounty", title("Alice"));
        run("as Alice questboard", "!sneak Alice on");
        // With sneak on, the click only opens details, so field stays without any state.
        run("!click Alice " + slot("Alice", "Field Work"));
        assertEquals("Quest: field", title("Alice"));
        assertEquals(null, status("Alice", "field"));
        assertEquals(Material.BOOK, player("Alice").getOpenInventory().getTopInventory().getItem(4).getType());
    }

    // Jobs 3, 8
    @Test
    void infoAndChainShowObjectivesRewardsAndUnlocks() throws IOException {
        start(null);
        // The last command checks the unknown-quest path.
        run("as Alice quest info bounty", "as Alice quest chain bounty", "as Alice quest info nothing");
        assertTrue(said("Alice", "- Deliver Bread x2"));
        // Reward order is points, money minor units, MMO XP with the skill name capitalised, then
        // the alignment action; the reward command is not listed.
        assertTrue(said("Alice", "Rewards: 10 quest point(s), 500 money minor unit(s), 20 Mining XP, Alignments cooperation"));
        assertTrue(said("Alice", "Actions: [Accept] [Track] [Board]"));
        assertTrue(said("Alice", "Status: available"));
        assertTrue(said("Alice", "- Bounty Two (bounty-two) [Locked]"));
        assertTrue(said("Alice", "Quest not found."));
    }

    // Job 4
    @Test
    void acceptChecksStateAndHandsOutTheJournal() throws IOException {
        start(null);
        // The second accept is refused as a duplicate, and bounty-two is refused naming its
        // required quest by display name.
        run("as Alice quest accept bounty", "as Alice quest accept bounty", "as Alice quest accept bounty-two");
        assertTrue(said("Alice", "Quest accepted: bounty"));
        assertTrue(said("Alice", "You already have that quest active."));
        assertTrue(said("Alice", "Complete first: Bounty."));
        // Accepting puts a written-book journal in hotbar slot 0.
        assertEquals(Material.WRITTEN_BOOK, player("Alice").getInventory().getItem(0).getType());
    }

    // Jobs 5, 34
    @Test
    void runtimeObjectivesAreCreditedAndAbandonRemovesThem() throws IOException {
        start(null);
        run("as Alice quest accept hunt");
        // The runtime record for Alice and hunt stores generated places as comma-joined metadata
        // strings whose elements 1 to 3 are block x, y and z, and the spawned mobs as comma-joined
        // UUIDs.
        QuestRuntimeRecord record = plugin().service().data().runtimeRecords().get(QuestRuntimeRecord.key(player("Alice").getUniqueId(), "hunt"));
        String[] camp = record.metadata().get("location.camp").split(",");
        String[] cache = record.metadata().get("container.cache").split(",");
        String[] mobs = record.metadata().get("mobs").split(",");
        assertEquals(3, mobs.length);
        assertEquals("Quest Threat", StandInServer.plain(Bukkit.getEntity(UUID.fromString(mobs[0])).customName()));
        // Stepping onto the camp credits camp; opening the cache credits cache and also one of
        // clue's two.
        run("!move Alice " + camp[1] + " " + camp[2] + " " + camp[3], "!interact Alice " + cache[1] + " " + cache[2] + " " + cache[3]);
        assertEquals(1.0, progress("Alice", "hunt", "camp"));
        assertEquals(1.0, progress("Alice", "hunt", "cache"));
        assertEquals(1.0, progress("Alice", "hunt", "clue"));
        assertTrue(said("Alice", "You found something useful for your quest."));
        // Killing one generated mob counts toward raiders (1 of 3).
        run("!kill " + mobs[0] + " Alice");
        assertEquals(1.0, progress("Alice", "hunt", "raiders"));
        // Abandoning turns the chest block back to air and removes the remaining mobs, as the two
        // assertions after the message show.
        run("as Alice quest abandon hunt");
        assertTrue(said("Alice", "Quest abandoned: hunt"));
        assertEquals(Material.AIR, player("Alice").getWorld().getBlockAt(Integer.parseInt(cache[1]), Integer.parseInt(cache[2]), Integer.parseInt(cache[3])).getType());
        assertEquals(null, Bukkit.getEntity(UUID.fromString(mobs[1])));
    }

    // Job 5
    @Test
    void aSearchedClueIsNotCreditedAgainWhenPickedUp() throws IOException {
        start(null);
        run("as Alice quest accept hunt");
        String[] cache = plugin().service().data().runtimeRecords().get(QuestRuntimeRecord.key(player("Alice").getUniqueId(), "hunt"))
                .metadata().get("container.cache").split(",");
        // The search places a paper clue in Alice's inventory.
        run("!interact Alice " + cache[1] + " " + cache[2] + " " + cache[3]);
        ItemStack[] contents = player("Alice").getInventory().getContents();
        // The paper is moved into the main hand so "!drop" throws that stack.
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null && contents[slot].getType() == Material.PAPER) {
                player("Alice").getInventory().setItem(slot, null);
                player("Alice").getInventory().setItemInMainHand(contents[slot]);
            }
        }
        run("!drop Alice");
        // The console's last line names the dropped item after "Alice dropped paper ", and that
        // rest is passed to "!pickup".
        run("!pickup Alice " + server.sentTo("console").getLast().substring("Alice dropped paper ".length()));
        // Still 1.0: the runtime claimed the pickup, so onPickup credited neither clue nor
        // COLLECT_ITEM again.
        assertEquals(1.0, progress("Alice", "hunt", "clue"));
    }

    // Jobs 6, 33
    @Test
    void vanillaActionsCreditTheirObjectives() throws IOException {
        start(null);
        // One command per vanilla action; the final move also enters a new block, crediting
        // travel, biome and world together.
        run("as Alice quest accept field", "!break Alice 0 60 0", "!place Alice torch 1 65 1", "!craft Alice torch 4",
                "!pickup Alice cobblestone 3", "!move Alice 12 65 0", "as Alice quest progress field");
        for (String line : List.of("Mine Stone x1 1/1", "Place Torch x1 1/1", "Craft Torch x4 4/4", "Collect Cobblestone x3 3/3",
                "Travel 10 blocks 10/10", "Visit Plains 1/1", "Visit World 1/1")) {
            assertTrue(said("Alice", line), line);
        }
    }

    // Job 7
    @Test
    void rewardPreviewScalesWithStormMmoPower() throws IOException {
        start(null);
        // Mining level 30 scales money and MMO XP by 1.04: 500 × 1.04 = 520 and 20 × 1.04 = 20.8,
        // while quest points stay 10. The console preview has no player and shows unscaled values.
        run("stormlevel Alice mining 30", "as Alice quest rewards bounty", "quest rewards bounty");
        assertTrue(said("Alice", "Rewards: 10 quest point(s), 520 money minor unit(s) (scaled x1.04), 20.8 Mining XP (scaled x1.04)"));
        assertTrue(said("console", "Rewards: 10 quest point(s), 500 money minor unit(s), 20 Mining XP"));
    }

    // Jobs 9, 49
    @Test
    void completeTakesDeliveriesAndGrantsEveryReward() throws IOException {
        start(null);
        // The zombie kill completes that objective, but completion still fails on the two bread.
        run("as Alice quest accept bounty", "!spawn zombie 3 65 3", "!kill zombie Alice", "as Alice quest complete bounty");
        assertTrue(said("Alice", "You need 2 bread to complete that quest."));
        // Three bread given, two taken by completion, leaving 1 in the main hand.
        run("!give Alice bread 3", "as Alice quest complete bounty", "as Alice money", "stormskill mining Alice");
        assertTrue(said("Alice", "Quest complete: bounty"));
        assertTrue(said("Alice", "[title] Bounty done / Well hunted"));
        assertEquals(QuestStatus.COMPLETED, status("Alice", "bounty"));
        assertEquals(1, player("Alice").getInventory().getItemInMainHand().getAmount());
        assertEquals(10, plugin().service().pointAccount(player("Alice").getUniqueId()).available());
        // 500 money minor units read as 5.00 coins, and the reward command adds 1, giving 6.00.
        assertTrue(said("Alice", "Alice has 6.00 coins."));
        assertTrue(said("console", "current XP 20/150"));
        AlignmentsPlugin alignments = (AlignmentsPlugin) Bukkit.getPluginManager().getPlugin("Alignments");
        assertEquals(AlignmentAction.COOPERATION, alignments.recorded().getLast().action());
    }

    // Job 10
    @Test
    void trackedQuestShowsOnTheActionBar() throws IOException {
        start(null);
        // Advancing 45 ticks lets the periodic action-bar update run before the check.
        run("as Alice quest accept bounty", "as Alice quest track bounty", "!tick 45");
        assertTrue(said("Alice", "Now tracking: Bounty"));
        assertTrue(said("Alice", "[action bar] Bounty - Deliver Bread 0/2"));
        run("as Alice quest track off");
        assertTrue(plugin().service().trackedQuest(player("Alice").getUniqueId()).isEmpty());
    }

    // Jobs 11, 21
    @Test
    void pointsShownAndAdjustedByAdmins() throws IOException {
        start(null);
        // Grant 7 then revoke 2 gives 5 available, 7 lifetime and 0 spent, so revoking lowers
        // available only; set 1 then leaves lifetime at 7. A negative grant is refused. Bob,
        // holding only stormquests.quest, may view his own points but not Alice's.
        run("stormquests points grant Alice 7", "stormquests points revoke Alice 2", "as Alice quest points",
                "stormquests points set Alice 1", "quest points Alice", "stormquests points grant Alice -1",
                "!join Bob", "tperms user Bob permission set stormquests.quest true", "as Bob quest points Alice", "as Bob quest points");
        assertTrue(said("Alice", "Quest points: 5 available, 7 lifetime, 0 spent."));
        assertTrue(said("console", "Quest points: 1 available, 7 lifetime, 0 spent."));
        assertTrue(said("console", "Invalid player or amount."));
        assertTrue(said("Bob", "You do not have permission."));
        assertTrue(said("Bob", "Quest points: 0 available"));
    }

    // Jobs 12, 13, 30
    @Test
    void shopListsSellsOnceAndItsScreenBuysOnClick() throws IOException {
        start(null);
        // Alice cannot afford the 5-point cape at first; after a 12-point grant she buys it once,
        // leaving 12 − 5 = 7, and the limit of 1 refuses the second buy.
        run("questshop", "as Alice questshop buy cape", "stormquests points grant Alice 12", "as Alice questshop buy cape",
                "as Alice questshop buy cape", "as Alice questshop buy nothing");
        assertTrue(said("console", "cape - Hero Cape (5 point(s)) [Buy]"));
        assertTrue(said("Alice", "You do not have enough quest points."));
        assertTrue(said("Alice", "Purchased Hero Cape."));
        assertTrue(said("Alice", "You have reached the purchase limit for that reward."));
        assertTrue(said("Alice", "Shop reward not found."));
        run("as Alice questshop");
        assertEquals("Quest Point Shop", title("Alice"));
        // Slot 0 holds the cape; the refused purchase keeps the shop open and leaves the 7 points
        // untouched.
        run("!click Alice 0");
        assertTrue(server.sentTo("Alice").getLast().contains("purchase limit"));
        assertEquals("Quest Point Shop", title("Alice"));
        assertEquals(7, plugin().service().pointAccount(player("Alice").getUniqueId()).available());
    }

    // Jobs 14, 15, 16, 17, 18
    @Test
    void adminStatusAuditStorageSaveAndBackup() throws IOException {
        start(null);
        // Audit lists the accept event by type, quest id and detail; save writes the data file and
        // backup adds exactly one file under backups. Bob is not an op and is refused.
        run("as Alice quest accept bounty", "stormquests", "stormquests audit", "stormquests storage", "stormquests save",
                "stormquests backup", "!join Bob", "as Bob stormquests status");
        assertTrue(said("console", "Quests: 40 Shop rewards: 1"));
        assertTrue(said("console", "quest_accept bounty Accepted quest bounty"));
        assertTrue(said("console", "Storage is healthy."));
        assertTrue(said("console", "StormQuests saved."));
        assertTrue(said("console", "StormQuests backup created."));
        assertTrue(Files.readString(dir.resolve("plugins/StormQuests/stormquests.yml")).contains("bounty"));
        try (var backups = Files.list(dir.resolve("plugins/StormQuests/backups"))) {
            assertEquals(1, backups.count());
        }
        assertTrue(said("Bob", "You do not have permission."));
    }

    // Job 19
    @Test
    void reloadReadsTheNewConfig() throws IOException {
        start(null);
        // config.yml is rewritten after startup; reload picks up the new accept message, and
        // said() sees it without the '&a' colour code.
        Files.writeString(dir.resolve("plugins/StormQuests/config.yml"), "messages:\n  accepted: '&aOn it: {quest}'\n");
        run("stormquests reload", "as Alice quest accept bounty");
        assertTrue(said("console", "StormQuests reloaded."));
        assertTrue(said("Alice", "On it: bounty"));
    }

    // Job 20
    @Test
    void resetWipesOneQuestOrAll() throws IOException {
        start(null);
        // Reset with a quest id clears only that quest's state; without one it clears everything,
        // so the second full reset finds nothing.
        run("as Alice quest accept bounty", "as Alice quest accept field", "stormquests reset Alice bounty");
        assertEquals(null, status("Alice", "bounty"));
        assertEquals(QuestStatus.ACTIVE, status("Alice", "field"));
        run("stormquests reset Alice", "stormquests reset Alice");
        assertEquals(null, status("Alice", "field"));
        assertTrue(said("console", "No matching quest progress found."));
    }

    // Jobs 22, 23, 35, 48, 49: a VillageGrowth village with a bed gets role NPCs, its quests, NPC clicks, supplies for
    // VillageMemory and VillageGrowth, trader offers refreshed on completion, and the lost villager's escort.
    @Test
    void villageGetsQuestNpcsWhoseClicksCredit() throws IOException, InterruptedException {
        for (String plugin : List.of("VillageGrowth", "VillageMemory")) {
            // Both village plugins get partial resource mode with a misc group holding paper.
            Files.createDirectories(dir.resolve("plugins/" + plugin));
            Files.writeString(dir.resolve("plugins/" + plugin + "/config.yml"), "resources:\n  mode: partial\n  groups: {misc: [paper]}\n");
        }
        // Extra data marks Alice's starter quest as completed before the server starts.
        start(null, "player-states:\n  " + StandInServer.offlineId("Alice") + ":\n    newcomers-first-steps: {status: COMPLETED}\n");
        // Four villagers and a bed form the village; rescan and snapshot register it, and 1200
        // ticks let the plugins process it.
        run("!spawn villager 0 65 0", "!spawn villager 2 65 0", "!spawn villager 0 65 3", "!spawn villager 3 65 3",
                "!place Alice red_bed 1 65 5", "villagememory rescan", "villagememory snapshot village-world-0-0", "!tick 1200");
        Thread.sleep(5100); // VillageGrowth keeps a village's bed count for five seconds.
        run("stormquests npcs spawnnow", "stormquests npcs status", "!tick 20");
        // The failure message dumps the console output to show why no NPCs were spawned.
        assertTrue(said("console", "Spawned or refreshed 2 NPC(s)."), server.sentTo("console").toString());
        assertTrue(said("console", "Eligible quest villages: 1"));
        String elder = plugin().service().quests().stream().map(QuestDefinition::id).filter(id -> id.startsWith("sqv-")).findFirst().orElseThrow();
        assertTrue(elder.matches("sqv-[a-z0-9]+-admin-1"), elder);
        run("!teleport Alice 1 65 1", "as Alice quest accept " + elder, "!give Alice paper 4");
        NpcsApi npcs = Bukkit.getServicesManager().load(NpcsApi.class);
        // Right-clicking the Hilda NPC goes through onInteractEntity to the NPC bridge and credits
        // speak.
        run("!interact Alice " + npcs.allNpcs().stream().filter(npc -> npc.name().equals("Hilda")).findFirst().orElseThrow().uuid(), "as Alice quest progress " + elder);
        assertTrue(said("Alice", "Hilda the Administrator of Village 1"));
        assertEquals(1.0, progress("Alice", elder, "speak"));
        UUID hilda = npcs.allNpcs().stream().filter(npc -> npc.name().equals("Hilda")).findFirst().orElseThrow().uuid();
        // Hilda becomes a trader before completion, and completion leaves her with 3 trader
        // offers.
        run("npcs role Hilda trader", "as Alice quest complete " + elder, "villagememory resources village-world-0-0",
                "villagegrowth resources village-world-0-0");
        assertTrue(said("Alice", "Village 1 received useful supplies from your work."));
        assertTrue(said("console", "Stock: {misc=10}"));
        assertTrue(said("console", "Resources: {misc=10}"));
        assertEquals(3, npcs.npc(hilda).orElseThrow().traderOffers().size());
        // Accepting the escort quest starts it after one tick with the elder's hint.
        run("as Alice quest accept lost-villager-escort", "!tick 1");
        assertTrue(said("Alice", "The elder points north."));
        Entity wayfarer = Bukkit.getEntity(npcs.allNpcs().stream().filter(npc -> npc.name().startsWith("Wayfarer")).findFirst().orElseThrow().uuid());
        Location lost = wayfarer.getLocation();
        // Alice stands 2 blocks from the lost wayfarer, gets 4 bread and clicks it, then kills 5
        // zombies at its spot.
        run("!teleport Alice " + lost.getBlockX() + " 65 " + (lost.getBlockZ() + 2), "!give Alice bread 4", "!interact Alice " + wayfarer.getUniqueId());
        for (int zombie = 0; zombie < 5; zombie++) {
            run("!spawn zombie " + lost.getBlockX() + " 65 " + lost.getBlockZ(), "!kill Zombie Alice");
        }
        // Moving away makes the wayfarer follow (its z grows) but escort stays 0 until Alice is
        // back at the village.
        run("!move Alice " + lost.getBlockX() + " 65 " + (lost.getBlockZ() + 12), "!tick 40");
        assertTrue(wayfarer.getLocation().getZ() > lost.getZ());
        assertEquals(0.0, progress("Alice", "lost-villager-escort", "escort"));
        run("!teleport Alice 1 65 1", "!tick 20");
        assertTrue(said("Alice", "The lost villager is safely back at the village."));
        assertEquals(1.0, progress("Alice", "lost-villager-escort", "escort"));
        run("stormquests premadenpcs", "!tick 20", "stormquests npcs purge");
        // The premade NPC command removes 2 legacy NPCs and spawns or refreshes 2; purge then
        // removes both, emptying the registry.
        assertTrue(said("console", "Legacy premade quest NPCs cleaned up. Removed 2, spawned/refreshed 2."));
        assertTrue(said("console", "Purged 2 StormQuests NPC(s)"));
        assertTrue(npcs.allNpcs().isEmpty());
    }

    // Jobs 24, 31
    @Test
    void editorListOpensQuestsAndCreatesThroughAChatPrompt() throws IOException {
        start(null);
        run("as Alice stormquests editor");
        assertEquals("StormQuests Editor", title("Alice"));
        run("!click Alice " + slot("Alice", "Bounty"));
        assertEquals("Edit Quest: bounty", title("Alice"));
        // Slot 49 of the editor list starts a create prompt; the reply "Harvest" becomes id
        // "harvest", created disabled, and the editor opens on it. The console cannot open the
        // editor.
        run("as Alice stormquests editor", "!click Alice 49", "!chat Alice Harvest", "!tick 1", "stormquests editor");
        assertEquals("Edit Quest: harvest", title("Alice"));
        assertFalse(plugin().service().quest("harvest").orElseThrow().enabled());
        assertTrue(said("console", "Only players can use this command."));
    }

    // Jobs 25, 26
    @Test
    void createValidateToggleCloneAndDelete() throws IOException {
        start(null);
        // Toggling camp with no objectives fails, as does validating it (no "Quest is valid." ever
        // appears); after an objective is added the toggle enables it, the clone starts disabled,
        // bounty is deleted, and recreating camp hits the duplicate-id check.
        run("stormquests create camp Camp Out", "stormquests toggle camp", "stormquests validate camp",
                "stormquests addobjective camp kill_entity zombie 2", "stormquests toggle camp",
                "stormquests clone camp camp-copy", "stormquests delete bounty", "stormquests create camp");
        assertTrue(said("console", "Toggle failed. Run /stormquests validate camp."));
        assertTrue(said("console", "Quest enabled=true."));
        assertTrue(said("console", "Quest cloned disabled for review."));
        assertFalse(plugin().service().quest("camp-copy").orElseThrow().enabled());
        assertTrue(plugin().service().quest("bounty").isEmpty());
        assertTrue(said("console", "A quest with that id already exists."));
        assertFalse(server.sentTo("console").contains("[StormQuests] Quest is valid."));
    }

    // Job 26: deleting a quest that a player has active takes its chest and mobs away.
    @Test
    void deletingAnActiveQuestRemovesItsRuntimeState() throws IOException {
        start(null);
        run("as Alice quest accept hunt");
        QuestRuntimeRecord record = plugin().service().data().runtimeRecords().get(QuestRuntimeRecord.key(player("Alice").getUniqueId(), "hunt"));
        String[] cache = record.metadata().get("container.cache").split(",");
        String mob = record.metadata().get("mobs").split(",")[0];
        run("stormquests delete hunt");
        // Deleting hunt drops every runtime record, turns the chest block back to air and removes
        // the mobs.
        assertTrue(plugin().service().data().runtimeRecords().isEmpty());
        assertEquals(Material.AIR, player("Alice").getWorld().getBlockAt(Integer.parseInt(cache[1]), Integer.parseInt(cache[2]), Integer.parseInt(cache[3])).getType());
        assertEquals(null, Bukkit.getEntity(UUID.fromString(mob)));
    }

    // Jobs 25, 26: a premade quest's cutscene sounds, Sound constants' names, are valid.
    @Test
    void premadeQuestValidatesAndTogglesBackOn() throws IOException {
        start(null);
        // Toggled twice, so the second toggle reports enabled=true.
        run("stormquests validate newcomers-first-steps", "stormquests toggle newcomers-first-steps", "stormquests toggle newcomers-first-steps");
        assertTrue(said("console", "Quest is valid."));
        assertTrue(said("console", "Quest enabled=true."));
    }

    // Job 27
    @Test
    void editsDisableTheQuestAndBlockedCommandsAreRefused() throws IOException {
        // The config blocks "op" reward commands.
        start("security:\n  blocked-reward-commands: [op]\n");
        // "/op {player}" is refused despite the leading slash. The eco command is added and
        // disables field. "nothing" is no ObjectiveType, so the objective is refused. The login
        // command is stored; its audit detail is redacted.
        run("stormquests addcommand field /op {player}", "stormquests addcommand field eco give {player} 5",
                "stormquests addobjective field nothing stone 1", "stormquests addcommand field login {player} hunter2", "stormquests audit");
        assertTrue(said("console", "Quest not found or command is blocked."));
        assertTrue(said("console", "Reward command added. Quest disabled until validation."));
        assertTrue(said("console", "Invalid objective type or amount."));
        QuestDefinition field = plugin().service().quest("field").orElseThrow();
        // "login {player} hunter2" matches the login pattern, so redact keeps "login" and replaces
        // the rest with " [redacted]".
        assertTrue(said("console", "quest_definition_reward_command field login [redacted]"));
        // The refused /op is never stored, so the eco command is first.
        assertEquals("eco give {player} 5", field.rewards().commands().getFirst());
        assertFalse(field.enabled());
    }

    // Job 29
    @Test
    void detailsScreenAcceptsCompletesAbandonsAndGoesBack() throws IOException {
        start(null);
        run("as Alice questboard", "!sneak Alice on");
        // Slot 38 of the details screen accepts bounty.
        run("!click Alice " + slot("Alice", "Bounty"), "!click Alice 38");
        assertEquals(QuestStatus.ACTIVE, status("Alice", "bounty"));
        // Slot 40 tries completion and fails on the bread; slot 42 abandons.
        run("!click Alice 40", "!click Alice 42");
        assertTrue(said("Alice", "You need 2 bread to complete that quest."));
        assertEquals(QuestStatus.ABANDONED, status("Alice", "bounty"));
        // Slot 10 shows the delivery's bread item.
        assertEquals(10, slot("Alice", "bread"));
        // Slot 49 returns to the board.
        run("!click Alice 49");
        assertEquals("StormQuests Board", title("Alice"));
    }

    // Job 32
    @Test
    void questEditorScreenEditsThroughPromptsAndDisables() throws IOException {
        start(null);
        run("as Alice stormquests editor");
        // Slot 11 prompts for a display name answered with "Big Bounty"; slot 30 opens another
        // prompt that "cancel" ends, so quest points stay 10.
        run("!click Alice " + slot("Alice", "Bounty"), "!click Alice 13", "!click Alice 11", "!chat Alice Big Bounty",
                "!tick 1", "!click Alice 30", "!chat Alice cancel", "!tick 1");
        QuestDefinition bounty = plugin().service().quest("bounty").orElseThrow();
        assertEquals("Big Bounty", bounty.displayName());
        assertTrue(said("Alice", "Editor prompt cancelled."));
        assertEquals(10, bounty.rewards().questPoints());
        assertTrue(bounty.repeatable());
        // An edit leaves the quest disabled; clicking slot 10 in the reopened editor enables it
        // again.
        assertFalse(bounty.enabled());
        run("as Alice stormquests editor");
        run("!click Alice " + slot("Alice", "Big Bounty"), "!click Alice 10");
        assertTrue(bounty.enabled());
        // The prompt reply was cancelled by onChat, so it never reached public chat.
        assertFalse(server.output().contains("<Alice> Big Bounty"));
    }

    // Job 36
    @Test
    void newPlayerGetsTheIntroAndTheStarterQuest() throws IOException {
        start(null);
        // Alice's join shows the intro title, but the starter quest is added only after 100 ticks.
        assertTrue(said("Alice", "[title] A village bell rings / The elder is looking for capable hands."));
        assertEquals(null, status("Alice", "newcomers-first-steps"));
        run("!tick 100");
        assertEquals(QuestStatus.ACTIVE, status("Alice", "newcomers-first-steps"));
        assertTrue(said("Alice", "Starter quest added: A Stranger at the Bell"));
        run("!quit Alice", "!join Alice");
        // Rejoining does not repeat the intro: the title line appears once.
        assertEquals(1, server.sentTo("Alice").stream().filter(line -> line.contains("A village bell rings")).count());
    }

    // Jobs 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 and stormcontracts' job 22: each sibling's event credits its objective.
    @Test
    void siblingEventsCreditTheirObjectives() throws IOException {
        Files.createDirectories(dir.resolve("plugins/Teamwork"));
        // Teamwork scans every 20 ticks and needs no nearby time, so cooperation is credited
        // within the 200 ticks below.
        Files.writeString(dir.resolve("plugins/Teamwork/config.yml"), "tracking:\n  scan-interval-ticks: 20\n  required-nearby-seconds: 0\n  trust-threshold: 10\n");
        start(null);
        // Both players take links; each command triggers one sibling plugin's action, and Bob
        // kills a zombie that attacked Alice.
        run("op Bob", "!join Bob", "as Alice quest accept links", "as Bob quest accept links", "stormxp Alice mining 2000",
                "eco give Alice 100000", "as Alice pay Bob 5", "as Alice contract bounty Bob 5", "disguise Alice block hay_block", "!alignment Alice cooperation",
                "as Alice f create Foxes", "as Alice blockledger case create theft", "threatmeter Alice high", "as Alice sethome base",
                "!move Bob 2 65 2", "!break Alice 1 64 1", "!break Bob 3 64 3", "!tick 200",
                "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
        for (String objective : List.of("xp", "level", "pay", "bonus", "disguise", "team", "align", "faction", "ledger", "threat", "home", "contract")) {
            // Each listed objective must reach exactly its configured amount.
            assertEquals(plugin().service().quest("links").orElseThrow().objectives().stream()
                    .filter(o -> o.id().equals(objective)).findFirst().orElseThrow().amount(), progress("Alice", "links", objective), objective);
        }
        // The protect credit goes to Bob, who killed Alice's attacker.
        assertEquals(1.0, progress("Bob", "links", "protect"));
    }

    // villagememory's job 9: a rebuild quest per village, credited on repair, removed on forget.
    @Test
    void villageMemoryRebuildQuestIsCreditedAndRemoved() throws IOException {
        start(null);
        // The planks are placed before the snapshot, so breaking and replacing them later is a
        // repair.
        run("!place Alice oak_planks 3 65 3", "!spawn villager 0 65 0", "!spawn villager 2 65 0", "villagememory rescan",
                "villagememory snapshot village-world-0-0", "!tick 1200");
        String quest = plugin().service().quests().stream().map(QuestDefinition::id)
                .filter(id -> id.startsWith("villagememory-village-world-0-0-")).findFirst().orElseThrow();
        run("!teleport Alice 1 65 1", "as Alice quest accept " + quest, "!break Alice 3 65 3", "!place Alice oak_planks 3 65 3");
        // The repair credits rebuild; forgetting the village then removes the generated quest.
        assertEquals(1.0, progress("Alice", quest, "rebuild"));
        run("villagememory forget village-world-0-0");
        assertTrue(plugin().service().quest(quest).isEmpty());
    }

    // villagepolitics' jobs 12, 31, 33, 34 with StormQuests and VillageGrowth: a defense alert's quest is credited by
    // defense and growth pauses; builds and trade-route goods go through VillageGrowth.
    @Test
    void villagePoliticsEventQuestsBuildsAndTrade() throws IOException {
        Files.createDirectories(dir.resolve("plugins/VillageGrowth"));
        Files.writeString(dir.resolve("plugins/VillageGrowth/config.yml"), "resources:\n  mode: partial\n");
        start(null);
        // The villager at x=1000 forms a second village; Alice becomes mayor, requests a librarian
        // build and a defense alert starts, pausing growth.
        run("!spawn villager 0 65 0", "!spawn villager 2 65 0", "!spawn villager 1000 65 0", "!tick 700", "villagepolitics villages",
                "villagepolitics mayor set village-world-0-0 Alice", "!teleport Alice 1 65 1", "as Alice mayor build profession librarian",
                "villagepolitics event start defense-alert village-world-0-0", "villagegrowth villages");
        assertTrue(said("Alice", "Build request sent to VillageGrowth."));
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("village-world-0-0 pop=") && line.endsWith("paused=true")));
        String quest = plugin().service().quests().stream().map(QuestDefinition::id).filter(id -> id.startsWith("villagepolitics-")).findFirst().orElseThrow();
        run("as Alice quest accept " + quest, "!spawn zombie 3 65 3 world natural", "!kill Zombie Alice");
        // A single natural zombie kill reads 4.0 on defense-alert.
        assertEquals(4.0, progress("Alice", quest, "defense-alert"));
        // Wood and trust are set up for an 8-wood trade route to village-world-62-0, whose
        // treasury is set to 80.
        run("villagegrowth resources village-world-0-0 wood 20", "as Alice mayor trust village-world-62-0 trusted",
                "as Alice mayor trade village-world-0-0 village-world-62-0 wood 8 50", "villagepolitics treasury village-world-62-0 set 80");
        server.stop();
        Path politics = dir.resolve("plugins/VillagePolitics/politics.yml");
        // Rewriting every next-run-millis to 1 makes the scheduled runs due on restart, so the
        // trade route delivers the 8 wood.
        Files.writeString(politics, Files.readString(politics).replaceAll("next-run-millis: .*", "next-run-millis: 1"));
        server = StandInServer.startForTest(dir);
        run("!tick 1200", "villagegrowth resources village-world-62-0");
        assertTrue(said("console", "Resources: {wood=8}"));
    }

    // Job 47: nearby members are credited; an offline one through an NPCs fake player with his id, beside Alice.
    @Test
    void partySharedQuestsCreditNearbyMembers() throws IOException {
        Files.createDirectories(dir.resolve("plugins/NPCs"));
        // Bob has an NPCs entry under his offline id at (2, 65, 2), beside Alice.
        Files.writeString(dir.resolve("plugins/NPCs/npcs.yml"), "npcs:\n  " + StandInServer.offlineId("Bob")
                + ":\n    name: Bob\n    location: {world: world, x: 2.0, y: 65.0, z: 2.0}\n");
        start(null);
        run("op Bob", "!join Bob", "as Alice quest accept shared", "as Bob quest accept shared", "as Bob quest accept bounty",
                "as Alice party create Hunters", "as Alice party invite Bob", "as Bob party accept", "!move Bob 2 65 2",
                "!spawn zombie 0 64 0", "!kill Zombie Alice");
        // Alice's kill credits nearby Bob in shared and also in bounty, which he holds but which
        // is not party-shared.
        assertEquals(1.0, progress("Bob", "shared", "zombie"));
        assertEquals(1.0, progress("Bob", "bounty", "zombie"));
        // At 200 blocks Bob is out of range, so only Alice advances.
        run("!move Bob 200 65 2", "!spawn zombie 0 64 0", "!kill Zombie Alice");
        assertEquals(2.0, progress("Alice", "shared", "zombie"));
        assertEquals(1.0, progress("Bob", "shared", "zombie"));
        run("!quit Bob", "!spawn zombie 0 64 0", "!kill Zombie Alice");
        // After Bob quits, his NPC at (2, 65, 2) stands in for him and he reaches 2.0.
        assertEquals(2.0, plugin().service().state(StandInServer.offlineId("Bob"), "shared").orElseThrow().progress().get("zombie"));
    }

    // Job 47: a member is credited once however many of the actor's shared quests match, and also for the kill that
    // completes the actor's quest.
    @Test
    void partyMembersAreCreditedOnceAndForTheFinishingKill() throws IOException {
        start("quests:\n  auto-complete-when-ready: true\n");
        // bounty is made party-shared at runtime, so both of Alice's quests match the first kill.
        plugin().service().quest("bounty").orElseThrow().setPartySharing(true);
        run("op Bob", "!join Bob", "as Alice quest accept shared", "as Alice quest accept bounty", "as Bob quest accept shared",
                "as Alice party create Hunters", "as Alice party invite Bob", "as Bob party accept", "!move Bob 2 65 2",
                "!spawn zombie 0 64 0", "!kill Zombie Alice");
        // Bob gets 1.0, not 2.0, although two of Alice's shared quests matched.
        assertEquals(1.0, progress("Bob", "shared", "zombie"));
        plugin().service().quest("bounty").orElseThrow().setPartySharing(false);
        // The second kill completes Alice's shared quest by auto-complete, and Bob, credited for
        // the same kill, completes too.
        run("!spawn zombie 0 64 0", "!kill Zombie Alice");
        assertEquals(QuestStatus.COMPLETED, status("Alice", "shared"));
        assertEquals(QuestStatus.COMPLETED, status("Bob", "shared"));
    }

    // Job 50
    @Test
    void premadeQuestsAreSeededAgainOnLoad() throws IOException {
        start(null);
        // A deleted premade quest is seeded again, enabled, on reload.
        run("stormquests delete village-supplies", "stormquests reload");
        assertTrue(plugin().service().quest("village-supplies").orElseThrow().enabled());
        server.stop();
        Files.writeString(dir.resolve("plugins/StormQuests/config.yml"), "premade-quests:\n  seed-defaults: false\n");
        // With seeding off and DATA restored, only the six DATA quests load.
        Files.writeString(dir.resolve("plugins/StormQuests/stormquests.yml"), DATA);
        server = StandInServer.startForTest(dir);
        assertEquals(6, plugin().service().quests().size());
    }

    // Job 51
    @Test
    void progressSurvivesARestartOnSqliteAndYaml() throws IOException {
        start("storage:\n  type: sqlite\n");
        // Moving to (20, 65, 0) records about 20 blocks on walk-village, hence the 0.5 tolerance
        // after the SQLite restart.
        run("as Alice quest accept newcomers-first-steps", "!move Alice 20 65 0");
        server.stop();
        server = StandInServer.startForTest(dir);
        assertTrue(plugin().service().storageDescription().startsWith("SQLite:"));
        assertEquals(20.0, plugin().service().progress(StandInServer.offlineId("Alice"), "newcomers-first-steps").orElseThrow().progress().get("walk-village"), 0.5);
        server.stop();
        Path yaml = dir.resolve("plugins/StormQuests/stormquests.yml");
        Files.writeString(dir.resolve("plugins/StormQuests/config.yml"), "storage:\n  type: yaml\n");
        // Unparseable YAML is set aside as a file starting "stormquests.yml.corrupt", and only the
        // 34 seeded premade quests load.
        Files.writeString(yaml, "quests: [broken");
        server = StandInServer.startForTest(dir);
        assertEquals(34, plugin().service().quests().size());
        try (var files = Files.list(yaml.getParent())) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("stormquests.yml.corrupt")));
        }
    }

    // Job 52
    @Test
    void apiRunsExternalQuestsAndReflectiveCredits() throws Exception {
        start(null);
        StormQuestsApi api = Bukkit.getServicesManager().load(StormQuestsApi.class);
        // The external quest's one objective "blocks" needs 3.
        assertTrue(api.upsertExternalQuest("villagememory", "villagememory-repair-1", "Repair", "Fix it", "blocks", "walls", 3));
        run("as Alice quest accept villagememory-repair-1");
        // A credit of 5 is accepted, but progress stops at the amount, 3.0.
        assertTrue(api.creditExternalProgress(player("Alice"), "villagememory", "villagememory-repair-1", "blocks", 5));
        assertEquals(3.0, api.progress(player("Alice").getUniqueId(), "villagememory-repair-1").orElseThrow().progress().get("blocks"));
        assertTrue(api.removeExternalQuest("villagememory", "villagememory-repair-1"));
        assertTrue(api.quest("villagememory-repair-1").isEmpty());
        run("as Alice quest accept links");
        // The enum constant is reached by reflection; "post" matches the contract objective, so it
        // is credited, while "claim" matches nothing and returns false.
        Object type = Enum.valueOf(Class.forName("dev.thunder.minecraftplugins.stormquests.ObjectiveType").asSubclass(Enum.class), "STORMCONTRACTS_ACTION");
        assertTrue(plugin().service().credit(player("Alice"), (ObjectiveType) type, "post", 1));
        assertFalse(plugin().service().credit(player("Alice"), (ObjectiveType) type, "claim", 1));
        assertTrue(api.storageHealthy());
    }

    // Job 53
    @Test
    void eventsFollowTheEmitSetting() throws IOException {
        start(null);
        List<Event> events = record();
        // Accept, the zombie kill's progress event and completion are recorded in that order.
        run("as Alice quest accept bounty", "!give Alice bread 2", "!spawn zombie 3 65 3", "!kill zombie Alice", "as Alice quest complete bounty");
        assertEquals("bounty", ((StormQuestAcceptEvent) events.getFirst()).quest().id());
        assertEquals(ObjectiveType.KILL_ENTITY, ((StormQuestProgressEvent) events.get(1)).type());
        assertTrue(events.getLast() instanceof StormQuestCompleteEvent);
        server.stop();
        // With emit-bukkit-events off, an accept fires no event.
        Files.writeString(dir.resolve("plugins/StormQuests/config.yml"), "integrations:\n  emit-bukkit-events: false\n");
        server = StandInServer.startForTest(dir);
        events = record();
        run("as Alice quest accept field");
        assertTrue(events.isEmpty());
    }
}
