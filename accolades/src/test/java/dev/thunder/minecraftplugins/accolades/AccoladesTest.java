/*
 * Drives the Accolades plugin end to end: each test starts a StandInServer in a JUnit temp
 * directory, feeds it scripted lines, and asserts on messages sent to players or the console and
 * on files written under plugins/Accolades. start optionally writes config.yml before boot, run
 * dispatches lines in order, and stop shuts the server down after every test. The protection and
 * hotStreak helpers build the shared scenarios that the command, storage and API tests then
 * inspect. The last test calls ProtectionTracker directly with a controllable clock and never
 * starts a server.
 */
package dev.thunder.minecraftplugins.accolades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;
import dev.thunder.minecraftplugins.common.storage.StorageBackend;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccoladesTest {
    /**
     * A fresh directory per test, so config, history and SQLite files never carry over between
     * tests; only the MariaDB test touches shared external state.
     */
    @TempDir
    Path dir;
    /**
     * Set by start and read by stop; it stays null in tests that never start a server.
     */
    StandInServer server;

    /**
     * A null config writes nothing, so any config.yml left by an earlier start in the same test is
     * kept, which lets a restart with start(null) reuse the sqlite settings.
     */
    private StandInServer start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/Accolades/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        // Assigning inside the return keeps the field on the newest server, so stop always shuts
        // down the one started last.
        return server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() {
        // The null check covers the tracker test, which never starts a server.
        if (server != null) server.stop();
    }

    /**
     * Lines run strictly in order; the assertions below depend on attacks coming before kills and
     * on "as <name>" lines reaching that player.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * Returns "" when the file is missing, so a contains assertion fails instead of throwing.
     */
    private String history() throws IOException {
        Path file = dir.resolve("plugins/Accolades/history.yml");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Bob kills the zombie that hit Alice: one PROTECTION. */
    private void protection() {
        // The 5-damage hit comes before Bob's kill; the stats and history tests count this as
        // exactly one protection entry.
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
    }

    private void hotStreak() {
        // Alice scores three kills in a row, which the later tests read as a 3-kill streak.
        run("!join Alice", "!join Carol", "!join Dave", "!join Eve", "!kill Carol Alice", "!kill Dave Alice", "!kill Eve Alice");
    }

    @Test
    void protectionAndSave() throws IOException {
        start(null);
        protection();
        // Carol takes a 17-damage hit from a second zombie, and the assertion expects "saved" for
        // her, while Alice's 5-damage hit gives "protected".
        run("!join Carol", "!spawn zombie 0 64 0", "!attack Zombie Carol 17", "!kill Zombie Bob");
        assertTrue(server.sentTo("Alice").contains("Bob protected Alice from Zombie"));
        assertTrue(server.sentTo("Carol").contains("Bob saved Carol from Zombie"));
    }

    @Test
    void sharpshooter() throws IOException {
        start(null);
        // The expected distance is compared as exact text, so a change to its rounding or format
        // breaks this assertion.
        run("!join Alice", "!move Bob 50 64 0", "!shoot Alice Bob 30");
        assertTrue(console().contains("Alice landed a 49.6-block sharpshooter kill on Bob"));
    }

    @Test
    void avenger() throws IOException {
        start(null);
        // Carol dies to Alice first, so Bob's later kill of Alice is reported as avenging Carol.
        run("!join Alice", "!join Bob", "!join Carol", "!kill Carol Alice", "!kill Alice Bob");
        assertTrue(console().contains("Bob avenged Carol by defeating Alice"));
    }

    @Test
    void shutdown() throws IOException {
        start(null);
        hotStreak();
        // Bob kills Alice only after the helper has given her the 3-kill streak named in the
        // message.
        run("!join Bob", "!kill Alice Bob");
        assertTrue(console().contains("Bob shut down Alice's 3-kill streak"));
    }

    @Test
    void hotStreakKeepsTheRestOfTheBatch() throws IOException {
        start(null);
        // Eve hits Frank before the streak, so Alice's kill of Eve has to yield both the streak
        // and the protection announcement.
        run("!join Eve", "!join Frank", "!attack Eve Frank 5");
        hotStreak();
        assertTrue(server.sentTo("Frank").containsAll(List.of("Alice is on a 3-kill hot streak", "Alice protected Frank from Eve")));
        // The history file is read only after one tick, once the recorded HOT_STREAK has been
        // written.
        run("!tick 1");
        assertTrue(history().contains("HOT_STREAK"));
    }

    @Test
    void worldChangeForgetsTheVictim() throws IOException {
        start(null);
        // Alice moves to the nether between the hit and the kill, and no "protected" line may
        // appear.
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!move Alice 0 64 0 nether", "!kill Zombie Bob");
        assertFalse(String.join("\n", console()).contains("protected"));
    }

    @Test
    void aCancelledSwitchToCreativeKeepsTheVictim() throws IOException {
        start(null);
        // This listener cancels every game mode change, so Alice never actually becomes creative
        // and must still count as a victim.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(PlayerGameModeChangeEvent event) {
                event.setCancelled(true);
            }
        }, server.getPluginManager().getPlugin("Accolades"));
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5");
        Bukkit.getPlayerExact("Alice").setGameMode(GameMode.CREATIVE);
        run("!kill Zombie Bob");
        assertTrue(server.sentTo("Alice").contains("Bob protected Alice from Zombie"));
    }

    @Test
    void deliveryCooldownAndWorldFilter() throws IOException {
        // Only the nether is listed, and Carol waits there during two protections of Alice; she
        // must receive nothing.
        start("worlds:\n  list: [nether]\n");
        run("!move Carol 0 64 0 nether");
        protection();
        run("!spawn zombie 1 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
        // The second kill shortly after the first must not repeat the console announcement, so
        // exactly one line matches.
        assertEquals(1, console().stream().filter(line -> line.contains("protected Alice")).count());
        assertTrue(server.sentTo("Carol").isEmpty());
    }

    @Test
    void rewards() throws IOException {
        // The reward runs two console commands with {actor} replaced and sends a colour-coded
        // message to Bob.
        start("rewards:\n  protection:\n    enabled: true\n    console-commands: ['accolades stats {actor}', 'op {actor}']\n    message: '&aThanks {actor}!'\n");
        protection();
        // The reward's stats command is expected to find nothing for Bob at that moment.
        assertTrue(console().contains("No Accolades stats found for Bob."));
        // The test expects the op reward command not to leave Bob an operator.
        assertFalse(server.isOp(StandInServer.offlineId("Bob")));
        assertTrue(server.sentTo("Bob").contains("Thanks Bob!"));
    }

    @Test
    void accoladeEvent() throws IOException {
        start(null);
        // Collects every fired AccoladeEvent so the first one can be checked after the scenario.
        List<AccoladeEvent> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(AccoladeEvent event) {
                events.add(event);
            }
        }, server.getPluginManager().getPlugin("Accolades"));
        protection();
        assertEquals(AccoladeKind.PROTECTION, events.getFirst().kind());
        assertEquals("Bob", events.getFirst().actorName());
    }

    @Test
    void historyInSqliteSurvivesARestart() throws IOException {
        start("storage:\n  type: sqlite\n");
        protection();
        // The tick comes before stopping, so the entry is in history.db before the restart.
        run("!tick 1");
        server.stop();
        start(null);
        run("accolades history");
        // The line matches formatHistory's shape: actor, kind, subjects, then source name with its
        // type in parentheses.
        assertTrue(console().stream().anyMatch(line -> line.endsWith("Bob protection Alice from Zombie (Zombie)")));
        assertTrue(Files.exists(dir.resolve("plugins/Accolades/history.db")));
    }

    @Test
    void mariadbMergesLegacyLifesaverRows() throws Exception {
        // Needs a reachable MariaDB database at this URL with these credentials.
        String url = "jdbc:mariadb://127.0.0.1:3306/thunder_test";
        DatabaseStorageSettings legacy = new DatabaseStorageSettings(StorageBackend.MARIADB, "history.db", "lifesaver_", "", "", "", url, "thunder", "thunder");
        try (Connection connection = legacy.openConnection(dir.toFile()); Statement statement = connection.createStatement()) {
            // Dropping both tables guarantees the only legacy row is the one written next and the
            // new table starts empty.
            statement.execute("DROP TABLE IF EXISTS lifesaver_history, accolades_history");
        }
        // Writes one row under the lifesaver_ prefix in the older key layout, with protector and
        // victims instead of actor and subjects.
        new SqlKeyValueStore(legacy, dir.toFile(), Logger.getGlobal(), "history").save("old", "entry:\n  event: {uuid: " + UUID.randomUUID()
                + "}\n  kind: SAVE\n  protector: {uuid: " + UUID.randomUUID() + ", name: Old}\n  victims: {'0': {uuid: " + UUID.randomUUID() + ", name: Vic}}\n");
        start("storage:\n  type: mariadb\n  mariadb:\n    jdbc-url: " + url + "\n    username: thunder\n    password: thunder\n");
        protection();
        run("!tick 1", "accolades history");
        assertTrue(console().stream().anyMatch(line -> line.endsWith("Old save Vic")));
        // Two rows under the accolades_ prefix: the merged legacy SAVE plus the new protection.
        assertEquals(2, new SqlKeyValueStore(new DatabaseStorageSettings(StorageBackend.MARIADB, "", "accolades_", "", "", "", url, "thunder", "thunder"), dir.toFile(), Logger.getGlobal(), "history").loadAll().size());
    }

    @Test
    void autosaveAndFinalSave() throws IOException {
        // With saves after announcements off, the file changes only through the periodic save and
        // the save on stop.
        start("history:\n  save-after-announcement: false\n");
        protection();
        // 1200 ticks pass before the file is checked, and the PROTECTION entry must be on disk by
        // then.
        run("!tick 1200");
        assertTrue(history().contains("PROTECTION"));
        run("!move Carol 50 64 0", "!shoot Alice Carol 30");
        // The sharpshooter entry comes after the periodic save, so only the save on stop can put
        // it on disk.
        server.stop();
        assertTrue(history().contains("SHARPSHOOTER"));
    }

    @Test
    void cleanupTimerKeepsLiveRecords() throws IOException {
        start(null);
        // 600 ticks separate the hit from the kill; the protection must still be awarded and the
        // output must contain no exception.
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!tick 600", "!kill Zombie Bob");
        assertTrue(server.sentTo("Alice").contains("Bob protected Alice from Zombie"));
        assertFalse(String.join("\n", server.output()).contains("exception"));
    }

    @Test
    void importsLifesaverOnceAndKeepsTheConfigStable() throws IOException {
        Path legacy = dir.resolve("plugins/Lifesaver/config.yml");
        Files.createDirectories(legacy.getParent());
        // A Lifesaver config with the old table prefix is present before the first start.
        Files.writeString(legacy, "storage:\n  table-prefix: lifesaver_\n");
        start(null);
        String config = Files.readString(dir.resolve("plugins/Accolades/config.yml"));
        // The generated config must swap in the accolades_ prefix and include the hot-streak
        // section.
        assertTrue(config.contains("table-prefix: accolades_") && config.contains("hot-streak:"));
        server.stop();
        start(null);
        // A second start must leave the file byte-for-byte the same, so the import happens once.
        assertEquals(config, Files.readString(dir.resolve("plugins/Accolades/config.yml")));
    }

    @Test
    void externalAccoladeWithoutSubjects() throws IOException {
        start(null);
        UUID alice = server.join("Alice").getUniqueId();
        AccoladesApi api = server.getServicesManager().load(AccoladesApi.class);
        // A HOT_STREAK with no subjects and a null source is accepted through the API.
        AccoladeAnnouncement announcement = new AccoladeAnnouncement(AccoladeKind.HOT_STREAK, alice, "Alice", List.of(), null, "", "");
        assertTrue(api.recordExternalAccolade(announcement, List.of(alice)));
        // The same announcement again returns false and the history stays at one entry.
        assertFalse(api.recordExternalAccolade(announcement, List.of(alice)));
        assertEquals(1, api.historySize());
    }

    @Test
    void apiReadsHistoryAndStorage() throws IOException {
        start(null);
        protection();
        AccoladesApi api = server.getServicesManager().load(AccoladesApi.class);
        assertEquals("Bob", api.recentHistory(5).getFirst().actorName());
        // The lowercase "bob" still finds Bob's stats.
        assertEquals(1, api.statsFor("bob").orElseThrow().protections());
        assertTrue(api.storageHealthy() && api.storageDescription().startsWith("YAML:"));
    }

    @Test
    void status() throws IOException {
        start(null);
        protection();
        run("as Alice accolades");
        // After the kill no attacker is tracked, and totals follow the kind order, with every kind
        // listed.
        assertTrue(server.sentTo("Alice").getLast().startsWith("Accolades 1.0.0 - tracking 0 attacker(s), history 1 entries, protection 1, save 0,"));
    }

    @Test
    void audit() throws IOException {
        start(null);
        protection();
        run("as Alice accolades audit");
        // 1000 is the history cap when no config is written; every kind appears even at zero.
        assertTrue(server.sentTo("Alice").contains("History: 1/1000 entries, protection 1, save 0, sharpshooter 0, shutdown 0, hot_streak 0, avenger 0."));
    }

    @Test
    void reloadCarriesHistoryIntoNewStorage() throws IOException {
        start(null);
        protection();
        run("as Alice accolades reload");
        // Alice lacks the reload permission, so only the console's reload below takes effect.
        assertTrue(server.sentTo("Alice").contains("You do not have permission to reload Accolades."));
        Path config = dir.resolve("plugins/Accolades/config.yml");
        Files.writeString(config, Files.readString(config).replace("type: yaml", "type: sqlite"));
        run("accolades reload", "accolades");
        // The status line after reload still shows one entry but now on SQLite, so history moved
        // to the new storage.
        assertTrue(console().getLast().contains("history 1 entries") && console().getLast().contains("storage SQLite:"));
    }

    @Test
    void save() throws IOException {
        start("history:\n  save-after-announcement: false\n");
        protection();
        run("accolades save");
        assertTrue(console().contains("Accolades history saved.") && history().contains("PROTECTION"));
    }

    @Test
    void aFailedWriteKeepsTheHistoryFile() throws IOException {
        start(null);
        protection();
        run("accolades save");
        String saved = history();
        // A directory where the save's temporary file would go makes the next write fail.
        Files.createDirectories(dir.resolve("plugins/Accolades/history.yml.tmp"));
        run("accolades save");
        assertTrue(console().contains("Accolades history could not be saved. Check console."));
        // The failed save must leave the earlier history.yml untouched.
        assertEquals(saved, history());
    }

    @Test
    void backup() throws IOException {
        start(null);
        protection();
        run("accolades backup");
        String file = console().getLast().replace("Created Accolades backup: ", "");
        // displayBackupPath gives the parent folder and file name, which resolve against the
        // plugin folder.
        assertTrue(Files.readString(dir.resolve("plugins/Accolades").resolve(file)).contains("PROTECTION"));
    }

    @Test
    void prune() throws Exception {
        start(null);
        protection();
        // Sleeping over a second makes the entry older than the 1s cutoff; "1x" is then rejected
        // for its unknown unit.
        Thread.sleep(1100);
        run("accolades prune 1s", "accolades prune 1x");
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Pruned 1 Accolades history entry older than 1s. Backup: backups/")));
        assertTrue(console().contains("Invalid age. Use values like 30d, 12h, 90m, or 3600s."));
    }

    @Test
    void historyShowsAnEntryWithoutSubjects() throws IOException {
        start(null);
        hotStreak();
        run("as Bob accolades history 1");
        // The hot-streak entry has no subjects, so the line goes straight from the kind to "from
        // Alice (killstreak)" and its detail.
        assertTrue(server.sentTo("Bob").getLast().endsWith(" - Alice hot_streak from Alice (killstreak) - reached 3-kill streak"));
    }

    @Test
    void topByKind() throws IOException {
        start(null);
        hotStreak();
        protection();
        // Bob gains a SAVE here, yet "hot-streaks" with a dash and plural still ranks only by
        // HOT_STREAK, with limit 1.
        run("!spawn zombie 0 64 0", "!attack Zombie Carol 17", "!kill Zombie Bob", "accolades top hot-streaks 1");
        assertTrue(console().getLast().startsWith("1. Alice - total 1,"));
    }

    @Test
    void statsDefaultsToTheSender() throws IOException {
        start(null);
        protection();
        // Bob gives no name, so his own UUID is the selector; Zed has no history.
        run("as Bob accolades stats", "accolades stats Zed");
        assertEquals("Bob - total 1, protections 1, saves 0, sharpshooter 0, shutdowns 0, hot streaks 0, avengers 0, subjects 1", server.sentTo("Bob").getLast());
        assertTrue(console().contains("No Accolades stats found for Zed."));
    }

    @Test
    void groupedByKindSplitsSavesFromProtections() {
        // A one-element array lets the clock lambda read a value the test could change; here it
        // stays 1000.
        long[] now = {1000};
        ProtectionTracker tracker = new ProtectionTracker(() -> now[0], 5000, 20);
        UUID zombie = UUID.randomUUID();
        // A is the only record flagged true, and it ends up in the SAVE group.
        tracker.recordAttack(new AttackRecord(UUID.randomUUID(), "A", zombie, "Zombie", "Zombie", true, 1000));
        tracker.recordAttack(new AttackRecord(UUID.randomUUID(), "B", zombie, "Zombie", "Zombie", false, 1001));
        tracker.recordAttack(new AttackRecord(UUID.randomUUID(), "C", zombie, "Zombie", "Zombie", false, 1002));
        List<AccoladeAnnouncement> grouped = tracker.completeProtections(zombie, UUID.randomUUID(), "P", MultiVictimMode.GROUPED_BY_KIND, false);
        assertEquals(List.of(AccoladeKind.SAVE, AccoladeKind.PROTECTION), grouped.stream().map(AccoladeAnnouncement::kind).toList());
        // The grouped mode puts SAVE first, then one PROTECTION naming B and C in attack order.
        assertEquals(List.of("B", "C"), grouped.get(1).subjectNames());
    }
}
