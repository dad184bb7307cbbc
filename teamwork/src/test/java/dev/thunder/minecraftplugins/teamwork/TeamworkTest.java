/*
 * Runs the Teamwork plug-in on a StandInServer and checks its commands, trust scoring, buffs,
 * persistence and API. Each test must call start first, which writes config.yml into a fresh
 * temporary folder and boots the server on it. The helpers run, console and spawn all go through
 * the server field that start sets, and stop shuts it down after every test. A scenario is a
 * series of lines the server dispatches, either commands (for a player with "as <name>") or lines
 * starting with "!". Results are read back from the TeamworkApi service, the lines each recipient
 * was sent, files under plugins/Teamwork and fired events.
 */
package dev.thunder.minecraftplugins.teamwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TeamworkTest {
    /** Trust after five scans of passive gain once both players acted. */
    static final String FAST = "tracking:\n  scan-interval-ticks: 20\n  required-nearby-seconds: 0\n  trust-threshold: 10\n";
    /** No passive gain: trust is exactly the activity scores. */
    static final String ACTIVITY = "tracking:\n  scan-interval-ticks: 20\n  required-nearby-seconds: 0\n  passive-score-per-scan: 0\n"
        + "activities:\n  contribution-mode: LOOSE\n  max-gain-per-pair-per-minute: 300\n";

    /**
     * JUnit gives each test a new empty folder; it is the server's root, so config and data files
     * from one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * Null until start runs; stop then skips it, and every other helper needs it set.
     */
    StandInServer server;

    /**
     * The config is on disk before startForTest runs, so it is in place when the server boots.
     * createDirectories is needed because the temporary folder starts empty.
     */
    private void start(String config) throws IOException {
        Path file = dir.resolve("plugins/Teamwork/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = StandInServer.startForTest(dir);
    }

    /**
     * A test that restarts the server (pairsSurviveARestart) puts the new instance in the field,
     * so that instance is the one stopped here.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Lines are dispatched one at a time in order, so each line sees the effects of the lines
     * before it.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private TeamworkApi api() {
        return Bukkit.getServicesManager().load(TeamworkApi.class);
    }

    /**
     * Tests rely on this matching the id a player gets on !join. This lets them name a player's
     * UUID directly, as in "teamwork pair Alice <Bob's id>".
     */
    private static UUID id(String name) {
        return StandInServer.offlineId(name);
    }

    /**
     * Trust of the Alice and Bob pair that pair() and team() build; resetDeletesThePairAndSaves
     * expects 0 here once the pair is gone.
     */
    private int trust() {
        return api().trustScore(id("Alice"), id("Bob"));
    }

    /**
     * Everything the console has been sent, oldest first; getLast is the reply to the latest
     * console command.
     */
    private List<String> console() {
        return server.sentTo("console");
    }

    /** Alice and Bob side by side, both active, trusted after the scans. */
    private void team() {
        // "!tick 200" covers ten 20-tick scans, after which the tests expect trust 10, exactly
        // FAST's threshold. The two !break lines make both players active; without them
        // scansBuildTrustAndBuffs expects no gain.
        run("!join Alice", "!join Bob", "!move Bob 2 65 2", "!break Alice 1 64 1", "!break Bob 3 64 3", "!tick 200");
    }

    /** Alice and Bob side by side after one scan: a tracked pair without trust. */
    private void pair() {
        // A single "!tick 20" runs one scan; pruneDropsStalePairs then counts exactly one tracked
        // pair.
        run("!join Alice", "!join Bob", "!move Bob 2 65 2", "!tick 20");
    }

    /**
     * The entity's UUID is taken as the last word of the last console line. This works only while
     * the spawn reply is the latest console message.
     */
    private Entity spawn(String type) {
        run("!spawn " + type + " 1 65 1");
        return Bukkit.getEntity(UUID.fromString(console().getLast().substring(console().getLast().lastIndexOf(' ') + 1)));
    }

    @Test
    void statusForPlayerAndConsole() throws IOException {
        start(FAST);
        team();
        run("as Alice teamwork", "teamwork status");
        assertTrue(server.sentTo("Alice").containsAll(List.of("Teamwork: 1 trusted nearby teammate(s), 3% damage reduction.", "Tracked pairs: 1, active buffs: 2")));
        assertTrue(console().containsAll(List.of("Teamwork 1.0.0", "Scan: every 20 ticks, radius 16, events enabled", "Persistence: MEMORY_ONLY (not saved on restart)")));
    }

    @Test
    void trustIsForPlayersAboutVisibleOnes() throws IOException {
        start(FAST);
        team();
        run("as Alice teamwork trust Bob", "as Alice teamwork trust Nobody", "teamwork trust Bob");
        assertTrue(server.sentTo("Alice").containsAll(List.of("Trust: 10/300 (threshold 10), trusted nearby", "That player is not online.")));
        assertEquals("Only players can check pair trust.", console().getLast());
    }

    @Test
    void topRanksPairsByTrust() throws IOException {
        start(FAST);
        team();
        run("teamwork leaderboard");
        // With one pair, the page holds one entry; subList takes the last two console lines, the
        // header and that entry. The pair is listed as Bob + Alice, not in join order.
        assertEquals(List.of("Top Teamwork pairs (page 1):", "1. Bob + Alice - 10/300 (trusted nearby)"), console().subList(console().size() - 2, console().size()));
    }

    @Test
    void pairByNameOrUuid() throws IOException {
        start(FAST);
        team();
        // A name for Alice and a UUID for Bob must resolve to the same pair, shown as Bob + Alice
        // just as in the leaderboard.
        run("teamwork pair Alice " + id("Bob"));
        assertTrue(console().containsAll(List.of("Teamwork pair: Bob + Alice", "Trust: 10/300 (threshold 10), trusted nearby")));
    }

    @Test
    void resetDeletesThePairAndSaves() throws IOException {
        // The appended line is indented two spaces, so it lands under tracking:. With YAML
        // persistence the reset must also reach teamwork-data.yml, which may then no longer hold
        // Bob's UUID.
        start(FAST + "  persistence-mode: YAML_WITH_DECAY\n");
        team();
        run("teamwork reset Alice Bob");
        assertEquals("Reset Teamwork pair Alice + Bob.", console().getLast());
        assertEquals(0, trust());
        assertFalse(Files.readString(dir.resolve("plugins/Teamwork/teamwork-data.yml")).contains(id("Bob").toString()));
    }

    @Test
    void pruneDropsStalePairs() throws Exception {
        start(FAST + "  stale-after-seconds: 1\n  prune-after-seconds: 1\n");
        pair();
        // Bob moves to 200 65 200, far past the 16-block radius status reports, so the pair is not
        // seen together again. The 1100 ms sleep then outlasts the 1-second stale and prune ages,
        // and prune drops the one pair (1 -> 0).
        run("!move Bob 200 65 200");
        Thread.sleep(1100);
        run("teamwork prune");
        assertEquals("Pruned 1 Teamwork pair(s). Tracked pairs: 1 -> 0.", console().getLast());
    }

    @Test
    void debugShowsTheSendersState() throws IOException {
        start(FAST);
        team();
        // Alice is made op before her debug command; the console has no local state and must get
        // the refusal as its last line.
        run("op Alice", "as Alice teamwork debug", "teamwork debug");
        assertTrue(server.sentTo("Alice").containsAll(List.of("Eligible: true", "Trusted nearby teammates: 1", "World allowed: true")));
        assertEquals("Only players can debug local Teamwork state.", console().getLast());
    }

    @Test
    void saveAndBackup() throws IOException {
        // Under the default MEMORY_ONLY, save writes no teamwork-data.yml, yet backup still writes
        // a file. backups[0] is that single backup, and it must hold trust 10.
        start(FAST);
        team();
        run("teamwork save");
        assertEquals("Teamwork persistence is MEMORY_ONLY; no persistent save is configured.", console().getLast());
        assertFalse(Files.exists(dir.resolve("plugins/Teamwork/teamwork-data.yml")));
        run("teamwork backup");
        assertTrue(console().getLast().startsWith("Created Teamwork backup: backups/pairs-"));
        File[] backups = dir.resolve("plugins/Teamwork/backups").toFile().listFiles();
        assertTrue(Files.readString(backups[0].toPath()).contains("trust-score: 10"));
    }

    @Test
    void reloadKeepsPairsWithNewTuning() throws IOException {
        start(FAST + "  persistence-mode: YAML_WITH_DECAY\n");
        team();
        Path config = dir.resolve("plugins/Teamwork/config.yml");
        // The threshold is raised from 10 to 50 on disk and then reloaded. Trust stays 10, now
        // below 50, so the same pair reads "building trust" instead of "trusted nearby".
        Files.writeString(config, Files.readString(config).replace("trust-threshold: 10", "trust-threshold: 50"));
        run("teamwork reload", "teamwork pair Alice Bob");
        assertTrue(console().containsAll(List.of("Teamwork configuration reloaded.", "Trust: 10/300 (threshold 50), building trust")));
    }

    /** Job 11: BALANCED gains only when both acted lately; trusted teammates give damage reduction and Haste. */
    @Test
    void scansBuildTrustAndBuffs() throws IOException {
        start(FAST);
        pair();
        // Ten scans with neither player having acted must leave trust at 0.
        run("!tick 200");
        assertEquals(0, trust());
        // Once both have broken a block, ten more scans must reach 10.
        run("!break Alice 1 64 1", "!break Bob 3 64 3", "!tick 200");
        assertEquals(10, trust());
        assertEquals(new TeamworkBuff(1, 0.03, 0), api().activeTeamworkBuff(id("Alice")).orElseThrow());
        // Haste amplifier 0 is the first Haste level.
        assertEquals(0, Bukkit.getPlayerExact("Alice").getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        assertTrue(server.sentTo("Bob").contains("[action bar] Teamwork x1: -3% damage"));
    }

    @Test
    void buffReducesHostileMeleeOnly() throws IOException {
        start(FAST);
        team();
        Entity zombie = spawn("zombie");
        run("!attack " + zombie.getUniqueId() + " Alice 10", "!join Carl", "!attack Carl Bob 10");
        assertEquals(10.3, Bukkit.getPlayerExact("Alice").getHealth(), 1e-9);
        assertEquals(10.0, Bukkit.getPlayerExact("Bob").getHealth(), 1e-9);
    }

    @Test
    void pvpLocksThePairAndHostileHitsCountOncePerMob() throws IOException {
        start(ACTIVITY);
        pair();
        Entity zombie = spawn("zombie");
        // Two hits on the same zombie must total 8. Then a single hit from Bob on Alice must drop
        // trust to 0 and block the pair.
        run("!attack Alice " + zombie.getUniqueId() + " 1", "!attack Alice " + zombie.getUniqueId() + " 1");
        assertEquals(8, trust());
        run("!attack Bob Alice 1");
        assertEquals(0, trust());
        assertTrue(api().isConflictBlocked(id("Alice"), id("Bob")));
    }

    @Test
    void crystalBlastBreaksTheTeam() throws IOException {
        start(FAST);
        team();
        assertTrue(trust() > 0);
        // Bob placed the crystal, so its blast on Alice is expected to count against the pair. The
        // attacker is named by type here; indirectDamageIsBlamedOnTheSource passes the crystal's
        // UUID instead.
        run("!placeentity Bob end_crystal 1 65 1", "!attack end_crystal Alice 4");
        assertEquals(0, trust());
        assertTrue(api().isConflictBlocked(id("Alice"), id("Bob")));
    }

    /** Jobs 14 and 16: a fall, fire, lava or crystal blast is blamed on the player behind it. */
    @Test
    void indirectDamageIsBlamedOnTheSource() throws IOException {
        start(FAST);
        // The reset comes between Alice's hit and Bob's fall, which leaves the fall as what the
        // following assertion checks.
        run("!join Alice", "!join Bob", "!move Bob 2 65 2", "!attack Alice Bob 1", "teamwork reset Alice Bob", "!damage Bob fall 3");
        assertTrue(api().isConflictBlocked(id("Alice"), id("Bob")));
        // Each new pair stands 40 blocks further out (40, 80, 120), well past the 16-block radius
        // from the others. Carl ignites the block at Dave's own position before Dave takes fire
        // damage.
        run("!join Carl", "!move Carl 40 65 40", "!join Dave", "!move Dave 42 65 42", "!ignite Carl 42 65 42", "!damage Dave fire 2");
        assertTrue(api().isConflictBlocked(id("Carl"), id("Dave")));
        // Erin's bucket targets 82 64 83, right beside Finn at 82 65 82.
        run("!join Erin", "!move Erin 80 65 80", "!join Finn", "!move Finn 82 65 82", "!bucket Erin 82 64 83", "!damage Finn lava 2");
        assertTrue(api().isConflictBlocked(id("Erin"), id("Finn")));
        run("!join Gus", "!move Gus 120 65 120", "!join Hal", "!move Hal 122 65 122", "!placeentity Gus end_crystal 121 65 121");
        // The crystal's UUID is the last word of the last console line, which is the reply to the
        // !placeentity above.
        run("!attack " + console().getLast().substring(console().getLast().lastIndexOf(' ') + 1) + " Hal 4");
        assertTrue(api().isConflictBlocked(id("Gus"), id("Hal")));
    }

    @Test
    void placedBlocksScoreNothingMiningScores() throws IOException {
        start(ACTIVITY);
        pair();
        // A block Alice placed herself must score nothing when she breaks it.
        run("!place Alice stone 1 65 1", "!break Alice 1 65 1");
        assertEquals(0, trust());
        // The two blocks she did not place, at 1 60 1 and 0 64 4, must score 11 together, written
        // as 7 + 4.
        run("!break Alice 1 60 1", "!break Alice 0 64 4");
        assertEquals(7 + 4, trust());
    }

    @Test
    void hostileKillScores() throws IOException {
        // The appended scores block sits under activities: from ACTIVITY. With hostile-hit at 0,
        // the 14 comes from the kill alone.
        start(ACTIVITY + "  scores:\n    hostile-hit: 0\n");
        pair();
        run("!kill " + spawn("zombie").getUniqueId() + " Alice");
        assertEquals(14, trust());
    }

    @Test
    void leavingTheWorldDropsTheBuffButKeepsTrust() throws IOException {
        start(FAST);
        team();
        // Moving Bob to the nether ends his buff, and Alice quitting ends hers, yet the pair's
        // trust must stay at 10.
        run("!move Bob 0 65 0 nether");
        assertTrue(api().activeTeamworkBuff(id("Bob")).isEmpty());
        run("!quit Alice");
        assertTrue(api().activeTeamworkBuff(id("Alice")).isEmpty());
        assertEquals(10, trust());
    }

    @Test
    void accoladeProtectionIsTeamwork() throws IOException {
        // Hit and kill scores are both 0, so the expected 10 comes only from Bob killing the
        // zombie that had just hit Alice. Alice is told of this as Bob protecting her.
        start(ACTIVITY + "  scores:\n    hostile-hit: 0\n    hostile-kill: 0\n");
        pair();
        Entity zombie = spawn("zombie");
        run("!attack " + zombie.getUniqueId() + " Alice 5", "!kill " + zombie.getUniqueId() + " Bob");
        assertTrue(server.sentTo("Alice").contains("Bob protected Alice from Zombie"));
        assertEquals(10, trust());
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML_WITH_DECAY", "SQLITE_WITH_DECAY", "MARIADB_WITH_DECAY"})
    void pairsSurviveARestart(String mode) throws Exception {
        String prefix = "tw" + Long.toHexString(System.nanoTime()) + "_";
        start(FAST + "  persistence-mode: " + mode + "\nstorage:\n  table-prefix: " + prefix
            + "\n  mariadb:\n    jdbc-url: jdbc:mariadb://127.0.0.1:3306/thunder_test\n    username: thunder\n    password: thunder\n");
        team();
        // A new server on the same folder must read back the stored pair with trust 10.
        server.stop();
        server = StandInServer.startForTest(dir);
        assertEquals(10, trust());
        if (mode.startsWith("MARIADB")) {
            try (var connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/thunder_test", "thunder", "thunder")) {
                // Drops this run's MariaDB table so that each run's uniquely named table does not
                // stay behind.
                connection.createStatement().execute("DROP TABLE " + prefix + "pairs");
            }
        }
    }

    @Test
    void apiCreditsExternalActivityToPairedTeammates() throws IOException {
        start(ACTIVITY);
        pair();
        // Carl is 100 blocks away and never paired with Alice, so only Bob is credited, hence the
        // return value 1. The pair then reads 6 whichever order the ids are given in.
        run("!join Carl", "!move Carl 100 65 100");
        assertEquals(1, api().recordExternalActivity(id("Alice"), List.of(id("Bob"), id("Carl")), TeamworkActivity.FACTION_SUPPORT));
        assertEquals(6, trust());
        assertEquals(6, api().pairView(id("Bob"), id("Alice")).orElseThrow().trustScore());
    }

    @Test
    void cooperationEventEachScan() throws IOException {
        start(FAST);
        List<TeamworkCooperationEvent> events = new ArrayList<>();
        // The listener is registered before team(), so it sees the events of every scan.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(TeamworkCooperationEvent event) {
                events.add(event);
            }
        }, server.getPluginManager().getPlugin("Teamwork"));
        team();
        TeamworkCooperationEvent event = events.getLast();
        // The last event may be for Alice or Bob; its teammate list must hold just the other
        // player's id.
        assertEquals(List.of(event.player().getName().equals("Alice") ? id("Bob") : id("Alice")), event.trustedTeammateIds());
        assertEquals(1, event.buff().trustedTeammates());
        assertEquals(List.of(id("Bob")), api().activeTrustedTeammateIds(id("Alice")));
    }
}
