/*
 * Exercises the StormParty plugin end to end on an in-process test server. Each test boots the
 * server in a temporary directory, sometimes with a config.yml written first, then drives it with
 * console and per-player command lines. It checks the text sent to each player or the console, the
 * plugin's service state, files on disk and the Bukkit events fired. One listener records every
 * party event into a shared list, which persists across restarts within a test. Lines starting
 * with "!" drive simulated players and time, such as joining, moving, attacking and ticking.
 */
package dev.thunder.minecraftplugins.stormparty;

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

class StormPartyTest {
    /**
     * JUnit supplies a fresh temporary directory for each test and uses it as the server root, so
     * plugin folders, backups and databases do not carry over between tests.
     */
    @TempDir
    Path dir;
    StandInServer server;
    /**
     * Neither start nor stop clears this list, so a test that restarts the server must clear it
     * itself, as eventsFiredOnlyWhenEnabled does.
     */
    final List<Event> events = new ArrayList<>();

    private void start(String config) throws IOException {
        start(config, false);
    }

    /** ThunderPerms is switched off, and the bridges fall back to Bukkit, unless asked for. */
    private void start(String config, boolean thunderPerms) throws IOException {
        // A null config leaves config.yml unwritten, so the plugin runs on its defaults; the audit
        // test shows these as max-members 8 and sharing range 32.0.
        if (config != null) {
            Path file = dir.resolve("plugins/StormParty/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        // The config is written before this call, so it is already in place when the plugins
        // start.
        server = StandInServer.startForTest(dir);
        // Disabling ThunderPerms is not enough on its own; both plugins' permission bridges are
        // refreshed so their checks fall back to Bukkit, where op status and defaults decide.
        if (!thunderPerms) {
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ThunderPerms"));
            ((StormPartyPlugin) server.getPluginManager().getPlugin("StormParty")).permissionBridge().refresh(true);
            ((StormEconomyPlugin) server.getPluginManager().getPlugin("StormEconomy")).permissionBridge().refresh();
        }
        // The listener is registered only after startup, so events fired while the server boots
        // are not recorded; each handler appends to the shared list in firing order.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormPartyCreateEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyDisbandEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyMemberJoinEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyMemberLeaveEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyRoleChangeEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyRewardShareEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyTeleportEvent e) { events.add(e); }
            @EventHandler
            public void on(StormPartyChatEvent e) { events.add(e); }
        }, Bukkit.getPluginManager().getPlugin("StormParty"));
    }

    private void start() throws IOException {
        start(null);
    }

    /**
     * Runs even when an assertion failed; the null check covers tests that fail before start
     * assigns the server.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Each line is dispatched as if typed; "as <player> ..." runs the rest as that player, and
     * other lines run from the console.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private List<String> sent(String player) {
        return server.sentTo(player);
    }

    /**
     * getLast throws on an empty list, so this is only called after a command that replies.
     */
    private String last(String player) {
        return sent(player).getLast();
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * Looked up through Bukkit on every call, so after a restart it returns the new plugin
     * instance's service.
     */
    private static StormPartyService service() {
        return ((StormPartyPlugin) Bukkit.getPluginManager().getPlugin("StormParty")).service();
    }

    private static UUID id(String name) {
        return StandInServer.offlineId(name);
    }

    /**
     * Throws if no party named Raiders exists, so each caller also implicitly asserts that the
     * party still exists.
     */
    private static Party raiders() {
        return service().partyByName("Raiders").orElseThrow();
    }

    /** Alice leads Raiders; Bob and Carol are members. */
    private void party() {
        // Each invitee has exactly one pending invite, so a bare party accept is unambiguous. The
        // result is Alice as Leader, with Bob and Carol as Members.
        run("!join Alice", "!join Bob", "!join Carol", "as Alice party create Raiders", "as Alice party invite Bob", "as Bob party accept",
            "as Alice party invite Carol", "as Carol party accept");
    }

    /**
     * Keeps firing order, so tests can compare whole event sequences.
     */
    private List<Class<?>> eventTypes() {
        return events.stream().<Class<?>>map(Object::getClass).toList();
    }

    @Test
    void createChecksNameAndUniqueness() throws IOException {
        start();
        // Bob's "raiders" differs from Alice's party only in case yet is refused, so names are
        // unique regardless of case. "x!" fails the name pattern, and Alice's second create fails
        // because she already belongs to Raiders.
        run("!join Alice", "!join Bob", "as Alice party create Raiders", "as Bob party create raiders", "as Bob party create x!", "as Alice party create Other");
        assertEquals(List.of("Party created.", "You are already in a party."), sent("Alice"));
        assertEquals(List.of("A party with that name already exists.", "Party names must match [A-Za-z0-9_]{3,32}."), sent("Bob"));
        assertEquals(PartyRole.LEADER, service().role(id("Alice")).orElseThrow());
    }

    @Test
    void inviteByOfficerOnlineOrByUuid() throws IOException {
        start();
        party();
        UUID offline = UUID.randomUUID();
        // Bob is a plain Member and cannot invite. A random UUID is accepted although no such
        // player is online, while "Nobody" is neither an online name nor a UUID.
        run("!join Dave", "as Bob party invite Dave", "as Alice party invite " + offline, "as Alice party invite Nobody");
        assertEquals("Only leaders and officers can invite players.", last("Bob"));
        assertEquals(List.of("Party invite sent.", "Target must be an online player or UUID."), sent("Alice").subList(sent("Alice").size() - 2, sent("Alice").size()));
        // An invite to an unknown UUID has no player name, so the stored name is the UUID's first
        // 8 characters.
        assertEquals(offline.toString().substring(0, 8), raiders().invites().get(offline).invitedName());
    }

    @Test
    void acceptPicksInviteAndDenyDrops() throws IOException {
        // With max-members 2, a party is full once its leader has one other member, which the last
        // steps rely on.
        start("parties:\n  max-members: 2\n");
        // Carol holds invites from both Raiders and Rovers, so her first bare accept is refused as
        // ambiguous. After she denies Bob's invite only one is left, and the bare accept joins
        // Raiders.
        run("!join Alice", "!join Bob", "!join Carol", "as Alice party create Raiders", "as Bob party create Rovers", "as Alice party invite Carol",
            "as Bob party invite Carol", "as Carol party accept", "as Carol party deny Bob", "as Carol party accept", "as Alice party invite Bob");
        // Her first two lines are skipped; only the replies to her accept, deny and second accept
        // are compared.
        assertEquals(List.of("You have multiple invites. Use /party accept <party|player>.", "Party invite denied.", "Joined Raiders."),
            sent("Carol").subList(2, 5));
        assertEquals("That player is already in a party.", last("Alice"));
        // Dave fills Rovers to two by naming the party, so Eve's later accept finds it full.
        run("!join Dave", "!join Eve", "as Bob party invite Dave", "as Bob party invite Eve", "as Dave party accept Rovers", "as Eve party accept");
        assertEquals("That party is full.", last("Eve"));
    }

    @Test
    void leaveAndSoleLeaderDisbands() throws IOException {
        start();
        party();
        // The leader cannot leave while others remain; once Bob and Carol have left, Alice is
        // alone and leaving disbands the party.
        run("as Alice party leave", "as Bob party leave", "as Carol party leave", "as Alice party leave");
        assertEquals(List.of("Transfer leadership or disband the party first.", "Party disbanded."), sent("Alice").subList(sent("Alice").size() - 2, sent("Alice").size()));
        assertEquals("You left the party.", last("Bob"));
        assertTrue(service().parties().isEmpty());
    }

    @Test
    void disbandByLeaderOrOverrideWithBackup() throws IOException {
        start();
        party();
        // From the console, a bare party disband has no party to act on and asks for a name. Once
        // opped, Bob gets past the leader-only rule by naming the party.
        run("as Bob party disband", "party disband", "op Bob", "as Bob party disband Raiders");
        assertEquals(List.of("Only the party leader can disband the party.", "Party disbanded."), sent("Bob").subList(sent("Bob").size() - 2, sent("Bob").size()));
        assertEquals("Usage: /party disband <party>", console().get(0));
        // The disband wrote exactly one backup file.
        assertEquals(1, dir.resolve("plugins/StormParty/backups").toFile().list().length);
    }

    @Test
    void transferMakesOldLeaderOfficer() throws IOException {
        start();
        party();
        // Only the leader may transfer; afterwards Bob leads and Alice becomes an Officer rather
        // than a Member.
        run("as Bob party transfer Alice", "as Alice party transfer Bob");
        assertEquals("Only the party leader can transfer leadership.", last("Bob"));
        assertEquals(id("Bob"), raiders().leaderId());
        assertEquals(PartyRole.OFFICER, service().role(id("Alice")).orElseThrow());
    }

    @Test
    void kickNeedsHigherRoleOrOverride() throws IOException {
        start();
        party();
        // A Member cannot kick another Member. Once promoted to Officer, Bob still cannot kick the
        // Leader above him, but he can kick Carol below him.
        run("as Bob party kick Carol", "as Alice party promote Bob", "as Bob party kick Alice", "as Bob party kick Carol");
        assertEquals(List.of("Your party role cannot kick that member.", "Your party role cannot kick that member.", "Party member kicked."),
            sent("Bob").subList(sent("Bob").size() - 3, sent("Bob").size()));
        // Op status lets Dave, a plain Member, kick Bob, an Officer who outranks him, but even
        // then the leader cannot be kicked.
        run("!join Dave", "as Alice party invite Dave", "as Dave party accept", "op Dave", "as Dave party kick Alice", "as Dave party kick Bob");
        assertEquals(List.of("Transfer leadership before kicking the leader.", "Party member kicked."), sent("Dave").subList(sent("Dave").size() - 2, sent("Dave").size()));
    }

    @Test
    void promoteAndDemoteFollowRoleRules() throws IOException {
        start();
        party();
        // Walks the ladder Guest, Member, Officer. Bob rises from Member to Officer and no
        // further; as Officer he demotes Carol to Guest and promotes her back; Alice then demotes
        // Carol to Guest, the lowest rank.
        run("as Alice party promote Bob", "as Alice party promote Bob", "as Bob party demote Carol", "as Bob party promote Carol", "as Alice party demote Carol",
            "as Alice party demote Carol");
        assertEquals(List.of("Member role changed to Officer.", "That member cannot be promoted further.", "Member role changed to Guest.", "That member cannot be demoted further."),
            sent("Alice").subList(sent("Alice").size() - 4, sent("Alice").size()));
        assertEquals(List.of("Member role changed to Guest.", "Member role changed to Member."), sent("Bob").subList(sent("Bob").size() - 2, sent("Bob").size()));
        // A Guest cannot demote an Officer; op status overrides the rank check and moves Bob down
        // one step to Member.
        run("as Carol party demote Bob", "op Carol", "as Carol party demote Bob");
        assertEquals(List.of("Your party role cannot make that role change.", "Member role changed to Member."), sent("Carol").subList(sent("Carol").size() - 2, sent("Carol").size()));
    }

    @Test
    void chatReachesMembersAndSpies() throws IOException {
        start();
        party();
        // Eve is opped but outside the party, so she sees both messages under the spy prefix. Dave
        // has no party, so he only gets a refusal; "pc" is a shorter form of party chat.
        run("!join Dave", "!join Eve", "op Eve", "as Bob party chat hello all", "as Carol pc hi", "as Dave pc hi");
        assertEquals(List.of("[Party] Bob: hello all", "[Party] Carol: hi"), sent("Alice").subList(sent("Alice").size() - 2, sent("Alice").size()));
        assertEquals(List.of("[Party Spy:Raiders] Bob: hello all", "[Party Spy:Raiders] Carol: hi"), sent("Eve"));
        assertEquals(List.of("You are not in a party."), sent("Dave"));
        // Exactly two chat events fire, one per delivered message and none for Dave's refused one.
        assertEquals(2, eventTypes().stream().filter(StormPartyChatEvent.class::equals).count());
    }

    @Test
    void infoAndList() throws IOException {
        start();
        party();
        // The console has no party of its own, so info without a name prints usage, while list
        // needs no party.
        run("as Alice party demote Carol", "as Bob party info", "party info", "party list");
        // The 8 in 3/8 is the default max-members, and Carol shows as Guest after her demotion.
        assertEquals(List.of("Party: Raiders (3/8)", "Friendly fire: off", "Bank: none", "Members: [Alice [Leader], Bob [Member], Carol [Guest]]"),
            sent("Bob").subList(sent("Bob").size() - 4, sent("Bob").size()));
        assertEquals(List.of("Usage: /party info <party>", "StormParty parties (1):", "Raiders - 3/8 members, leader=Alice"), console());
    }

    @Test
    void teleportRequestWarmupAndCooldown() throws IOException {
        start();
        party();
        // Alice moves 30 blocks away. Bob's first request is denied and the second accepted, and
        // 100 ticks let the warmup finish. Bob's third request then hits the cooldown, and Carol,
        // demoted to Guest, is refused.
        run("!move Alice 30 65 0", "as Bob party tp Alice", "as Alice party tpdeny", "as Bob party tp Alice", "as Alice party tpaccept", "!tick 100",
            "as Bob party tp Alice", "as Alice party demote Carol", "as Carol party tp Alice");
        // Bob ends at Alice's x coordinate, so the accepted teleport actually moved him.
        assertEquals(30.0, Bukkit.getPlayer(id("Bob")).getLocation().getX());
        assertTrue(sent("Alice").containsAll(List.of("Party teleport denied.", "Party teleport accepted. Warmup started.", "Bob teleported to you.")));
        assertEquals(List.of("Teleported to Alice.", "Party teleport is on cooldown for 60s."), sent("Bob").subList(sent("Bob").size() - 2, sent("Bob").size()));
        assertEquals("Guests cannot use party teleport.", last("Carol"));
        assertTrue(eventTypes().contains(StormPartyTeleportEvent.class));
    }

    @Test
    void friendlyFireToggleByLeader() throws IOException {
        start();
        party();
        // "maybe" is neither on nor off, so it yields the usage line and leaves the setting
        // unchanged.
        run("as Bob party friendlyfire on", "as Alice party friendlyfire maybe", "as Alice party friendlyfire on");
        assertEquals("Only the party leader can change friendly fire.", last("Bob"));
        assertEquals(List.of("Usage: /party friendlyfire <on|off>", "Friendly fire is now on."), sent("Alice").subList(sent("Alice").size() - 2, sent("Alice").size()));
        assertTrue(raiders().friendlyFire());
    }

    @Test
    void bankCreateLinkSyncsMembers() throws IOException {
        start();
        party();
        // Bob cannot create the bank, but Alice can; after Carol's demotion, the StormEconomy
        // bank's member list is printed from the console. Linking then fails for an unknown bank
        // name and succeeds for raiders.
        run("as Bob party bank create", "as Alice party bank create", "as Alice party demote Carol", "bank members raiders", "as Alice party bank unlink",
            "as Alice party bank link nosuch", "as Alice party bank link raiders", "as Alice party bank info");
        assertEquals("Only the party leader can create a party bank.", last("Bob"));
        assertTrue(console().getLast().startsWith("Members: [Bob ("));
        assertEquals(List.of("Party bank unlinked.", "StormEconomy bank not found.", "Party bank linked.", "Linked bank: raiders, balance=0.00 coins"),
            sent("Alice").subList(sent("Alice").size() - 4, sent("Alice").size()));
        // The link is stored in the service under the party id, not just reported in chat.
        assertEquals("raiders", service().linkedBankName(raiders().id()).orElseThrow());
    }

    @Test
    void statusShowsStorageAndBridges() throws IOException {
        start();
        // A bare stormparty prints the subcommand list, and ThunderPerms shows as not available
        // because start disabled it.
        run("stormparty", "stormparty storage");
        assertEquals(List.of("StormParty commands: /stormparty status|audit|storage|backup|save|reload|prune|reset.", "StormParty: enabled, storage=YAML:"
            + dir.resolve("plugins/StormParty").toAbsolutePath() + ", ThunderPerms=not available, StormEconomy=available"), console());
    }

    @Test
    void auditForAdmins() throws IOException {
        start();
        party();
        // Bob lacks the admin audit permission, while the console has it.
        run("as Bob stormparty audit", "stormparty audit");
        assertEquals("You do not have permission: stormparty.admin.audit", last("Bob"));
        // The settings line shows the default values, which other tests change through config.yml.
        assertTrue(console().containsAll(List.of("Storage health: healthy", "Parties: 1", "Teleport cooldowns: 0",
            "Settings: max-members=8, sharing-range=32.0, invite-expiry-ms=60000")));
    }

    @Test
    void backupWritesYamlSnapshot() throws IOException {
        start();
        party();
        run("as Bob stormparty backup", "stormparty backup");
        assertEquals("You do not have permission: stormparty.admin.backup", last("Bob"));
        // Takes the first file in the backups folder, which can only be the console's backup,
        // since Bob's attempt was refused.
        Path backup = dir.resolve("plugins/StormParty/backups").toFile().listFiles()[0].toPath();
        assertTrue(backup.getFileName().toString().matches("parties-\\d+\\.yml"));
        assertTrue(Files.readString(backup).contains("Raiders"));
    }

    @Test
    void saveToYamlOrSqlite() throws IOException {
        start();
        party();
        run("stormparty save");
        // With default storage, save writes parties.yml in the plugin folder.
        assertTrue(Files.readString(dir.resolve("plugins/StormParty/parties.yml")).contains("Raiders"));
        // Switching to sqlite takes effect on reload; the new database holds no parties, so the
        // first reset removes 0.
        Files.writeString(dir.resolve("plugins/StormParty/config.yml"), "storage:\n  type: sqlite\n");
        run("stormparty reload", "stormparty save", "stormparty reset confirm", "stormparty reload");
        assertEquals(List.of("StormParty saved.", "StormParty reloaded.", "StormParty saved.", "StormParty reset complete. Removed 0 parties.", "StormParty reloaded."), console());
        assertTrue(dir.resolve("plugins/StormParty/stormparty.db").toFile().isFile());
        // The party created under sqlite is saved, reset from memory, and then read back by reload
        // with its single member.
        run("as Alice party create Raiders", "stormparty save", "stormparty reset confirm", "stormparty reload");
        assertEquals(1, raiders().members().size());
    }

    @Test
    void reloadReadsConfigAndData() throws IOException {
        start();
        party();
        // The friendly-fire change comes after the save, so it exists only in memory.
        run("stormparty save", "as Alice party friendlyfire on");
        Files.writeString(dir.resolve("plugins/StormParty/config.yml"), "parties:\n  max-members: 3\n");
        run("as Bob stormparty reload", "stormparty reload", "stormparty audit");
        assertEquals("You do not have permission: stormparty.admin.reload", last("Bob"));
        // Reload replaced memory with the saved data, dropping the unsaved friendly-fire change,
        // and the audit shows the new max-members.
        assertFalse(raiders().friendlyFire());
        assertEquals("Settings: max-members=3, sharing-range=32.0, invite-expiry-ms=60000", console().getLast());
    }

    @Test
    void pruneDropsExpiredInvitesAndRequests() throws IOException {
        // A one-second request expiry lets sleeping 1100 ms expire Bob's teleport request.
        start("teleport:\n  request-expiry-seconds: 1\n");
        party();
        run("as Bob party tp Alice");
        // This invite and the cooldown entry below go straight into party and service state,
        // bypassing the commands.
        raiders().invites().put(id("Dave"), new PartyInvite(raiders().id(), id("Dave"), "Dave", id("Alice"), "Alice", 1));
        service().data().teleportCooldowns().put(id("Carol"), 1L);
        sleep(1100);
        run("stormparty prune");
        // The console reports two pruned records, and the cooldown entry added by hand is gone
        // afterwards.
        assertEquals("Pruned 2 expired StormParty record(s).", console().getLast());
        assertTrue(service().data().teleportCooldowns().isEmpty());
    }

    @Test
    void resetNeedsConfirmAndBacksUp() throws IOException {
        start();
        party();
        run("stormparty reset", "stormparty reset confirm");
        // Without "confirm", reset only prints usage; with it, the one party is removed and one
        // backup file is written.
        assertEquals(List.of("Usage: /stormparty reset confirm", "StormParty reset complete. Removed 1 party."), console());
        assertTrue(service().parties().isEmpty());
        assertEquals(1, dir.resolve("plugins/StormParty/backups").toFile().list().length);
    }

    @Test
    void xpGainSharedWithMembersInRange() throws IOException {
        start();
        party();
        // Carol stands far outside the 32-block sharing range, so Alice's 200 mining XP gives Bob
        // a 50 XP share and Carol none.
        run("!move Carol 500 65 500", "stormxp Alice mining 200", "as Bob stormskill mining", "as Carol stormskill mining");
        assertTrue(sent("Bob").contains("Mining for Bob: level 0/100, current XP 50/150, lifetime XP 50"));
        assertTrue(sent("Carol").contains("Mining for Carol: level 0/100, current XP 0/150, lifetime XP 0"));
        StormPartyRewardShareEvent share = (StormPartyRewardShareEvent) events.stream().filter(StormPartyRewardShareEvent.class::isInstance).findFirst().orElseThrow();
        assertEquals(List.of("xp", id("Alice"), id("Bob"), 50.0), List.of(share.kind(), share.earnerId(), share.recipientId(), share.xpAmount()));
    }

    @Test
    void moneyRewardSharedWithMembersInRange() throws IOException {
        start();
        party();
        // Same setup, now checking money: Bob receives 0.63 coins, which the event reports as 63
        // minor units, and Carol nothing.
        run("!move Carol 500 65 500", "stormxp Alice mining 200", "as Bob money", "as Carol money");
        assertEquals(List.of("Bob has 0.63 coins.", "Carol has 0.00 coins."), List.of(last("Bob"), last("Carol")));
        assertTrue(events.stream().anyMatch(e -> e instanceof StormPartyRewardShareEvent share && share.kind().equals("money") && share.moneyMinor() == 63));
    }

    @Test
    void rewardShareCountsAsTeamwork() throws IOException {
        start();
        party();
        // Loaded from Bukkit's ServicesManager; Alice and Bob have no pair record before any
        // shared reward.
        TeamworkApi teamwork = Bukkit.getServicesManager().load(TeamworkApi.class);
        assertTrue(teamwork.pairView(id("Alice"), id("Bob")).isEmpty());
        run("stormxp Alice mining 40");
        // A 40 XP gain shared with Bob is enough to record Alice and Bob as a teamwork pair.
        assertTrue(teamwork.pairView(id("Alice"), id("Bob")).isPresent());
    }

    @Test
    void friendlyFireBlocksHitsBetweenMembers() throws IOException {
        start();
        party();
        // With friendly fire off, Alice's 2 damage and Carol's shot of 3 are blocked. Dave is not
        // in the party, so his 2 land, and once friendly fire is on, Alice's 2 land too: 20 - 2 -
        // 2 = 16 from Minecraft's default 20 health.
        run("!join Dave", "!attack Alice Bob 2", "!shoot Carol Bob 3", "!attack Dave Bob 2", "as Alice party friendlyfire on", "!attack Alice Bob 2");
        assertEquals(16.0, Bukkit.getPlayer(id("Bob")).getHealth());
    }

    @Test
    void warmupCancelledByMoveDamageOrQuit() throws IOException {
        // A zero cooldown lets Bob request again right after each cancelled warmup.
        start("teleport:\n  cooldown-seconds: 0\n");
        party();
        // Three warmups are started and each is cancelled, in turn by Bob moving, by fall damage
        // and by Alice quitting; the final 100 ticks show that none of them resumes.
        run("!move Alice 30 65 0", "as Bob party tp Alice", "as Alice party tpaccept", "!move Bob 0.7 65 0.7", "!move Bob 2 65 0",
            "as Bob party tp Alice", "as Alice party tpaccept", "!fall Bob 1", "as Bob party tp Alice", "as Alice party tpaccept", "!quit Alice", "!tick 100");
        // Only the cancellation lines are compared, in order, one per cause.
        assertEquals(List.of("Party teleport cancelled: You moved.", "Party teleport cancelled: You took damage.", "Party teleport cancelled: left the server"),
            sent("Bob").stream().filter(line -> line.startsWith("Party teleport cancelled")).toList());
        // Bob stays where his last move put him, so no cancelled teleport completed.
        assertEquals(2.0, Bukkit.getPlayer(id("Bob")).getLocation().getX());
    }

    @Test
    void secondAcceptedWarmupRunsItsFullTime() throws IOException {
        start();
        party();
        // Bob asks both Alice and Carol; Alice accepts, and 50 ticks later Carol accepts while
        // Alice's warmup is still running.
        run("!move Alice 30 65 0", "!move Carol -30 65 0", "as Bob party tp Alice", "as Bob party tp Carol", "as Alice party tpaccept", "!tick 50",
            "as Carol party tpaccept", "!tick 50");
        // 100 ticks have passed since Alice's acceptance but only 50 since Carol's, and Carol's
        // teleport has not happened yet, so her warmup counts from her own acceptance.
        assertFalse(sent("Bob").contains("Teleported to Carol."));
        run("!tick 50");
        // 100 ticks after Carol's acceptance, Bob stands at her x coordinate.
        assertEquals(-30.0, Bukkit.getPlayer(id("Bob")).getLocation().getX());
    }

    @Test
    void unreadableYamlIsReported() throws IOException {
        Files.createDirectories(dir.resolve("plugins/StormParty"));
        // The unclosed YAML list makes parties.yml unreadable before the plugin first loads it.
        Files.writeString(dir.resolve("plugins/StormParty/parties.yml"), "parties: [\n");
        start();
        run("stormparty audit");
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Storage health: YAML load failed:")));
        // Stopping runs the save on disable, yet the unreadable file must come through unchanged,
        // so the failed load does not lead to it being overwritten.
        stop();
        assertEquals("parties: [\n", Files.readString(dir.resolve("plugins/StormParty/parties.yml")));
    }

    @Test
    void autosaveTimerAndSaveOnDisable() throws IOException {
        // With a 20-tick autosave interval, the file must be absent after 19 ticks and present
        // after 20.
        start("storage:\n  autosave-interval-ticks: 20\n");
        party();
        Path file = dir.resolve("plugins/StormParty/parties.yml");
        run("!tick 19");
        assertFalse(Files.exists(file));
        run("!tick 1");
        assertTrue(Files.readString(file).contains("Raiders"));
        // This change lands after the autosave, so only the save on disable can put it into the
        // file.
        run("as Alice party friendlyfire on");
        stop();
        assertTrue(Files.readString(file).contains("friendly-fire: true"));
    }

    @Test
    void apiAnswersPartyQueries() throws IOException {
        start();
        party();
        // Carol stands 100 blocks from Alice and Bob is demoted to Guest, giving the API one
        // distant member and one member who may not share.
        run("!move Carol 100 65 0", "as Alice party demote Bob");
        StormPartyApi api = Bukkit.getServicesManager().load(StormPartyApi.class);
        // At Highest priority, ServicesManager.load returns this provider ahead of any
        // lower-priority provider of the same API.
        assertEquals(ServicePriority.Highest, Bukkit.getServicesManager().getRegistration(StormPartyApi.class).getPriority());
        assertEquals(raiders(), api.partyOf(id("Carol")).orElseThrow());
        assertEquals(raiders(), api.party(raiders().id()).orElseThrow());
        assertTrue(api.sameParty(id("Alice"), id("Carol")));
        assertFalse(api.canShareRewards(id("Bob")));
        // At radius 16 nobody qualifies. At 200, Carol is within reach, but Bob, a Guest, is still
        // left out.
        assertEquals(List.of(), api.eligibleNearbyShareTargets(id("Alice"), 16));
        assertEquals(List.of(id("Carol")), api.eligibleNearbyShareTargets(id("Alice"), 200));
        assertTrue(api.linkedBankName(raiders().id()).isEmpty());
    }

    @Test
    void permissionBridgeAsksThunderPermsElseBukkit() throws IOException {
        // ThunderPerms stays enabled here, so it answers permission checks instead of Bukkit.
        start(null, true);
        // Bob's first create fails for lack of stormparty.use; once ThunderPerms grants use and
        // create, the same command succeeds.
        run("!join Bob", "as Bob party create Raiders", "tperms user Bob perm set stormparty.use true", "tperms user Bob perm set stormparty.create true",
            "as Bob party create Raiders");
        assertEquals(List.of("You do not have permission: stormparty.use", "Party created."), sent("Bob"));
        StormPartyPermissionBridge bridge = Bukkit.getServicesManager().load(StormPartyPermissionBridge.class);
        // Under ThunderPerms, stormparty.chat was never granted, so it is denied.
        assertFalse(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormparty.chat"));
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ThunderPerms"));
        // After the reload the bridge falls back to Bukkit, which grants the chat node to a player
        // but gives the admin spy node only to the console.
        run("stormparty reload");
        assertTrue(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormparty.chat"));
        assertFalse(bridge.hasPermission(Bukkit.getPlayer(id("Bob")), "stormparty.admin.spy"));
        assertTrue(bridge.hasPermission(Bukkit.getConsoleSender(), "stormparty.admin.spy"));
    }

    @Test
    void blockLedgerRowsGainThePartyContext() throws IOException {
        start();
        // The first block is broken before Alice has a party and the second after, so only the
        // second ledger row carries party_context.
        run("!join Alice", "!break Alice 3 64 3", "as Alice party create Raiders", "!break Alice 4 64 4", "blockledger lookup u:Alice a:block_break");
        assertTrue(console().stream().anyMatch(line -> line.contains("block_break Alice grass_block @ world 4,64,4 (party_context=")));
        assertTrue(console().stream().anyMatch(line -> line.contains("block_break Alice grass_block @ world 3,64,3") && !line.contains("party_context")));
    }

    @Test
    void eventsFiredOnlyWhenEnabled() throws IOException {
        start();
        party();
        // Promote, kick and disband each add one event after the create and two joins, in that
        // order.
        run("as Alice party promote Bob", "as Alice party kick Carol", "as Alice party disband");
        assertEquals(List.of(StormPartyCreateEvent.class, StormPartyMemberJoinEvent.class, StormPartyMemberJoinEvent.class, StormPartyRoleChangeEvent.class,
            StormPartyMemberLeaveEvent.class, StormPartyDisbandEvent.class), eventTypes());
        // Index 4 is the leave event from the kick, whose reason is "kick" rather than "leave".
        StormPartyMemberLeaveEvent leave = (StormPartyMemberLeaveEvent) events.get(4);
        assertEquals(List.of(id("Carol"), "kick"), List.of(leave.memberId(), leave.reason()));
        // Stopping and clearing by hand keeps the first run's events out of the second run.
        stop();
        events.clear();
        // With emit-bukkit-events false, creating a party fires nothing, even though the listener
        // is registered again.
        start("integrations:\n  emit-bukkit-events: false\n");
        run("as Alice party create Other");
        assertTrue(events.isEmpty());
    }

    /**
     * Restores the interrupt flag instead of swallowing the interruption.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
