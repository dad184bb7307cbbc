/*
 * Drives the Lifesaver plugin end to end through a test server rooted in a temporary directory.
 * Each server test optionally writes a config.yml, starts the server, dispatches scripted lines
 * such as joins, spawns, attacks and kills, and then checks what the console or a player received,
 * the history file, the plugin API or storage. The last tests call ProtectionTracker,
 * RewardCooldownManager and VictimListFormatter directly, with a clock held in a one-element array
 * that the test moves by hand. The server field is shared between start and the AfterEach stop.
 */
package dev.thunder.minecraftplugins.lifesaver;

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

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifesaverTest {
    /**
     * JUnit supplies a fresh directory for each test and it serves as the server root, so plugin
     * files from one test never reach another.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The config is written before the server starts so the plugin reads it when it loads; null
     * leaves the directory empty and the plugin runs with the config it writes itself.
     */
    private void start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/Lifesaver/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() {
        // Null only when a test never starts a server, such as the direct tracker, cooldown and
        // formatter tests.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * An absent file reads as empty text, so contains checks fail with an assertion instead of
     * throwing.
     */
    private String history() throws IOException {
        Path file = dir.resolve("plugins/Lifesaver/history.yml");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Bob kills the zombie that hit Alice: one protection. */
    private void protection() {
        // Each line depends on the ones before it: both players must be online and the zombie
        // spawned before it hits Alice, and Bob's kill then completes the protection for the
        // zombie's recorded victim.
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
    }

    /**
     * Loads the plugin's public API through the services manager, the same entry point other
     * plugins would use.
     */
    private LifesaverApi api() {
        return server.getServicesManager().load(LifesaverApi.class);
    }

    @Test
    void protectionThroughAProjectileAndSaveOfTheNewestVictim() throws IOException {
        start(null);
        // The skeleton hits Alice with a projectile rather than a melee attack, yet Bob's kill
        // still credits Bob with protecting her.
        run("!join Alice", "!join Bob", "!join Carol", "!spawn skeleton 0 64 0", "!shoot Skeleton Alice 5", "!kill Skeleton Bob");
        // Carol kills the zombie that hit both her and Dave; the expected line credits Carol with
        // saving Dave, and no line about Carol herself is required.
        run("!join Dave", "!spawn zombie 0 64 0", "!attack Zombie Carol 17", "!attack Zombie Dave 17", "!kill Zombie Carol");
        assertTrue(console().containsAll(List.of("Bob protected Alice from Skeleton", "Carol saved Dave from Zombie")));
    }

    @Test
    void deliveryCooldownInvolvedModeAndPlaceholders() throws IOException {
        // A template built only from placeholders lets the assertion read each substituted value
        // directly: protector, victim list, victim count, attacker name and attacker type.
        start("messages:\n  delivery: INVOLVED\n  protection:\n    text: '{protector}/{victims}/{victim_count}/{attacker}/{attacker_type}'\n");
        run("!join Carol");
        protection();
        // A second protection of Alice straight away, yet Alice's list still holds a single line,
        // and Carol, who took no part, receives nothing.
        run("!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
        assertEquals(List.of("Bob/Alice/1/Zombie/Zombie"), server.sentTo("Alice"));
        assertTrue(server.sentTo("Carol").isEmpty());
    }

    @Test
    void rewards() throws IOException {
        // Enables protection rewards with a console command, a player command and a colour-coded
        // message, each filled in for the protector.
        start("rewards:\n  protection:\n    enabled: true\n    console-commands: ['lifesaver stats {protector}']\n    player-commands: ['lifesaver history']\n    message: '&aThanks {protector}!'\n");
        protection();
        assertTrue(console().contains("No Lifesaver stats found for Bob."));
        // Bob receives the announcement, then the output of the history command run as him, then
        // the reward message with its &a code removed.
        assertEquals(List.of("Bob protected Alice from Zombie", "No Lifesaver history recorded yet.", "Thanks Bob!"), server.sentTo("Bob"));
    }

    @Test
    void protectionEvent() throws IOException {
        start(null);
        List<LifesaverProtectionEvent> events = new ArrayList<>();
        // The listener is registered under the Lifesaver plugin and only collects events, so the
        // assertion can inspect the victims each event carries.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(LifesaverProtectionEvent event) {
                events.add(event);
            }
        }, server.getPluginManager().getPlugin("Lifesaver"));
        protection();
        assertEquals("Alice", events.getFirst().victims().getFirst().name());
    }

    @Test
    void historySavedRightAfterTheAnnouncementInMariadb() throws Exception {
        // Needs a MariaDB server reachable at this address with these credentials; the test cannot
        // pass without one.
        String url = "jdbc:mariadb://127.0.0.1:3306/thunder_test";
        DatabaseStorageSettings db = new DatabaseStorageSettings(StorageBackend.MARIADB, "", "lifesaver_", "", "", "", url, "thunder", "thunder");
        try (Connection connection = db.openConnection(dir.toFile()); Statement statement = connection.createStatement()) {
            // Dropping the table first means the single entry loaded below can only come from this
            // run.
            statement.execute("DROP TABLE IF EXISTS lifesaver_history");
        }
        start("storage:\n  type: mariadb\n  mariadb:\n    jdbc-url: " + url + "\n    username: thunder\n    password: thunder\n");
        protection();
        // No tick or save command runs between the kill and this read, so the count of 1 shows the
        // entry was written as part of announcing the protection.
        assertEquals(1, new SqlKeyValueStore(db, dir.toFile(), Logger.getGlobal(), "history").loadAll().size());
    }

    @Test
    void quitForgetsTheAttacker() throws IOException {
        start(null);
        // Bob attacks Alice, then quits and rejoins before Carol kills him; the attack from before
        // the quit must earn Carol no credit.
        run("!join Alice", "!join Bob", "!attack Bob Alice 5", "!quit Bob", "!join Bob", "!join Carol", "!kill Bob Carol");
        assertFalse(String.join("\n", console()).contains("protected"));
    }

    @Test
    void cleanupTimerKeepsLiveRecords() throws IOException {
        start(null);
        // 600 ticks pass between the attack and the kill, so any periodic cleanup that runs in
        // that span must keep the still-recent record.
        run("!join Alice", "!join Bob", "!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!tick 600", "!kill Zombie Bob");
        assertTrue(console().contains("Bob protected Alice from Zombie"));
        // The whole server output is checked too, so a failing timer task is caught even when the
        // announcement still appears.
        assertFalse(String.join("\n", server.output()).contains("exception"));
    }

    @Test
    void saveTimerAndFinalSave() throws IOException {
        // With saving after each announcement off, the history file changes only through the timer
        // and shutdown paths checked here.
        start("history:\n  save-after-announcement: false\n");
        protection();
        // 1200 ticks give the periodic save time to write the first protection.
        run("!tick 1200");
        assertTrue(history().contains("PROTECTION"));
        run("!join Carol", "!join Dave", "!spawn zombie 0 64 0", "!attack Zombie Carol 17", "!kill Zombie Dave");
        // The save event happens after the timed write and no more ticks run, so finding SAVE in
        // the file after stop shows the shutdown save ran.
        server.stop();
        assertTrue(history().contains("SAVE"));
    }

    @Test
    void externalProtection() throws IOException {
        start(null);
        UUID alice = server.join("Alice").getUniqueId();
        // The victim's blank name is turned into Unknown by ProtectionVictim, which the console
        // line confirms.
        ProtectionAnnouncement announcement = new ProtectionAnnouncement(AnnouncementKind.SAVE, alice, "Alice",
                List.of(new ProtectionVictim(UUID.randomUUID(), "")), UUID.randomUUID(), "Creeper", "Creeper");
        assertTrue(api().announceExternalProtection(announcement, List.of(alice)));
        // Repeating the identical announcement for the same player is refused, and the console
        // still shows a single line.
        assertFalse(api().announceExternalProtection(announcement, List.of(alice)));
        assertEquals(List.of("Alice saved Unknown from Creeper"), console());
    }

    @Test
    void apiReadsHistoryAndStorage() throws IOException {
        start(null);
        protection();
        assertEquals("Bob", api().recentHistory(5).getFirst().protectorName());
        // Looking up "bob" in lower case must still find Bob's stats.
        assertEquals(1, api().statsFor("bob").orElseThrow().protections());
        // A start with no config uses YAML storage, as the description prefix shows.
        assertTrue(api().historySize() == 1 && api().storageHealthy() && api().storageDescription().startsWith("YAML:"));
    }

    @Test
    void status() throws IOException {
        start(null);
        protection();
        run("as Alice lifesaver");
        // The count reads 0 attackers because completing a protection removes that attacker's
        // history from the tracker.
        assertTrue(server.sentTo("Alice").getLast().startsWith("Lifesaver 1.0.0 - tracking 0 attacker(s), history 1 entries, protections 1, saves 0, storage YAML:"));
    }

    @Test
    void audit() throws IOException {
        start(null);
        protection();
        run("as Alice lifesaver storage");
        // After the kill nothing is left in the tracker, so all three counts are zero.
        assertTrue(server.sentTo("Alice").contains("Tracking: 0 attacker(s), 0 victim record(s), 0 pending kill credit(s)."));
    }

    @Test
    void reloadCarriesHistoryIntoNewStorage() throws IOException {
        start(null);
        protection();
        // Alice lacks the permission, so only the console's reload below takes effect.
        run("as Alice lifesaver reload");
        assertTrue(server.sentTo("Alice").contains("You do not have permission to reload Lifesaver."));
        Path config = dir.resolve("plugins/Lifesaver/config.yml");
        // The config written on first start contains type: yaml; switching it to sqlite makes the
        // reload open SQLite storage.
        Files.writeString(config, Files.readString(config).replace("type: yaml", "type: sqlite"));
        run("lifesaver reload", "lifesaver");
        // The status line after reload must show both the carried-over history entry and the
        // SQLite storage.
        assertTrue(console().getLast().contains("history 1 entries") && console().getLast().contains("storage SQLite:"));
        assertTrue(Files.exists(dir.resolve("plugins/Lifesaver/history.db")));
    }

    @Test
    void save() throws IOException {
        start("history:\n  save-after-announcement: false\n");
        protection();
        run("lifesaver save");
        assertTrue(console().contains("Lifesaver history saved.") && history().contains("PROTECTION"));
    }

    @Test
    void backup() throws IOException {
        start(null);
        protection();
        run("lifesaver backup");
        // The confirmation ends with the backup's path relative to the plugin folder, which is
        // read back to check the file holds the protection.
        String file = console().getLast().replace("Created Lifesaver backup: ", "");
        assertTrue(Files.readString(dir.resolve("plugins/Lifesaver").resolve(file)).contains("PROTECTION"));
    }

    @Test
    void prune() throws Exception {
        start(null);
        protection();
        // Waits over one second so the single history entry is older than the 1s cutoff.
        Thread.sleep(1100);
        // The first prune has no age and must print usage; the second removes the entry and
        // reports where its backup went.
        run("lifesaver prune", "lifesaver prune 1s");
        assertTrue(console().contains("Usage: /lifesaver prune <age, e.g. 30d|12h|90m>"));
        assertTrue(console().getLast().startsWith("Pruned 1 Lifesaver history entry older than 1s. Backup: backups/"));
    }

    @Test
    void recentHistory() throws IOException {
        start(null);
        protection();
        // Carol, who took no part, can still list recent history; the line ends with the attacker
        // type in parentheses.
        run("as Carol lifesaver recent 50");
        assertTrue(server.sentTo("Carol").getLast().endsWith(" - Bob protected Alice from Zombie (Zombie)"));
    }

    @Test
    void topBySaves() throws IOException {
        start(null);
        protection();
        // Dave kills the zombie that hit Carol, giving him a save while Bob holds only a
        // protection, so the top-saves list limited to 1 shows Dave.
        run("!join Carol", "!join Dave", "!spawn zombie 0 64 0", "!attack Zombie Carol 17", "!kill Zombie Dave", "lifesaver top saves 1");
        assertEquals("1. Dave - total 1, protections 0, saves 1, victims 1", console().getLast());
    }

    @Test
    void statsAndTabCompletion() throws IOException {
        start(null);
        protection();
        // Bob may leave out the name to see his own stats, while the console without a name gets
        // the usage line.
        run("as Bob lifesaver stats", "lifesaver stats");
        assertEquals("Bob - total 1, protections 1, saves 0, victims 1", server.sentTo("Bob").getLast());
        assertEquals("Usage: /lifesaver stats <player|uuid>", console().getLast());
        // A lower-case prefix after stats still completes to Bob.
        assertEquals(List.of("Bob"), server.getPluginCommand("lifesaver").tabComplete(server.getConsoleSender(), "lifesaver", new String[] {"stats", "b"}));
    }

    @Test
    void victimListFormatter() {
        assertEquals("A, B, and C", VictimListFormatter.format(List.of("A", "B", "C"), 3));
        // A limit of 0 is raised to 1, so one name shows and the other three are counted.
        assertEquals("A and 3 others", VictimListFormatter.format(List.of("A", "B", "C", "D"), 0));
    }

    @Test
    void trackerKeepsOneRecordPerVictimAndEvictsTheOldest() {
        long[] now = {1000};
        // Records expire once older than 5000 ms, and at most 2 victims are kept per attacker.
        ProtectionTracker tracker = new ProtectionTracker(() -> now[0], 5000, 2);
        UUID zombie = UUID.randomUUID();
        UUID a = UUID.randomUUID();
        tracker.recordAttack(new AttackRecord(a, "A", zombie, "Zombie", "Zombie", false, 1000));
        tracker.recordAttack(new AttackRecord(UUID.randomUUID(), "B", zombie, "Zombie", "Zombie", false, 1001));
        // A is hit again at 1002, replacing its record from 1000, so the list becomes B at 1001
        // and A at 1002.
        tracker.recordAttack(new AttackRecord(a, "A", zombie, "Zombie", "Zombie", false, 1002));
        // C at 1003 makes three records; trimming drops the oldest, B, leaving A and C.
        tracker.recordAttack(new AttackRecord(UUID.randomUUID(), "C", zombie, "Zombie", "Zombie", false, 1003));
        // None of the records are saves, so grouping yields one protection announcement; this call
        // also removes the zombie's history.
        List<ProtectionAnnouncement> grouped = tracker.completeProtections(zombie, UUID.randomUUID(), "P", MultiVictimMode.GROUPED_BY_KIND, false);
        assertEquals(List.of("A", "C"), grouped.getFirst().victimNames());
        now[0] = 7000;
        // At 7000 the record stamped 1000 is 6000 ms old, over the 5000 ms limit, so the purge
        // inside trackedVictims removes it and the count is 0.
        tracker.recordAttack(new AttackRecord(a, "A", zombie, "Zombie", "Zombie", true, 1000));
        assertEquals(0, tracker.trackedVictims());
    }

    @Test
    void rewardCooldownPerPlayerAndKind() {
        long[] now = {0};
        RewardCooldownManager cooldowns = new RewardCooldownManager(() -> now[0]);
        UUID player = UUID.randomUUID();
        // Nothing stored yet reads as expiry 0, which is not after now 0, so the first acquire
        // succeeds and sets expiry to 1000.
        assertTrue(cooldowns.tryAcquire(player, AnnouncementKind.SAVE, 1000));
        assertFalse(cooldowns.tryAcquire(player, AnnouncementKind.SAVE, 1000));
        // A different kind has its own key, so the SAVE cooldown does not block it.
        assertTrue(cooldowns.tryAcquire(player, AnnouncementKind.PROTECTION, 1000));
        now[0] = 1000;
        // At 1000 the stored expiry equals now and no longer blocks.
        assertTrue(cooldowns.tryAcquire(player, AnnouncementKind.SAVE, 1000));
    }
}
