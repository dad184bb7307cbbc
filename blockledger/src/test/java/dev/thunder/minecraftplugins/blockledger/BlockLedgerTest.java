/*
 * End-to-end tests that start a server with BlockLedger in a fresh temporary directory and drive
 * it with console lines, commands run as players and scripted world events. They check chat
 * output, blocks in the world, stored rows and the plugin's own events. start writes optional
 * config YAML to config.yml before booting, and stop shuts the server down and, after a MariaDB
 * run, drops that run's prefixed tables. Most tests begin with grief(), which leaves three rows:
 * the acting player's login, the stone placement and the grass break.
 */
package dev.thunder.minecraftplugins.blockledger;

import static dev.thunder.minecraftplugins.blockledger.ActionType.BLOCK_BREAK;
import static dev.thunder.minecraftplugins.blockledger.ActionType.BLOCK_PLACE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.permissions.PermissionAttachment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BlockLedgerTest {
    /**
     * Database used by the parameterized mariadb cases, both for their storage settings and for
     * dropping their tables; it has to be reachable for those cases.
     */
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/thunder_test";
    /**
     * JUnit supplies a new directory for each test and it serves as the server root, so config,
     * database, exports and backups do not carry over from one test to the next.
     */
    @TempDir
    Path dir;
    StandInServer server;
    /**
     * Set only by storage("mariadb"). A non-null value tells stop which tables to drop.
     */
    String prefix;

    private void start(String config) throws IOException {
        // A null config leaves config.yml as it is. A restart with null after a test wrote the
        // file therefore boots with the same settings, including the same MariaDB prefix.
        if (config != null) {
            Path file = dir.resolve("plugins/BlockLedger/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() throws SQLException {
        // The server stops before the tables are dropped, so the plugin has finished with its
        // connection. It can be null if start threw.
        if (server != null) server.stop();
        if (prefix != null) {
            try (var connection = DriverManager.getConnection(MARIADB, "thunder", "thunder")) {
                // Each of the four table names gets this run's prefix; IF EXISTS tolerates tables
                // that were never created.
                for (String table : List.of("entries", "cases", "case_entries", "rollback_issues")) {
                    connection.createStatement().execute("DROP TABLE IF EXISTS " + prefix + table);
                }
            }
        }
    }

    /** The settings for a storage type; MariaDB gets tables of its own, dropped after the test. */
    private String storage(String type) {
        // SQLite needs no settings, so null keeps the default config, which the status and
        // migrate-db tests show to be an SQLite file.
        if (type.equals("sqlite")) return null;
        // nanoTime in hex gives each run its own tables in the shared database; for example 26
        // becomes "bl1a_".
        prefix = "bl" + Long.toHexString(System.nanoTime()) + "_";
        return "storage:\n  type: mariadb\n  table-prefix: " + prefix + "\n  mariadb:\n    jdbc-url: " + MARIADB
                + "\n    username: thunder\n    password: thunder\n";
    }

    private void run(String... lines) {
        // Lines are dispatched one after another in the order given.
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * Matches a substring anywhere in everything sent to that recipient so far, so messages from
     * earlier in the same test count too.
     */
    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private BlockLedgerPlugin plugin() {
        return (BlockLedgerPlugin) Bukkit.getPluginManager().getPlugin("BlockLedger");
    }

    private BlockLedgerService api() {
        return plugin().service();
    }

    /**
     * All time, every world, page 1 of up to 100 rows. With no actions the set is empty, and the
     * rows() call in purge shows that an empty set applies no action filter.
     */
    private static QueryParameters all(ActionType... actions) {
        return new QueryParameters(Set.of(), 0, Long.MAX_VALUE, RadiusFilter.global(), Set.of(actions), Set.of(), Set.of(),
                Set.of(), 1, 100);
    }

    private List<LedgerEntry> rows(ActionType... actions) throws SQLException {
        // Flushing first moves queued records into storage, so the lookup sees rows that the
        // consumer has not yet written.
        api().flushAll();
        return api().lookup(all(actions));
    }

    private Material block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /** Bob places stone at 3 65 3 and breaks the grass at 3 64 3. */
    private void grief() {
        run("!place Bob stone 3 65 3", "!break Bob 3 64 3");
    }

    private String session() {
        // Each test starts one reconstruction, so the first session is the one just created.
        return api().reconstructionSessions().getFirst().id();
    }

    private List<String> npcNames() {
        return Bukkit.getServicesManager().load(NpcsApi.class).allNpcs().stream().map(NpcRecord::name).toList();
    }

    @Test
    void help() throws IOException {
        start(null);
        // "?" is accepted as help from the console, while the same command from a player without
        // op is refused.
        run("blockledger ?", "as Alice blockledger help");
        assertTrue(console().contains("BlockLedger commands:"));
        assertTrue(said("Alice", "You do not have permission."));
    }

    @Test
    void inspector() throws IOException {
        start(null);
        grief();
        // With the inspector on, interacting at 3 64 3 lists the break at that spot and also the
        // placement directly above it.
        run("op Alice", "as Alice blockledger inspect", "!interact Alice 3 64 3");
        assertTrue(api().inspectorEnabled(player("Alice").getUniqueId()));
        assertTrue(said("Alice", "block_break Bob grass_block @ world 3,64,3"));
        assertTrue(said("Alice", "block_place Bob stone @ world 3,65,3"));
        // The interaction leaves the block as air, so inspecting changed nothing in the world.
        assertEquals(Material.AIR, block(3, 64, 3));
        // "i" is the short form and switches the inspector back off.
        run("as Alice blockledger i");
        assertFalse(api().inspectorEnabled(player("Alice").getUniqueId()));
    }

    private Player player(String name) {
        return Bukkit.getPlayerExact(name) != null ? Bukkit.getPlayerExact(name) : server.join(name);
    }

    @Test
    void lookupFiltersAndCounts() throws IOException {
        start(null);
        grief();
        // a:block matches both block_place and block_break, which gives 2 records. u:bob in lower
        // case still finds the player, and #count prints only the total: 1 chat row.
        run("!chat Bob hello", "blockledger lookup u:Bob a:block t:1h r:#global", "blockledger l u:bob a:chat #count");
        assertTrue(console().contains("[BlockLedger] BlockLedger lookup (page 1/1, 2 record(s))"));
        assertTrue(console().stream().anyMatch(line -> line.endsWith("block_place Bob stone @ world 3,65,3")));
        assertEquals("BlockLedger count: 1", console().getLast());
    }

    @Test
    void near() throws IOException {
        start(null);
        // Only the placement at x 3 is listed; the one at x 30 lies outside the range that near
        // uses around the player.
        run("!place Bob stone 3 65 3", "!place Bob stone 30 65 3", "op Alice", "as Alice blockledger near");
        assertTrue(said("Alice", "block_place Bob stone @ world 3,65,3"));
        assertFalse(said("Alice", "30,65,3"));
    }

    @Test
    void pages() throws IOException {
        start(null);
        grief();
        // 1:1 asks for one line per page, so the two records become two pages. Clicking [2] reuses
        // the stored lookup session, while the unknown id "gone" reads as expired because
        // LookupSessionManager.session returns null for it.
        run("op Alice", "as Alice blockledger lookup u:Bob a:block r:#global 1:1", "!link Alice [2]", "as Alice blockledger page gone 2");
        assertTrue(said("Alice", "(page 2/2, 2 record(s))"));
        assertTrue(said("Alice", "That BlockLedger page has expired."));
    }

    @Test
    void rollback() throws IOException, SQLException {
        start(null);
        grief();
        // The first rollback has no t: and is refused with a hint. The second uses the rb alias
        // and reverts both rows: the stone becomes air and the grass comes back, and the rows stay
        // stored but are flagged as rolled back.
        run("blockledger rollback u:Bob r:#global", "blockledger rb u:Bob t:1h r:#global");
        assertTrue(console().contains("Rollback/restore requires t:<time>. Use #preview first if you are checking scope."));
        assertTrue(console().contains("[BlockLedger] Rollback complete. Changed 2/2 record(s)."));
        assertEquals(Material.AIR, block(3, 65, 3));
        assertEquals(Material.GRASS_BLOCK, block(3, 64, 3));
        assertTrue(rows(BLOCK_PLACE).getFirst().rolledBack());
    }

    @Test
    void playerRollbackKeepsAnExplicitGlobalRadius() throws IOException {
        start(null);
        grief();
        // The player stands at 500 65 500. Without r:, the rollback is limited to the area around
        // them and matches 0 rows; adding r:#global reaches both rows at 3,y,3.
        run("op Alice", "!move Alice 500 65 500", "as Alice blockledger rollback u:Bob t:1h", "as Alice blockledger rollback u:Bob t:1h r:#global");
        assertTrue(said("Alice", "Rollback complete. Changed 0/0 record(s)."));
        assertTrue(said("Alice", "Rollback complete. Changed 2/2 record(s)."));
        assertEquals(Material.GRASS_BLOCK, block(3, 64, 3));
    }

    @Test
    void restore() throws IOException, SQLException {
        start(null);
        grief();
        // undo reapplies the rolled-back rows, so the stone returns, the grass is broken again and
        // the rolledBack flag is cleared.
        run("blockledger rollback u:Bob t:1h r:#global", "blockledger undo u:Bob t:1h r:#global");
        assertTrue(console().contains("[BlockLedger] Restore complete. Changed 2/2 record(s)."));
        assertEquals(Material.STONE, block(3, 65, 3));
        assertEquals(Material.AIR, block(3, 64, 3));
        assertFalse(rows(BLOCK_PLACE).getFirst().rolledBack());
    }

    @Test
    void rollbackOfAPlaceRestoresTheReplacedBlock() throws IOException {
        start(null);
        // The four rows touch two positions. Rolling them all back leaves each position as it was
        // before its first change: grass at y 64, which the first stone replaced, and air at y 65.
        // Undo plays the rows forward again and ends with the break, so y 64 is air once more.
        run("!place Bob stone 3 64 3", "!break Bob 3 64 3", "!place Bob stone 3 65 3", "!break Bob 3 65 3",
                "blockledger rollback u:Bob t:1h r:#global");
        assertEquals(Material.GRASS_BLOCK, block(3, 64, 3));
        assertEquals(Material.AIR, block(3, 65, 3));
        run("blockledger undo u:Bob t:1h r:#global");
        assertEquals(Material.AIR, block(3, 64, 3));
    }

    @Test
    void reconstructPreviewStartEntryAndCase() throws IOException, SQLException {
        start(null);
        grief();
        // The preview counts both rows as eligible. Starting from a single entry id builds a
        // session of 1 entry, and "!tick 100" lets that session become ready before the message is
        // checked.
        run("blockledger reconstruct preview u:Bob t:1h r:#global", "op Alice",
                "as Alice blockledger reconstruct entry " + rows(BLOCK_BREAK).getFirst().id(), "!tick 100");
        assertTrue(console().contains("Reconstruction preview has 2 eligible entries."));
        assertTrue(said("Alice", "BlockLedger reconstruction " + session() + " is ready."));
        assertEquals(1, api().reconstructionSessions().getFirst().entryCount());
    }

    @Test
    void reconstructViewAndControls() throws IOException {
        start(null);
        grief();
        // The session has two rows and therefore two frames; the viewer is moved into the
        // CrimeReconstruction world.
        run("op Alice", "as Alice blockledger reconstruct start u:Bob t:1h r:#global", "!tick 100");
        run("as Alice blockledger reconstruct view " + session());
        assertEquals("CrimeReconstruction", player("Alice").getWorld().getName());
        // Stepping forward shows frame 1/2 and spawns an NPC named after the actor. back returns
        // to 0/2, and leave sends the viewer back to the main world.
        run("as Alice blockledger reconstruct forward " + session());
        assertEquals(List.of("Bob"), npcNames());
        run("as Alice blockledger reconstruct back " + session(), "as Alice blockledger reconstruct leave " + session());
        assertTrue(said("Alice", "Advanced reconstruction " + session() + " to frame 1/2."));
        assertTrue(said("Alice", "Rewound reconstruction " + session() + " to frame 0/2."));
        assertEquals("world", player("Alice").getWorld().getName());
    }

    @Test
    void reconstructStatus() throws IOException {
        start(null);
        grief();
        // With no ticks in between, the new session is still preparing when status lists its id,
        // state, world, entry count and viewers.
        run("blockledger reconstruct status", "blockledger reconstruct start u:Bob t:1h r:#global", "blockledger reconstruct status");
        assertTrue(console().contains("No active BlockLedger reconstruction sessions."));
        assertTrue(console().getLast().startsWith(session() + " state=preparing world=CrimeReconstruction entries=2 viewers=0"));
    }

    @Test
    void reconstructStop() throws IOException {
        start(null);
        grief();
        // The acting player is made op so that they can view the session and step it forward,
        // which spawns their NPC.
        run("blockledger reconstruct start u:Bob t:1h r:#global", "!tick 100", "op Bob");
        String id = session();
        run("as Bob blockledger reconstruct view " + id, "as Bob blockledger reconstruct forward " + id);
        assertEquals(List.of("Bob"), npcNames());
        // A player without op is refused. The console stop removes the session and its NPCs and
        // sends the viewer back to the main world.
        run("as Alice blockledger reconstruct stop " + id, "blockledger reconstruct stop " + id);
        assertTrue(said("Alice", "You do not have permission."));
        assertTrue(console().contains("Stopped reconstruction " + id + "."));
        assertTrue(api().reconstructionSessions().isEmpty());
        assertTrue(npcNames().isEmpty());
        assertEquals("world", player("Bob").getWorld().getName());
    }

    @Test
    void purge() throws IOException, SQLException {
        // The console minimum age is 1 hour. The seeded row is 7,200,000 ms (2 hours) old, so
        // t:30m is refused, while t:1h previews and purges only that row, because the grief rows
        // are newer. Afterwards the two grief rows remain beside the login row.
        start("purge:\n  minimum-age-hours-console: 1\n");
        api().record(new LedgerEntry(0, System.currentTimeMillis() - 7_200_000L, BLOCK_PLACE, null, "#old", "world", 1, 65, 1,
                "stone", "", "", "", "", false));
        grief();
        run("blockledger purge t:30m", "blockledger purge t:1h #preview", "blockledger purge t:1h");
        assertTrue(console().contains("That purge is too recent for this sender. Minimum age is 1 hour(s)."));
        assertTrue(console().contains("[BlockLedger] Preview: 1 record(s) would be purged."));
        assertTrue(console().contains("[BlockLedger] Purged 1 old record(s)."));
        assertEquals(2, rows().size() - rows(ActionType.SESSION_LOGIN).size());
    }

    @Test
    void purgePreviewCountsWithTheMaterialFilter() throws IOException, SQLException {
        start("purge:\n  minimum-age-hours-console: 1\n");
        // Both seeded rows are 2 hours old and match t:1h. m:stone narrows the match to one, and
        // the preview and the purge agree on that count.
        long old = System.currentTimeMillis() - 7_200_000L;
        api().record(new LedgerEntry(0, old, BLOCK_PLACE, null, "#old", "world", 1, 65, 1, "stone", "", "", "", "", false));
        api().record(new LedgerEntry(0, old, BLOCK_PLACE, null, "#old", "world", 2, 65, 1, "dirt", "", "", "", "", false));
        api().flushAll();
        run("blockledger purge t:1h m:stone #preview", "blockledger purge t:1h m:stone");
        assertTrue(console().contains("[BlockLedger] Preview: 1 record(s) would be purged."));
        assertTrue(console().contains("[BlockLedger] Purged 1 old record(s)."));
    }

    @Test
    void caseLifecycle() throws IOException, SQLException {
        start(null);
        // The recorder is registered before grief so that it also hears the case events that
        // follow.
        Recorder recorder = record();
        grief();
        run("blockledger case create Grief at spawn");
        String id = api().cases(CaseStatus.OPEN, 10).getFirst().id();
        // a:block adds the place and break rows, 2 in all. After close, the list of open cases
        // prints only its header as the last line.
        run("blockledger case add " + id + " u:Bob t:1h r:#global a:block", "blockledger case close " + id, "blockledger case list");
        assertTrue(console().contains("Added 2 record(s) to " + id + "."));
        assertEquals("Open BlockLedger cases:", console().getLast());
        run("blockledger case reopen " + id);
        assertEquals(CaseStatus.OPEN, api().caseById(id).orElseThrow().status());
        // Creating a case fires a create event, and the later status changes fire update events.
        assertTrue(recorder.events.containsAll(List.of("case create", "case update")));
    }

    @Test
    void caseTimelineAndSuspects() throws IOException, SQLException {
        start(null);
        grief();
        String id = api().createCase("Grief", Bukkit.getConsoleSender()).id();
        api().addEntriesToCase(id, rows(BLOCK_PLACE, BLOCK_BREAK).stream().map(LedgerEntry::id).toList());
        run("blockledger case timeline " + id, "blockledger case suspects " + id);
        assertTrue(console().contains("[BlockLedger] BlockLedger lookup (page 1/1, 2 record(s))"));
        // The timeline reuses the lookup layout for the case's 2 rows; suspects groups them by
        // user, giving 2 for the griefing player.
        assertEquals(List.of("Case suspects:", "Bob: 2"), console().subList(console().size() - 2, console().size()));
    }

    @Test
    void caseTimelineShowsOnlyViewableActions() throws IOException, SQLException {
        start(null);
        grief();
        run("!chat Bob secret plans");
        // This player may use commands, cases and block lookups but not chat lookups. Their
        // timeline shows only the 2 block rows, and the chat text stays hidden even though the
        // case holds it.
        PermissionAttachment attachment = player("Alice").addAttachment(plugin());
        attachment.setPermission("blockledger.command", true);
        attachment.setPermission("blockledger.case", true);
        attachment.setPermission("blockledger.lookup.block", true);
        String id = api().createCase("Grief", Bukkit.getConsoleSender()).id();
        api().addEntriesToCase(id, rows(BLOCK_PLACE, BLOCK_BREAK, ActionType.CHAT).stream().map(LedgerEntry::id).toList());
        run("as Alice blockledger case timeline " + id);
        assertTrue(said("Alice", "BlockLedger lookup (page 1/1, 2 record(s))"));
        assertFalse(said("Alice", "secret plans"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void caseAddLinksTheNewRecordsBesideOnesAlreadyInTheCase(String type) throws IOException, SQLException {
        // The test runs against both backends; for mariadb this writes config with a prefix of its
        // own.
        start(storage(type));
        for (int x = 1; x <= 2; x++) {
            api().record(new LedgerEntry(0, System.currentTimeMillis(), BLOCK_PLACE, null, "#old", "world", x, 65, 1, "stone",
                    "", "", "", "", false));
        }
        String id = api().createCase("Grief", Bukkit.getConsoleSender()).id();
        // One of the two rows is linked before case add runs.
        api().addEntriesToCase(id, List.of(rows(BLOCK_PLACE).getFirst().id()));
        run("blockledger case add " + id + " u:#old t:1h r:#global");
        // u:#old matches both rows, yet the case ends up with 2 entries rather than 3: the row
        // already linked is not added a second time, and the other one is added.
        assertEquals(2, api().caseEntries(id, 10).size());
    }

    @Test
    void caseRollbackAndRestore() throws IOException, SQLException {
        start(null);
        grief();
        String id = api().createCase("Grief", Bukkit.getConsoleSender()).id();
        api().addEntriesToCase(id, List.of(rows(BLOCK_PLACE).getFirst().id()));
        // The case holds only the place row, so rollback turns the stone at y 65 into air while
        // the broken grass at y 64 stays air.
        run("blockledger case rollback " + id);
        assertEquals(Material.AIR, block(3, 65, 3));
        assertEquals(Material.AIR, block(3, 64, 3));
        run("blockledger case restore " + id);
        assertEquals(Material.STONE, block(3, 65, 3));
    }

    @Test
    void caseExport() throws IOException, SQLException {
        start(null);
        grief();
        String id = api().createCase("Grief", Bukkit.getConsoleSender()).id();
        api().addEntriesToCase(id, List.of(rows(BLOCK_PLACE).getFirst().id()));
        run("blockledger case export " + id);
        try (var files = Files.list(dir.resolve("plugins/BlockLedger/exports"))) {
            // The export directory holds a CSV file; skip(1) passes over the header row so the
            // first data row can be checked.
            String csv = Files.readString(files.findFirst().orElseThrow());
            assertTrue(csv.lines().skip(1).findFirst().orElseThrow().contains("\"BLOCK_PLACE\",\"Bob\",\"world\",\"3\",\"65\",\"3\",\"stone\""));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void startupFillsMissingChunksOfNegativeAndSmallCoordinates(String type) throws IOException, SQLException {
        start(storage(type));
        // Coordinates -20 and 10 fall in chunks -2 and 0, because floorDiv(-20, 16) = -2, where
        // plain division would give -1, and floorDiv(10, 16) = 0.
        api().record(new LedgerEntry(0, System.currentTimeMillis(), BLOCK_PLACE, null, "#old", "world", -20, 65, 10, "stone",
                "", "", "", "", false, "", "", "", "", 0, 0, "", "", "", "", "", "", true, false, ""));
        api().flushAll();
        server.stop();
        // The restart with null keeps the config.yml already written, so a MariaDB run reopens the
        // same prefixed tables before the chunk columns are read back.
        start(null);
        LedgerEntry entry = rows(BLOCK_PLACE).getFirst();
        assertEquals(List.of(-2, 0), List.of(entry.chunkX(), entry.chunkZ()));
    }

    @Test
    void reports() throws IOException {
        start(null);
        grief();
        run("blockledger flush", "blockledger report activity", "blockledger report top", "blockledger report queue");
        // activity counts rows by action; top counts rows by user, which is 3 for the griefing
        // player once the login row is included.
        assertTrue(console().containsAll(List.of("block_break: 1", "block_place: 1", "Bob: 3")));
        // After the flush, the queue report shows nothing pending.
        assertTrue(console().getLast().startsWith("Queue=0, consumer=on, wal_files=0"));
    }

    @Test
    void alertCommands() throws IOException {
        start(null);
        run("blockledger alert test");
        // alert test creates one alert, and its id is read back for the ack command.
        String id = plugin().service().alertManager().alerts().getFirst().id();
        run("blockledger alert ack " + id, "blockledger alert mute", "blockledger alert status");
        // After the ack, the status line for that alert ends with "ack".
        assertTrue(console().containsAll(List.of("Created test alert " + id, "Alert acknowledged.", "Alerts muted=true",
                id + " [test] Test alert generated by staff. ack")));
    }

    @Test
    void alertsRaisedOnRecord() throws IOException {
        // With a threshold of 2 block changes, grief's placement and break reach it within 60 s
        // and raise a mass-block alert.
        start("alerts:\n  thresholds:\n    block-changes: 2\n");
        Recorder recorder = record();
        grief();
        run("blockledger alert status");
        assertTrue(console().getLast().contains("mass-block threshold hit by Bob (2 events in 60s)"));
        assertTrue(recorder.events.contains("alert mass-block"));
    }

    @Test
    void backup() throws IOException {
        start(null);
        grief();
        run("blockledger backup");
        assertTrue(console().getLast().startsWith("Backup written: "));
        try (var files = Files.list(dir.resolve("plugins/BlockLedger/backups"))) {
            // The backup file holds the stored rows as text, including the grief break.
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("BLOCK_BREAK"));
        }
    }

    @Test
    void verify() throws IOException {
        start(null);
        Recorder recorder = record();
        grief();
        run("blockledger flush", "blockledger verify");
        // 3 rows after the flush: the login, the placement and the break. The recorder also hears
        // a health event reporting those 3 rows.
        assertTrue(console().getLast().startsWith("Storage healthy=true, rows=3, rolled_back=0, queue=0"));
        assertTrue(recorder.events.contains("health 3"));
    }

    @Test
    void reindex() throws IOException {
        start(null);
        run("blockledger reindex");
        assertEquals("BlockLedger indexes verified.", console().getLast());
    }

    @Test
    void migrateDb() throws IOException {
        start(null);
        grief();
        // The console may run the migration, but a player is refused even with op.
        run("blockledger flush", "blockledger migrate-db", "op Alice", "as Alice blockledger migrate-db");
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Migration/schema check complete. rows=3, database=SQLite:")));
        assertTrue(said("Alice", "Database migration is console-only."));
    }

    @Test
    void retention() throws IOException {
        start(null);
        run("blockledger retention");
        // With default settings, an in-game purge needs rows at least 30 days old, and a console
        // purge needs 24 hours.
        assertTrue(console().getLast().startsWith("Retention safety: in-game purge minimum=30 day(s), console minimum=24 hour(s)."));
    }

    @Test
    void status() throws IOException {
        start(null);
        grief();
        run("blockledger flush", "blockledger status");
        // The default database is an SQLite file in the plugin's data folder, shown by its
        // absolute path.
        assertTrue(console().contains("[BlockLedger] BlockLedger: enabled, queue=0, rows=3, rolled_back=0, database=SQLite:"
                + dir.resolve("plugins/BlockLedger/blockledger.db").toAbsolutePath()));
    }

    @Test
    void consumerAndFlush() throws IOException {
        start(null);
        // The consumer is paused before grief, so after 40 ticks all 3 records are still queued.
        // An explicit flush writes them even while paused, and then processing is switched back
        // on.
        run("blockledger consumer pause");
        grief();
        run("!tick 40", "blockledger consumer", "blockledger flush", "blockledger consumer on");
        assertTrue(console().containsAll(List.of("BlockLedger consumer is paused. Queue=3",
                "[BlockLedger] Flushed 3 queued record(s). Queue=0.", "[BlockLedger] Consumer processing enabled.")));
    }

    @Test
    void reload() throws IOException {
        start(null);
        // The file is overwritten after startup with both the consumer and the plugin disabled;
        // reload applies both settings.
        Files.writeString(dir.resolve("plugins/BlockLedger/config.yml"), "consumer:\n  enabled: false\nenabled: false\n");
        run("blockledger reload");
        assertEquals("[BlockLedger] BlockLedger config reloaded.", console().getLast());
        assertFalse(api().consumerEnabled());
        assertFalse(plugin().settings().enabled());
    }

    @Test
    void logsBlockChangesWithExplosionChains() throws IOException, SQLException {
        start(null);
        run("!place Bob tnt 10 65 10", "!explode 10 65 10 1");
        // The TNT row is attributed to the player who placed it, with tnt as the cause. Its
        // confidence is "propagated" rather than direct, and it keeps exact reconstruction
        // evidence.
        LedgerEntry explosion = rows(ActionType.EXPLOSION).getFirst();
        assertEquals("Bob", explosion.userName());
        assertEquals("tnt", explosion.causeType());
        assertTrue(explosion.metadata().contains("explosion_center=10,65,10; destroyed_by=tnt"));
        assertTrue(ForensicMetadata.value(explosion, "confidence").equals("propagated"));
        assertTrue(explosion.reconstructionExact());
        run("!bucket Bob 5 64 5", "!place Bob water 8 65 8", "!flow 8 65 8 9 65 8", "!place Bob oak_planks 12 65 12",
                "!ignite Bob 12 66 12", "!burn 12 65 12", "!place Bob stone 16 65 15", "!piston 15 65 15 east 1",
                "!place Bob oak_sign 4 65 4", "!interact Bob 4 65 4", "!sign Bob 4 65 4 Keep|out", "!tree 20 65 20", "!grow 24 65 24 wheat",
                "!form 26 65 26 snow", "!place Bob torch 28 65 28", "!break Bob 28 64 28", "!physics 28 65 28", "!tick");
        // Every rows(...) call flushes again, so rows from the whole script above are visible.
        assertEquals("lava", rows(ActionType.BUCKET_EMPTY).getFirst().targetType());
        LedgerEntry flow = rows(ActionType.LIQUID_FLOW).getFirst();
        // Water placed by the player flows from x 8 to x 9, and the flow row is attributed to that
        // player with the new water state.
        assertEquals(List.of("Bob", 9, "minecraft:water[level=0]"), List.of(flow.userName(), flow.x(), flow.afterData()));
        assertEquals(List.of("Bob", "Bob"), rows(ActionType.FIRE_IGNITE, ActionType.FIRE_BURN).stream().map(LedgerEntry::userName).toList());
        // Pushing the stone at x 16 one block east gives piston rows at x 16 and x 17.
        assertEquals(List.of(16, 17), rows(ActionType.PISTON).stream().map(LedgerEntry::x).toList());
        assertEquals("lines=Keep|out", rows(ActionType.SIGN_CHANGE).getFirst().metadata());
        assertEquals("Bob", rows(ActionType.BLOCK_ENTITY_CHANGE).getFirst().userName());
        assertTrue(rows(ActionType.TREE_GROW).stream().anyMatch(entry -> entry.x() == 20 && entry.y() == 65 && entry.afterData().contains("oak_log")));
        assertTrue(rows(ActionType.BLOCK_GROW).getFirst().afterData().contains("wheat"));
        assertTrue(rows(ActionType.BLOCK_FORM).getFirst().afterData().contains("snow"));
        LedgerEntry physics = rows(ActionType.PHYSICS_CHANGE).getFirst();
        // Breaking the block under the torch at 28 65 28 leaves the torch unsupported. The physics
        // row at x 28 turns it into air and attributes it to the player who broke the block.
        assertEquals(List.of("Bob", 28, "minecraft:air"), List.of(physics.userName(), physics.x(), physics.afterData()));
    }

    @Test
    void logsPlayerActivity() throws IOException, SQLException {
        // Command arguments are logged. The earlier chat row, stored under the name "Bobby" with
        // the same UUID and a timestamp of 1 ms, makes the later join record a USERNAME row "Bobby
        // -> Bob".
        start("logging:\n  player:\n    command-arguments: true\n");
        UUID bob = StandInServer.offlineId("Bob");
        api().record(new LedgerEntry(0, 1, ActionType.CHAT, bob, "Bobby", "world", 0, 65, 0, "chat", "old", "", "", "", false));
        api().flushAll();
        run("!chat Bob hi all", "as Bob login secret", "as Bob me waves", "!interact Bob 0 64 0", "!kill Bob", "!quit Bob");
        assertEquals("Bobby -> Bob", rows(ActionType.USERNAME).getFirst().targetData());
        assertEquals("hi all", rows(ActionType.CHAT).getFirst().targetData());
        // The COMMAND rows are exactly "/me waves"; the login command with its argument produced
        // no COMMAND row.
        assertEquals(List.of("/me waves"), rows(ActionType.COMMAND).stream().map(LedgerEntry::targetData).toList());
        assertEquals(1, rows(ActionType.SESSION_LOGIN, ActionType.SESSION_LOGOUT, ActionType.DEATH, ActionType.BLOCK_INTERACT)
                .stream().filter(entry -> entry.action() == ActionType.DEATH).count());
        // 4 rows across these actions: login, interact, death and logout, exactly one of which is
        // the death.
        assertEquals(4, rows(ActionType.SESSION_LOGIN, ActionType.SESSION_LOGOUT, ActionType.DEATH, ActionType.BLOCK_INTERACT).size());
    }

    @Test
    void logsContainersAndItems() throws IOException, SQLException {
        start(null);
        run("!place Bob chest 6 65 6", "!give Bob diamond 5", "!interact Bob 6 65 6", "!click Bob 54 shift_left", "!close Bob",
                "!craft Bob stick 4", "!pickup Bob apple 2");
        // Shift-clicking moves the 5 diamonds into the chest. This gives a CONTAINER_ADD row at
        // the chest's x 6 and an INVENTORY_REMOVE row for the player.
        LedgerEntry added = rows(ActionType.CONTAINER_ADD).getFirst();
        assertEquals("5 diamond", added.targetData());
        assertEquals(6, added.x());
        assertEquals("5 diamond", rows(ActionType.INVENTORY_REMOVE).getFirst().targetData());
        assertEquals("4 stick", rows(ActionType.CRAFT).getFirst().targetData());
        assertEquals("2 apple", rows(ActionType.ITEM_PICKUP).getFirst().targetData());
        // Rolling back only the container actions leaves the chest empty when it is opened again.
        run("blockledger rollback u:Bob t:1h r:#global a:container", "!interact Bob 6 65 6");
        assertTrue(Bukkit.getPlayerExact("Bob").getOpenInventory().getTopInventory().isEmpty());
    }

    @Test
    void logsVillagerTrades() throws IOException, SQLException {
        start(null);
        run("!spawn villager 5 65 5");
        Villager villager = Bukkit.getWorld("world").getEntitiesByClass(Villager.class).iterator().next();
        // The villager gets a single recipe whose result is one emerald, so trade 0 logs "1
        // emerald" together with the villager's UUID in the metadata.
        villager.setRecipes(List.of(new MerchantRecipe(new ItemStack(Material.EMERALD), 1)));
        run("!interact Bob villager", "!trade Bob 0");
        LedgerEntry trade = rows(ActionType.TRADE).getFirst();
        assertEquals("1 emerald", trade.targetData());
        assertTrue(trade.metadata().contains("villager=" + villager.getUniqueId()));
    }

    @Test
    void logsEntitiesWithRestorableDeaths() throws IOException, SQLException {
        // With restore-all-living-entity-deaths on, the zombie's death keeps a snapshot
        // ("minecraft:zombie{}") in its before data. Rolling back entity deaths spawns exactly one
        // zombie from it.
        start("logging:\n  entities:\n    restore-all-living-entity-deaths: true\n");
        run("!join Bob", "!spawn zombie 2 65 2", "!kill Zombie Bob");
        assertEquals("Bob", rows(ActionType.ENTITY_KILL).getFirst().userName());
        assertEquals("minecraft:zombie{}", rows(ActionType.ENTITY_DEATH).getFirst().beforeData());
        World world = Bukkit.getWorld("world");
        run("blockledger rollback t:1h r:#global a:entity-death");
        assertEquals(1, world.getEntities().stream().filter(entity -> entity.getName().equals("Zombie")).count());
        run("!transform Zombie drowned infection", "!spawn oak_boat 6 65 6");
        // The spawn command's last console line is "Spawned oak_boat <id>", and cutting off the
        // prefix leaves the id used to board the boat.
        String boat = console().getLast().substring("Spawned oak_boat ".length());
        run("!board Bob " + boat, "!spawn skeleton 10 65 10", "!shoot Bob skeleton 2", "!hang Bob painting 14 66 14", "!attack Bob Painting 1",
                "!spawn bogged 18 65 18", "!shear Bob bogged", "!spawn salmon 20 65 20", "!catch Bob salmon", "!lightning 22 65 22", "!tick");
        assertTrue(rows(ActionType.ENTITY_TRANSFORM).getFirst().metadata().startsWith("into=drowned"));
        assertEquals(boat, rows(ActionType.ENTITY_RIDE).getFirst().targetData());
        assertEquals(List.of("Bob", "Bob"), rows(ActionType.PROJECTILE_LAUNCH, ActionType.PROJECTILE_HIT).stream()
                .map(LedgerEntry::userName).toList());
        assertEquals(List.of("Bob", "Bob"), rows(ActionType.HANGING_PLACE, ActionType.HANGING_BREAK).stream().map(LedgerEntry::userName).toList());
        assertEquals("Bob", rows(ActionType.ENTITY_SHEAR).getFirst().userName());
        assertEquals("bucket=salmon_bucket", rows(ActionType.ENTITY_BUCKET).getFirst().metadata());
        assertEquals(22, rows(ActionType.LIGHTNING).getFirst().x());
    }

    @Test
    void stickyPistonPullsRollBack() throws IOException, SQLException {
        start(null);
        // Retracting the sticky piston at z 5 pulls the stone from z 7 to z 6 and gives piston
        // rows at z 6 and z 7. Rollback puts the stone back at z 7 and clears z 6.
        run("!place Bob stone 5 65 7", "!retract 5 65 5 south", "blockledger rollback t:1h r:#global a:piston");
        assertEquals(List.of(6, 7), rows(ActionType.PISTON).stream().map(LedgerEntry::z).sorted().toList());
        assertEquals(List.of(Material.AIR, Material.STONE), List.of(block(5, 65, 6), block(5, 65, 7)));
    }

    @Test
    void aBoatBrokenByAPlayerIsPutDownToThem() throws IOException, SQLException {
        start(null);
        // Breaking the boat is recorded as ENTITY_DESTROY and attributed to the player who
        // attacked it.
        run("!join Bob", "!spawn oak_boat 6 65 6", "!attack Bob oak_boat 1");
        assertEquals("Bob", rows(ActionType.ENTITY_DESTROY).getFirst().userName());
    }

    @Test
    void logsDoubleChests() throws IOException, SQLException {
        start(null);
        // The second chest at x 7 joins the one at x 6 into a double chest, and the add is still
        // recorded as 5 diamonds.
        run("!place Bob chest 6 65 6", "!place Bob chest 7 65 6", "!give Bob diamond 5", "!interact Bob 6 65 6",
                "!click Bob 81 shift_left", "!close Bob");
        assertEquals("5 diamond", rows(ActionType.CONTAINER_ADD).getFirst().targetData());
        run("blockledger rollback u:Bob t:1h r:#global a:container", "!interact Bob 6 65 6");
        assertTrue(Bukkit.getPlayerExact("Bob").getOpenInventory().getTopInventory().isEmpty());
    }

    @Test
    void aBrokenHalfOfADoubleChestRollsBackWithItsOwnItems() throws IOException {
        start(null);
        // The diamonds end up in the half at x 7, which is then broken. Rolling back the break
        // restores that half with its own contents, so opening the chest shows them in the first
        // slot again.
        run("!place Bob chest 6 65 6", "!place Bob chest 7 65 6", "!give Bob diamond 5", "!interact Bob 6 65 6",
                "!click Bob 81 shift_left", "!close Bob", "!break Bob 7 65 6", "blockledger rollback u:Bob t:1h r:#global a:break",
                "!interact Bob 6 65 6");
        assertEquals("5 diamond", ItemStackCodec.readable(Bukkit.getPlayerExact("Bob").getOpenInventory().getTopInventory().getItem(0)));
    }

    @Test
    void distantExplosionsPlayInSeparateFrames() {
        long now = System.currentTimeMillis();
        // Two explosions with the same time and cause, 50,000 blocks apart on x. The planner keeps
        // them as separate frames instead of merging them, and no server is needed.
        List<LedgerEntry> explosions = List.of(0, 50_000).stream().map(x -> new LedgerEntry(0, now, ActionType.EXPLOSION, null,
                "#tnt", "world", x, 64, 0, "stone", "", "", "", "destroyed_by=tnt", false)).toList();
        assertEquals(2, ReconstructionPlaybackPlanner.frames(explosions).size());
    }

    @Test
    void reconstructionWorldGuard() throws IOException {
        start(null);
        grief();
        run("op Alice", "as Alice blockledger reconstruct start u:Bob t:1h r:#global", "!tick 100");
        // y 20 is below 64 in the reconstruction world, so the guard brings the viewer back above
        // 64. The later quit releases them, leaving the session with no viewers.
        run("as Alice blockledger reconstruct view " + session(), "!move Alice 0 20 0");
        assertTrue(player("Alice").getLocation().getY() > 64);
        run("!quit Alice");
        assertTrue(api().reconstructionSessions().getFirst().viewers().isEmpty());
    }

    @Test
    void writesInBatchesAndReplaysTheWriteAheadLog() throws IOException, SQLException {
        start(null);
        grief();
        // After 20 ticks the consumer has written the grief rows and the queue is empty.
        run("!tick 20");
        assertEquals(0, api().queueSize());
        // This row goes straight into the write-ahead log without passing through the queue. The
        // restart replays it into storage and logs that it did so.
        api().writeAheadLog().append(List.of(new LedgerEntry(0, System.currentTimeMillis(), ActionType.CHAT, null, "#wal", "world",
                0, 65, 0, "chat", "from the log", "", "", "", false)));
        server.stop();
        start(null);
        assertTrue(server.output().contains("[INFO] [BlockLedger] Replayed 1 BlockLedger continuity record(s)."));
        assertEquals("from the log", rows(ActionType.CHAT).getFirst().targetData());
    }

    @Test
    void apiRecordsRowsOfOtherPlugins() throws IOException, SQLException {
        start(null);
        // Running another plugin's command is logged as a command row under "#thunderperms".
        run("thunderperms group g create");
        api().record(new LedgerEntry(0, System.currentTimeMillis(), BLOCK_BREAK, null, "#villagepolitics", "world", 1, 64, 1,
                "grass_block", "", "", "", "source_plugin=villagepolitics", false));
        // A user name that is only a blank is shown as #environment and is found by
        // cause:environment. The row with source_plugin metadata is found by
        // plugin:villagepolitics.
        api().record(new LedgerEntry(0, System.currentTimeMillis(), BLOCK_BREAK, null, " ", "world", 2, 64, 2, "dirt", "", "", "", "",
                false));
        run("blockledger lookup a:command r:#global", "blockledger lookup plugin:villagepolitics r:#global",
                "blockledger lookup cause:environment r:#global");
        assertTrue(console().stream().anyMatch(line -> line.contains("command #thunderperms thunderperms:group-create @ world")));
        assertTrue(console().stream().anyMatch(line -> line.contains("block_break #villagepolitics grass_block @ world 1,64,1")));
        assertTrue(console().stream().anyMatch(line -> line.contains("block_break #environment dirt @ world 2,64,2")));
    }

    @Test
    void apiEvidenceQueries() throws IOException, SQLException {
        start(null);
        grief();
        // The user filter is given in lower case and still matches, because QueryParameters
        // lower-cases its sets and the storage compares lower-cased columns. Radius 0 around 3 64
        // 3 limits the result to the break row.
        List<LedgerEntry> near = api().lookup(new QueryParameters(Set.of("bob"), 0, Long.MAX_VALUE,
                RadiusFilter.nearby("world", 3, 64, 3, 0), Set.of(), Set.of(), Set.of(), Set.of(), 1, 10));
        assertEquals(List.of(BLOCK_BREAK), near.stream().map(LedgerEntry::action).toList());
        assertEquals(2, api().count(all(BLOCK_PLACE, BLOCK_BREAK)));
        long id = near.getFirst().id();
        assertEquals(List.of(id), api().entriesByIds(List.of(id)).stream().map(LedgerEntry::id).toList());
        String caseId = api().createCase("Trial", Bukkit.getConsoleSender()).id();
        api().addEntriesToCase(caseId, List.of(id));
        assertEquals(List.of(id), api().caseEntries(caseId, 10).stream().map(LedgerEntry::id).toList());
    }

    @Test
    void apiCasesAndEvidenceAssessment() throws IOException, SQLException {
        start(null);
        grief();
        BlockLedgerCase direct = api().createCase("Direct", Bukkit.getConsoleSender());
        api().addEntriesToCase(direct.id(), rows(BLOCK_PLACE, BLOCK_BREAK).stream().map(LedgerEntry::id).toList());
        assertEquals(Optional.of(direct), api().caseById(direct.id()));
        // Rows from the player's own direct actions are rated low risk. Explosion rows, which are
        // attributed through a cause chain, score 100 and are high risk, and an unknown case id
        // scores 0.
        assertEquals("low", api().assessCaseEvidence(direct.id()).riskLevel());
        run("!place Bob tnt 10 65 10", "!explode 10 65 10 1");
        BlockLedgerCase staged = api().createCase("Staged", Bukkit.getConsoleSender());
        api().addEntriesToCase(staged.id(), rows(ActionType.EXPLOSION).stream().map(LedgerEntry::id).toList());
        BlockLedgerEvidenceAssessment assessment = api().assessCaseEvidence(staged.id());
        assertTrue(assessment.highRisk());
        assertEquals(100, assessment.score());
        assertEquals(0, api().assessCaseEvidence("case-none").score());
    }

    @Test
    void apiReconstructionAndRollback() throws IOException, SQLException {
        start(null);
        grief();
        List<LedgerEntry> entries = rows(BLOCK_PLACE, BLOCK_BREAK);
        // Both rows are eligible. The session is made ready with ticks, then viewed, left and
        // stopped through the API.
        assertEquals(2, api().previewReconstruction(entries).eligibleEntries());
        BlockLedgerReconstructionResult started = api().startReconstruction(entries, List.of(player("Alice")));
        run("!tick 100");
        assertTrue(api().viewReconstruction(started.sessionId(), player("Alice")).success());
        assertTrue(api().leaveReconstruction(started.sessionId(), player("Alice")).success());
        assertTrue(api().stopReconstruction(started.sessionId()).success());
        assertEquals(2, api().previewRollback(all(BLOCK_PLACE, BLOCK_BREAK), false).count());
        assertEquals(2, api().applyRollback(all(BLOCK_PLACE, BLOCK_BREAK), false).changed());
        // Rolled-back rows stay stored with their flag set, so stats counts both of them.
        assertEquals(2, api().stats().rolledBackRows());
        assertTrue(api().storageHealth().healthy());
    }

    @Test
    void firesItsEvents() throws IOException, SQLException {
        start(null);
        Recorder recorder = record();
        grief();
        api().createCase("Grief", Bukkit.getConsoleSender());
        api().previewRollback(all(BLOCK_PLACE), false);
        api().applyRollback(all(BLOCK_PLACE), false);
        api().storageHealth();
        plugin().service().alertManager().testAlert("console");
        // Exact list equality checks both the order and that nothing else fired. The three record
        // events are the login, the placement and the break, and the health check still reports 3
        // rows after the rollback.
        assertEquals(List.of("record", "record", "record", "case create", "preview 1", "apply 1", "health 3", "alert test"),
                recorder.events);
    }

    private Recorder record() {
        Recorder recorder = new Recorder();
        // Registering under the plugin means the recorder hears only events fired after this call.
        Bukkit.getPluginManager().registerEvents(recorder, plugin());
        return recorder;
    }

    /**
     * Appends a short tag for each plugin event it hears, in arrival order, so tests can compare
     * the list with an expected sequence.
     */
    public static final class Recorder implements Listener {
        final List<String> events = new ArrayList<>();

        @EventHandler
        public void record(BlockLedgerRecordEvent event) {
            events.add("record");
        }

        @EventHandler
        public void ledgerCase(BlockLedgerCaseEvent event) {
            events.add("case " + event.operation());
        }

        @EventHandler
        public void alert(BlockLedgerAlertEvent event) {
            events.add("alert " + event.alert().type());
        }

        @EventHandler
        public void preview(BlockLedgerRollbackPreviewEvent event) {
            events.add("preview " + event.result().count());
        }

        @EventHandler
        public void apply(BlockLedgerRollbackApplyEvent event) {
            events.add("apply " + event.result().changed());
        }

        @EventHandler
        public void health(BlockLedgerStorageHealthEvent event) {
            events.add("health " + event.health().rows());
        }
    }
}
