/*
 * Drives the VillageMemory plugin end to end by feeding scripted lines to a server started in a
 * temporary directory, then checks world blocks, the VillageMemoryApi service, the actions
 * recorded by the Alignments plugin and the messages sent to players and the console. Each test
 * writes a config made from the bundled config.yml plus text replacements, starts the server, runs
 * lines that place blocks, spawn villagers, act as players and advance ticks, and then asserts.
 * All helpers share the server field, which stop() shuts down after each test. Tests that read the
 * SQLite file first stop the server or run the save command so the rows exist.
 */
package dev.thunder.minecraftplugins.villagememory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thunder.alignments.AlignmentAction;
import com.thunder.alignments.AlignmentsPlugin;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageMemoryTest {
    /** A small house around a villager; the stone lines load the village's four chunks first. */
    private static final String[] VILLAGE = {"op Alice", "!join Bob", "!place Alice stone -2 60 -2", "!place Alice stone -2 60 2",
            "!place Alice stone 2 60 -2", "!place Alice oak_planks 3 65 3", "!place Alice oak_planks 3 66 3",
            "!place Alice cobblestone 4 65 3", "!place Alice white_bed 6 65 6", "!spawn villager 5 65 5"};
    /**
     * Village id the tests expect for the villager at 5 65 5 in "world"; the VILLAGE layout and
     * the single-spawn tests all resolve to it.
     */
    private static final String ID = "village-world-0-0";

    /**
     * JUnit gives each test a fresh directory, and the plugin config, database and backups all
     * live under it, so a restart with the same dir sees the earlier data.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /** Starts with the bundled config, a small village radius and fast timers, plus the given replacements. */
    private void start(String... replacements) throws IOException {
        // String.replace matches literal text, so each default must match the bundled file
        // exactly; if the text differs, nothing changes and the test silently runs with the
        // default value.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("village-radius-blocks: 32", "village-radius-blocks: 8")
                .replace("vertical-radius-blocks: 18", "vertical-radius-blocks: 4")
                .replace("max-millis-per-tick: 0.5", "max-millis-per-tick: 50")
                .replace("interval-ticks: 100", "interval-ticks: 20");
        // Replacements come in pairs of old text and new text and are applied in order after the
        // defaults, so an odd count throws on the last index. For example, start("mode: infinite",
        // "mode: player") switches only the mode line.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The config must be on disk before the server starts, because the plugin reads it when it
        // loads.
        Path file = dir.resolve("plugins/VillageMemory/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = StandInServer.startForTest(dir);
    }

    /** Starts and builds the village, detected and snapshotted. */
    private void village(String... replacements) throws IOException {
        start(replacements);
        run(VILLAGE);
        // With interval-ticks cut to 20, 100 ticks cover several scan intervals, which leaves time
        // for detection and for the snapshot job to finish before the test acts.
        run("!tick 100");
    }

    @AfterEach
    void stop() {
        // The server stays null if start failed before assignment, so the guard keeps cleanup from
        // masking the real failure.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        // Lines run one after another in the given order, so "op Alice" and "!join Bob" must come
        // before any line that acts as those players.
        Arrays.stream(lines).forEach(server::dispatchLine);
    }

    private VillageMemoryApi api() {
        // Returns the provider registered with the Bukkit services manager, or null if none is
        // registered.
        return Bukkit.getServicesManager().load(VillageMemoryApi.class);
    }

    private Material type(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    private Villager villager() {
        // Takes the first villager in "world"; this is unambiguous because the tests that call it
        // spawn only one villager there.
        return Bukkit.getWorld("world").getEntities().stream().filter(Villager.class::isInstance)
                .map(Villager.class::cast).findFirst().orElseThrow();
    }

    private List<AlignmentAction> alignments() {
        // The Alignments plugin must be loaded for this cast to succeed. The tests compare the
        // whole list, so both the order and the count of recorded actions matter.
        return ((AlignmentsPlugin) Bukkit.getPluginManager().getPlugin("Alignments")).recorded().stream()
                .map(AlignmentsPlugin.RecordedAction::action).toList();
    }

    private boolean holds(Player player, Material type) {
        // getContents returns null for empty slots, hence the null check before reading the type.
        return Arrays.stream(player.getInventory().getContents()).anyMatch(item -> item != null && item.getType() == type);
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    @Test
    void detectsSpawnedVillagerSoonAndSkipsManagedWorlds() throws IOException {
        start();
        // The second villager spawns in the stormcourts_court world and must not form a village.
        // Twenty-five ticks is just over one 20-tick interval, so detection has to happen on the
        // next scan.
        run("!tick 40", "!spawn villager 5 65 5", "!spawn villager 5 65 5 stormcourts_court", "!tick 25");
        assertEquals(List.of(ID), api().villages().stream().map(VillageRecord::id).toList());
        assertEquals(1, api().villageParts(ID).size());
        assertEquals(ID, api().villagerOrigin(villager()).orElseThrow());
    }

    @Test
    void snapshotRemembersStructureAndSupportingGround() throws IOException {
        village();
        Map<BlockPos, RememberedBlock> blocks = api().rememberedBlocks(ID);
        assertEquals("minecraft:oak_planks", blocks.get(new BlockPos("world", 3, 66, 3)).blockData());
        // The block under the plank column at 3,65,3 is kept as supporting ground, while ground at
        // 0,64,0 with no structure above it is not.
        assertTrue(blocks.containsKey(new BlockPos("world", 3, 64, 3)));
        assertFalse(blocks.containsKey(new BlockPos("world", 0, 64, 0)));
        assertEquals(SnapshotJobState.COMPLETED, api().snapshotJobStatus(ID).state());
    }

    @Test
    void cappedSnapshotKeepsHighestPriorityBlocks() throws IOException {
        // Caps the snapshot at two blocks and turns off automatic re-snapshots, so the capped
        // result stays in place for the check.
        village("max-blocks-per-village: 50000", "max-blocks-per-village: 2", "auto-resnapshot-capped-villages: true",
                "auto-resnapshot-capped-villages: false");
        // Sorting and then reversing gives descending order. The two kept blocks are the bed and
        // the cobblestone, not the planks or the stone.
        assertEquals(List.of("white_bed", "cobblestone"),
                api().rememberedBlocks(ID).values().stream().map(RememberedBlock::materialKey).sorted().toList().reversed());
        assertTrue(api().snapshotJobStatus(ID).capped());
    }

    @Test
    void learnsPlayerBuiltBlockOnceStable() throws Exception {
        village("stable-learn-seconds: 3600", "stable-learn-seconds: 30");
        run("!place Bob stone_bricks 7 65 3", "villagememory save");
        // The stone_bricks Bob placed becomes the one stable-learn candidate; the save writes it
        // to the database.
        assertEquals(1, ((VillageMemoryPlugin) Bukkit.getPluginManager().getPlugin("VillageMemory")).service().stableLearnCandidateCount());
        // The server is stopped so the SQLite file can be edited while the plugin does not hold
        // it.
        server.stop();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/VillageMemory/villagememory.db"))) {
            // Setting first_seen_millis to 0 makes the candidate look older than the 30-second
            // threshold without waiting in real time; executeUpdate must report exactly one row.
            assertEquals(1, connection.createStatement().executeUpdate("UPDATE villagememory_stable_learn_candidates SET first_seen_millis = 0"));
        }
        server = StandInServer.startForTest(dir);
        // The block is set directly, with no place event, before the tick that lets the reloaded
        // candidate be checked and learned.
        Bukkit.getWorld("world").getBlockAt(7, 65, 3).setType(Material.STONE_BRICKS);
        run("!tick 20");
        assertEquals("stone_bricks", api().rememberedBlocks(ID).get(new BlockPos("world", 7, 65, 3)).materialKey());
    }

    @Test
    void capturesUnrememberedStructureBeforeExplosionAndRepairsIt() throws IOException {
        // Stable learning is off, so the bricks can only be remembered by the capture that runs
        // just before the explosion removes them.
        village("stable-learn-enabled: true", "stable-learn-enabled: false");
        run("!place Alice bricks 4 66 3", "!explode 4 66 3 0.5");
        assertEquals(Material.AIR, type(4, 66, 3));
        assertTrue(api().rememberedBlocks(ID).containsKey(new BlockPos("world", 4, 66, 3)));
        run("!tick 40");
        assertEquals(Material.BRICKS, type(4, 66, 3));
    }

    @Test
    void protectsVillageBlocksUntilSnapshotted() throws IOException {
        start();
        run(VILLAGE);
        // After only 21 ticks the village is detected but not yet snapshotted, so both the player
        // break and the explosion must leave the planks in place.
        run("!tick 21", "!break Bob 3 65 3", "!explode 3 66 3 0.5");
        assertEquals(Material.OAK_PLANKS, type(3, 65, 3));
        assertEquals(Material.OAK_PLANKS, type(3, 66, 3));
        assertTrue(server.sentTo("Bob").contains("[action bar] VillageMemory is snapshotting this village before structure blocks can be damaged."));
    }

    @Test
    void villagerRepairsBrokenBlock() throws IOException {
        village();
        run("!break Bob 3 66 3");
        assertEquals(1, api().damagedBlockCount(ID));
        run("!tick 40");
        assertEquals(Material.OAK_PLANKS, type(3, 66, 3));
        assertEquals(0, api().damagedBlockCount(ID));
    }

    /** A plank on a pillar over sand (so no ground is remembered): the worker builds a column of four supports to repair it. */
    private VillageMemoryService scaffold() throws IOException {
        // A site buffer of 0 lets repair actions run right beside the damaged block.
        start("site-action-buffer-blocks: 8", "site-action-buffer-blocks: 0");
        // The plank at 5,68,9 sits four blocks above the sand with no remembered ground, so the
        // repair needs the support column at x=4, from y 65 to 68.
        run("op Alice", "!join Bob", "!place Alice sand 5 65 9", "!place Alice cobblestone 5 66 9", "!place Alice cobblestone 5 67 9",
                "!place Alice oak_planks 5 68 9", "!spawn villager 5 65 5", "!tick 100", "!break Bob 5 68 9", "!tick 20");
        VillageMemoryService service = ((VillageMemoryPlugin) Bukkit.getPluginManager().getPlugin("VillageMemory")).service();
        assertEquals(4, service.temporarySupportCount(ID));
        return service;
    }

    @Test
    void workerClimbsOwnedScaffoldThatOnlyAdminsBreak() throws IOException {
        VillageMemoryService service = scaffold();
        // Tries every way the scaffold could be removed or taken: Bob breaks it, an explosion, a
        // piston push, a fluid flow, Bob picks it up, and finally an admin break by the op Alice.
        run("!break Bob 4 66 9", "!explode 4 67 9 0.5", "!piston 2 66 9 east 2", "!flow 3 67 9 4 67 9", "!move Bob 4 65 7",
                "!pickup Bob scaffolding", "!break Alice 4 65 9");
        // Only Alice's break at y 65 removes a block; the other three supports survive every other
        // attempt.
        assertEquals(List.of(Material.AIR, Material.SCAFFOLDING, Material.SCAFFOLDING, Material.SCAFFOLDING),
                List.of(type(4, 65, 9), type(4, 66, 9), type(4, 67, 9), type(4, 68, 9)));
        // Bob holds no scaffolding and no dropped scaffolding item lies in the world, so the
        // removal produced no loot.
        assertFalse(holds(Bukkit.getPlayerExact("Bob"), Material.SCAFFOLDING));
        assertTrue(Bukkit.getWorld("world").getEntitiesByClass(Item.class).stream()
                .noneMatch(item -> item.getItemStack().getType() == Material.SCAFFOLDING));
        // Eighty ticks let the worker climb above y 66, place the plank and take down its
        // supports, leaving a support count of 0 and air at the column top.
        run("!tick 80");
        assertEquals(Material.OAK_PLANKS, type(5, 68, 9));
        assertTrue(villager().getLocation().getY() > 66);
        assertEquals(0, service.temporarySupportCount(ID));
        assertEquals(Material.AIR, type(4, 68, 9));
    }

    @Test
    void ownedScaffoldStaysWhenAnotherPluginCancelsTheBreak() throws IOException {
        VillageMemoryService service = scaffold();
        // Registered under the Alignments plugin at HIGHEST priority, this listener cancels every
        // block break. The test expects the support count to stay at 4 because the admin break
        // never went through.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGHEST)
            public void cancel(BlockBreakEvent event) {
                event.setCancelled(true);
            }
        }, Bukkit.getPluginManager().getPlugin("Alignments"));
        run("!break Alice 4 65 9");
        assertEquals(Material.SCAFFOLDING, type(4, 65, 9));
        assertEquals(4, service.temporarySupportCount(ID));
    }

    @Test
    void directModeRepairsWithoutWorkers() throws IOException {
        // In direct mode, 20 ticks are enough to restore the plank without any villager doing the
        // work.
        village("mode: villager-workers", "mode: direct");
        run("!break Bob 3 66 3", "!tick 20");
        assertEquals(Material.OAK_PLANKS, type(3, 66, 3));
    }

    @Test
    void supplyTradeFillsStockAndTakesReceipt() throws IOException {
        village("mode: infinite", "mode: player");
        run("!break Bob 3 66 3", "!tick 20");
        // In player mode the broken plank leaves a shortage of one wood, which a player has to
        // supply.
        assertEquals(Map.of("wood", 1), api().shortages(ID));
        run("!give Alice cobblestone 4", "!interact Alice " + villager().getUniqueId());
        Player alice = Bukkit.getPlayerExact("Alice");
        assertEquals("Village Repair Requests", alice.getOpenInventory().getTitle());
        // Trading the first offer turns the shortage into one wood of stock and hands Alice a
        // paper receipt, which is gone one tick later.
        run("!trade Alice 0");
        assertEquals(Map.of("wood", 1), api().resources(ID));
        assertTrue(holds(alice, Material.PAPER));
        run("!tick 1");
        assertFalse(holds(alice, Material.PAPER));
        // The break records VILLAGE_DAMAGE and the supply trade records VILLAGE_SUPPLY, in that
        // order.
        assertEquals(List.of(AlignmentAction.VILLAGE_DAMAGE, AlignmentAction.VILLAGE_SUPPLY), alignments());
        run("!tick 20");
        assertEquals(Material.OAK_PLANKS, type(3, 66, 3));
    }

    @Test
    void villagerWithTradesOffersRepairRecipeUntilClosed() throws IOException {
        village("mode: infinite", "mode: partial");
        run("!break Bob 3 66 3");
        Villager villager = villager();
        // Gives the villager one ordinary trade. Opening it adds the repair offer, for two
        // recipes, and closing removes it again, back to one.
        villager.setRecipes(List.of(new MerchantRecipe(new ItemStack(Material.EMERALD), 1)));
        run("!interact Alice " + villager.getUniqueId());
        assertEquals(2, villager.getRecipes().size());
        Bukkit.getPlayerExact("Alice").closeInventory();
        assertEquals(1, villager.getRecipes().size());
    }

    @Test
    void reputationHooksReachAlignments() throws IOException {
        start();
        run(VILLAGE);
        run("!place Alice chest 7 65 7", "!tick 100");
        // Bob breaks the plank, puts it back, which earns no credit, then breaks it again inside
        // the cooldown, which records nothing. Alice's placement is credited as a repair.
        run("!break Bob 3 66 3", "!place Bob oak_planks 3 66 3", "!break Bob 3 66 3", "!place Alice oak_planks 3 66 3");
        // Bob opens the village chest, shift-clicks his cobblestone into it and then clicks chest
        // slot 0 to take it out, which is recorded as theft.
        run("!give Bob cobblestone 1", "!interact Bob 7 65 7", "!click Bob 54 shift_left", "!click Bob 0");
        // Bob's own repair is not credited after his damage; the second break falls in the cooldown.
        assertEquals(List.of(AlignmentAction.VILLAGE_DAMAGE, AlignmentAction.VILLAGE_REPAIR, AlignmentAction.VILLAGE_THEFT), alignments());
    }

    @Test
    void dropKeyOnContainerSlotIsTheft() throws IOException {
        start();
        run(VILLAGE);
        // Using the drop key on a container slot counts as theft just like taking the item does.
        run("!place Alice chest 7 65 7", "!tick 100", "!give Bob cobblestone 1", "!interact Bob 7 65 7", "!click Bob 54 shift_left",
                "!click Bob 0 control_drop");
        assertEquals(List.of(AlignmentAction.VILLAGE_THEFT), alignments());
    }

    @Test
    void bypassPermissionExemptsFromAlignments() throws IOException {
        village();
        // With villagememory.bypass-alignment, Bob's break records no alignment action at all.
        Bukkit.getPlayerExact("Bob").addAttachment(Bukkit.getPluginManager().getPlugin("VillageMemory"))
                .setPermission("villagememory.bypass-alignment", true);
        run("!break Bob 3 66 3");
        assertEquals(List.of(), alignments());
    }

    @Test
    void statusAndVillagesNeedPermission() throws IOException {
        village();
        run("villagememory status", "villagememory villages", "as Bob villagememory status");
        // The VILLAGE layout gives 25 remembered blocks, counting the supporting ground.
        assertTrue(console().contains("[VillageMemory]Remembered blocks: 25"));
        assertTrue(console().contains("[VillageMemory]" + ID + " world 5,65,5 blocks=25 paused=false"));
        // Bob is not an operator, so his status command gets only the permission message.
        assertEquals(List.of("[VillageMemory]You do not have permission."), server.sentTo("Bob"));
    }

    @Test
    void inspectNearestShowsDamageAndSnapshot() throws IOException {
        village();
        run("!break Bob 3 66 3", "!move Alice 4 65 4", "as Alice villagememory inspect nearest");
        assertTrue(server.sentTo("Alice").contains("[VillageMemory]Top damaged: oak_planks=1"));
        assertTrue(server.sentTo("Alice").stream().anyMatch(line -> line.startsWith("[VillageMemory]Snapshot: COMPLETED")));
    }

    @Test
    void nearestWithoutVillageSaysSo() throws IOException {
        start();
        // Both the resources and the snapshot subcommands report the same message when the world
        // has no village.
        run("op Alice", "as Alice villagememory resources nearest", "as Alice villagememory snapshot nearest");
        assertEquals(List.of("[VillageMemory]No village found in this world.", "[VillageMemory]No village found in this world."),
                server.sentTo("Alice"));
    }

    @Test
    void rescanFindsNewVillage() throws IOException {
        // With auto-scan off, the villager at 40 65 40 is found only by the manual rescan.
        start("auto-scan: true", "auto-scan: false");
        run("!spawn villager 40 65 40", "villagememory rescan");
        assertTrue(console().contains("[VillageMemory]Rescan complete. Changed villages: 1"));
        assertEquals(1, api().villages().size());
    }

    @Test
    void mergedVillagesAddUpSameDayContributions() throws Exception {
        // Two villagers 200 blocks apart first form two villages; each starts with one wood.
        start("auto-scan: true", "auto-scan: false", "mode: infinite", "mode: partial", "initial-stock: {}", "initial-stock: {wood: 1}");
        run("!spawn villager 5 65 5", "!spawn villager 205 65 5", "villagememory rescan");
        List<String> ids = api().villages().stream().map(VillageRecord::id).toList();
        UUID player = UUID.randomUUID();
        // The same player and source give two wood to each village.
        ids.forEach(id -> api().grantRepairResources(id, player, "Quest", "stormquests", Map.of("wood", 2)));
        // The external part at 20,65,5 in the second village joins the two, so the next rescan
        // merges them into one village.
        api().upsertExternalVillagePart(ids.get(1), "plot-1", new BlockPos("world", 20, 65, 5), 4, 4, "growth-plot");
        run("villagememory rescan", "villagememory save");
        assertEquals(1, api().villages().size());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/VillageMemory/villagememory.db"));
                var rows = connection.createStatement().executeQuery("SELECT amount FROM villagememory_contributions")) {
            assertTrue(rows.next());
            // The merge leaves a single contribution row whose amount is the sum 2 + 2 = 4.
            assertEquals(4, rows.getInt(1));
        }
    }

    @Test
    void snapshotReplaceDropsBlocksNoLongerThere() throws IOException {
        village();
        // Removing the bed by hand means a replacement snapshot must drop it instead of keeping
        // the old entry.
        Bukkit.getWorld("world").getBlockAt(6, 65, 6).setType(Material.AIR);
        run("!move Alice 4 65 4", "as Alice villagememory snapshot nearest replace", "!tick 40");
        assertTrue(server.sentTo("Alice").contains("[VillageMemory]Replacement snapshot queued for " + ID
                + " Replacement snapshot queued across 1 village part(s)."));
        assertFalse(api().rememberedBlocks(ID).containsKey(new BlockPos("world", 6, 65, 6)));
    }

    @Test
    void forgetRemovesVillageAndOriginTag() throws IOException {
        village();
        run("villagememory forget " + ID);
        assertTrue(console().contains("[VillageMemory]Village forgotten."));
        assertTrue(api().villages().isEmpty());
        assertTrue(api().villagerOrigin(villager()).isEmpty());
    }

    @Test
    void resourcesShowStockAndShortages() throws IOException {
        village("mode: infinite", "mode: partial", "initial-stock: {}", "initial-stock: {wood: 2}");
        // With two wood in stock, the two broken planks are covered, and the broken cobblestone
        // leaves a shortage of one stone.
        run("!break Bob 3 66 3", "!break Bob 3 65 3", "!break Bob 4 65 3", "villagememory resources " + ID);
        assertTrue(console().contains("[VillageMemory]Stock: {wood=2}"));
        assertTrue(console().contains("[VillageMemory]Shortages: {stone=1}"));
    }

    @Test
    void coverageCountsAroundPlayer() throws IOException {
        village("stable-learn-enabled: true", "stable-learn-enabled: false");
        // A radius of 2 around Alice counts 12 remembered blocks, one damaged, plus the
        // unremembered bricks as present, trusted structure.
        run("!break Bob 3 66 3", "!place Alice bricks 4 66 3", "!move Alice 4 65 4", "as Alice villagememory coverage nearest 2");
        assertTrue(server.sentTo("Alice").contains("[VillageMemory]Remembered nearby: 12 damaged=1 stable candidates=0"));
        assertTrue(server.sentTo("Alice").contains("[VillageMemory]Unremembered present structure: 1 trusted=1 likely air gaps=15"));
    }

    @Test
    void recoverCoverageLearnsTrustedBlocks() throws IOException {
        village("stable-learn-enabled: true", "stable-learn-enabled: false");
        // The coverage recovery learns the bricks that stable learning, now off, would not learn;
        // the hard recovery then reports that it ran.
        run("!place Alice bricks 4 66 3", "!move Alice 4 65 4", "as Alice villagememory recover coverage nearest 2",
                "as Alice villagememory recover nearest hard");
        assertTrue(api().rememberedBlocks(ID).containsKey(new BlockPos("world", 4, 66, 3)));
        assertTrue(server.sentTo("Alice").contains("[VillageMemory]VillageMemory hard recovery ran for " + ID));
    }

    @Test
    void pausedVillageIsNotRepairedUntilResumed() throws IOException {
        village();
        // A paused village stays broken for 40 ticks; after resume, the same wait repairs it.
        run("villagememory pause " + ID, "!break Bob 3 66 3", "!tick 40");
        assertEquals(Material.AIR, type(3, 66, 3));
        run("villagememory resume " + ID, "!tick 40");
        assertEquals(Material.OAK_PLANKS, type(3, 66, 3));
    }

    @Test
    void saveBackupReloadAndTabCompletion() throws IOException {
        village();
        run("villagememory save", "villagememory backup", "villagememory reload");
        assertTrue(console().containsAll(List.of("[VillageMemory]VillageMemory data saved.", "[VillageMemory]VillageMemory reloaded.")));
        try (var backups = Files.list(dir.resolve("plugins/VillageMemory/backups"))) {
            // The backup file written by the backup command records the count of 25 remembered
            // blocks.
            assertTrue(Files.readString(backups.findFirst().orElseThrow()).contains("remembered-blocks: 25"));
        }
        var command = Bukkit.getPluginCommand("villagememory");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Tab completion on an empty argument after "recover" offers coverage, nearest and the
        // known village id; partial arguments are filtered by their prefix.
        assertEquals(List.of("coverage", "nearest", ID), command.getTabCompleter().onTabComplete(alice, command, "villagememory",
                new String[] {"recover", ""}));
        assertEquals(List.of("replace"), command.getTabCompleter().onTabComplete(alice, command, "villagememory",
                new String[] {"snapshot", ID, "r"}));
        assertEquals(List.of("nearest"), command.getTabCompleter().onTabComplete(alice, command, "villagememory",
                new String[] {"resources", "n"}));
    }

    @Test
    void readApiAnswersForVillage() throws IOException {
        village();
        run("!break Bob 3 66 3");
        Location inside = new Location(Bukkit.getWorld("world"), 4, 65, 4);
        assertEquals(ID, api().currentVillage(inside).orElseThrow().id());
        assertEquals(ID, api().nearestVillagePart(inside).orElseThrow().villageId());
        assertTrue(api().containsVillagePosition(ID, new BlockPos("world", 3, 66, 3)));
        // After one break, the damage summary, limited to 5 entries, lists one oak_planks.
        assertEquals(Map.of("oak_planks", 1), api().damageSummary(ID, 5));
        assertEquals(1, api().growthBlockingDamagedBlockCount(ID));
        assertTrue(api().topologyRevision() > 0 && api().storageHealthy());
    }

    @Test
    void writeApiTakesPartsBlocksResourcesAndOrigins() throws IOException {
        village("mode: infinite", "mode: partial", "initial-stock: {}", "initial-stock: {wood: 1}");
        VillageMemoryApi api = api();
        // Adding an external part at 12,65,5 gives the village two parts; removing it by id and
        // kind brings the count back to one.
        assertTrue(api.upsertExternalVillagePart(ID, "plot-1", new BlockPos("world", 12, 65, 5), 4, 4, "growth-plot"));
        assertEquals(2, api.villageParts(ID).size());
        RememberedBlock built = new RememberedBlock(ID, new BlockPos("world", 12, 65, 5), "bricks", "minecraft:bricks", "stone", 0L);
        // rememberExternalBlocks returns how many blocks it stored, here the single bricks entry.
        assertEquals(1, api.rememberExternalBlocks(ID, "growth", List.of(built)));
        assertTrue(api.grantRepairResources(ID, UUID.randomUUID(), "Quest", "stormquests", Map.of("wood", 3)));
        // The grant of three wood adds to the starting stock of one, giving 4.
        assertEquals(4, api.resources(ID).get("wood"));
        assertTrue(api.removeExternalVillagePart(ID, "plot-1", "growth-plot"));
        assertEquals(1, api.villageParts(ID).size());
        assertTrue(api.pause(ID, true) && api.village(ID).orElseThrow().paused());
        assertTrue(api.forget(ID));
        assertTrue(api.villages().isEmpty());
    }
}
