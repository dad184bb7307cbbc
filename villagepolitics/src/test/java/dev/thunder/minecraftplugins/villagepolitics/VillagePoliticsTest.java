/*
 * Drives the VillagePolitics plugin end to end on a StandInServer started in a temporary folder.
 * Each test sends console commands, player commands ("as Name ...") and lines beginning with "!",
 * then checks the exact messages each sender received, the open inventory or the plugin's service
 * API. start may first write a config.yml, then spawns villagers and moves Alice into the first
 * village, and the server is stopped after every test. Timed steps are forced by stopping the
 * server, rewriting a stored time in politics.yml to one already passed, restarting and ticking,
 * so the timers act at once.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thunder.alignments.AlignmentAction;
import com.thunder.alignments.AlignmentsPlugin;
import com.thunder.threatmeter.ThreatMeterPlugin;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageElectionEndEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageElectionStartEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageMayorChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePolicyChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePoliticsEventEndEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillagePoliticsEventStartEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageRelationshipChangeEvent;
import dev.thunder.minecraftplugins.villagepolitics.event.VillageReputationChangeEvent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagePoliticsTest {
    /**
     * The ids of the two villages that start sets up; tests use them in commands and in API calls.
     */
    static final String V1 = "village-world-6-6";
    static final String V2 = "village-world-12-6";

    /**
     * JUnit gives each test a fresh folder, which is used as the server folder, so plugin files
     * from one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * Replaced on each restart, so the helpers always reach the current server through this field.
     */
    StandInServer server;

    /** Two villages 99 blocks apart (VillageMemory finds them on its scan), Alice inside the first. */
    private void start(String config) throws IOException {
        // With null the plugin keeps its own config. Otherwise the text is written before the
        // server starts, so it is read on startup.
        if (config != null) {
            Path file = dir.resolve("plugins/VillagePolitics/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        // The villagers at x 100 and 102 form the first village and the one at x 200 the second.
        // Alice is then moved to x 101, so her commands that name no village resolve to V1.
        run("!spawn villager 100 64 100", "!spawn villager 102 64 100", "!spawn villager 200 64 100", "!tick 700",
                "villagepolitics villages", "!move Alice 101 64 100");
    }

    /** Stops the server, rewrites a stored value (a time that has passed), starts it again. */
    private void restartWith(String key, String value) throws IOException {
        // The server is stopped before the edit, so the next start loads the rewritten file.
        server.stop();
        Path file = dir.resolve("plugins/VillagePolitics/politics.yml");
        // The key is used as a regex and every matching line is rewritten, so every record holding
        // that key, in any village or election, gets the new value. A value of "1" is a
        // millisecond time long past.
        Files.writeString(file, Files.readString(file).replaceAll(key + ": .*", key + ": " + value));
        server = StandInServer.startForTest(dir);
    }

    private void restart() {
        server.stop();
        server = StandInServer.startForTest(dir);
    }

    @AfterEach
    void stop() {
        // Null when a test failed before start assigned it.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        // Lines are dispatched one at a time in the given order, so each line sees the effects of
        // the ones before it.
        for (String line : lines) server.dispatchLine(line);
    }

    private void has(String who, String text) {
        List<String> sent = server.sentTo(who);
        // Passes only when one received line equals the text exactly. The supplier builds the
        // message with the full list only when the assertion fails.
        assertTrue(sent.contains(text), () -> who + " got " + sent);
    }

    private VillagePoliticsService api() {
        // Looked up on each call, so after a restart the service comes from the new server.
        return (VillagePoliticsService) server.getServicesManager().load(VillagePoliticsApi.class);
    }

    private int reputation(String player) {
        // getPlayerExact returns null for a player who is not online, so the player must have
        // joined or been moved in first.
        Player online = server.getPlayerExact(player);
        return api().reputation(online.getUniqueId(), player, V1).score();
    }

    private Inventory gui() {
        // The top inventory is the plugin's open GUI; the bottom one would be Alice's own
        // inventory.
        return server.getPlayerExact("Alice").getOpenInventory().getTopInventory();
    }

    @Test
    void politicsAndMayorOpenTheDashboard() throws IOException {
        start(null);
        run("as Alice politics");
        // 54 slots is a six-row chest view.
        assertEquals(54, gui().getSize());
        assertEquals(Material.BELL, gui().getItem(4).getType());
        // Slot 53 is the last of the 54. The mayor gui command then opens its own view, which is
        // checked next.
        run("!click Alice 53", "as Alice mayor gui");
        assertEquals(Material.WRITABLE_BOOK, gui().getItem(21).getType());
    }

    @Test
    void nearbyReputationRelationsEvents() throws IOException {
        start(null);
        // The festival is started before the events command, so the list has an active entry to
        // show.
        run("villagepolitics event start festival " + V1, "as Alice politics nearby", "as Alice politics reputation",
                "as Alice politics relations", "as Alice politics events");
        has("Alice", "Village 1 (" + V1 + ")");
        // On fresh data every reputation and relation starts at 0, shown as Neutral.
        has("Alice", "Village 1 reputation: 0 (Neutral)");
        has("Alice", V2 + ": 0 (Neutral)");
        // Only the end of the line is matched; a new festival stands at 0.0 of its 100.0 target.
        assertTrue(server.sentTo("Alice").stream().anyMatch(line -> line.endsWith("Festival ACTIVE 0.0/100.0")));
    }

    @Test
    void mayorSummaryAndStatus() throws IOException {
        start(null);
        // Bob holds no office, yet he can read both the summary and the status of V1 by naming its
        // id.
        run("villagepolitics mayor set " + V1 + " Alice", "as Bob politics mayor " + V1, "as Bob mayor status " + V1);
        // startsWith leaves out the term end, which depends on when the test runs.
        assertTrue(server.sentTo("Bob").stream().anyMatch(line -> line.startsWith("Mayor: Alice until ")));
        has("Bob", "No active mayor election.");
    }

    /** Nominate (reputation minimum), vote (voter minimum); the timer opens voting, then the most votes win. */
    @Test
    void nominateVoteAndElectionTimer() throws IOException {
        start(null);
        run("as Alice mayor nominate");
        // At 0 reputation Alice is refused, because the minimum to stand is 25.
        has("Alice", "You need at least 25 reputation to stand for mayor.");
        // Alice at 40 and Bob at 30 both clear 25, while Carol stays at 0 for now.
        run("!move Bob 101 64 100", "!move Carol 101 64 100", "villagepolitics reputation Alice " + V1 + " set 40",
                "villagepolitics reputation Bob " + V1 + " set 30", "as Alice mayor nominate", "as Bob mayor nominate");
        has("Alice", "You are nominated for mayor of Village 1.");
        // A passed nomination end lets the timer move the election to voting during the next
        // ticks.
        restartWith("nomination-end-millis", "1");
        // Carol votes for Bob at reputation 0. At -10 her second vote, for Alice, is refused,
        // which leaves Bob 1 vote and Alice 0.
        run("!tick 1200", "as Carol mayor vote Bob " + V1, "villagepolitics reputation Carol " + V1 + " set -10",
                "as Carol mayor vote Alice " + V1);
        has("Carol", "Vote recorded for Bob.");
        has("Carol", "Your reputation is too low to vote in that village.");
        restartWith("voting-end-millis", "1");
        run("!tick 1200");
        // With Bob ahead 1 to 0, he becomes mayor once the passed voting end is handled.
        assertEquals("Bob", api().mayor(V1).orElseThrow().mayorName());
    }

    /** In the voting phase a candidate tile takes a vote, also the fourth one at slot 22; tab offers the village after the candidate. */
    @Test
    void voteForTheFourthCandidateInTheGui() throws IOException {
        start(null);
        // All four reach 30, above the minimum of 25, so the election has four candidates.
        for (String name : List.of("Alice", "Bob", "Carol", "Dave")) {
            run("!move " + name + " 101 64 100", "villagepolitics reputation " + name + " " + V1 + " set 30", "as " + name + " mayor nominate");
        }
        // The partial text can only complete to V1, because V2 begins with village-world-12, not
        // village-world-6.
        run("!tab Alice mayor vote Bob village-world-6");
        has("console", "Completions: " + V1);
        restartWith("nomination-end-millis", "1");
        // Erin is not a candidate and had not voted before these clicks.
        run("!tick 1200", "!move Erin 101 64 100", "as Erin politics", "!click Erin 20", "!click Erin 22");
        // Either click may be the one that records the vote, so only the start of the message is
        // checked.
        assertTrue(server.sentTo("Erin").stream().anyMatch(line -> line.startsWith("Vote recorded for ")), () -> "Erin got " + server.sentTo("Erin"));
    }

    @Test
    void policiesAndNotice() throws IOException {
        start(null);
        // Alice's first call names no village and uses her own. "castles" is rejected with the
        // list of allowed values. Bob names V1 but is not its mayor, so he is refused.
        run("villagepolitics mayor set " + V1 + " Alice", "as Alice mayor policies growth-focus housing",
                "as Alice mayor policies growth-focus castles", "as Bob mayor policies growth-focus jobs " + V1,
                "as Alice mayor notice Market at noon", "as Alice politics nearby");
        has("Alice", "Growth focus set to housing.");
        has("Alice", "Allowed values: balanced, housing, jobs, roads, repairs.");
        has("Bob", "Only the mayor can change village policies.");
        has("Alice", "Notice: Market at noon");
    }

    /** A stat boost and a StormContracts civic contract are paid from the village bank; the daily limit stops the next spend. */
    @Test
    void budgetSpendsTheTreasuryWithinTheDailyLimit() throws IOException {
        start(null);
        // From a bank of 9000, the security spend of 3000 and the contract spend of 1000 use 4000
        // of the 5000 daily limit. reduce-unrest 2000 would bring the total to 6000, so it is
        // refused and the bank ends at 9000 - 4000 = 5000.
        run("villagepolitics mayor set " + V1 + " Alice", "villagepolitics treasury " + V1 + " set 9000",
                "as Alice mayor budget improve-security 3000", "as Alice mayor budget sponsor-contract 1000",
                "as Alice mayor budget reduce-unrest 2000", "contracts");
        has("Alice", "Improve security funded for 3000 minor units.");
        has("Alice", "That would exceed the mayor daily budget limit of 5000 minor units.");
        // Security starts at 50, as the inspect test shows, and the 3000 spend lifts it to 53.
        assertEquals(53, api().village(V1).orElseThrow().security());
        assertEquals(5000, api().village(V1).orElseThrow().treasuryMinor());
        // The sponsored civic contract appears in the console's contracts listing.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("Civic work for Village 1")));
    }

    /** Builds need VillageGrowth (run in stormquests' test); remembered beds become StormHotels rooms rented into the village bank. */
    @Test
    void buildAndRentals() throws IOException {
        // Written before start, so VillageMemory reads the raised per-tick snapshot limits on
        // startup.
        Files.createDirectories(dir.resolve("plugins/VillageMemory"));
        Files.writeString(dir.resolve("plugins/VillageMemory/config.yml"), "snapshot:\n  incremental:\n    max-blocks-per-tick: 100000\n    max-millis-per-tick: 50\n");
        start(null);
        // The bed at y 65 stands inside the first village. The snapshot and 40 ticks run before
        // rentals are turned on. The build request fails, because VillageGrowth is absent.
        run("!place Bob white_bed 104 65 100", "villagememory snapshot " + V1, "!tick 40", "villagepolitics mayor set " + V1 + " Alice",
                "as Alice mayor build housing", "as Alice mayor rentals", "as Alice mayor rentals on 100 500", "eco give Bob 5");
        has("Alice", "VillageGrowth is not available.");
        has("Alice", "Rentals: enabled, hotel=vp-" + V1);
        has("Alice", "Village bed rentals updated.");
        ActionResult rented = api().rentVillageBed(server.getPlayerExact("Bob"), V1, false);
        // If renting fails, the result's message becomes the failure text.
        assertTrue(rented.success(), rented.message());
        // The bank held nothing before, so its 100 comes from Bob's rent, which matches the first
        // number given to "rentals on".
        assertEquals(100, api().village(V1).orElseThrow().treasuryMinor());
    }

    @Test
    void trustNudgesTheRelationship() throws IOException {
        start(null);
        // Trusting V2 lifts the relation from its starting 0 to 40, which is Friendly.
        run("villagepolitics mayor set " + V1 + " Alice", "as Alice mayor trust " + V2 + " trusted", "as Alice politics relations");
        has("Alice", "Village 2 marked Trusted.");
        has("Alice", V2 + ": 40 (Friendly)");
    }

    /** A route waits for trust; the trade timer pays bank to bank and refunds when the goods can't move (no VillageGrowth here). */
    @Test
    void tradeRouteAndTimer() throws IOException {
        start(null);
        // Alice is made op for the trade command. The first trade is refused, the trust command
        // names V1 as the village that trusts V2, and then the same trade is created.
        run("op Alice", "as Alice mayor trade " + V1 + " " + V2 + " wood 8 50", "as Alice mayor trust " + V2 + " trusted " + V1,
                "as Alice mayor trade " + V1 + " " + V2 + " wood 8 50", "villagepolitics treasury " + V2 + " set 80");
        has("Alice", "Village 1 must trust Village 2 before exporting resources.");
        has("Alice", "Trade route created.");
        // The passed run time lets the trade timer run during the next ticks.
        restartWith("next-run-millis", "1");
        run("!tick 1200");
        assertEquals("waiting: resource transfer failed and payment was refunded", api().tradeRoutes(V1).iterator().next().lastResult());
        // V2 still holds its 80, because the payment was refunded when the goods could not move.
        assertEquals(80, api().village(V2).orElseThrow().treasuryMinor());
    }

    @Test
    void abdicateStartsAnElection() throws IOException {
        start(null);
        // Abdicating clears the office and opens an election in its first phase.
        run("villagepolitics mayor set " + V1 + " Alice", "as Alice mayor abdicate");
        has("Alice", "Mayor office vacated and a new election started.");
        assertEquals(ElectionPhase.NOMINATION, api().activeElection(V1).orElseThrow().phase());
    }

    /** Three eligible voters: 35 % takes two signatures. */
    @Test
    void recallPassesAtThePercentOfVoters() throws IOException {
        start(null);
        // Alice, Bob and Carol, all at 5, are the three eligible voters. 35 % of 3 is 1.05, so two
        // signatures are needed, as the "1/2" message shows.
        run("!join Bob", "!join Carol", "villagepolitics mayor set " + V1 + " Alice",
                "villagepolitics reputation Bob " + V1 + " set 5", "villagepolitics reputation Carol " + V1 + " set 5",
                "villagepolitics reputation Alice " + V1 + " set 5", "as Alice mayor recall", "as Bob mayor recall " + V1,
                "as Carol mayor recall " + V1);
        // Alice is the mayor, so her signature is refused; Bob's becomes the first and Carol's the
        // second.
        has("Alice", "A mayor cannot sign their own recall.");
        has("Bob", "Recall signature recorded (1/2).");
        has("Carol", "Recall passed. A new election has started.");
        // After the recall no one holds office, and the mayor entry remains with a blank name.
        assertTrue(api().mayor(V1).orElseThrow().mayorName().isBlank());
    }

    @Test
    void statusVillagesInspect() throws IOException {
        start(null);
        // Bob is not op, so he is refused the admin status command.
        run("villagepolitics status", "villagepolitics inspect " + V1, "as Bob villagepolitics status");
        List<String> console = server.sentTo("console");
        assertTrue(console.contains("VillagePolitics 1.0.0"));
        // A single Integrations line must report every listed plugin as on.
        assertTrue(console.stream().anyMatch(line -> line.startsWith("Integrations: ") && line.contains("Alignments=on")
                && line.contains("ThreatMeter=on") && line.contains("StormMMO=on") && line.contains("StormEconomy=on") && line.contains("StormDisguises=on")));
        // Listed with the display name and the world.
        assertTrue(console.contains(V2 + " - Village 2 (world)"));
        // These are the starting values of a newly found village.
        assertTrue(console.contains("Influence 50, security 50, wealth 50, unrest 0, wariness 0"));
        has("Bob", "&cYou do not have permission.");
    }

    @Test
    void adminRelationReputationTreasury() throws IOException {
        start(null);
        // Reputation goes 0 + 30 - 5 = 25, which shows as Trusted. The treasury takes +700, but
        // 700 - 900 would be -200, so that update is refused and the treasury stays at 700.
        run("villagepolitics relation " + V1 + " " + V2 + " rival border", "villagepolitics relation " + V1 + " " + V2,
                "villagepolitics reputation Alice " + V1 + " add 30", "villagepolitics reputation Alice " + V1 + " add -5",
                "villagepolitics reputation Alice " + V1, "villagepolitics treasury " + V1 + " add 700",
                "villagepolitics treasury " + V1 + " add -900", "villagepolitics treasury " + V1);
        // The reply names V2 first, although the command gave V1 first.
        has("console", V2 + " <-> " + V1 + ": -45 (Rival)");
        has("console", "Alice reputation with " + V1 + ": 25 (Trusted)");
        has("console", "Treasury update failed.");
        has("console", "Village 1 treasury: 700 minor units.");
    }

    /** Completing an event pays the village; progress comes from a player. */
    @Test
    void adminEvents() throws IOException {
        start(null);
        // Alice is made op so she can report event progress. The second start names no known
        // village and fails.
        run("op Alice", "villagepolitics event start festival " + V1, "villagepolitics event start festival nowhere");
        UUID id = api().activeEvents(V1).iterator().next().id();
        // A random UUID matches no active event, so the cancel reports it as not found.
        run("as Alice villagepolitics event progress " + id + " 60", "villagepolitics event cancel " + UUID.randomUUID(),
                "as Alice villagepolitics event progress " + id + " 40", "villagepolitics event list");
        has("console", "Could not start event. Check village IDs.");
        has("console", "Active event not found.");
        // 60 + 40 reaches the 100.0 target, which completes the festival.
        has("console", id + " - Festival COMPLETED 100.0/100.0");
        // The completed festival pays 1000 into a bank that held nothing before.
        assertEquals(1000, api().village(V1).orElseThrow().treasuryMinor());
    }

    @Test
    void adminMayorStartEnd() throws IOException {
        start(null);
        // At 30, Alice can nominate herself in the election the admin started.
        run("villagepolitics reputation Alice " + V1 + " set 30", "villagepolitics mayor start " + V1, "as Alice mayor nominate");
        UUID id = api().activeElection(V1).orElseThrow().id();
        // Ending the election early with Alice as its only candidate completes it and makes her
        // mayor.
        run("villagepolitics mayor end " + id);
        has("console", "Election ended as COMPLETED.");
        assertEquals("Alice", api().mayor(V1).orElseThrow().mayorName());
    }

    @Test
    void pauseStopsTracking() throws IOException {
        start(null);
        // The first break happens while the simulation is paused and costs nothing. Only the break
        // after resume counts, which gives -8.
        run("villagepolitics pause " + V1, "!break Alice 104 64 101", "villagepolitics resume " + V1, "!break Alice 104 64 102");
        has("console", "Village politics simulation paused.");
        assertEquals(-8, reputation("Alice"));
    }

    /** A backup file; reload saves, re-reads the config and swaps the storage, keeping the data. */
    @Test
    void saveBackupReload() throws IOException {
        start(null);
        run("villagepolitics treasury " + V1 + " set 300", "villagepolitics save", "villagepolitics backup");
        // try-with-resources closes the directory stream that Files.list opens.
        try (var files = Files.list(dir.resolve("plugins/VillagePolitics/backups"))) {
            // The name is "villagepolitics-", then eight digits, a dash, six digits and ".yml".
            assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("villagepolitics-\\d{8}-\\d{6}\\.yml")));
        }
        Path config = dir.resolve("plugins/VillagePolitics/config.yml");
        // This relies on the saved config containing "type: yaml". If it did not, the text would
        // stay unchanged and the SQLite check below would fail.
        Files.writeString(config, Files.readString(config).replace("type: yaml", "type: sqlite"));
        run("villagepolitics reload", "villagepolitics status");
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.startsWith("Storage: SQLite:")));
        // The restart shows that the 300 set under YAML storage carried over into SQLite.
        restart();
        assertEquals(300, api().village(V1).orElseThrow().treasuryMinor());
    }

    /** An unreadable politics.yml is reported as a storage issue and is not saved over with empty data. */
    @Test
    void malformedDataFileShowsInStatusAndIsKept() throws IOException {
        Path file = dir.resolve("plugins/VillagePolitics/politics.yml");
        Files.createDirectories(file.getParent());
        // An unclosed flow sequence, which cannot be parsed as YAML.
        Files.writeString(file, "villages: [\n");
        start(null);
        // The save must fail rather than write empty data over the unreadable file.
        run("villagepolitics status", "villagepolitics save");
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.startsWith("Storage issue: YAML load failed")));
        has("console", "VillagePolitics save failed. Check console.");
        // The file still holds exactly the text written above.
        assertEquals("villages: [\n", Files.readString(file));
    }

    /** Breaking a village block costs reputation once per cooldown, a StormEconomy fine, and is reported to Alignments and BlockLedger. */
    @Test
    void blockBreakInsideAVillage() throws IOException {
        start(null);
        // Alice starts with 10 coins. Both nearby breaks fall within one cooldown, so reputation
        // drops only once, by 8. The break at x 400 lies outside any village.
        run("eco give Alice 10", "!break Alice 104 64 101", "!break Alice 104 64 102", "!break Alice 400 64 400",
                "!tick 40", "blockledger lookup u:Alice r:#global", "as Alice money");
        assertEquals(-8, reputation("Alice"));
        // Of her 10 coins, 2.00 remain after the fine.
        has("Alice", "Alice has 2.00 coins.");
        // The logged coordinates are 101,64,100, not those of the broken block.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("block_break Alice village-politics block-damage @ world 101,64,100")));
        AlignmentsPlugin alignments = (AlignmentsPlugin) server.getPluginManager().getPlugin("Alignments");
        // The first action Alignments recorded is village damage.
        assertEquals(AlignmentAction.VILLAGE_DAMAGE, alignments.recorded().getFirst().action());
    }

    @Test
    void attacksOnVillagersAndGolems() throws IOException {
        start(null);
        // Bob stands at z 90 and the golem is placed at z 102, beside Alice.
        run("!join Bob", "!move Bob 101 64 90", "!spawn iron_golem 101 64 102");
        // The golem's UUID is found by its type so that the shoot line can name it.
        UUID golem = server.getWorld("world").getEntities().stream()
                .filter(entity -> entity.getType().name().equals("IRON_GOLEM")).findFirst().orElseThrow().getUniqueId();
        run("!attack Alice Villager 1", "!shoot Bob " + golem + " 1");
        // Hitting a villager costs Alice 20, and shooting a golem costs Bob 14.
        assertEquals(-20, reputation("Alice"));
        assertEquals(-14, reputation("Bob"));
    }

    @Test
    void meleeOnAGolem() throws IOException {
        start(null);
        run("!spawn iron_golem 101 64 102", "!attack Alice iron_golem 1");
        // A melee hit on a golem costs the same 14 as a shot.
        assertEquals(-14, reputation("Alice"));
    }

    /** Only naturally spawned monsters earn defense; Accolades announces the defender, StormMMO gives sword XP, a party member nearby gets a share. */
    @Test
    void defenseCreditForNaturalSpawns() throws IOException {
        start(null);
        // A zombie spawned without the natural flag earns nothing, so Alice stays at 0.
        run("!spawn zombie 105 64 100", "!kill Zombie Alice");
        assertEquals(0, reputation("Alice"));
        run("!move Bob 104 64 100", "as Alice party create Guards", "as Alice party invite Bob", "as Bob party accept",
                "!spawn zombie 105 64 100 world natural", "!kill Zombie Alice");
        assertEquals(4, reputation("Alice"));
        assertEquals(1, reputation("Bob"));
        assertTrue(server.sentTo("Alice").stream().anyMatch(line -> line.startsWith("Alice protected Village 1")));
        run("as Alice stormskill swords");
        // The natural kill gave Alice 8 sword XP.
        has("Alice", "Swords for Alice: level 0/100, current XP 8/150, lifetime XP 8");
    }

    @Test
    void containerAccessWhenWatched() throws IOException {
        // Container access costs reputation only when record-container-access is true.
        start("security:\n  record-container-access: true\n");
        run("!place Bob chest 103 64 101", "!interact Alice 103 64 101");
        // Opening Bob's chest costs Alice 10.
        assertEquals(-10, reputation("Alice"));
    }

    /** Without a cooldown the fifth break counts half; a high ThreatMeter score halves gains. */
    @Test
    void reputationPipeline() throws IOException {
        start("reputation:\n  cooldown-seconds: 0\n");
        // The breaks at z 101 to 105 give four at -8, which is -32, and a fifth counted at half,
        // -4, for a total of -36.
        for (int z = 101; z <= 105; z++) run("!break Alice 104 64 " + z);
        assertEquals(-36, reputation("Alice"));
        ThreatMeterPlugin threat = (ThreatMeterPlugin) server.getPluginManager().getPlugin("ThreatMeter");
        // A ThreatMeter score of 80 counts as high, which halves gains.
        threat.setScore(server.getPlayerExact("Alice").getUniqueId(), 80);
        run("!spawn zombie 105 64 100 world natural", "!kill Zombie Alice");
        // The natural kill, worth 4, is halved to 2: -36 + 2 = -34.
        assertEquals(-34, reputation("Alice"));
    }

    /** Discovered villages get a default relationship by distance; an expired term and a distrusted mayor open elections. */
    @Test
    void relationshipsTimer() throws IOException {
        start(null);
        // Carol, mayor of V2, drops to -50 there and loses office when the timer runs. The pair of
        // villages gets TENSE as its distance-based default.
        run("!join Carol", "villagepolitics mayor set " + V2 + " Carol", "villagepolitics mayor set " + V1 + " Alice",
                "villagepolitics reputation Carol " + V2 + " set -50", "!tick 1200");
        assertEquals(RelationshipTier.TENSE, api().relationship(V1, V2).tier());
        assertTrue(api().mayor(V2).orElseThrow().mayorName().isBlank());
        // Alice's term has not ended yet, so V1 has no election.
        assertTrue(api().activeElection(V1).isEmpty());
        restartWith("term-end-millis", "1");
        run("!tick 1200");
        // Once the term end has passed, the timer opens an election with the reason term-expired.
        assertEquals("term-expired", api().activeElection(V1).orElseThrow().auditReason());
    }

    /** Rival villages get Peace Talks, with a diplomat NPC, from the events timer. */
    @Test
    void eventsTimer() throws IOException {
        // NPC creation is turned on so the diplomat shows up in the NPC list.
        start("events:\n  create-npcs: true\n");
        // War makes the two villages rivals. After 2400 ticks the events timer has started Peace
        // Talks for them.
        run("villagepolitics relation " + V1 + " " + V2 + " war", "!tick 2400", "npcs list");
        assertEquals(PoliticsEventType.PEACE_TALKS, api().activeEvents(V1).iterator().next().type());
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("- Village Diplomat")));
    }

    @Test
    void guiClicks() throws IOException {
        start(null);
        // The clicks run in order, each on whatever view the click before it left open.
        run("villagepolitics mayor set " + V1 + " Alice", "as Alice politics", "!click Alice 21", "!click Alice 19",
                "!click Alice 45", "!click Alice 24", "!click Alice 10");
        has("Alice", "Growth focus set to housing.");
        has("Alice", "Village 2 marked Trusted.");
        // The slot 10 tile has changed after the clicks above.
        assertEquals(Material.LIME_BANNER, gui().getItem(10).getType());
    }

    /** What stormcourts calls by reflection. */
    @Test
    void apiByReflection() throws Exception {
        start(null);
        // Methods are found by name on the runtime class, so they must be public and take exactly
        // these parameter types.
        Object api = server.getServicesManager().load(VillagePoliticsApi.class);
        Player alice = server.getPlayerExact("Alice");
        Object village = ((java.util.Optional<?>) api.getClass().getMethod("currentVillage", Player.class).invoke(api, alice)).orElseThrow();
        assertEquals(V1, village.getClass().getMethod("id").invoke(village));
        run("villagepolitics relation " + V1 + " " + V2 + " ally");
        // Asking with V2 first, the reverse of the command's order, still gives ALLY.
        Object relation = api.getClass().getMethod("relationship", String.class, String.class).invoke(api, V2, V1);
        assertEquals("ALLY", relation.getClass().getMethod("tier").invoke(relation).toString());
        Method record = api.getClass().getMethod("recordAction", Player.class, String.class, PoliticsAction.class, int.class,
                String.class, boolean.class);
        // A BOUNTY action, passed 0 and false, lifts Alice from 0 to 5.
        record.invoke(api, alice, V1, PoliticsAction.valueOf("BOUNTY"), 0, "court bounty", false);
        assertEquals(5, reputation("Alice"));
    }

    /** Each change fires its event for other plug-ins. */
    @Test
    void changesFireEvents() throws IOException {
        start(null);
        List<String> fired = new ArrayList<>();
        // Each handler adds the simple name of its event class, so the list keeps the order in
        // which the events fired.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void a(VillageReputationChangeEvent event) { fired.add(name(event)); }
            @EventHandler public void b(VillageElectionStartEvent event) { fired.add(name(event)); }
            @EventHandler public void c(VillageRelationshipChangeEvent event) { fired.add(name(event)); }
            @EventHandler public void d(VillagePoliticsEventStartEvent event) { fired.add(name(event)); }
            @EventHandler public void e(VillagePoliticsEventEndEvent event) { fired.add(name(event)); }
            @EventHandler public void f(VillageMayorChangeEvent event) { fired.add(name(event)); }
            @EventHandler public void g(VillageElectionEndEvent event) { fired.add(name(event)); }
            @EventHandler public void h(VillagePolicyChangeEvent event) { fired.add(name(event)); }
            private String name(Event event) { return event.getClass().getSimpleName(); }
        }, server.getPluginManager().getPlugin("VillagePolitics"));
        // Setting reputation, nominating (which opens an election), setting the relation and
        // starting the festival give the first four events.
        run("villagepolitics reputation Alice " + V1 + " set 30", "as Alice mayor nominate", "villagepolitics relation " + V1 + " " + V2 + " 10",
                "villagepolitics event start festival " + V1);
        // The ids are read from the live API just before use. Ending the election fires the mayor
        // change before the election end.
        run("villagepolitics event cancel " + api().activeEvents(V1).iterator().next().id(),
                "villagepolitics mayor end " + api().activeElection(V1).orElseThrow().id(), "as Alice mayor policies diplomacy-stance peaceful");
        // Exactly these eight events must fire, in this order; any extra, missing or reordered
        // event fails the test.
        assertEquals(List.of("VillageReputationChangeEvent", "VillageElectionStartEvent", "VillageRelationshipChangeEvent",
                "VillagePoliticsEventStartEvent", "VillagePoliticsEventEndEvent", "VillageMayorChangeEvent",
                "VillageElectionEndEvent", "VillagePolicyChangeEvent"), fired);
    }
}
