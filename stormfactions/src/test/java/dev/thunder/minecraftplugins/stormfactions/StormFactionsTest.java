/*
 * Runs the plugin end to end on a StandInServer rooted in a temporary directory. Each test can
 * write a config.yml, starts the server and sends it text lines through dispatchLine: "as <name>"
 * runs a player command, a leading "!" runs a harness action, and a bare line runs a console
 * command. The tests then check messages captured per recipient, service state, files on disk and
 * the plugin events collected by a listener that start registers. Most tests build on faction(),
 * whose fixed setup makes the message indices in subList checks line up, and stop tears the server
 * down after each test.
 */
package dev.thunder.minecraftplugins.stormfactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyPlugin;
import dev.thunder.minecraftplugins.teamwork.TeamworkApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormFactionsTest {
    /**
     * A fresh temporary root for each test; the plugin's data lives under plugins/StormFactions
     * inside it.
     */
    @TempDir
    Path dir;
    StandInServer server;
    /**
     * Filled in firing order by the listener registered in start; tests clear it before the step
     * they check.
     */
    final List<Event> events = new ArrayList<>();

    private void start(String config) throws IOException {
        start(config, false);
    }

    /** ThunderPerms is switched off, and the bridges fall back to Bukkit, unless asked for. */
    private void start(String config, boolean thunderPerms) throws IOException {
        // A null config keeps the defaults; the file is written before the server starts so the
        // plugin reads it when enabled.
        if (config != null) {
            Path file = dir.resolve("plugins/StormFactions/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        // After ThunderPerms is disabled, both permission bridges are refreshed so they stop
        // asking it straight away.
        if (!thunderPerms) {
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ThunderPerms"));
            plugin().permissionBridge().refresh(true);
            ((StormEconomyPlugin) server.getPluginManager().getPlugin("StormEconomy")).permissionBridge().refresh();
        }
        // The listener is registered under StormFactions and records seven plugin event types, so
        // eventTypes reflects exactly those.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormFactionCreateEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionMemberJoinEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionClaimEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionBankEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionPowerChangeEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionChatEvent e) { events.add(e); }
            @EventHandler
            public void on(StormFactionDisbandEvent e) { events.add(e); }
        }, plugin());
    }

    private void start() throws IOException {
        start(null);
    }

    @AfterEach
    void stop() {
        // The server is null when start failed before creating it.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        // Lines run in order, each completing before the next, so later lines see the effects of
        // earlier ones.
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> sent(String player) {
        return server.sentTo(player);
    }

    private String last(String player) {
        // Throws when the player has received nothing yet.
        return sent(player).getLast();
    }

    private static StormFactionsPlugin plugin() {
        return (StormFactionsPlugin) Bukkit.getPluginManager().getPlugin("StormFactions");
    }

    private static StormFactionsService service() {
        return plugin().service();
    }

    private static UUID id(String name) {
        // Gives the same id the server assigns to a player of that name, so tests can look members
        // up without an online player.
        return StandInServer.offlineId(name);
    }

    private static Faction storm() {
        return service().factionByName("Storm").orElseThrow();
    }

    /** Alice leads Storm (paid from 100.00 coins), Bob is its recruit. */
    private void faction() {
        // The coin figures elsewhere follow from this setup: the create command leaves Alice 90.00
        // of her 100.00, so creating costs 10, and each member starts with 5.0 power.
        run("!join Alice", "!join Bob", "eco give Alice 100", "as Alice f create Storm", "as Alice f invite Bob", "as Bob f join Storm");
    }

    private List<Class<?>> eventTypes() {
        return events.stream().<Class<?>>map(Object::getClass).toList();
    }

    @Test
    void helpShowsClickableRow() throws IOException {
        start();
        run("as Alice f");
        assertEquals(List.of("StormFactions / Commands", "Create Claim Map Power", "Common: /f info, /f list, /f top, /f invite, /f join, /f home, /f warp, /f bank"), sent("Alice"));
    }

    @Test
    void createChargesAndMakesLeader() throws IOException {
        start();
        faction();
        run("as Alice money", "as Bob f create storm", "as Carol f create x");
        assertEquals(FactionRank.LEADER, service().rank(id("Alice")).orElseThrow());
        assertEquals(5.0, service().playerPower(id("Alice")));
        // 100.00 given, minus the 10.00 create cost, leaves 90.00; Dave has received no coins, so
        // his create fails.
        assertEquals("Alice has 90.00 coins.", last("Alice"));
        assertEquals("X You are already in a faction.", last("Bob"));
        assertEquals("X Faction names must match [A-Za-z0-9_]{3,32}.", last("Carol"));
        run("!join Dave", "as Dave f create Other");
        assertEquals("X Insufficient funds.", last("Dave"));
    }

    @Test
    void disbandByLeaderOrByNameWithBypass() throws IOException {
        start();
        faction();
        // From the console, "f disband" without a name only prints usage, while naming the faction
        // disbands it with no leader check.
        run("as Bob f disband", "f disband", "f disband Storm");
        assertEquals("X Only the faction leader can disband the faction.", last("Bob"));
        assertTrue(server.sentTo("console").containsAll(List.of("Usage /f disband <faction>", "OK Faction disbanded.")));
        assertTrue(service().factions().isEmpty());
        // Disbanding leaves exactly one backup file.
        assertEquals(1, dir.resolve("plugins/StormFactions/backups").toFile().list().length);
    }

    @Test
    void inviteNeedsOfficerAndNotifiesTarget() throws IOException {
        start();
        faction();
        run("!join Carol", "as Bob f invite Carol", "as Alice f invite Nobody");
        // The invite notice is Bob's first message because he received it before joining.
        assertEquals("StormFactions / Invite Alice invited you to Storm. Join Deny", sent("Bob").getFirst());
        assertEquals("X Only officers and above can invite players.", last("Bob"));
        assertEquals("X Target must be an online player or UUID.", last("Alice"));
    }

    @Test
    void joinOrDenyAnInvite() throws IOException {
        start("factions:\n  max-members: 2\n");
        faction();
        // Two promotions make Bob an officer, so he may invite, but max-members 2 refuses Carol's
        // join.
        run("!join Carol", "as Alice f promote Bob", "as Alice f promote Bob", "as Bob f invite Carol", "as Carol f join Storm");
        assertEquals("X That faction is full.", last("Bob"));
        run("as Alice f kick Bob", "as Alice f invite Carol", "as Carol f deny Storm", "as Carol f join Storm");
        assertEquals(List.of("OK Faction invite denied.", "X You do not have a valid invite to that faction."), sent("Carol").subList(2, 4));
        // An invite whose time lies 1 ms in the past is treated as expired, so the join is
        // refused.
        storm().invites().put(id("Carol"), new FactionInvite(storm().id(), id("Carol"), "Carol", id("Alice"), "Alice", System.currentTimeMillis() - 1));
        run("as Carol f join Storm");
        assertEquals("X You do not have a valid invite to that faction.", last("Carol"));
    }

    @Test
    void leaveAndLastLeaderDisbands() throws IOException {
        start();
        faction();
        run("as Alice f leave", "as Bob f leave", "as Alice f leave");
        // The leader cannot leave while Bob remains; once Alice is alone, leaving disbands Storm.
        assertEquals(List.of("X Transfer leadership or disband the faction first.", "OK Faction disbanded."), sent("Alice").subList(2, 4));
        assertEquals("OK You left the faction.", last("Bob"));
        assertTrue(service().factions().isEmpty());
    }

    @Test
    void rankChangesFollowRankRules() throws IOException {
        start();
        faction();
        // Three promotions take a recruit to co-leader, and the fourth is refused.
        run("as Alice f promote Bob", "as Alice f promote Bob", "as Alice f promote Bob", "as Alice f promote Bob");
        assertEquals(FactionRank.CO_LEADER, service().rank(id("Bob")).orElseThrow());
        assertEquals("X That member cannot be promoted further.", last("Alice"));
        run("as Bob f kick Alice", "as Bob f demote Bob");
        assertEquals(List.of("X Transfer leadership before kicking the leader.", "X You cannot change your own rank."), sent("Bob").subList(2, 4));
        // As a recruit, Carol cannot kick co-leader Bob; after "op Carol" the same kick works, so
        // an operator is not held to rank rules.
        run("!join Carol", "as Alice f invite Carol", "as Carol f join Storm", "as Carol f kick Bob", "op Carol", "as Carol f kick Bob");
        assertEquals(List.of("X Your faction rank cannot kick that member.", "OK Faction member kicked."), sent("Carol").subList(2, 4));
    }

    @Test
    void transferMakesOldLeaderCoLeader() throws IOException {
        start();
        faction();
        run("as Bob f transfer Alice", "as Alice f transfer Bob");
        assertEquals("X Only the faction leader can transfer leadership.", last("Bob"));
        // After the transfer, Bob leads and Alice becomes co-leader.
        assertEquals(id("Bob"), storm().leaderId());
        assertEquals(FactionRank.CO_LEADER, service().rank(id("Alice")).orElseThrow());
    }

    @Test
    void infoListAndTopSummarise() throws IOException {
        start();
        faction();
        // "f list 9" asks for a page past the end and is answered with page 1/1.
        run("!join Dave", "eco give Dave 100", "as Dave f create Rival", "as Alice f promote Bob", "as Alice f claim", "as Alice f info", "as Bob f top", "f list 9");
        // Capacity equals power here: Storm has 10 from two members at 5.0, and Rival has 5 from
        // one; available land is 10 minus 1 claimed.
        assertEquals(List.of("StormFactions / Faction", "Storm [Storm] members 2 | land 1/10 | power 10.0", "Description: none", "Bank: none", "Available land: 9"),
            sent("Alice").subList(sent("Alice").size() - 5, sent("Alice").size()));
        assertEquals(List.of("StormFactions / Top Factions 1/1", "Storm [Storm] members 2 | land 1/10 | power 10.0", "Rival [Rival] members 1 | land 0/5 | power 5.0"),
            sent("Bob").subList(sent("Bob").size() - 3, sent("Bob").size()));
        assertTrue(server.sentTo("console").contains("StormFactions / Factions 1/1"));
    }

    @Test
    void mapMarksOwnAndOtherLand() throws IOException {
        start();
        faction();
        run("as Alice f claim", "!join Dave", "eco give Dave 100", "as Dave f create Rival", "!move Dave 40 65 0", "as Dave f claim", "as Dave f enemy Storm",
            "op Eve", "!move Eve 24 65 0", "as Eve stormfactions safezone", "as Alice f map");
        // The nine rows centre on Alice's chunk 0: '+' is her own claim, 'S' is the safezone Eve
        // made at x 24 (chunk 1), and 'E' is enemy Rival's claim at x 40 (chunk 2).
        assertEquals(List.of(".........", ".........", ".........", ".........", "....+SE..", ".........", ".........", ".........", "........."),
            sent("Alice").subList(sent("Alice").size() - 9, sent("Alice").size()));
    }

    @Test
    void whoAndPowerShowFactionAndPower() throws IOException {
        start();
        faction();
        run("!join Carol", "as Carol f who Bob", "as Carol f power Bob", "as Carol f power");
        // Faction power 10.0 is the sum of two members at 5.0; a player with no faction gets a
        // warning instead of power.
        assertEquals(List.of("StormFactions / Player Bob is in Storm", "StormFactions / Power", "Player: Bob", "Faction: Storm", "Member power: 5.0", "Faction power: 10.0",
            "! Carol is not in a faction, so they have no active faction power."), sent("Carol"));
    }

    @Test
    void profileNeedsRankAndValidUniqueTag() throws IOException {
        start();
        faction();
        run("as Bob f motd Hello", "as Alice f motd Raid at dusk", "as Alice f desc Storm riders", "as Alice f tag no!", "as Alice f tag STM");
        assertEquals("X Only officers and above can set the faction MOTD.", last("Bob"));
        assertEquals("Raid at dusk", storm().motd());
        assertEquals("Storm riders", storm().description());
        assertEquals("STM", storm().tag());
        run("!join Dave", "eco give Dave 100", "as Dave f create Rival", "as Dave f tag stm");
        // "stm" clashes with "STM", so tag uniqueness ignores case.
        assertEquals("X A faction already uses that tag.", last("Dave"));
    }

    @Test
    void chatReachesOnlineMembersOnly() throws IOException {
        start();
        faction();
        run("!join Carol", "as Bob fc hello team", "as Alice f chat hi", "as Carol fc hi");
        assertEquals(List.of("[Storm] Bob: hello team", "[Storm] Alice: hi"), sent("Bob").subList(2, 4));
        assertEquals("X You are not in a faction.", last("Carol"));
        // Only the two messages sent by members fire chat events; Carol's refused message fires
        // none.
        assertEquals(2, eventTypes().stream().filter(StormFactionChatEvent.class::equals).count());
    }

    @Test
    void diplomacyNeedsBothSidesForAlliesAndHonoursLimits() throws IOException {
        start("diplomacy:\n  max-truces: 0\n");
        faction();
        run("!join Dave", "eco give Dave 100", "as Dave f create Rival", "as Alice f ally Rival");
        UUID rival = service().factionByName("Rival").orElseThrow().id();
        // An ally request from one side alone leaves the relation NEUTRAL.
        assertEquals(FactionRelation.NEUTRAL, service().relation(storm().id(), rival));
        run("as Dave f ally Storm", "as Dave f truce Storm", "as Bob f enemy Rival");
        // Rival's answering ally request makes the relation ALLY, as seen from both sides.
        assertEquals(FactionRelation.ALLY, service().relation(rival, storm().id()));
        // max-truces 0 refuses any truce.
        assertEquals(List.of("OK ally relation accepted.", "X Your faction has reached that relation limit."), sent("Dave").subList(1, 3));
        assertEquals("X Only officers and above can manage relations.", last("Bob"));
        run("as Alice f enemy Rival");
        // An enemy declaration needs only one side: Alice's declaration is visible from Rival's
        // side.
        assertEquals(FactionRelation.ENEMY, service().relation(rival, storm().id()));
    }

    @Test
    void claimsFollowCapacityCostAndWorldLists() throws IOException {
        start("claims:\n  world-deny-list: [nether]\n");
        faction();
        // "claim 1" takes radius 1, a 3x3 square of 9 chunks; Alice's coins go from 90 to 81,
        // which fits a cost of 1 per chunk.
        run("as Bob f claim", "as Alice f claim 1", "as Alice money", "as Alice f unclaim", "as Alice f unclaimall", "!move Alice 0 65 0 nether", "as Alice f claim");
        assertEquals("X Only officers and above can claim land.", last("Bob"));
        // After one chunk is unclaimed, unclaimall removes the other 8; the nether is on the deny
        // list.
        assertEquals(List.of("OK Claimed 9 chunk(s).", "Alice has 81.00 coins.", "OK Unclaimed 1 chunk(s).", "OK Unclaimed 8 faction chunk(s).",
            "X StormFactions claims are disabled in this world."), sent("Alice").subList(2, 7));
        // Once Bob leaves, power is 5, so "claim 2" (25 chunks) stops after 5 at the capacity
        // limit.
        run("!move Alice 0 65 0 world", "as Bob f leave", "as Alice f claim 2");
        assertEquals("OK Claimed 5 chunk(s).", last("Alice"));
    }

    @Test
    void homeTeleportsAfterWarmupWithCooldown() throws IOException {
        start();
        faction();
        // The home at x 40 is refused until that chunk is claimed; at 99 ticks of the warm-up
        // Alice is still at x 100.
        run("!move Alice 40 65 0", "as Alice f sethome", "as Alice f claim", "as Alice f sethome", "!move Alice 100 65 100", "as Alice f home", "!tick 99");
        assertEquals(100, Bukkit.getPlayer(id("Alice")).getLocation().getX());
        // The 100th tick completes the teleport to x 40, and an immediate second home meets the
        // 30s cooldown.
        run("!tick 1", "as Alice f home");
        assertEquals(40, Bukkit.getPlayer(id("Alice")).getLocation().getX());
        assertEquals(List.of("X Faction home must be in your claimed land.", "OK Faction home set.", "OK Faction teleport warmup started.",
            "X Faction teleport is on cooldown for 30s."), List.of(sent("Alice").get(2), sent("Alice").get(4), sent("Alice").get(5), last("Alice")));
    }

    @Test
    void warpsInOwnLandWithLimit() throws IOException {
        start("teleport:\n  max-warps: 1\n  warmup-seconds: 0\n");
        faction();
        // warmup-seconds 0 teleports at once; max-warps 1 refuses "mine".
        run("as Alice f claim", "as Alice f warp set base", "as Alice f warp set mine", "as Alice f warp list", "!move Alice 5 65 9", "as Alice f warp go base");
        assertEquals(List.of("OK Faction warp set.", "X This faction has reached its warp limit.", "StormFactions / Warps", "- base", "OK Teleported."),
            sent("Alice").subList(3, 8));
        // The warp stored Alice's position when it was set, x 0.5, so teleporting from x 5 returns
        // her there.
        assertEquals(0.5, Bukkit.getPlayer(id("Alice")).getLocation().getX());
        // A recruit cannot delete warps; the leader's delete empties the map.
        run("as Bob f warp del base", "as Alice f warp del base");
        assertEquals("X Only officers and above can delete faction warps.", last("Bob"));
        assertTrue(storm().warps().isEmpty());
    }

    @Test
    void bankThroughStormEconomy() throws IOException {
        start();
        faction();
        // The asserted balances fit deposit and withdraw amounts counted in hundredths of a coin:
        // Alice deposits 20.00 and Bob 5.00, and Alice withdraws 3.00, giving 22.00; Alice's 90 -
        // 20 + 3 gives 73.
        run("eco give Bob 50", "as Bob f bank create", "as Alice f bank create", "as Alice f bank deposit 2000", "as Bob f bank deposit 500",
            "as Bob f bank withdraw 100", "as Alice f bank withdraw 300", "as Alice f bank balance", "as Alice money");
        assertEquals(List.of("X Only co-leaders and above can create a faction bank.", "OK Bank deposit complete.", "X Only co-leaders and above can withdraw from the faction bank."),
            sent("Bob").subList(2, 5));
        assertEquals(List.of("OK Bank withdrawal complete.", "StormFactions / Bank", "Balance: Faction bank balance: 22.00 coins", "Alice has 73.00 coins."),
            sent("Alice").subList(4, 8));
        // The bank account name is "faction_" followed by the faction name in lower case.
        assertEquals("faction_storm", storm().bankName());
    }

    @Test
    void statusReportsStorageAndBridges() throws IOException {
        start();
        run("stormfactions", "stormfactions status");
        // The first console line lists the admin subcommands, and status reports the storage path
        // and which bridges are present.
        assertEquals(List.of("StormFactions / Admin", "Commands: /stormfactions status|audit|backup|save|reload|prune|reset|bypass|safezone|warzone", "StormFactions / Status",
            "State: enabled", "Storage: YAML:" + dir.resolve("plugins/StormFactions").toAbsolutePath(), "ThunderPerms: not available", "StormEconomy: available", "Audit Save"),
            server.sentTo("console"));
    }

    @Test
    void auditCountsDataForAdmins() throws IOException {
        start();
        faction();
        run("as Bob stormfactions audit", "stormfactions audit");
        assertEquals("X You do not have permission: stormfactions.admin.audit", last("Bob"));
        // Two power profiles, one per member; no chunk has been claimed yet.
        assertTrue(server.sentTo("console").containsAll(List.of("Storage health: healthy", "Factions: 1", "Claims: 0", "Member power profiles: 2", "Audit records: 2")));
    }

    @Test
    void saveReloadBackupAndPrune() throws IOException {
        start();
        faction();
        // The tag change after the save is not saved, so the reload brings back "Storm".
        run("stormfactions backup", "stormfactions save", "as Alice f tag Unsaved", "stormfactions reload");
        // An invite stamped at time 1 is long expired, so prune counts exactly one record.
        storm().invites().put(id("Carol"), new FactionInvite(storm().id(), id("Carol"), "Carol", id("Alice"), "Alice", 1));
        run("stormfactions prune", "as Bob stormfactions save");
        assertTrue(Files.readString(dir.resolve("plugins/StormFactions/factions.yml")).contains("display-name: Storm"));
        assertEquals("Storm", storm().tag());
        assertEquals(List.of("OK StormFactions backup created.", "OK StormFactions saved.", "OK StormFactions reloaded.", "OK Pruned 1 expired record(s)."),
            server.sentTo("console").subList(1, 5));
        assertEquals("X You do not have permission: stormfactions.admin.save", last("Bob"));
    }

    @Test
    void sqliteStorageKeepsTheSnapshot() throws IOException {
        start("storage:\n  type: sqlite\n");
        faction();
        run("stormfactions save", "stormfactions reload", "stormfactions storage");
        assertTrue(dir.resolve("plugins/StormFactions/stormfactions.db").toFile().isFile());
        assertEquals(2, storm().members().size());
    }

    @Test
    void resetNeedsConfirmAndBacksUp() throws IOException {
        start();
        faction();
        run("stormfactions reset", "stormfactions reset confirm");
        assertEquals(List.of("Usage /stormfactions reset confirm", "OK StormFactions reset complete. Removed 1 faction(s)."), server.sentTo("console").subList(1, 3));
        assertTrue(service().factions().isEmpty());
        assertEquals(1, dir.resolve("plugins/StormFactions/backups").toFile().list().length);
    }

    @Test
    void bypassIgnoresLandProtection() throws IOException {
        start();
        faction();
        // Eve's first bypass fails for lack of permission; once she is an operator it turns on,
        // and her break in Storm's land empties the block.
        run("as Alice f claim", "!join Eve", "as Eve stormfactions bypass", "op Eve", "as Eve stormfactions bypass", "!break Eve 3 64 3", "!block 3 64 3");
        assertEquals(List.of("X You do not have permission: stormfactions.admin.bypass", "OK StormFactions bypass enabled."), sent("Eve"));
        assertEquals("Block 3 64 3: air", server.sentTo("console").getLast());
    }

    @Test
    void safezoneAndWarzoneClaims() throws IOException {
        start();
        faction();
        // Bob is promoted to officer, yet his break in the safezone at chunk 0 is refused while
        // his break in the warzone succeeds.
        run("as Alice f promote Bob", "op Eve", "as Eve stormfactions safezone", "!move Eve 40 65 0", "as Eve stormfactions warzone 1", "!break Bob 1 64 1", "!break Bob 40 64 0",
            "!block 1 64 1", "!block 40 64 0");
        // The safezone takes 1 chunk, and "warzone 1" takes 9 around chunk 2.
        assertEquals(List.of("OK Claimed 1 chunk(s).", "OK Claimed 9 chunk(s)."), sent("Eve"));
        assertEquals(List.of("Block 1 64 1: grass_block", "Block 40 64 0: air"), server.sentTo("console").subList(server.sentTo("console").size() - 2, server.sentTo("console").size()));
        // Chunk (2,0) holds block x 40, the centre of the warzone square.
        assertEquals(ClaimOwnerType.WARZONE, service().claimAt("world", 2, 0).orElseThrow().ownerType());
    }

    @Test
    void autosaveChargesUpkeepAndMissedPaymentsMakeVulnerable() throws IOException {
        start("economy:\n  upkeep-grace-periods: 1\n");
        faction();
        // Storm's bank holds 5.00, while Rival has no bank, so only Rival misses upkeep.
        run("as Alice f bank create", "as Alice f bank deposit 500", "as Alice f claim 1", "!join Dave", "eco give Dave 100", "as Dave f create Rival",
            "!move Dave 40 65 0", "as Dave f claim", "as Dave f enemy Storm");
        Faction rival = service().factionByName("Rival").orElseThrow();
        // A last-paid time of 1 makes both factions overdue when the 6000-tick run comes around.
        storm().upkeepState().setLastPaidMillis(1);
        rival.upkeepState().setLastPaidMillis(1);
        run("!tick 6000", "as Alice f bank balance");
        // Storm paid from its bank, which falls from 5.00 to 4.10.
        assertEquals("Balance: Faction bank balance: 4.10 coins", last("Alice"));
        // With upkeep-grace-periods 1, the first missed payment does not yet make Rival
        // vulnerable.
        assertFalse(service().factionVulnerable(rival.id()));
        run("!tick 6000", "!explode 40 64 0 1", "!explode 8 64 8 1", "!move Alice 40 65 0", "as Alice f claim");
        assertTrue(service().factionVulnerable(rival.id()));
        // After the second miss, Rival is vulnerable and the explosion on its land breaks 6
        // blocks, while the one on Storm's land breaks 0.
        assertTrue(server.sentTo("console").containsAll(List.of("Exploded 6 block(s)", "Exploded 0 block(s)")));
        // Alice can claim Rival's chunk only as an overclaim, because Rival is vulnerable.
        assertEquals("OK Claimed 1 chunk(s), overclaimed 1.", last("Alice"));
        assertTrue(Files.readString(dir.resolve("plugins/StormFactions/factions.yml")).contains("vulnerable: true"));
    }

    @Test
    void powerTimerRegeneratesWholeIntervals() throws IOException {
        start();
        faction();
        // Each death takes 2.0, so two deaths leave Bob at 1.0.
        run("!kill Bob", "!kill Bob");
        service().data().memberPowerProfiles().get(new FactionMemberPowerKey(storm().id(), id("Bob"))).setLastRegenMillis(System.currentTimeMillis() - 700_000);
        events.clear();
        run("!tick 600");
        // Power rises from 1.0 to 3.0, gaining 2.0 over the 700 seconds set back, and the gain
        // fires a single power change event.
        assertEquals(3.0, service().playerPower(id("Bob")));
        assertEquals(List.of(StormFactionPowerChangeEvent.class), eventTypes());
    }

    @Test
    void teamworkCreditsFactionSupport() throws IOException {
        start();
        faction();
        TeamworkApi teamwork = Bukkit.getServicesManager().load(TeamworkApi.class);
        // A deposit of 0 records no support between the pair, and the deposit of 100 does.
        run("as Alice f bank create", "as Alice f bank deposit 0");
        assertTrue(teamwork.pairView(id("Alice"), id("Bob")).isEmpty());
        run("as Alice f bank deposit 100");
        assertTrue(teamwork.pairView(id("Alice"), id("Bob")).isPresent());
    }

    @Test
    void apiAnswersLandAndMemberQueries() throws IOException {
        start();
        faction();
        run("as Alice f claim");
        StormFactionsApi api = Bukkit.getServicesManager().load(StormFactionsApi.class);
        assertEquals(ServicePriority.Highest, Bukkit.getServicesManager().getRegistration(StormFactionsApi.class).getPriority());
        // The world name "World" finds the claim in "world", and the claim's actorId is Alice, who
        // made it.
        assertEquals(id("Alice"), api.claimAt("World", 0, 0).orElseThrow().actorId());
        assertTrue(api.canInteract(id("Bob"), "world", 0, 0));
        // Bob as a recruit may interact in Storm's land but not build; Eve, an outsider, can do
        // neither.
        assertFalse(api.canBuild(id("Bob"), "world", 0, 0));
        assertFalse(api.canInteract(id("Eve"), "world", 0, 0));
        // 1 claimed out of a capacity of 10 leaves 9 available.
        assertEquals(List.of(1, 10, 9), List.of(api.landCount(storm().id()), api.claimCapacity(storm().id()), api.availableLand(storm().id())));
    }

    @Test
    void permissionBridgeAsksThunderPermsElseBukkit() throws IOException {
        start(null, true);
        run("!join Bob", "as Bob f who Bob", "tperms user Bob perm set stormfactions.use true", "as Bob f who Bob");
        // With ThunderPerms active, Bob lacks stormfactions.use until it is granted there.
        assertEquals(List.of("X You do not have permission: stormfactions.use", "StormFactions / Player Bob is in Wilderness"), sent("Bob"));
        StormFactionsPermissionBridge bridge = Bukkit.getServicesManager().load(StormFactionsPermissionBridge.class);
        assertFalse(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormfactions.chat"));
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ThunderPerms"));
        run("stormfactions reload");
        // After ThunderPerms is disabled and the plugin reloaded, the bridge falls back to Bukkit:
        // a player gets chat but not admin reset, while the console has admin reset.
        assertTrue(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormfactions.chat"));
        assertFalse(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormfactions.admin.reset"));
        assertTrue(bridge.hasPermission(Bukkit.getConsoleSender(), "stormfactions.admin.reset"));
    }

    @Test
    void blockLedgerRowsGainTheClaim() throws IOException {
        start();
        faction();
        run("as Alice f claim", "!break Alice 3 64 3", "!break Alice 40 64 3", "blockledger lookup u:Alice a:block_break");
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("block_break Alice grass_block @ world 3,64,3 (claim=")));
        // Only the break inside the claimed chunk gets a claim tag on its ledger row; the break at
        // x 40 lies outside it.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.contains("block_break Alice grass_block @ world 40,64,3") && !line.contains("claim=")));
    }

    @Test
    void eventsFiredOnlyWhenEnabled() throws IOException {
        start();
        faction();
        run("as Alice f claim", "as Alice f bank create");
        StormFactionCreateEvent create = (StormFactionCreateEvent) events.getFirst();
        assertEquals(id("Alice"), create.faction().leaderId());
        // The four events fire in the order the actions happened; disabling emit-bukkit-events on
        // a restart fires none.
        assertEquals(List.of(StormFactionCreateEvent.class, StormFactionMemberJoinEvent.class, StormFactionClaimEvent.class, StormFactionBankEvent.class), eventTypes());
        stop();
        events.clear();
        start("integrations:\n  emit-bukkit-events: false\n");
        run("as Alice f claim");
        assertTrue(events.isEmpty());
    }

    @Test
    void landProtectionPerAction() throws IOException {
        start();
        faction();
        // "claim 1" covers chunks -1 to 1, blocks -16 to 31, so the x 33 and x 34 positions lie
        // outside; Eve is an outsider, Bob a recruit.
        run("as Alice f claim 1", "!join Eve", "!place Alice chest 5 65 5", "!place Alice farmland 8 64 8", "!place Alice water 7 65 7", "!spawn zombie 8 65 8",
            "!spawn chicken 9 65 9", "!break Eve 3 64 3", "!break Bob 3 64 3", "!interact Eve 5 65 5", "!interact Bob 5 65 5", "!bucket Eve 6 64 6", "!fill Eve 7 65 7",
            "!trample Eve 8 64 8", "!trample zombie 8 64 8", "!grief zombie 8 64 8", "!flow 33 65 5 31 65 5", "!flow 33 65 5 34 65 5", "!piston 34 64 5 west 2",
            "!burn 3 64 3", "!portal 3 65 3", "!explode 3 64 3 1", "!attack Eve chicken 1", "!ignite Eve 4 65 4", "!block 3 64 3", "!block 6 65 6", "!block 4 65 4", "!inspect chicken");
        // The second flow stays outside claimed land and goes through; the piston at x 34 pushing
        // west into the claim is cancelled.
        assertEquals(List.of("Bucket fill cancelled", "Trample cancelled", "Trample cancelled", "Block change cancelled", "Flow cancelled", "Flow done", "Piston cancelled",
            "Burn cancelled", "Portal cancelled", "Exploded 0 block(s)", "Block 3 64 3: grass_block", "Block 6 65 6: air", "Block 4 65 4: air"),
            server.sentTo("console").subList(server.sentTo("console").size() - 14, server.sentTo("console").size() - 1));
        // Eve's attack on the chicken in claimed land is cancelled, so it keeps full health.
        assertTrue(server.sentTo("console").getLast().endsWith("health 20.0"));
        // Bob, as a member, opens the chest while Eve's interaction is blocked.
        assertEquals("Bob sees \"Chest\"", "Bob sees \"" + Bukkit.getPlayer(id("Bob")).getOpenInventory().getTitle() + "\"");
        assertEquals(null, Bukkit.getPlayer(id("Eve")).getOpenInventory());
    }

    @Test
    void pvpBetweenMembersAlliesAndEnemiesInOwnLand() throws IOException {
        start("diplomacy:\n  enemy-damage-in-own-land: false\n");
        faction();
        // Alice (same faction) and Eve (ally) cannot hurt Bob; Dave (enemy) takes Bob from 20 to
        // 18 in wilderness, but after Alice claims the chunk, his hit and his arrow at Alice are
        // both blocked.
        run("!join Dave", "eco give Dave 100", "as Dave f create Rival", "!join Eve", "eco give Eve 100", "as Eve f create Third", "as Eve f ally Storm", "as Alice f ally Third",
            "as Dave f enemy Storm", "!attack Alice Bob 2", "!attack Eve Bob 2", "!attack Dave Bob 2", "as Alice f claim", "!attack Dave Bob 2", "!shoot Dave Alice 3");
        assertEquals(List.of(18.0, 20.0), List.of(Bukkit.getPlayer(id("Bob")).getHealth(), Bukkit.getPlayer(id("Alice")).getHealth()));
    }

    @Test
    void deathCostsPower() throws IOException {
        start();
        faction();
        events.clear();
        run("!kill Bob");
        StormFactionPowerChangeEvent event = (StormFactionPowerChangeEvent) events.getFirst();
        // The event carries the old power, the new power and the reason.
        assertEquals(List.of(5.0, 3.0, "death"), List.of(event.oldPower(), event.newPower(), event.reason()));
        assertEquals(3.0, service().playerPower(id("Bob")));
    }

    @Test
    void powerOutlivesReloadAndDeathsWithoutRestoreOnRejoin() throws IOException {
        start("power:\n  restore-member-power-on-rejoin: false\n");
        faction();
        run("!kill Bob", "stormfactions save", "stormfactions reload", "!kill Bob");
        // Power survives the save and reload: 5 -> 3 -> 1 over two deaths.
        assertEquals(1.0, service().playerPower(id("Bob")));
        run("as Bob f leave", "as Alice f invite Bob", "as Bob f join Storm");
        // With restore-member-power-on-rejoin false, rejoining starts Bob again at 5.0.
        assertEquals(5.0, service().playerPower(id("Bob")));
    }

    @Test
    void landPastClaimCapacityMakesVulnerable() throws IOException {
        start("power:\n  claim-power-cost: 2.0\n");
        faction();
        run("as Alice f claim 1", "as Bob f leave");
        // claim-power-cost 2.0 turns 10 power into 5 chunks, so "claim 1" stops at 5 of its 9.
        assertEquals(5, service().landCount(storm().id()));
        // With Bob gone, power falls to 5, and the 5 claimed chunks now exceed capacity.
        assertTrue(service().factionVulnerable(storm().id()));
    }

    @Test
    void unreadableYamlIsReported() throws IOException {
        Files.createDirectories(dir.resolve("plugins/StormFactions"));
        Files.writeString(dir.resolve("plugins/StormFactions/factions.yml"), "factions: [\n");
        start();
        run("stormfactions audit");
        // The broken YAML file is reported in the audit instead of stopping the plugin.
        assertTrue(server.sentTo("console").stream().anyMatch(line -> line.startsWith("Storage health: YAML load failed:")));
        stop();
        // The file still holds its broken contents after the server stops, so nothing overwrote
        // it.
        assertEquals("factions: [\n", Files.readString(dir.resolve("plugins/StormFactions/factions.yml")));
    }

    @Test
    void autoclaimClaimsEnteredChunks() throws IOException {
        start();
        faction();
        // Alice's move into chunk 1 is claimed on the next tick; Bob's move into chunk 2 claims
        // nothing because he has no autoclaim; after Alice turns autoclaim off, chunk 3 stays
        // unclaimed.
        run("as Alice f autoclaim", "!move Alice 20 65 5", "!move Bob 40 65 5", "!tick", "as Alice f autoclaim", "!move Alice 60 65 5", "!tick");
        assertEquals(List.of(true, false, false), List.of(service().claimAt("world", 1, 0).isPresent(), service().claimAt("world", 2, 0).isPresent(),
            service().claimAt("world", 3, 0).isPresent()));
        assertEquals("OK Autoclaim disabled.", last("Alice"));
    }

    @Test
    void warmupCancelledByMoveOrDamage() throws IOException {
        start();
        faction();
        // The move from 40 to 40.5 stays in the same block and keeps the warm-up; the move to 41
        // cancels it; the second warm-up ends with fall damage.
        run("as Alice f claim", "as Alice f sethome", "!move Alice 40 65 0", "as Alice f home", "!move Alice 40.5 65 0.5", "!move Alice 41 65 0", "as Alice f home",
            "!fall Alice 1", "!tick 100");
        assertEquals(List.of("Faction teleport cancelled: you moved.", "OK Faction teleport warmup started.", "Faction teleport cancelled: you took damage."),
            sent("Alice").subList(sent("Alice").size() - 3, sent("Alice").size()));
        // After 100 ticks Alice is still at x 41, so the cancelled warm-up did not teleport her.
        assertEquals(41, Bukkit.getPlayer(id("Alice")).getLocation().getX());
    }

    @Test
    void joinAndQuitRefreshMember() throws IOException {
        start();
        faction();
        FactionMember bob = storm().member(id("Bob")).orElseThrow();
        bob.updateName("OldBob");
        bob.setLastSeenMillis(1);
        run("!quit Bob");
        // Quitting stamps the current time over the value 1.
        assertTrue(bob.lastSeenMillis() > 1);
        run("!join Bob");
        // Rejoining replaces the stale name.
        assertEquals("Bob", bob.name());
    }
}
