/*
 * End-to-end tests for the StormCourts plugin, each booting a StandInServer in a fresh temp
 * directory with a rewritten copy of the bundled config, then driving it through text command
 * lines and checking chat replies, stored court data, worlds, NPCs and the services of
 * neighbouring plugins. Every test must call start first, since the helpers read the server and
 * plugin fields it sets, and stop tears the server down afterwards. Helpers layer on each other:
 * accuse waits out the async evidence scan, accuseBob opens a case, guiltyBob carries it to a
 * guilty verdict, and sentence applies a sentence and looks it up by the id parsed from the
 * console reply.
 */
package dev.thunder.minecraftplugins.stormcourts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thunder.alignments.AlignmentAction;
import com.thunder.alignments.AlignmentsPlugin;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormcontracts.StormContractsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;
import dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormCourtsTest {
    /**
     * Bob's offline UUID, the key under which economy balances, permissions, prisoners and
     * reputation for Bob are checked.
     */
    private static final UUID BOB = StandInServer.offlineId("Bob");
    /**
     * Name-based UUID from a fixed string; guard lookups through NpcsApi.linkedFakePlayer with
     * this id are expected to succeed, so it has to match the id the plugin gives its jail guard.
     */
    private static final UUID GUARD = UUID.nameUUIDFromBytes("stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));
    /** A house round a villager (VillageMemory remembers it as "Village 1"); Bob stands in it. */
    private static final String[] VILLAGE = {"!place Alice stone -2 60 -2", "!place Alice stone -2 60 2", "!place Alice stone 2 60 -2",
            "!place Alice oak_planks 3 65 3", "!place Alice oak_planks 3 66 3", "!place Alice cobblestone 4 65 3",
            "!place Alice white_bed 6 65 6", "!spawn villager 5 65 5", "!tick 200", "!move Bob 3 65 2"};

    /**
     * JUnit gives each test its own empty directory, so config, YAML or SQLite storage and backups
     * never carry over between tests.
     */
    @TempDir
    Path dir;
    /**
     * Stays null until start runs, which is why stop checks it.
     */
    private StandInServer server;
    private StormCourtsPlugin plugin;

    /** The bundled config with a jury of one and an instant villager hearing, plus replacements (pairs). */
    private void start(String... replacements) throws Exception {
        // The path is relative, so tests must run from the module root; String.replace matches
        // exact text, so each edit only takes effect while the bundled file holds that literal
        // line.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("jury-size: 3", "jury-size: 1")
                .replace("villager-hearing-delay-seconds: 15", "villager-hearing-delay-seconds: 0");
        // Replacements come as old/new pairs, stepping by two; an odd count throws
        // ArrayIndexOutOfBoundsException when the last old text has no partner.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The edited config is written before the server starts so the plugin reads it when it
        // enables.
        Path file = dir.resolve("plugins/StormCourts/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = StandInServer.startForTest(dir);
        // The server is looked up fresh after each start, and storageSavesToSqliteAndLoadsAgain
        // repeats this after a restart because the old plugin instance is gone.
        plugin = (StormCourtsPlugin) Bukkit.getPluginManager().getPlugin("StormCourts");
        // Four players are online in every test; only Alice is op, so her commands and console
        // commands pass permission checks that "as Bob" or "as Erin" lines fail.
        run("!join Alice", "op Alice", "!join Bob", "!join Carol", "!join Erin");
    }

    @AfterEach
    void stop() {
        // start may have thrown before assigning the server, or never been called.
        if (server != null) {
            server.stop();
        }
    }

    private void run(String... lines) {
        // Lines are dispatched one at a time in the order given, so later lines see the effects of
        // earlier ones.
        Arrays.stream(lines).forEach(server::dispatchLine);
    }

    private StormCourtsService service() {
        return plugin.service();
    }

    /** The last StormCourts line the player (or "console") was sent, without the prefix. */
    private String last(String player) {
        // getLast throws NoSuchElementException when the player has been sent nothing yet, which
        // fails the test at that point.
        String line = server.sentTo(player).getLast();
        // 14 is the length of "[StormCourts] " including its trailing space.
        return line.startsWith("[StormCourts] ") ? line.substring(14) : line;
    }

    private CourtCase caseAgainst(String name) {
        // reduce keeps the last match in the cases map's iteration order, which the helpers treat
        // as the newest case; orElseThrow fails the test when no case names that player.
        return service().data().cases().values().stream().filter(c -> c.accusedName().equals(name)).reduce((a, b) -> b).orElseThrow();
    }

    /** Runs the line, then ticks until the async evidence scan has answered the accuser. */
    private void accuse(String line) throws InterruptedException {
        // The accuser is the second word, matching lines of the form "as Carol accuse ...".
        String accuser = line.split(" ")[1];
        int before = server.sentTo(accuser).size();
        run(line);
        // Waits for two new messages (the scan-started notice and the result), ticking so
        // main-thread callbacks run; after 100 rounds of 10 ms it gives up silently and later
        // assertions report the failure.
        for (int i = 0; i < 100 && server.sentTo(accuser).size() < before + 2; i++) {
            Thread.sleep(10);
            run("!tick");
        }
    }

    /** Carol accuses Bob by name: the latest case against him. */
    private CourtCase accuseBob() throws InterruptedException {
        accuse("as Carol accuse Bob broke my door");
        return caseAgainst("Bob");
    }

    /** A guilty case against Bob through a jury of one (Erin), with Alice as the judge. */
    private CourtCase guiltyBob() throws InterruptedException {
        // Erin is the only opted-in juror and the jury size is one, so her single guilty vote is
        // the majority and the case is GUILTY when this returns; Erin stays opted in for later
        // trials in the same test.
        CourtCase courtCase = accuseBob();
        run("as Erin court optin juror", "as Alice court optin judge", "court trial start " + courtCase.id(),
                "as Erin court vote " + courtCase.id() + " guilty");
        return courtCase;
    }

    private CourtSentence sentence(CourtCase courtCase, String line) {
        run("court sentence " + courtCase.id() + " " + line);
        // The capture pulls the 36-character UUID out of "Sentence applied: <id>. ..."; if the
        // reply differs, the whole line is left and UUID.fromString throws.
        String id = last("console").replaceAll("Sentence applied: ([0-9a-f-]{36})\\..*", "$1");
        return service().data().sentences().get(UUID.fromString(id));
    }

    private Location bob() {
        return Bukkit.getPlayerExact("Bob").getLocation();
    }

    private int villageScore() {
        // Sums scores over every village offense record, so with one village and one offender it
        // is that record's score.
        return service().data().villageOffenses().values().stream().mapToInt(VillageOffenseRecord::score).sum();
    }

    @Test
    void accuseScansLedgerAndCoreProtectAndOpensTheCase() throws Exception {
        // Lowers the per-accuser open-case cap from 5 to 3 so the refusal at the end is reached
        // after three cases.
        start("max-open-cases-per-accuser: 5", "max-open-cases-per-accuser: 3");
        List<CourtCaseView> created = new ArrayList<>();
        // Registered before any accusation, so it counts every case opened in this test.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onCase(StormCourtCaseCreateEvent event) {
                created.add(event.courtCase());
            }
        }, plugin);
        // Gives the ledger and CoreProtect scans a block change by Bob to find.
        run("!place Bob stone 3 65 3", "!break Bob 3 65 3");
        accuse("as Carol accuse Bob broke my door");
        assertTrue(server.sentTo("Carol").get(0).endsWith("Evidence scan started around your location. I will open the case once BlockLedger/CoreProtect results are checked."));
        CourtCase courtCase = caseAgainst("Bob");
        // Four entries across the three distinct types below, so at least one type contributes
        // more than one entry.
        assertEquals("Case opened: " + courtCase.id() + " with 4 evidence entries.", last("Carol"));
        // sorted orders the enum constants by declaration, so the expected list follows
        // EvidenceType's order.
        assertEquals(List.of(EvidenceType.STATEMENT, EvidenceType.BLOCK_LEDGER_ENTRY, EvidenceType.CORE_PROTECT_LOOKUP),
                service().data().evidence().values().stream().map(CourtEvidence::type).distinct().sorted().toList());
        accuse("as Carol court accuse auto someone broke it");
        // The auto accusation opened two cases, both against Bob.
        assertTrue(last("Carol").matches("Opened 2 auto accusation\\(s\\): case-.* vs Bob, case-.* vs Bob\\."));
        // One case from the first accusation plus two auto cases gives three create events.
        assertEquals(3, created.size());
        run("as Carol accuse whoever again");
        // Carol now has three open cases, equal to the lowered cap of 3, so a fourth is refused
        // before any scan starts.
        assertEquals("You already have too many open court cases.", last("Carol"));
    }

    @Test
    void bountyShortcutShowsTheVillageBounty() throws Exception {
        start();
        run(VILLAGE);
        run("as Bob bounty");
        assertEquals("No bounty in Village 1.", last("Bob"));
        // One villager attack gives 45 points and a fine of 11.25 coins, that is 0.25 coins per
        // point.
        run("!attack Bob villager 1", "as Bob bounty");
        assertEquals("Village 1: 45 bounty points (Low), fine 11.25 coins.", last("Bob"));
        run("as Bob bounty all");
        // With "all" each line is prefixed by the player's name.
        assertEquals("Bob: Village 1: 45 bounty points (Low), fine 11.25 coins", last("Bob"));
        run("as Bob bounty nope");
        assertEquals("Usage: /bounty [all]", last("Bob"));
    }

    @Test
    void courtBountyShowsAndClearsWithTheContractRefunded() throws Exception {
        start();
        run(VILLAGE);
        // Four attacks give 4 × 45 = 180 points, which moves the level to High with a fine of 180
        // × 0.25 = 45.00 coins.
        run("!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1", "court bounty Bob");
        assertEquals("Bob: Village 1: 180 bounty points (High), fine 45.00 coins", last("console"));
        // The fourth attack is what attaches a StormContracts contract to the offense, as
        // villageOffencesBuildToAWarrantAndAContract shows.
        String contract = service().data().villageOffenses().values().iterator().next().contractId();
        StormContractsApi contracts = Bukkit.getServicesManager().load(StormContractsApi.class);
        assertTrue(contracts.contract(contract).orElseThrow().active());
        run("as Bob court bounty clear Bob");
        // "§." removes Minecraft colour codes from the permission message.
        assertEquals("You do not have permission.", last("Bob").replaceAll("§.", ""));
        run("court bounty clear Bob");
        assertEquals("Cleared bounties for Bob.", last("console"));
        // Clearing the bounty must also deactivate its contract and drop the village warrant.
        assertFalse(contracts.contract(contract).orElseThrow().active());
        assertTrue(service().activeWarrants().isEmpty());
        run("court bounty Bob");
        assertEquals("Bob: No village bounties.", last("console"));
    }

    @Test
    void optInAndOutOfCourtDuty() throws Exception {
        start();
        // Role names are matched without regard to case.
        run("as Erin court optin Juror");
        assertEquals("Opted into juror.", last("Erin"));
        // "off" removes only the named role, leaving Erin's judge opt-in in place.
        run("as Erin court optin judge", "as Erin court optin juror off");
        assertEquals(List.of(CourtRole.JUDGE), List.copyOf(service().data().profiles().get(StandInServer.offlineId("Erin")).optedRoles()));
        run("as Erin court optin bailiff");
        assertEquals("Unknown court role.", last("Erin"));
    }

    @Test
    void evidenceRulesForStatementsLedgerAndTheCap() throws Exception {
        // Caps evidence at 3 per case so the cap is hit quickly.
        start("max-evidence-per-case: 24", "max-evidence-per-case: 3");
        CourtCase courtCase = accuseBob();
        // The accused may add statements to their own case.
        run("as Bob court evidence " + courtCase.id() + " statement I was at home");
        assertEquals("Evidence added to " + courtCase.id() + ".", last("Bob"));
        // Erin is neither party, so she is refused.
        run("as Erin court evidence " + courtCase.id() + " statement I saw it");
        assertEquals("You cannot add evidence to that case.", last("Erin"));
        // Ledger evidence is limited to the accuser and court staff, so the accused is refused
        // even though statements were allowed.
        run("as Bob court evidence " + courtCase.id() + " ledgerentry 7");
        assertEquals("Only the accuser or court staff can attach ledger evidence.", last("Bob"));
        run("as Carol court evidence " + courtCase.id() + " ledgercase case-1");
        assertEquals("Ledger evidence attached to " + courtCase.id() + ".", last("Carol"));
        // With the accusation's own entry, Bob's statement and Carol's ledger case the case holds
        // at least three entries, the lowered cap.
        run("as Carol court evidence " + courtCase.id() + " statement More");
        assertEquals("That case already has the maximum evidence entries.", last("Carol"));
    }

    @Test
    void trialStartAssignsTheCourtFromCleanOptedInPlayers() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        // Bob is the accused and Carol the accuser, so of the three juror opt-ins only Erin is
        // eligible, filling the jury of one.
        run("as Bob court optin juror", "as Carol court optin juror", "as Erin court optin juror", "as Alice court optin judge",
                "as Erin court trial start " + courtCase.id());
        assertEquals("You do not have permission.", last("Erin").replaceAll("§.", ""));
        run("court trial start " + courtCase.id());
        assertTrue(last("console").startsWith("Trial started for " + courtCase.id()));
        assertEquals(CourtCaseStatus.IN_TRIAL, courtCase.status());
        assertEquals("Alice", courtCase.judgeName());
        assertEquals(List.of("Erin"), List.copyOf(courtCase.jurors().values()));
        // The trial deadline is set in the future from the wall clock.
        assertTrue(courtCase.trialDeadlineMillis() > System.currentTimeMillis());
    }

    @Test
    void villagerJudgeNeedsEvidenceToConvict() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        run("court trial auto " + courtCase.id());
        // With no ledger evidence the villager judge acquits.
        assertEquals("Villager judge verdict for " + courtCase.id() + ": NOT_GUILTY.", last("console"));
        accuse("as Carol court accuse Erin she helped");
        // Attaching ledger evidence to Erin's case is what lets the villager judge convict.
        run("as Carol court evidence " + caseAgainst("Erin").id() + " ledgerentry 3",
                "court trial auto " + caseAgainst("Erin").id());
        assertEquals(CourtCaseStatus.GUILTY, caseAgainst("Erin").status());
    }

    @Test
    void warrantIssueIsOnePerCaseAndRevokeIsForStaff() throws Exception {
        // Shortens warrants from a day to 600 seconds so the stored expiry can be checked.
        start("active-duration-seconds: 86400", "active-duration-seconds: 600");
        CourtCase courtCase = accuseBob();
        run("court warrant issue " + courtCase.id() + " ran away");
        assertEquals("Warrant issued for Bob.", last("console"));
        CourtWarrant warrant = service().data().warrants().values().iterator().next();
        // 600 seconds come out as 600,000 ms between creation and expiry.
        assertEquals(600_000L, warrant.expiresMillis() - warrant.createdMillis());
        run("court warrant issue " + courtCase.id());
        // Only one active warrant is allowed per case.
        assertEquals("That case already has an active warrant.", last("console"));
        run("court warrant revoke " + courtCase.id());
        assertEquals(WarrantStatus.REVOKED, warrant.status());
    }

    @Test
    void juryMajorityAppliesTheVerdict() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        run("court warrant issue " + courtCase.id(), "as Erin court optin juror", "court trial start " + courtCase.id(),
                "as Carol court vote " + courtCase.id() + " guilty");
        // Carol is not on the jury, so her vote is rejected and the case stays in trial.
        assertEquals("You are not assigned as a juror for that case.", last("Carol"));
        run("as Erin court vote " + courtCase.id() + " not_guilty");
        assertEquals("Vote recorded for " + courtCase.id() + ".", last("Erin"));
        // Erin's single vote is the whole jury, so not guilty is applied at once and the case's
        // warrant is closed with it.
        assertEquals(CourtCaseStatus.NOT_GUILTY, courtCase.status());
        assertTrue(service().activeWarrants().isEmpty());
    }

    @Test
    void sentencesJailFinePermissionAndMute() throws Exception {
        start();
        // Gives Erin the judge permission directly, so her refusal below comes from the case
        // state, not from permissions.
        Bukkit.getPlayerExact("Erin").addAttachment(plugin).setPermission("stormcourts.judge", true);
        run("as Erin court sentence " + accuseBob().id() + " jail 60");
        assertEquals("A guilty verdict is required before sentencing.", last("Erin"));
        StormEconomyApi economy = Bukkit.getServicesManager().load(StormEconomyApi.class);
        // Deposits 1,000 minor units so the fine can be paid from Bob's balance.
        economy.deposit(BOB, "Bob", 1_000L, null, "test");
        CourtCase courtCase = guiltyBob();
        List<StormCourtSentenceEvent> events = new ArrayList<>();
        // Registered after the verdict, so only the sentences below are counted.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onSentence(StormCourtSentenceEvent event) {
                events.add(event);
            }
        }, plugin);
        CourtSentence jail = sentence(courtCase, "jail 60");
        assertEquals("stormcourts_jail", bob().getWorld().getName());
        assertTrue(service().data().prisoners().containsKey(BOB));
        // A 60-second jail term is stored as 60,000 ms.
        assertEquals(60_000L, jail.expiresMillis() - jail.createdMillis());
        sentence(courtCase, "fine 400");
        assertTrue(last("console").endsWith("StormEconomy: Fine paid 4.00 coins."));
        // A fine of 400 minor units shows as 4.00 coins and leaves 1,000 − 400 = 600, so 100 minor
        // units make one coin.
        assertEquals(600L, economy.balance(BOB));
        sentence(courtCase, "permission essentials.fly 60");
        ThunderPermsApi perms = Bukkit.getServicesManager().load(ThunderPermsApi.class);
        // orElse(true) makes the check pass only when ThunderPerms holds an explicit false for the
        // node.
        assertFalse(perms.resolve(BOB, "essentials.fly").orElse(true));
        sentence(courtCase, "mute 60");
        run("!chat Bob hello");
        // Bob's chat line never reaches the server output while muted.
        assertFalse(server.output().contains("<Bob> hello"));
        // Jail, fine, permission and mute give four events; the exile attempt below is refused by
        // config and is not counted.
        assertEquals(4, events.size());
        run("court sentence " + courtCase.id() + " exile");
        assertEquals("Exile sentences are disabled by config.", last("console"));
    }

    @Test
    void releaseReversesTheJailSentence() throws Exception {
        start();
        CourtCase courtCase = guiltyBob();
        run("court warrant issue " + courtCase.id());
        CourtSentence jail = sentence(courtCase, "jail 60");
        // "release me" as Bob fails on permission before any lookup.
        run("as Bob court release me");
        assertEquals("You do not have permission.", last("Bob").replaceAll("§.", ""));
        // Release by player name reverses the jail sentence, marks the case REVERSED and moves Bob
        // out of the jail world.
        run("court release Bob");
        assertEquals("Sentence reversed.", last("console"));
        assertEquals(SentenceStatus.REVERSED, jail.status());
        assertEquals(CourtCaseStatus.REVERSED, courtCase.status());
        assertFalse(service().data().prisoners().containsKey(BOB));
        assertNotEquals("stormcourts_jail", bob().getWorld().getName());
        // Releasing the same sentence again by its id is refused.
        run("court release " + jail.id());
        assertEquals("Sentence is already reversed.", last("console"));
    }

    @Test
    void jailTermOutlastsAnEarlierTermAndAnotherCasesAcquittal() throws Exception {
        start();
        CourtCase courtCase = guiltyBob();
        // The one-second term expires during the wait below while the 60-second term must keep Bob
        // jailed.
        sentence(courtCase, "jail 1");
        CourtSentence longer = sentence(courtCase, "jail 60");
        Thread.sleep(1_100);
        run("!tick 20");
        assertEquals(SentenceStatus.ACTIVE, longer.status());
        CourtCase other = accuseBob();
        // Erin is still the opted-in juror from guiltyBob, so this second case can be tried and
        // acquitted at once.
        run("court trial start " + other.id(), "as Erin court vote " + other.id() + " not_guilty");
        assertEquals(CourtCaseStatus.NOT_GUILTY, other.status());
        // Acquittal in another case leaves the active jail sentence untouched.
        assertEquals(SentenceStatus.ACTIVE, longer.status());
        assertEquals("stormcourts_jail", bob().getWorld().getName());
    }

    @Test
    void seizedInventoryComesBackWhenReversedWithTheOwnerOnline() throws Exception {
        // Inventory seizure is off in the bundled config and must be enabled for the seize
        // sentence.
        start("allow-inventory-seizure: false", "allow-inventory-seizure: true");
        CourtCase courtCase = guiltyBob();
        run("!give Bob diamond 3");
        CourtSentence seizure = sentence(courtCase, "seize");
        // With Bob offline the reversal cannot return his items, so the sentence stays ACTIVE.
        run("!quit Bob", "court reverse " + seizure.id());
        assertEquals(SentenceStatus.ACTIVE, seizure.status());
        run("!join Bob", "court reverse " + seizure.id());
        assertEquals(SentenceStatus.REVERSED, seizure.status());
        // After rejoining, the reversal succeeds and all three diamonds are back in Bob's
        // inventory.
        assertEquals(3, Arrays.stream(Bukkit.getPlayerExact("Bob").getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.DIAMOND).mapToInt(item -> item.getAmount()).sum());
    }

    @Test
    void acquittedPlayerHeldWhileOfflineIsFreedOnReturn() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        // A hit of 30 on a warranted player captures him into court holding rather than killing
        // him.
        run("court warrant issue " + courtCase.id(), "!attack Alice Bob 30");
        assertEquals(JailAssignmentType.COURT_HOLDING, service().data().prisoners().get(BOB).assignmentType());
        // Bob is acquitted while offline; his release is applied when he rejoins.
        run("!quit Bob", "as Erin court optin juror", "court trial start " + courtCase.id(),
                "as Erin court vote " + courtCase.id() + " not_guilty", "!join Bob");
        assertFalse(service().data().prisoners().containsKey(BOB));
        assertNotEquals("stormcourts_court", bob().getWorld().getName());
    }

    @Test
    void reconstructionReplaysTheCaseLedgerEvidence() throws Exception {
        start();
        // Gives the case ledger evidence for the reconstruction to replay.
        run("!place Bob stone 3 65 3", "!break Bob 3 65 3");
        CourtCase courtCase = accuseBob();
        run("court reconstruction start " + courtCase.id());
        assertFalse(last("console").contains("unavailable"));
        run("as Alice court reconstruct leave");
        assertEquals("Left reconstruction viewing area.", last("Alice"));
        // Leaving the viewing area puts Alice in the court world.
        assertEquals("stormcourts_court", Bukkit.getPlayerExact("Alice").getWorld().getName());
        run("court reconstruction stop " + courtCase.id());
        run("court reconstruction start nope");
        assertEquals("Case not found.", last("console"));
    }

    @Test
    void jailStatusCountsCellsHoldingAndGuard() throws Exception {
        start();
        run("court jail");
        // The expected reply has four of 24 cells in use right after start, nobody in holding, and
        // a guard state made of lowercase letters and hyphens.
        assertTrue(last("console").matches("Jail stormcourts_jail: cells 4/24, holding 0, guard [a-z-]+\\."));
    }

    @Test
    void statusGivesCountsOrOneCase() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        run("court status");
        // The storage description is YAML followed by the data file's path in the plugin folder.
        assertEquals("Active cases: 1, warrants: 0, storage: YAML:" + dir.resolve("plugins/StormCourts/stormcourts.yml").toFile() + ".",
                last("console"));
        // Case ids are found regardless of case.
        run("court case " + courtCase.id().toUpperCase());
        assertEquals(courtCase.id() + " OPEN: Carol v. Bob, judge=none, jurors=0, votes=0.", last("console"));
        run("court case nope");
        assertEquals("Court case not found.", last("console").replaceAll("§.", ""));
    }

    @Test
    void saveBackupAndReloadWithoutSaving() throws Exception {
        start();
        accuseBob();
        run("court save");
        // Only this save reaches storage; the case opened after it is never saved.
        assertEquals("StormCourts saved.", last("console"));
        run("court backup");
        assertEquals("StormCourts backup created.", last("console"));
        try (var files = Files.list(dir.resolve("plugins/StormCourts"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().contains("backup")));
        }
        accuse("as Carol accuse Erin again");
        // Reload reads stored data back without saving first, so the unsaved case against Erin is
        // dropped and one case remains.
        run("court reload");
        assertEquals("StormCourts reloaded.", last("console").replaceAll("§.", ""));
        assertEquals(1, service().data().cases().size());
    }

    @Test
    void helpListsTheCommands() throws Exception {
        start();
        run("as Bob court");
        // The first help line reaches Bob with the prefix and colour codes, both stripped here.
        assertEquals("/accuse <player|auto|unknown> <reason>", server.sentTo("Bob").get(0).replaceAll("(§.|\\[StormCourts\\] )", ""));
        assertEquals("/court reconstruction start|stop|join|leave <case>", last("Bob").replaceAll("§.", ""));
    }

    @Test
    void startupBuildsTheVoidWorldsPrisonersAndGuard() throws Exception {
        start();
        World jail = Bukkit.getWorld("stormcourts_jail");
        World court = Bukkit.getWorld("stormcourts_court");
        // Far from the origin the jail world is empty air, while the built structure sits around
        // the origin.
        assertEquals(Material.AIR, jail.getBlockAt(200, 60, 200).getType());
        assertNotEquals(Material.AIR, jail.getBlockAt(0, 79, 0).getType());
        assertEquals(18_000L, jail.getTime());
        assertNotEquals(Material.AIR, court.getBlockAt(0, 79, 0).getType());
        // Four non-player, non-item entities are spawned in the jail at startup.
        assertEquals(4, jail.getEntities().stream().filter(e -> !(e instanceof Player) && e.getType() != EntityType.ITEM).count());
        // The guard is a linked NPC registered under the "stormcourts" namespace with the GUARD
        // id.
        assertTrue(Bukkit.getServicesManager().load(NpcsApi.class).linkedFakePlayer("stormcourts", GUARD).isPresent());
    }

    @Test
    void guardRoomDoorsKeepTheirTopHalfBesideTheBars() throws Exception {
        start();
        World jail = Bukkit.getWorld("stormcourts_jail");
        // Both guard-room doors, at z = -3 and z = 3, must keep their upper half at y = 81 with
        // iron bars beside it at x = 1.
        for (int z : new int[] {-3, 3}) {
            assertEquals(Material.IRON_DOOR, jail.getBlockAt(0, 81, z).getType());
            assertEquals(Material.IRON_BARS, jail.getBlockAt(1, 81, z).getType());
        }
    }

    @Test
    void timerExpiresWarrantsAndReleasesServedPrisoners() throws Exception {
        // Warrants last one second here, so the Erin warrant expires during the sleep below.
        start("active-duration-seconds: 86400", "active-duration-seconds: 1");
        CourtCase courtCase = guiltyBob();
        accuse("as Carol accuse Erin she ran");
        run("court warrant issue " + caseAgainst("Erin").id());
        sentence(courtCase, "jail 1");
        sentence(courtCase, "permission essentials.fly 1");
        // 1.6 seconds passes the one-second warrant, jail term and permission term; the ticks then
        // let the timer act on all three.
        Thread.sleep(1_600);
        run("!tick 20");
        assertEquals(WarrantStatus.EXPIRED, service().data().warrants().values().iterator().next().status());
        assertFalse(service().data().prisoners().containsKey(BOB));
        // Expiry of the permission sentence removes Bob's user permission entry altogether.
        assertTrue(Bukkit.getServicesManager().load(ThunderPermsApi.class).userPermissions(BOB).isEmpty());
        assertNotEquals("stormcourts_jail", bob().getWorld().getName());
    }

    @Test
    void guardPatrolsOnFromWhereItGot() throws Exception {
        start();
        NpcsApi npcs = Bukkit.getServicesManager().load(NpcsApi.class);
        Location home = npcs.linkedFakePlayer("stormcourts", GUARD).orElseThrow().getLocation();
        run("!tick 20");
        double first = npcs.linkedFakePlayer("stormcourts", GUARD).orElseThrow().getLocation().distance(home);
        run("!tick 60");
        double later = npcs.linkedFakePlayer("stormcourts", GUARD).orElseThrow().getLocation().distance(home);
        // The guard has moved after 20 ticks and is farther from home after 60 more, so it walks
        // on from where it is rather than returning.
        assertTrue(first > 0 && later > first, first + " then " + later);
        run("court jail");
        assertTrue(last("console").endsWith("guard patrolling."));
    }

    @Test
    void capturedPlayerIsTriedByTheVillagerCourt() throws Exception {
        start();
        run(VILLAGE);
        // Three attacks give 135 points, enough for a warrant, while two (90 points) are not.
        run("!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1");
        assertEquals(1, service().activeWarrants().size());
        // A hit of 19.5 on a warranted player triggers capture into the court world.
        run("!attack Alice Bob 19.5");
        assertEquals("You have been captured on a court warrant.", last("Bob").replaceAll("§.", ""));
        assertEquals("stormcourts_court", bob().getWorld().getName());
        // Hearing delay is zero in the test config, so the villager hearing starts within these
        // ticks.
        run("!tick 40");
        assertTrue(server.sentTo("Bob").stream().anyMatch(line -> line.contains("A Villager Judge and Villager Jury are hearing your case.")));
        run("!tick 40");
        // After the villager verdict Bob is assigned a cell and moved to the jail world.
        assertEquals(JailAssignmentType.CELL, service().data().prisoners().get(BOB).assignmentType());
        assertEquals("stormcourts_jail", bob().getWorld().getName());
    }

    @Test
    void wildernessHuntersGoAfterWarrantedPlayers() throws Exception {
        // Spawn chance 100%, a check every 20 ticks and a threshold of 1 make the first wilderness
        // check spawn a hunter.
        start("wilderness-spawn-chance-percent: 10", "wilderness-spawn-chance-percent: 100",
                "wilderness-check-interval-ticks: 1200", "wilderness-check-interval-ticks: 20",
                "wilderness-hunter-threshold: 160", "wilderness-hunter-threshold: 1");
        run(VILLAGE);
        run("!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1", "!move Bob 300 65 300", "!tick 20");
        // The wall-clock wait lets a time-gated check become due before the next ticks.
        Thread.sleep(1_100);
        run("!tick 40");
        NpcsApi npcs = Bukkit.getServicesManager().load(NpcsApi.class);
        assertTrue(npcs.allNpcs().stream().anyMatch(npc -> npc.name().equals("Hunter")));
    }

    @Test
    void pursuitSendsASquadIntoTheOffenceVillage() throws Exception {
        start();
        run(VILLAGE);
        // Sixty ticks after the warrant, a pursuit squad including an Archer is in the village.
        run("!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1", "!tick 60");
        NpcsApi npcs = Bukkit.getServicesManager().load(NpcsApi.class);
        assertTrue(npcs.allNpcs().stream().anyMatch(npc -> npc.name().equals("Archer")));
        // Revoking the warrant removes the squad within four ticks.
        run("court warrant revoke " + service().activeWarrants().iterator().next().caseId(), "!tick 4");
        assertFalse(npcs.allNpcs().stream().anyMatch(npc -> npc.name().equals("Archer")));
    }

    /** The Archer spawns out of bow range, steps in (one step per pursuit interval of wall-clock time) and captures Bob. */
    @Test
    void pursuitSquadClosesInAndCapturesTheWantedPlayer() throws Exception {
        // Eight-block steps every tick with no initial attack delay let the Archer reach Bob in a
        // few real-time steps.
        start("pursuit-step-blocks: 0.45", "pursuit-step-blocks: 8.0", "pursuit-tick-interval-ticks: 2", "pursuit-tick-interval-ticks: 1",
                "pursuit-initial-attack-delay-ticks: 80", "pursuit-initial-attack-delay-ticks: 0");
        run(VILLAGE);
        run("!attack Bob villager 1", "!attack Bob villager 1", "!attack Bob villager 1", "!attack Alice Bob 17", "!tick");
        assertTrue(Bukkit.getServicesManager().load(NpcsApi.class).allNpcs().stream().anyMatch(npc -> npc.name().equals("Archer")));
        // Up to ten rounds of 60 ms plus one tick, stopping as soon as Bob leaves the overworld
        // named "world".
        for (int i = 0; i < 10 && bob().getWorld().getName().equals("world"); i++) {
            Thread.sleep(60);
            run("!tick");
        }
        assertEquals("You have been captured on a court warrant.", last("Bob").replaceAll("§.", ""));
        assertEquals("stormcourts_court", bob().getWorld().getName());
    }

    @Test
    void villageOffencesBuildToAWarrantAndAContract() throws Exception {
        start();
        run(VILLAGE);
        run("!attack Bob villager 1", "!attack Bob villager 1");
        // Two attacks at 45 points each make 90, still below the warrant threshold.
        assertEquals(90, villageScore());
        assertTrue(service().activeWarrants().isEmpty());
        run("!attack Bob villager 1");
        assertEquals(1, service().activeWarrants().size());
        VillageOffenseRecord offense = service().data().villageOffenses().values().iterator().next();
        // The warrant comes first; the contract id stays blank until the fourth attack.
        assertTrue(offense.contractId().isBlank());
        run("!attack Bob villager 1");
        assertFalse(offense.contractId().isBlank());
        AlignmentsPlugin alignments = (AlignmentsPlugin) Bukkit.getPluginManager().getPlugin("Alignments");
        // Each attack is also recorded with the Alignments plugin, so at least four
        // ATTACKED_VILLAGER entries exist.
        assertTrue(alignments.recorded().stream().filter(a -> a.action() == AlignmentAction.ATTACKED_VILLAGER).count() >= 4);
        // The offense record's village id is the key VillagePolitics uses for Bob's reputation,
        // here -100 after four attacks.
        assertEquals(-100, Bukkit.getServicesManager().load(VillagePoliticsApi.class).reputation(BOB, "Bob", offense.villageId()).score());
    }

    @Test
    void deadlyDamageCapturesAWarrantedPlayerInstead() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        // Carol has no warrant, so 19.5 damage simply lowers her health below 1.
        run("!attack Alice Carol 19.5");
        assertTrue(Bukkit.getPlayerExact("Carol").getHealth() < 1.0);
        run("court warrant issue " + courtCase.id(), "!attack Alice Bob 30");
        // With a warrant the lethal hit of 30 is stopped at 1.0 health and turned into a capture.
        assertEquals(1.0, Bukkit.getPlayerExact("Bob").getHealth());
        assertEquals(WarrantStatus.CAPTURED, service().data().warrants().values().iterator().next().status());
        assertEquals(JailAssignmentType.COURT_HOLDING, service().data().prisoners().get(BOB).assignmentType());
    }

    /** StormContracts' capture bounty, which needs StormCourts: the hunter whose hit captures the target is paid. */
    @Test
    void captureBountyPaysTheCapturingHunter() throws Exception {
        start();
        CourtCase courtCase = accuseBob();
        // Carol is opped and funded to post a 10-coin capture bounty on Bob; Alice follows the
        // chat link to take it, then makes the capturing hit.
        run("court warrant issue " + courtCase.id(), "op Carol", "eco give Carol 100", "as Carol contract bounty capture Bob 10",
                "!link Alice [Track bounty]", "!attack Alice Bob 30", "as Alice money");
        assertEquals(WarrantStatus.CAPTURED, service().data().warrants().values().iterator().next().status());
        // The 10 coins come from the bounty, since Alice was given nothing else.
        assertEquals("Alice has 10.00 coins.", last("Alice"));
    }

    /** StormContracts starts before VillagePolitics, so a mayor can sponsor a civic contract right after start. */
    @Test
    void mayorSponsorsACivicContractRightAfterStart() throws Exception {
        start();
        run(VILLAGE);
        // Bob is made mayor of the VILLAGE's village and the treasury is set high enough to fund a
        // 1,000-unit sponsorship.
        run("villagepolitics mayor set village-world-0-0 Bob", "villagepolitics treasury village-world-0-0 set 9000",
                "as Bob mayor budget sponsor-contract 1000");
        assertEquals("Sponsor contract funded for 1000 minor units.", last("Bob"));
        run("contracts");
        // The sponsored civic contract shows as ACTIVE in the contract list.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.startsWith("civic-work-for-village-1 - Civic work for Village 1 [ACTIVE]")));
    }

    @Test
    void custodyKeepsPrisonersInTheirCell() throws Exception {
        start();
        CourtCase courtCase = guiltyBob();
        sentence(courtCase, "jail 60");
        // Right after sentencing, Bob's location is his cell.
        Location cell = bob();
        // /spawn has no effect on a prisoner, while /court jail is still allowed.
        run("as Bob spawn", "as Bob court jail");
        assertTrue(last("Bob").startsWith("Jail stormcourts_jail"));
        // Moving within the jail world or teleporting to the overworld both leave Bob on his cell
        // block.
        run("!move Bob 50 80 50 stormcourts_jail", "!teleport Bob 0 65 0 world");
        assertEquals(cell.getBlock(), bob().getBlock());
        run("!place Bob stone " + cell.getBlockX() + " " + cell.getBlockY() + " " + cell.getBlockZ());
        // Block placement inside the cell is cancelled.
        assertEquals(Material.AIR, cell.getBlock().getType());
        run("!quit Bob", "!join Bob");
        // Rejoining puts Bob back in the same cell.
        assertEquals(cell.getBlock(), bob().getBlock());
    }

    @Test
    void sleepingInTheCellBedShortensTheSentence() throws Exception {
        start();
        // A 600-second term gives room for the reduction to show.
        CourtSentence jail = sentence(guiltyBob(), "jail 600");
        long before = jail.expiresMillis();
        Location bed = bob();
        String at = bed.getBlockX() + " " + bed.getBlockY() + " " + bed.getBlockZ();
        // NOT_SAFE lets Bob sleep in the cell bed he stands on.
        run("!sleep Bob " + at + " NOT_SAFE");
        assertTrue(Bukkit.getPlayerExact("Bob").isSleeping());
        Thread.sleep(300);
        run("!wake Bob");
        // About 300 ms asleep must cut more than 1,000 ms from the expiry, so the reduction
        // outpaces the real time asleep.
        assertTrue(jail.expiresMillis() < before - 1_000, before - jail.expiresMillis() + " ms");
        run("!sleep Bob " + at);
        // A normal sleep in the cell bed does not set Bob's spawn point there.
        assertTrue(server.output().contains("[console] Bob's spawn point was not set at the bed"));
    }

    @Test
    void managedWorldsStopHostilesAndExplosions() throws Exception {
        start();
        // Counts zombies already in the jail after startup, the baseline the spawn check compares
        // against.
        long prisoners = Bukkit.getWorld("stormcourts_jail").getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count();
        run("!spawn zombie 0 81 0 stormcourts_jail", "!spawn zombie 0 81 0 world", "!explode 0 81 0 2 stormcourts_jail");
        // A zombie spawned in the jail world is blocked, so the count is unchanged, while the
        // overworld spawn goes through.
        assertEquals(prisoners, Bukkit.getWorld("stormcourts_jail").getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        assertEquals(1, Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        // The explosion leaves the jail floor at y = 80 intact.
        assertNotEquals(Material.AIR, Bukkit.getWorld("stormcourts_jail").getBlockAt(0, 80, 0).getType());
    }

    @Test
    void storageSavesToSqliteAndLoadsAgain() throws Exception {
        // Switches storage from YAML to SQLite.
        start("type: yaml", "type: sqlite");
        CourtCase courtCase = accuseBob();
        assertTrue(service().storageDescription().startsWith("SQLite"));
        // Restarting on the same directory shows the case was persisted to SQLite and loaded back.
        server.stop();
        server = StandInServer.startForTest(dir);
        plugin = (StormCourtsPlugin) Bukkit.getPluginManager().getPlugin("StormCourts");
        assertEquals("Bob", service().data().cases().get(courtCase.id()).accusedName());
        assertTrue(Files.exists(dir.resolve("plugins/StormCourts/stormcourts.db")));
    }

    @Test
    void apiIsRegisteredWithTheCourtState() throws Exception {
        start();
        CourtCase courtCase = guiltyBob();
        sentence(courtCase, "jail 60");
        StormCourtsApi api = Bukkit.getServicesManager().load(StormCourtsApi.class);
        // The API exposes case status as a string; after sentencing it is SENTENCED.
        assertEquals("SENTENCED", api.courtCase(courtCase.id()).orElseThrow().status());
        assertTrue(api.jailed(BOB));
        // A jailed, sentenced player does not have a clean record.
        assertFalse(api.cleanRecord(BOB));
        assertEquals(1, api.activeSentences(BOB).size());
        assertTrue(api.storageHealthy());
    }
}
