/*
 * Runs the plugin end to end on a test server started in a temporary folder. Each test writes an
 * optional config and custom templates, starts the server and builds the same four-villager
 * village. It then drives the plugin through console lines and player commands and checks the
 * messages sent to each recipient, or the world and plugin state. Ticks are advanced explicitly,
 * and tickUntil polls for work the build engine spreads over time. The server is stopped after
 * every test, and a restart reuses the same folder, so saved data survives it.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthBlockPlacedEvent;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectCompletedEvent;
import dev.thunder.minecraftplugins.villagegrowth.event.VillageGrowthProjectStartedEvent;
import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageGrowthTest {
    /** No planning timer and no grace for new villagers: only what a test starts gets built. */
    private static final String QUIET = "planning:\n  enabled: false\nbuilding:\n  population:\n    new-villager-grace-seconds: 0\n";
    /**
     * The id the tests expect VillageMemory to give the village built by village().
     */
    private static final String VILLAGE = "village-world-0-0";
    /**
     * Three cobblestone blocks in a row at x 0 to 2 on the bottom layer. Tests append further
     * blocks as extra lines or rewrite entries with replace, so the exact text matters.
     */
    private static final String HUT = "id: hut\nsize: {x: 3, y: 2, z: 1}\nblocks:\n"
            + "  a: {x: 0, y: 0, z: 0, material: minecraft:cobblestone, block-data: minecraft:cobblestone}\n"
            + "  b: {x: 1, y: 0, z: 0, material: minecraft:cobblestone, block-data: minecraft:cobblestone}\n"
            + "  c: {x: 2, y: 0, z: 0, material: minecraft:cobblestone, block-data: minecraft:cobblestone}\n";

    @TempDir
    Path dir;
    StandInServer server;

    /**
     * Templates come as name and content pairs, so an odd count fails when the missing content is
     * read. A null config leaves any existing config.yml in place, which the restart tests depend
     * on.
     */
    private void start(String config, String... customTemplates) throws IOException {
        Path folder = dir.resolve("plugins/VillageGrowth");
        // The custom templates folder is created even when no templates are given.
        Files.createDirectories(folder.resolve("templates/custom"));
        if (config != null) {
            Files.writeString(folder.resolve("config.yml"), config);
        }
        for (int i = 0; i < customTemplates.length; i += 2) {
            Files.writeString(folder.resolve("templates/custom/" + customTemplates[i] + ".yml"), customTemplates[i + 1]);
        }
        server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() {
        // Guards against a test that failed before start assigned the server.
        if (server != null) server.stop();
    }

    /**
     * Each line goes to the server one at a time, in order; later lines see the effects of earlier
     * ones.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    /** Four villagers at the origin, remembered by VillageMemory as one village; Alice (op) stands among them. */
    private void village() {
        // The spawns come before the rescan so that VillageMemory sees all four villagers. Sixty
        // ticks give the plugins time to react, including the first planning scan when the timer
        // is enabled.
        run("!spawn villager 0 65 0", "!spawn villager 2 65 0", "!spawn villager 0 65 3", "!spawn villager 3 65 3",
                "villagememory rescan", "op Alice", "!join Alice", "!teleport Alice 1 65 1", "!tick 60");
    }

    /**
     * Matches a substring of any line ever sent to that recipient, so a message from an earlier
     * step also counts.
     */
    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private VillageGrowthPlugin plugin() {
        return (VillageGrowthPlugin) Bukkit.getPluginManager().getPlugin("VillageGrowth");
    }

    /** Ticks until the condition holds (the build engine paces itself on the clock), at most ten seconds. */
    private boolean tickUntil(java.util.function.BooleanSupplier condition) {
        // The limit is wall-clock time, not ticks; each loop runs one second of game time (20
        // ticks).
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run("!tick 20");
        }
        // The condition is checked once more after the deadline, so an outcome reached on the last
        // step still passes.
        return condition.getAsBoolean();
    }

    private World world() {
        return Bukkit.getWorld("world");
    }

    @Test
    void statusAndVillages() throws IOException {
        start(null);
        village();
        run("vg status", "vg villages");
        // Confirms that the default config uses SQLite storage.
        assertTrue(said("console", "storage=SQLite:"));
        assertTrue(said("console", "healthy=true villages=1"));
        // Four spawned villagers and no beds placed.
        assertTrue(said("console", VILLAGE + " pop=4 beds=0"));
    }

    @Test
    void inspectNeedsPermissionAndFindsTheVillageAtThePlayer() throws IOException {
        start(null);
        village();
        // The op player inspects where they stand, the second player lacks permission, and console
        // cannot use nearest because it has no location.
        run("as Alice vg inspect", "as Bob vg inspect", "vg inspect nearest");
        assertTrue(said("Alice", "Population: 4 babies=0"));
        assertTrue(said("Alice", "Project: " + VILLAGE + "-"));
        assertTrue(said("Bob", "You do not have permission."));
        assertTrue(said("console", "Only players can use that command."));
    }

    @Test
    void population() throws IOException {
        start(null);
        village();
        // The first report runs before the kill, so it still shows all four as loaded; the death
        // is counted afterwards.
        run("vg population all", "!kill villager", "!tick 1", "as Alice vg population nearest");
        assertTrue(said("console", VILLAGE + " loaded=4 lastSeen=4 missing=0"));
        assertTrue(said("Alice", "deaths=1"));
        // A village with no beds, no food and no warehouse reports these three blockers, in this
        // order.
        assertTrue(said("Alice", "blockers=no-free-beds,insufficient-breeding-food,warehouse-missing"));
    }

    @Test
    void templatesValidateAndPurge() throws IOException {
        start(null);
        village();
        // Purging copied templates removes none here; the check is only that the command runs and
        // reports a count.
        run("vg templates " + VILLAGE, "vg templates validate", "vg templates purge copied");
        assertTrue(said("console", VILLAGE + "-vanilla-plains-house village=" + VILLAGE + " type=HOUSE"));
        assertTrue(said("console", "warehouse valid"));
        assertTrue(said("console", "Purged 0 copied template(s)."));
    }

    /** Every bundled vanilla file loads and passes the validator with the default rules. */
    @Test
    void bundledVanillaTemplatesAreValid() {
        // An empty configuration gives the default settings, which both the catalog's material
        // groups and the validation rules are built from.
        VillageGrowthSettings settings = VillageGrowthSettings.fromConfig(new YamlConfiguration(), Logger.getLogger("test"));
        List<GrowthTemplate> catalog = CanonicalVanillaTemplateCatalog.testCatalog(new MaterialGroupResolver(settings.resources()));
        // The bundled catalog has exactly twelve templates; adding or removing one breaks this
        // count.
        assertEquals(12, catalog.size());
        for (GrowthTemplate template : catalog) {
            TemplateQualityReport report = TemplateValidator.validate(template, settings.templates().validation());
            // The template id and the rejection reason make up the failure message.
            assertTrue(report.valid(), template.id() + ": " + report.reason());
        }
    }

    @Test
    void learnAndForgetTemplate() throws IOException {
        start(QUIET);
        village();
        // Learning finds nothing to copy in a village with no houses. Forgetting the vanilla house
        // template only succeeds after plan has made it known to the village.
        run("vg learn " + VILLAGE, "vg forget-template nothing", "vg plan " + VILLAGE,
                "vg forget-template " + VILLAGE + "-vanilla-plains-house");
        assertTrue(said("console", "Learned 0 template(s)."));
        assertTrue(said("console", "Unknown template."));
        assertTrue(said("console", "Forgot template " + VILLAGE + "-vanilla-plains-house."));
    }

    @Test
    void selectionWandSaveListInfoForget() throws IOException {
        start(QUIET);
        village();
        // The op player places three cobblestone blocks in a row and one plank on top of the last,
        // making a 3 by 2 by 1 shape.
        run("!place Alice cobblestone 20 65 22", "!place Alice cobblestone 21 65 22", "!place Alice cobblestone 22 65 22",
                "!place Alice oak_planks 22 66 22",
                "as Alice vg templates wand", "!interact Alice 20 65 22 left", "!interact Alice 22 66 22",
                "as Alice vg templates selection", "as Alice vg templates save hut utility", "vg templates list",
                "vg templates info hut");
        // A left click sets the first corner and a plain interact sets the second.
        assertTrue(said("Alice", "Template pos1 set to world 20,65,22."));
        assertTrue(said("Alice", "Template pos2 set to world 22,66,22."));
        // The corners 20,65,22 and 22,66,22 span 3 by 2 by 1, a volume of 6. The saved template
        // counts only the four non-air blocks.
        assertTrue(said("Alice", "size=3x2x1 volume=6"));
        assertTrue(said("Alice", "Saved custom template hut id=hut category=utility blocks=4"));
        Path file = dir.resolve("plugins/VillageGrowth/templates/custom/hut.yml");
        assertTrue(Files.exists(file));
        assertTrue(said("console", "hut name=hut category=utility size=3x2x1 blocks=4"));
        // Forgetting deletes the custom file on disk. The second player's attempt on another
        // template is refused before anything is looked up.
        run("vg templates forget hut", "as Bob vg templates forget warehouse");
        assertTrue(said("console", "Forgot custom template hut."));
        assertFalse(Files.exists(file));
        assertTrue(said("Bob", "You do not have permission."));
    }

    @Test
    void detectSelectsTheConnectedBuilding() throws IOException {
        start(QUIET);
        village();
        // The three blocks touch each other, and the player stands right beside them, which is
        // where detect starts its search.
        run("!place Alice cobblestone 2 65 6", "!place Alice cobblestone 3 65 6", "!place Alice cobblestone 3 66 6",
                "!teleport Alice 2 65 5", "as Alice vg templates detect");
        assertTrue(said("Alice", "Detected connected building selection."));
        assertTrue(said("Alice", "Key blocks: cobblestone=3"));
    }

    /** A custom build is queued at a safe site, built by the villagers, remembered and announced. */
    @Test
    void customBuildRunsToCompletionWithEvents() throws IOException {
        // QUIET keeps the planner from queuing its own projects, so the only project is the custom
        // hut.
        start(QUIET, "hut", HUT);
        village();
        List<String> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void started(VillageGrowthProjectStartedEvent event) {
                events.add("started " + event.reason());
            }

            @EventHandler
            public void placed(VillageGrowthBlockPlacedEvent event) {
                events.add("placed " + event.materialKey());
            }

            @EventHandler
            public void completed(VillageGrowthProjectCompletedEvent event) {
                events.add("completed " + event.villageId());
            }
        }, plugin());
        run("vg templates build hut " + VILLAGE, "vg queue " + VILLAGE);
        assertTrue(said("console", "Queued custom build " + VILLAGE + "-custom-template-"));
        // The three steps are the three blocks of HUT.
        assertTrue(said("console", "status=QUEUED reason=CUSTOM_TEMPLATE template=hut steps=3"));
        // The event list is printed if the build does not finish in time.
        assertTrue(tickUntil(() -> events.contains("completed " + VILLAGE)), events.toString());
        // Only the first two events are checked, in order. Start comes before any block, and the
        // first placed block is cobblestone.
        assertEquals(List.of("started CUSTOM_TEMPLATE", "placed minecraft:cobblestone"), events.subList(0, 2));
        run("vg queue " + VILLAGE, "villagememory inspect " + VILLAGE);
        assertTrue(said("console", "No active growth projects."));
        // The finished hut's three blocks are now recorded by VillageMemory as part of the
        // village.
        assertTrue(said("console", "Remembered blocks: 3"));
    }

    /** A block this server cannot read fails at every attempt: after the retry limit the target is marked blocked, not retried forever. */
    @Test
    void failingTargetKeepsItsRetryCount() throws IOException {
        // The fourth block's data has an unclosed bracket, so placing it fails on every attempt.
        start(QUIET, "hut", HUT + "  d: {x: 1, y: 1, z: 0, material: minecraft:cobblestone, block-data: 'minecraft:cobblestone['}\n");
        village();
        run("vg templates build hut " + VILLAGE);
        // Reads the blocker reason of the only village. The prefix shows the target was given up
        // as blocked, not retried forever.
        assertTrue(tickUntil(() -> plugin().service().villageStatuses().iterator().next().workerBlockerStatus()
                .startsWith("target-blocked minecraft:cobblestone@")));
    }

    /** A project's own path block with no path beside it yet is not rolled back while the project still builds. */
    @Test
    void projectPathWithoutNeighbourStaysPlaced() throws IOException {
        // The first hut block becomes a dirt path with no other path beside it, and a fourth block
        // is added above the last one, so the project is still running after the path is placed.
        start(QUIET, "walk", HUT.replace("id: hut", "id: walk").replace("a: {x: 0, y: 0, z: 0, material: minecraft:cobblestone, block-data: minecraft:cobblestone}",
                "a: {x: 0, y: 0, z: 0, material: minecraft:dirt_path, block-data: minecraft:dirt_path}")
                + "  d: {x: 2, y: 1, z: 0, material: minecraft:cobblestone, block-data: minecraft:cobblestone}\n");
        village();
        List<String> events = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void placed(VillageGrowthBlockPlacedEvent event) {
                events.add(event.materialKey());
            }

            @EventHandler
            public void completed(VillageGrowthProjectCompletedEvent event) {
                events.add("completed");
            }
        }, plugin());
        run("vg templates build walk " + VILLAGE);
        // Stops on completion or as soon as the path has been placed a second time, so a rollback
        // and rebuild cannot loop until the timeout.
        assertTrue(tickUntil(() -> events.contains("completed") || events.stream().filter("minecraft:dirt_path"::equals).count() > 1));
        // Exactly one path placement means it was never rolled back and placed again.
        assertEquals(1, events.stream().filter("minecraft:dirt_path"::equals).count(), events.toString());
    }

    /** A house that stands in the village is remembered by VillageMemory and copied into a template. */
    @Test
    void learnCopiesARememberedHouse() throws IOException {
        start(QUIET);
        village();
        VillageGrowthSettings settings = plugin().settings();
        GrowthTemplate house = CanonicalVanillaTemplateCatalog.testCatalog(new MaterialGroupResolver(settings.resources())).get(0);
        for (TemplateBlock block : house.blocks()) {
            // Places the template block by block with its own block data, offset to 6,64,-3,
            // inside the village.
            world().getBlockAt(6 + block.x(), 64 + block.y(), -3 + block.z()).setBlockData(Bukkit.createBlockData(block.blockData()));
        }
        run("villagememory snapshot " + VILLAGE);
        // Learning is retried every loop because the snapshot may take several ticks before the
        // house is remembered.
        assertTrue(tickUntil(() -> {
            run("vg learn " + VILLAGE);
            return said("console", "Learned 1 template(s).");
        }));
        run("vg templates " + VILLAGE);
        assertTrue(said("console", VILLAGE + "-template-1 village=" + VILLAGE + " type=HOUSE"));
    }

    @Test
    void planAndQueue() throws IOException {
        start(QUIET);
        village();
        // An explicit profession picks the librarian template; an unknown village id is refused.
        run("vg plan " + VILLAGE + " librarian", "vg plan nowhere", "vg queue " + VILLAGE);
        assertTrue(said("console", "Queued growth project " + VILLAGE + "-missing-profession-"));
        assertTrue(said("console", "Unknown village."));
        assertTrue(said("console", "reason=MISSING_PROFESSION template=" + VILLAGE + "-vanilla-plains-librarian"));
    }

    @Test
    void resourcesAddStock() throws IOException {
        start(null);
        village();
        // Adds 32 to the wood group in the village's virtual warehouse stock. The non-numeric
        // amount is rejected before any stock changes.
        run("vg resources " + VILLAGE + " wood 32", "vg resources " + VILLAGE + " wood lots");
        assertTrue(said("console", "Resources: {wood=32}"));
        assertTrue(said("console", "Warehouse virtual: {wood=32}"));
        assertTrue(said("console", "Amount must be a number."));
    }

    @Test
    void recoverClearsWorkers() throws IOException {
        start(null);
        village();
        // Unstuck with the hard mode runs the same hard recovery.
        run("vg recover " + VILLAGE + " soft", "vg unstuck " + VILLAGE + " hard");
        assertTrue(said("console", "VillageGrowth soft recovery ran for " + VILLAGE));
        assertTrue(said("console", "VillageGrowth hard recovery ran for " + VILLAGE));
        // Workers were assigned by the first planning scan during village(), since this test
        // leaves planning on.
        assertTrue(said("console", "Cleared: workers=2"));
    }

    /** Rollback cancels the projects and queues their blocks back. */
    @Test
    void cleanupRollback() throws IOException {
        start(QUIET, "hut", HUT);
        village();
        // A tick lets the rollback job finish before its status is read. Cancel then finds no job
        // left, and the support and orphan cleanups each find nothing to remove.
        run("vg templates build hut " + VILLAGE, "vg cleanup rollback", "!tick 20", "vg cleanup status", "vg cleanup cancel", "vg cleanup supports",
                "vg cleanup orphan-items");
        // The custom build is cancelled before it starts, so all three of its blocks are queued
        // back.
        assertTrue(said("console", "Rollback cleanup started: cancelled=1 queuedBlocks=3"));
        assertTrue(said("console", "Cleanup rollback is complete: cancelled=1"));
        assertTrue(said("console", "No active cleanup job is running."));
        assertTrue(said("console", "Support cleanup complete: supports=0 items=0"));
        assertTrue(said("console", "Removed 0 orphan support item(s)."));
    }

    @Test
    void pauseAndResume() throws IOException {
        start(null);
        village();
        run("vg pause " + VILLAGE, "vg villages", "vg resume " + VILLAGE);
        assertTrue(said("console", "Village growth paused."));
        assertTrue(said("console", "paused=true"));
        assertTrue(said("console", "Village growth resumed."));
        // Checks the stored state directly as well as the message, to confirm that resume cleared
        // the flag.
        assertFalse(plugin().service().villageSummaries().iterator().next().paused());
    }

    /** Save, backup and reload; the projects are stored in the SQL table and come back after a restart. */
    @Test
    void saveBackupReloadAndRestart() throws IOException {
        start(null);
        village();
        // With the default config the planner has already queued a project during village(); its
        // id is followed through backup and restart.
        String project = plugin().service().projects(VILLAGE).iterator().next().id();
        run("vg save", "vg backup", "vg reload");
        assertTrue(said("console", "VillageGrowth data saved."));
        assertTrue(said("console", "Backup created: villagegrowth-"));
        assertTrue(said("console", "VillageGrowth reloaded."));
        // The listing stream is closed by try-with-resources, which keeps the backups folder from
        // staying open.
        try (var backups = Files.list(dir.resolve("plugins/VillageGrowth/backups"))) {
            assertTrue(Files.readString(backups.findFirst().orElseThrow()).contains(project));
        }
        server.stop();
        // The same temp folder is reused, so the restarted server loads the saved SQLite data.
        start(null);
        run("vg queue " + VILLAGE);
        assertTrue(said("console", project + " village=" + VILLAGE));
    }

    /** With the timer far off, a birth plans on the next tick and a transform is counted. */
    @Test
    void planningTriggers() throws IOException {
        // 72000 ticks is an hour at 20 ticks a second, so the timer cannot plan within the test
        // and any new project must come from the birth trigger.
        start("planning:\n  scan-interval-ticks: 72000\n");
        village();
        // Rollback clears the project the first scan queued, so the check that follows starts from
        // an empty list.
        run("vg cleanup rollback", "!tick 5");
        assertTrue(plugin().service().projects(VILLAGE).isEmpty());
        run("!breed villager villager", "!tick 2");
        assertFalse(plugin().service().projects(VILLAGE).isEmpty());
        // A lightning transform into a witch is recorded as a transform, not a death.
        run("!transform villager witch lightning", "vg population " + VILLAGE);
        assertTrue(said("console", "transforms=1"));
    }

    /** Growth in a world that becomes blocked is rolled back when that world loads. */
    @Test
    void blockedWorldCleanup() throws IOException {
        start(QUIET, "hut", HUT);
        // Two villagers in the farland world form a village there. Saving persists its project
        // before the restart.
        run("!spawn villager 0 65 0 farland", "!spawn villager 2 65 0 farland", "villagememory rescan", "!tick 5",
                "vg plan village-farland-0-0", "vg save");
        assertTrue(said("console", "Queued growth project village-farland-0-0-"));
        server.stop();
        // The config is rewritten by hand after stopping, since start(null) keeps the file on
        // disk.
        Files.writeString(dir.resolve("plugins/VillageGrowth/config.yml"), QUIET + "safety:\n  blocked-worlds: [farland]\n");
        start(null);
        // Thirty ticks pass while farland is still unloaded, and cleanup only finishes after the
        // world is loaded.
        run("!tick 30", "vg cleanup status", "!loadworld farland", "!tick 5", "vg cleanup status");
        assertTrue(said("console", "Cleanup blocked-world is complete: cancelled=1"));
        assertTrue(said("console", "World farland loaded"));
    }

    @Test
    void hostileProtection() throws IOException {
        start(null);
        village();
        // The first zombie has a natural spawn reason and is cancelled; the second has none, so it
        // spawns and is used for the target and attack checks.
        run("!spawn zombie 5 65 5 world natural", "!spawn zombie 5 65 5", "!target zombie villager", "!attack zombie villager 4");
        assertTrue(said("console", "Spawn of zombie cancelled"));
        assertTrue(said("console", "Zombie does not target Villager"));
        // Every villager stays at full health (20), so the zombie's hit of 4 never landed.
        world().getEntities().stream().filter(e -> e instanceof Villager)
                .forEach(villager -> assertEquals(20.0, ((Villager) villager).getHealth()));
    }

    /** Falls are cancelled and rescued; players hit villagers only with the bypass permission. */
    @Test
    void villagerDamageProtection() throws IOException {
        start(null);
        village();
        // The second player's hit is cancelled because they lack the bypass. The population report
        // carries the rescue event logged for the fall.
        run("!damage villager fall 5", "!join Bob", "!teleport Bob 1 65 1", "!attack Bob villager 3", "vg population " + VILLAGE);
        Villager villager = (Villager) world().getEntities().stream().filter(e -> e instanceof Villager).findFirst().orElseThrow();
        // The fall of 5 and the second player's hit of 3 both left this villager at 20 health.
        assertEquals(20.0, villager.getHealth());
        assertTrue(said("console", "Event: rescue "));
        run("!attack Alice villager 3");
        // The op player's hit goes through, so health drops from 20 to 17.
        assertEquals(17.0, villager.getHealth());
    }

    /** Growth recipes take the group's representative and credit the village stock; the receipt is removed. */
    @Test
    void growthTrades() throws IOException {
        // The partial resource mode lets trades credit the stock for the planned project.
        start(QUIET + "resources:\n  mode: partial\n");
        village();
        // Plan creates the resource requests, and trade 0 takes the first recipe with 64
        // cobblestone in hand.
        run("vg plan " + VILLAGE, "!interact Alice villager", "!view Alice", "!give Alice cobblestone 64", "!trade Alice 0",
                "!tick 2", "vg resources " + VILLAGE);
        assertTrue(said("console", "Alice sees \"Village Resource Requests\""));
        assertTrue(said("console", "Alice traded for 1 paper"));
        // Any one material group credited with exactly 16 matches.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.matches(".*Resources: \\{\\w+=16}")));
        // The paper received from the trade must be gone from the player's inventory after the two
        // ticks.
        assertTrue(java.util.Arrays.stream(Bukkit.getPlayerExact("Alice").getInventory().getContents())
                .noneMatch(item -> item != null && item.getType() == Material.PAPER));
    }

    @Test
    void ownedTransportBoatsAreProtected() throws IOException {
        start(null);
        village();
        Boat boat = (Boat) world().spawnEntity(new org.bukkit.Location(world(), 1, 65, 1), EntityType.OAK_BOAT);
        // The transport_boat flag under the plugin's namespace is what marks the boat as owned.
        boat.getPersistentDataContainer().set(new NamespacedKey(plugin(), "transport_boat"), PersistentDataType.BOOLEAN, true);
        String id = boat.getUniqueId().toString();
        // The second player tries to board and break the boat. A villager then boards the same
        // boat by its uuid.
        run("!join Bob", "!board Bob " + id, "!attack Bob " + id + " 5", "!board villager " + id);
        assertTrue(said("console", "Bob could not board"));
        assertTrue(said("console", "was not destroyed"));
        assertTrue(said("console", "Villager boarded"));
    }

    /** Supports of a build are the village's: a player cannot break them, an explosion spares them, and one whose break another plug-in denies stays tracked. */
    @Test
    void ownedTemporarySupportsAreProtected() throws IOException {
        start(null);
        village();
        // The planner's first project puts up scaffolding, so supports show up without a custom
        // build.
        assertTrue(tickUntil(() -> plugin().service().villageStatuses().iterator().next().temporarySupports() > 0));
        org.bukkit.block.Block support = null;
        // Scans a fixed box around the village for scaffolding; the search stops at the first
        // match.
        for (int x = -40; x <= 40 && support == null; x++)
            for (int z = -10; z <= 60 && support == null; z++)
                for (int y = 65; y < 75 && support == null; y++)
                    if (world().getBlockAt(x, y, z).getType() == Material.SCAFFOLDING) support = world().getBlockAt(x, y, z);
        String at = support.getX() + " " + support.getY() + " " + support.getZ();
        // A player break and an explosion of power 2 are both tried on the same support.
        run("!join Bob", "!break Bob " + at, "!explode " + at + " 2");
        assertEquals(Material.SCAFFOLDING, support.getType());
        org.bukkit.block.Block owned = support;
        var memory = ((VillageMemoryPlugin) Bukkit.getPluginManager().getPlugin("VillageMemory")).service();
        run("villagememory snapshot " + VILLAGE);
        // Waits until VillageMemory no longer guards the block as uncaptured, so the later break
        // is stopped only by the listener registered below.
        assertTrue(tickUntil(() -> !memory.shouldProtectUncapturedVillageBlock(owned)));
        Bukkit.getPluginManager().registerEvents(new Listener() {
            // At HIGHEST priority this listener runs after lower-priority listeners and cancels
            // every break.
            @EventHandler(priority = EventPriority.HIGHEST)
            public void deny(BlockBreakEvent event) {
                event.setCancelled(true);
            }
        }, plugin());
        run("!break Alice " + at);
        assertEquals(Material.SCAFFOLDING, support.getType());
        // The support was not broken, so it must still be in the owned set.
        assertTrue(plugin().service().isOwnedSupport(support));
    }

    /** A dropped resource item is taken by a villager for the village instead of the vanilla pickup. */
    @Test
    void resourceDropsAndVillagerPickup() throws IOException {
        // Only OAK_LOG is listed in the wood group, so the dropped logs count as a resource.
        start("resources:\n  groups:\n    wood: [OAK_LOG]\n");
        village();
        run("!give Alice oak_log 5", "!drop Alice");
        String line = server.sentTo("console").stream().filter(l -> l.startsWith("Alice dropped oak_log ")).findFirst().orElseThrow();
        // The dropped item's uuid is the last word of the drop message.
        String item = line.substring(line.lastIndexOf(' ') + 1);
        Villager villager = (Villager) world().getEntities().stream().filter(e -> e instanceof Villager).findFirst().orElseThrow();
        run("!pickup " + villager.getUniqueId() + " " + item);
        // The normal pickup is cancelled; the logs are put into the villager's inventory instead.
        assertTrue(said("console", "Villager did not pick up oak_log"));
        assertTrue(java.util.Arrays.stream(villager.getInventory().getContents())
                .anyMatch(stack -> stack != null && stack.getType() == Material.OAK_LOG));
        // The item entity is gone from the world once the villager has taken it.
        assertTrue(world().getEntities().stream().noneMatch(e -> e.getUniqueId().toString().equals(item)));
    }

    /** The first scan plans a project and registers its worksite as a part of the village in VillageMemory. */
    @Test
    void planningTimerStartsAProjectAndRegistersTheWorksite() throws IOException {
        start(null);
        village();
        assertFalse(plugin().service().projects(VILLAGE).isEmpty());
        run("villagememory inspect " + VILLAGE);
        // Only checks that VillageMemory does not report exactly one part, meaning a part was
        // added beyond the village itself.
        assertFalse(said("console", "Parts: 1 "));
    }

    /** A hostile among the villagers sends them to shelter. */
    @Test
    void villagersShelterFromHostiles() throws IOException {
        start(null);
        village();
        run("!spawn zombie 6 65 6");
        assertTrue(tickUntil(() -> {
            // Soft recovery prints counters including shelters. The regex needs a first digit of 1
            // to 9, so any count of one or more matches.
            run("vg recover " + VILLAGE + " soft");
            return server.sentTo("console").stream().anyMatch(l -> l.matches(".*shelters=[1-9].*"));
        }));
    }

    /** A built warehouse is registered and its chest tagged for the village. */
    @Test
    void warehouseLogistics() throws IOException {
        // Removing the planning lines from QUIET turns the planner back on but keeps the zero
        // villager grace. The warehouse template adds a chest above the middle block.
        start(QUIET.replace("planning:\n  enabled: false\n", ""), "warehouse", HUT.replace("id: hut", "id: warehouse") + "  d: {x: 1, y: 1, z: 0, material: minecraft:chest, block-data: minecraft:chest}\n");
        village();
        assertTrue(tickUntil(() -> plugin().service().villageStatuses().iterator().next().warehouseBuilt()));
        var chest = plugin().service().warehouseContainerLocations(VILLAGE).iterator().next().getBlock();
        assertEquals(Material.CHEST, chest.getType());
        // The chest's persistent data holds the owning village id under the warehouse_village key.
        assertEquals(VILLAGE, ((org.bukkit.block.TileState) chest.getState()).getPersistentDataContainer()
                .get(new NamespacedKey(plugin(), "warehouse_village"), PersistentDataType.STRING));
        run("vg inspect " + VILLAGE);
        // A single chest gives 27 slots.
        assertTrue(said("console", "Warehouse: built=true containers=1 slots=27"));
    }

    /** The maintenance queue, filled by a recovery, plans a support step under a queued project where the ground was dug away. */
    @Test
    void maintenanceQueueAddsSupportUnderDugGround() throws IOException {
        start(QUIET, "hut", HUT);
        village();
        run("vg templates build hut " + VILLAGE);
        BuildProject project = plugin().service().projects(VILLAGE).iterator().next();
        // The block directly under the project origin; digging it out leaves the first layer
        // unsupported.
        BlockPos under = new BlockPos("world", project.originX(), project.originY() - 1, project.originZ());
        java.util.function.BooleanSupplier supported = () -> plugin().service().projects(VILLAGE).iterator().next()
                .steps().stream().anyMatch(step -> step.position().equals(under));
        world().getBlockAt(under.x(), under.y(), under.z()).setType(Material.AIR);
        run("vg recover " + VILLAGE + " soft");
        // Recovery only queues the maintenance check, so no support step exists yet.
        assertFalse(supported.getAsBoolean());
        // One tick is enough for the queued maintenance to add the support step.
        run("!tick 1");
        assertTrue(supported.getAsBoolean());
    }

    /** Water between the village and the site: a worker is ferried in an owned boat, steered to the shore and removed. */
    @Test
    void transportBoatCrossesWater() throws IOException {
        start(QUIET, "hut", HUT);
        village();
        // Turns every block at y 64 within the square -12 to 14 into water, except where the
        // Chebyshev distance from 1,1 is below 6. For example 6,64,1 stays land and 7,64,1 becomes
        // water, leaving an 11 by 11 island that the site must be reached across.
        for (int x = -12; x <= 14; x++)
            for (int z = -12; z <= 14; z++)
                if (Math.max(Math.abs(x - 1), Math.abs(z - 1)) >= 6) world().getBlockAt(x, 64, z).setType(Material.WATER);
        run("vg templates build hut " + VILLAGE);
        assertTrue(tickUntil(() -> world().getEntities().stream().anyMatch(e -> e instanceof Boat)));
        Boat boat = (Boat) world().getEntities().stream().filter(e -> e instanceof Boat).findFirst().orElseThrow();
        org.bukkit.Location launch = boat.getLocation();
        assertTrue(boat.getPassengers().stream().anyMatch(e -> e instanceof Villager));
        // The boat is removed after the worker is unloaded at the shore.
        assertTrue(tickUntil(() -> !boat.isValid()));
        // The last location must be more than 2 blocks from launch, so the boat was steered, not
        // removed where it started.
        assertTrue(boat.getLocation().distance(launch) > 2);
    }

    /** What stormquests and villagepolitics call: statuses, summaries, grants, transfers, plans, pause. */
    @Test
    void apiForOtherPlugins() throws IOException {
        start(QUIET + "resources:\n  mode: partial\n  groups:\n    wood: [OAK_LOG]\n", "hut", HUT);
        village();
        VillageGrowthApi api = Bukkit.getServicesManager().load(VillageGrowthApi.class);
        assertEquals(4, api.villageStatuses().iterator().next().population());
        VillageGrowthSummary summary = api.villageSummaries().iterator().next();
        assertEquals(VILLAGE, summary.villageId());
        // Grants 10 wood to the village from the quest source.
        assertTrue(api.grantVillageResources(VILLAGE, "quest", Map.of("wood", 10)));
        assertEquals(10, api.resources(VILLAGE).get("wood"));
        // Refused for an unknown destination; the stock stays at 10.
        assertFalse(api.transferVillageResources(VILLAGE, "nowhere", "wood", 5, "trade"));
        run("!spawn villager 200 65 0", "villagememory rescan");
        assertTrue(api.transferVillageResources(VILLAGE, "village-world-12-0", "wood", 4, "trade"));
        // 10 granted minus 4 moved leaves 6, and the receiver holds exactly 4.
        assertEquals(Map.of("wood", 6), api.resources(VILLAGE));
        assertEquals(Map.of("wood", 4), api.resources("village-world-12-0"));
        assertTrue(api.forcePlan(VILLAGE, Optional.of("librarian")).isPresent());
        assertTrue(api.forceCustomBuild(VILLAGE, "hut").isPresent());
        // With the partial mode and a queued build, at least one shortage is reported.
        assertFalse(api.shortages(VILLAGE).isEmpty());
        assertTrue(api.pause(VILLAGE, true));
        assertTrue(api.villageSummaries().iterator().next().paused());
    }

    /** VillagePolitics reaches VillageGrowth by reflection: a mayor's build request is queued, a defense alert pauses growth. */
    @Test
    void villagePoliticsBuildRequestAndDefensePause() throws IOException {
        start(QUIET);
        village();
        // The mayor's request is handled like a plan for a missing profession, and the defense
        // alert then pauses the village.
        run("villagepolitics mayor set " + VILLAGE + " Alice", "as Alice mayor build profession librarian", "vg queue " + VILLAGE,
                "villagepolitics event start defense-alert " + VILLAGE);
        assertTrue(said("Alice", "Build request sent to VillageGrowth."));
        assertTrue(said("console", "reason=MISSING_PROFESSION template=" + VILLAGE + "-vanilla-plains-librarian"));
        assertTrue(plugin().service().villageSummaries().iterator().next().paused());
    }

    /** The service's own surface, used by the command and the listener. */
    @Test
    void serviceApi() throws IOException {
        start(null);
        village();
        VillageGrowthApi api = Bukkit.getServicesManager().load(VillageGrowthApi.class);
        assertEquals(VILLAGE, api.nearestStatus(Bukkit.getPlayerExact("Alice")).orElseThrow().villageId());
        assertFalse(api.templates(VILLAGE).isEmpty());
        assertTrue(api.storageHealthy());
        assertTrue(api.storageDescription().startsWith("SQLite:"));
        var zombie = world().spawnEntity(new org.bukkit.Location(world(), 2, 65, 2), EntityType.ZOMBIE);
        // NATURAL is among the reasons VillageSpawnProtectionRules treats as natural and CUSTOM is
        // not, so only the first is cancelled for a zombie at 2,65,2 inside the village.
        assertTrue(api.shouldCancelHostileSpawn(zombie, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL));
        assertFalse(api.shouldCancelHostileSpawn(zombie, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM));
    }
}
