/*
 * End-to-end tests of ThunderBans: each test starts a local panel server and a test server built
 * from the bundled config, drives commands through the console, then checks console lines, the
 * plugin's ban service and what the panel received. start() must run first in any test that
 * touches server, panel or plugin, because it creates them. stop() shuts both down after every
 * test and clears the online-mode system property that one test sets. Web calls answer
 * asynchronously, so tests that depend on the panel tick the server in await() until their
 * condition holds.
 */
package dev.thunder.minecraftplugins.thunderbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormanticheat.CaseRecord;
import dev.thunder.minecraftplugins.stormanticheat.StormAntiCheatPlugin;
import dev.thunder.minecraftplugins.thunderbanspanel.ThunderBansPanel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThunderBansTest {
    /**
     * Ids from StandInServer.offlineId for these names, used as actor ids in queued panel actions,
     * as the expected target of a ban and in the API calls.
     */
    private static final UUID ALICE = StandInServer.offlineId("Alice");
    private static final UUID BOB = StandInServer.offlineId("Bob");

    @TempDir
    Path dir;
    private StandInServer server;
    private ThunderBansPanel panel;
    private ThunderBansPlugin plugin;

    /** The bundled config pointed at the panel stand-in, on network "net", with the given extra replacement. */
    private void start(String... replacement) throws Exception {
        // The config URL is built from panel.port() read after the panel starts, so it follows
        // whatever port the panel is on.
        panel = ThunderBansPanel.start(0);
        // Plain text replacements on the bundled file: if the file stops containing one of these
        // exact strings, replace() changes nothing and the test runs on the default value. The
        // last one makes polling come every 20 ticks instead of 200.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("https://bans.example", "http://127.0.0.1:" + panel.port())
                .replace("network-id: \"\"", "network-id: net")
                .replace("poll-interval-ticks: 200", "poll-interval-ticks: 20");
        // Only a pair is applied, as find then replace; any other count of arguments is ignored.
        if (replacement.length == 2) {
            config = config.replace(replacement[0], replacement[1]);
        }
        // Written under the temp dir before startForTest(dir), so the file is in place when the
        // server starts there.
        Path file = dir.resolve("plugins/ThunderBans/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = StandInServer.startForTest(dir);
        plugin = (ThunderBansPlugin) Bukkit.getPluginManager().getPlugin("ThunderBans");
        // Every test starts with one joined, opped player; the snapshot test relies on this player
        // being online staff.
        run("!join Alice", "op Alice");
    }

    @AfterEach
    void stop() {
        // Null checks cover tests that fail inside start() or never call it, such as the malformed
        // URL test.
        if (server != null) {
            server.stop();
        }
        if (panel != null) {
            panel.stop();
        }
        // Only globalBanNeedsOnlineMode sets this property; clearing it keeps it from reaching
        // later tests in the same JVM.
        System.clearProperty("standin.online-mode");
    }

    private void run(String... lines) {
        Arrays.stream(lines).forEach(server::dispatchLine);
    }

    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * The newest console line, which is the reply to the latest command when that command answers
     * at once.
     */
    private String last() {
        return console().getLast();
    }

    private String serverId() {
        return plugin.settings().web().serverId();
    }

    /** Ticks until the web calls have answered. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of one tick and a 20 ms sleep, so at least about 4 seconds, after which
        // the final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            run("!tick");
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private BanRecord ban(String line) {
        run(line);
        // Pulls the id out of the last console line: a reply containing "Ban ID: ban-abc_1" yields
        // "ban-abc_1". With no match replaceAll keeps the whole line, banById finds nothing and
        // orElseThrow fails the test.
        String id = last().replaceAll(".*Ban ID: (ban-[A-Za-z0-9_-]+).*", "$1");
        return plugin.service().banById(id).orElseThrow();
    }

    @Test
    void helpListsTheCommandsToStaffOnly() throws Exception {
        start();
        run("!join Bob", "tbans", "as Bob tbans");
        assertTrue(console().contains("ThunderBans moderation commands"));
        assertTrue(console().contains("Local ban - /tbans ban local <player> <duration|perm> [rating] <reason>"));
        // Bob has no staff rights, so his help request must not get the staff listing.
        assertFalse(server.sentTo("Bob").contains("ThunderBans moderation commands"));
    }

    @Test
    void statusShowsModeBansWebAndIntegrations() throws Exception {
        start();
        run("tbans status");
        assertTrue(console().contains("Mode: single activeBans=0"));
        assertTrue(console().contains("Integrations: ThunderPerms=true BlockLedger=true StormAntiCheat=true"));
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Web: enabled=true sync=true health=")));
    }

    @Test
    void webRegistersTheTokenHashAndSecretHashOnly() throws Exception {
        start();
        run("tbans web");
        // The token is everything after '#' in the link, the part starting with tbw_.
        String token = last().substring(last().indexOf("#") + 1);
        assertTrue(last().startsWith("Open ThunderBans web panel: http://127.0.0.1:" + panel.port() + "/login#tbw_"));
        await(() -> panel.webLink(serverId()).isPresent());
        JsonObject link = panel.webLink(serverId()).orElseThrow();
        // The panel must hold only SHA-256 hashes of the token and secret; the raw secret must
        // appear nowhere in the stored link JSON.
        assertEquals(ThunderBansWebSync.sha256(token), link.get("tokenHash").getAsString());
        assertEquals(ThunderBansWebSync.sha256(plugin.settings().web().serverSecret()), link.get("serverSecretHash").getAsString());
        assertFalse(link.toString().contains(plugin.settings().web().serverSecret()));
        assertEquals("Console", link.get("playerName").getAsString());
    }

    /** The snapshot holds the bans and the online staff, whose primary group is their heaviest ThunderPerms group. */
    @Test
    void syncPushesASnapshotWithTheBans() throws Exception {
        start();
        // Creates group mod and puts the joined player in it, so the first online staff entry in
        // the snapshot must report mod as its primary group.
        run("tperms group mod create 50", "tperms user Alice group add mod");
        ban("tbans ban Carol perm Spam");
        run("tbans sync");
        assertEquals("ThunderBans web sync queued.", last());
        // Waits on the ban count rather than on mere presence, since only a snapshot taken after
        // the ban holds one entry.
        await(() -> panel.snapshot(serverId()).map(s -> s.getAsJsonArray("bans").size() == 1).orElse(false));
        JsonObject snapshot = panel.snapshot(serverId()).orElseThrow();
        assertEquals("net", snapshot.get("networkId").getAsString());
        assertEquals("mod", snapshot.getAsJsonArray("onlineStaff").get(0).getAsJsonObject().get("primaryGroup").getAsString());
    }

    @Test
    void banAttachesEvidenceKicksAndReplacesTheOlderBan() throws Exception {
        start();
        run("!join Bob");
        // The anticheat case must exist before the ban so it is attached as evidence; the expected
        // list puts it ahead of the BlockLedger entry.
        CaseRecord flagged = ((StormAntiCheatPlugin) Bukkit.getPluginManager().getPlugin("StormAntiCheat")).addCase(BOB, "Bob", 88);
        BanRecord first = ban("tbans ban Bob 1d major Flying");
        assertEquals(List.of("anticheat", "blockledger"), first.evidence().stream().map(EvidenceRecord::type).toList());
        assertEquals(flagged.id().toString(), first.evidence().getFirst().value());
        // (?s) lets .* cross line breaks in the kick message, which must carry the ban id and a
        // player login link; Bob must then be offline.
        assertTrue(server.sentTo("Bob").getLast().matches("(?s)kicked: .*Ban ID: " + first.id() + ".*/player-login#tbp_.*"));
        assertFalse(Bukkit.getPlayerExact("Bob") != null);
        // With no rating word, "Still flying" is all reason and the rating is standard; this
        // second ban must deactivate the first.
        BanRecord second = ban("tbans ban Bob 2d Still flying");
        assertFalse(plugin.service().banById(first.id()).orElseThrow().active());
        assertEquals("standard", second.rating());
    }

    @Test
    void globalBanAndUnbanFanOutToTheNetwork() throws Exception {
        start();
        // Registers a second server on network net straight through the ingest endpoint, so the
        // panel has a peer to pass global actions to.
        HttpRequest snapshot = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + panel.port() + "/api/ingest"))
                .header("X-ThunderBans-Server", "server-two").header("Authorization", "Bearer two")
                .POST(HttpRequest.BodyPublishers.ofString("{\"kind\":\"snapshot\",\"networkId\":\"net\"}")).build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            assertEquals(200, client.send(snapshot, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
        run("tbans sync");
        // This server's own snapshot must reach the panel before the global commands run.
        await(() -> panel.snapshot(serverId()).isPresent());
        run("tbans gban Dave 1d Hacks");
        assertTrue(last().endsWith("Sync queued."));
        run("tbans unban global Zed");
        assertEquals("No local global ban matched, but global revoke was queued.", last());
        // Exactly two actions, the ban create and the revoke, must be queued for the peer; their
        // order is not checked.
        await(() -> panel.queued("server-two").size() == 2);
        assertTrue(panel.queued("server-two").stream().anyMatch(line -> line.matches("id=.*&action=BAN_CREATE&.*target_name=Dave.*")));
        assertTrue(panel.queued("server-two").stream().anyMatch(line -> line.matches("id=.*&action=BAN_REVOKE&.*target=Zed.*")));
    }

    @Test
    void globalBanNeedsOnlineMode() throws Exception {
        // Set before start() so it is in effect when the test server starts; stop() clears it.
        System.setProperty("standin.online-mode", "false");
        start();
        run("tbans ban global Dave 1d Hacks");
        assertEquals("Global bans require online-mode=true so player identity is verified.", last());
        assertTrue(plugin.service().bans().isEmpty());
    }

    @Test
    void aBanOfNoLengthIsRefused() throws Exception {
        start();
        // A zero-length duration is refused and no ban is stored.
        run("tbans ban Dave 0d Spam");
        assertEquals("Invalid duration.", last());
        assertTrue(plugin.service().bans().isEmpty());
    }

    @Test
    void unbanDeactivatesTheFirstMatchingBan() throws Exception {
        start();
        BanRecord record = ban("tbans ban Carol perm Spam");
        // The pardon alias with a lowercase name still matches; the unban after it finds nothing
        // active, so only that one ban existed.
        run("tbans pardon carol");
        assertEquals("Revoked local ban " + record.id() + ".", last());
        run("tbans unban Carol");
        assertEquals("No active ban matched.", last());
    }

    @Test
    void checkListsInactiveBansToo() throws Exception {
        start();
        BanRecord record = ban("tbans ban Carol perm minor Spam");
        run("tbans unban Carol", "tbans check Carol");
        // evidence=1 is the single entry attached by the ban itself, and a perm ban reports
        // expires=never.
        assertEquals(record.id() + " Carol active=false expires=never scope=local rating=minor evidence=1", last());
    }

    @Test
    void contestSubmitOpensTicketsUpToTheLimit() throws Exception {
        // Lowers the open-ticket limit from 3 to 1 through start()'s replacement pair, so the
        // second submission for the same player is refused.
        start("max-open-per-player: 3", "max-open-per-player: 1");
        BanRecord record = ban("tbans ban Carol perm Spam");
        run("tbans contest submit " + record.id() + " Carol It was my brother");
        assertTrue(last().startsWith("Contest ticket submitted: ticket-"));
        run("tbans contest submit " + record.id() + " Carol Again");
        assertEquals("Too many open tickets for that player.", last());
        // A different player name escapes the per-player limit, so this refusal comes from the
        // name check alone.
        run("tbans contest submit " + record.id() + " x Bad name");
        assertEquals("Invalid username.", last());
    }

    @Test
    void acceptingAContestRevokesItsBan() throws Exception {
        start();
        BanRecord record = ban("tbans ban Carol perm Spam");
        run("tbans contest submit " + record.id() + " Carol Sorry");
        // The ticket id is the last word of the submit reply.
        String ticket = last().substring(last().lastIndexOf(' ') + 1);
        run("tbans contest list");
        assertEquals(ticket + " Carol type=contest ban=" + record.id(), last());
        run("tbans contest decide " + ticket + " accept Fair");
        assertEquals("Ticket accepted.", last());
        assertFalse(plugin.service().banById(record.id()).orElseThrow().active());
        run("tbans contest");
        assertEquals("No open tickets.", last());
    }

    @Test
    void evidenceIsCheckedBeforeItIsAttached() throws Exception {
        start();
        BanRecord record = ban("tbans ban Carol perm Spam");
        // The ban's first evidence entry is its BlockLedger case, reused below as an id that
        // exists.
        String ledgerCase = record.evidence().getFirst().value();
        // The case has a random player id but the name Carol; attaching it is still accepted
        // below.
        CaseRecord flagged = ((StormAntiCheatPlugin) Bukkit.getPluginManager().getPlugin("StormAntiCheat"))
                .addCase(UUID.randomUUID(), "Carol", 40);
        run("tbans evidence " + record.id() + " blockledger case-missing");
        assertEquals("BlockLedger case was not found.", last());
        run("tbans evidence " + record.id() + " anticheat " + UUID.randomUUID());
        assertEquals("StormAntiCheat case was not found.", last());
        run("tbans evidence " + record.id() + " blockledger " + ledgerCase + " Again",
                "tbans evidence " + record.id() + " anticheat " + flagged.id(),
                "tbans evidence " + record.id() + " video https://clips.example/1 The clip");
        // Failed attempts add nothing; the three accepted ones are appended after the original
        // entry, and the same BlockLedger case may be attached twice.
        assertEquals(List.of("blockledger", "blockledger", "anticheat", "video"),
                plugin.service().banById(record.id()).orElseThrow().evidence().stream().map(EvidenceRecord::type).toList());
    }

    @Test
    void reloadKeepsTheIdAndReplacesAMissingSecret() throws Exception {
        start();
        String id = serverId();
        String secret = plugin.settings().web().serverSecret();
        Path file = dir.resolve("plugins/ThunderBans/config.yml");
        // Blanks the secret and sets a display name in the file on disk; reload must keep the
        // server id, generate a new secret of at least 32 characters and use the new name.
        Files.writeString(file, Files.readString(file).replace(secret, "").replace("display-name: ''", "display-name: Storm One"));
        run("tbans reload");
        assertEquals(id, serverId());
        assertTrue(plugin.settings().web().serverSecret().length() >= 32);
        assertFalse(plugin.settings().web().serverSecret().equals(secret));
        assertEquals("Storm One", plugin.effectiveServerName());
    }

    @Test
    void aMalformedBaseUrlFallsBackToTheDefault() {
        YamlConfiguration config = new YamlConfiguration();
        // The space makes the URL malformed, so the setting falls back to the default base URL; no
        // server is needed for this check.
        config.set("web.base-url", "http://bans example");
        assertEquals("https://bans.example", ThunderBansSettings.fromConfig(config, Logger.getLogger("test")).web().baseUrl());
    }

    @Test
    void prejoinRefusesBannedPlayersByIdOrOfflineName() throws Exception {
        start();
        run("!join Bob");
        // Bob is online when banned, so the ban records his id; Carol has never joined, so her ban
        // must match by name when she tries to join.
        BanRecord byId = ban("tbans ban Bob 1d Griefing");
        BanRecord byName = ban("tbans ban Carol perm severe Spam");
        // Bob was kicked by his ban, so this join is a fresh attempt; Dave has no ban and must get
        // in.
        run("!join Bob", "!join Carol", "!join Dave");
        List<String> output = server.output();
        assertEquals(BOB, byId.targetUuid());
        assertEquals(new UUID(0L, 0L), byName.targetUuid());
        assertTrue(output.stream().anyMatch(line -> line.startsWith("Bob was refused: ") && line.contains(byId.id())));
        assertTrue(output.stream().anyMatch(line -> line.startsWith("Carol was refused: ") && line.contains("Rating: severe")
                && line.contains("/player-login#tbp_")));
        assertTrue(Bukkit.getPlayerExact("Dave") != null);
    }

    @Test
    void snapshotTimerPushesAfterFortyTicks() throws Exception {
        start();
        // 39 ticks is one short of the snapshot timer, and the 200 ms sleep gives any early push
        // time to arrive before asserting none did.
        run("!tick 39");
        Thread.sleep(200);
        assertTrue(panel.snapshot(serverId()).isEmpty());
        await(() -> panel.snapshot(serverId()).isPresent());
        run("tbans status");
        // health=ok and a nonzero lastSnapshot show that the push was recorded.
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Web: enabled=true sync=true health=ok lastSnapshot=")
                && !line.contains("lastSnapshot=0 ")));
    }

    @Test
    void polledActionsRunAndAreAcked() throws Exception {
        start();
        // Three actions: a ban by the opped player, a revoke by Bob who lacks the unban
        // permission, and an action type the plugin does not know. Each must be acked with its own
        // outcome.
        panel.queue(serverId(), "id=a1&actor_uuid=" + ALICE + "&actor_name=Alice&action=BAN_CREATE&target_name=Carol&reason=Web+ban&rating=minor");
        panel.queue(serverId(), "id=a2&actor_uuid=" + BOB + "&actor_name=Bob&action=BAN_REVOKE&target_name=Carol");
        panel.queue(serverId(), "id=a3&actor_uuid=" + ALICE + "&actor_name=Alice&action=PERMS_GROUP_SET");
        await(() -> panel.acks().size() == 3);
        // Acks may arrive in any order, so each is rendered as "id success" plus the message on
        // failure, then sorted before comparing.
        assertEquals(List.of("a1 true", "a2 false Actor lacks thunderbans.unban.", "a3 false Unknown ThunderBans action."),
                panel.acks().stream().map(ack -> ack.get("id") + " " + ack.get("success") + ("true".equals(ack.get("success")) ? "" : " " + ack.get("message")))
                        .sorted().toList());
        assertEquals("Web ban", plugin.service().activeBan(null, "Carol").orElseThrow().reason());
        // Acked actions must no longer be queued for this server.
        assertTrue(panel.queued(serverId()).isEmpty());
    }

    @Test
    void apiBansLocallyAndRevokes() throws Exception {
        start();
        ThunderBansApi api = Bukkit.getServicesManager().load(ThunderBansApi.class);
        // Through the API a duration of 0L is accepted, unlike the 0d command; the record must
        // come back with scope local, source api and rating standard.
        BanRecord record = api.ban(BOB, "Bob", ALICE, "Alice", "Botting", 0L);
        assertEquals(List.of("local", "api", "standard"), List.of(record.scope(), record.source(), record.rating()));
        assertEquals(record, api.activeBan(BOB, "Bob").orElseThrow());
        assertEquals(record.id(), api.revoke(record.id()).orElseThrow().id());
        assertTrue(api.activeBan(BOB, "Bob").isEmpty());
    }
}
