/*
 * Runs the plugin end to end through StandInServer. Each test writes a config and starts a server
 * in a temporary directory. It joins Alice, made operator, and Bob, then dispatches console lines
 * such as "as Bob home" or "!tick 60". It then checks the printed output, player state, fired
 * events or the CommandFoundryApi service. Output checks see only lines printed during the same
 * run call. stop shuts the server after every test, so no state carries from one test to the next.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryHomeEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryKitClaimEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryPunishmentEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryTeleportEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryVanishEvent;
import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryWarpEvent;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandFoundryTest {
    /**
     * This is the offline-mode UUID for the name Bob, so API lookups by id reach the data of the
     * joined Bob.
     */
    private static final UUID BOB = StandInServer.offlineId("Bob");

    /**
     * JUnit gives each test a fresh directory; the plugin's config.yml and its backups folder live
     * beneath it.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private CommandFoundryPlugin plugin;

    /** Alice is an operator, Bob a plain player; teleports have no cooldown; extra config lines come first. */
    private void start(String config) throws Exception {
        Path file = dir.resolve("plugins/CommandFoundry/config.yml");
        Files.createDirectories(file.getParent());
        // The file is written before the server starts, so the plugin reads these values when it
        // enables.
        Files.writeString(file, config + "\nteleports:\n  cooldown-seconds: 0\n");
        server = StandInServer.startForTest(dir);
        plugin = (CommandFoundryPlugin) server.getPluginManager().getPlugin("CommandFoundry");
        // Alice is made operator; later tests rely on that, for example to bypass the home limit
        // or to receive helpop.
        run("!join Alice", "op Alice", "!join Bob");
    }

    private void start() throws Exception {
        start("");
    }

    @AfterEach
    void stop() {
        // The server is null when start failed, or in redactor, which never starts one.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines and returns what they printed, without Alice's command spy lines. */
    private String run(String... lines) {
        // The size is noted before dispatching, so only lines printed by these commands are
        // returned; if 12 lines already exist, the sublist starts at index 12.
        int from = server.output().size();
        for (String line : lines) {
            server.dispatchLine(line);
        }
        return String.join("\n", server.output().subList(from, server.output().size()).stream().filter(line -> !line.contains("[CommandSpy]")).toList());
    }

    private static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private static String at(String name) {
        // Block coordinates joined by spaces; a player at x 20.5 reports 20.
        return player(name).getLocation().getBlockX() + " " + player(name).getLocation().getBlockY() + " " + player(name).getLocation().getBlockZ();
    }

    private static int count(String name, Material material) {
        int count = 0;
        for (ItemStack item : player(name).getInventory().getContents()) {
            // Amounts are summed over every matching stack, so 64 cobblestone split across two
            // slots still counts as 64.
            count += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return count;
    }

    /** A stand-in player's state that the API has no getter for. */
    private static Object field(Player player, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the runtime class itself, not in its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field field = player.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    private CommandFoundryApi api() {
        // The API is fetched from the services manager on each call, so it always reflects the
        // plugin now running.
        return Bukkit.getServicesManager().load(CommandFoundryApi.class);
    }

    /** Records the events of the given kinds as "SimpleName text". */
    private List<String> listen() {
        // This is the live list the listener appends to, so checks made after later run calls see
        // those calls' events in firing order.
        List<String> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(CommandFoundryTeleportEvent event) {
                events.add("teleport " + event.action() + " " + event.reason());
            }

            @EventHandler
            public void on(CommandFoundryHomeEvent event) {
                events.add("home " + event.action() + " " + event.home().name());
            }

            @EventHandler
            public void on(CommandFoundryWarpEvent event) {
                events.add("warp " + event.action() + " " + event.warp().name());
            }

            @EventHandler
            public void on(CommandFoundryKitClaimEvent event) {
                events.add("kit " + event.kit().name());
            }

            @EventHandler
            public void on(CommandFoundryVanishEvent event) {
                events.add("vanish " + event.vanished());
            }

            @EventHandler
            public void on(CommandFoundryPunishmentEvent event) {
                events.add("punish " + event.action() + " " + event.punishment().type());
            }
        }, plugin);
        return events;
    }

    @Test
    void spawnWithWarmupAndCost() throws Exception {
        // Spawn costs 100 minor units. The first spawn fails for lack of funds, and eco give Bob 1
        // pays for the second. The final balance of 0 shows that this gift covered exactly the
        // 100-unit cost.
        start("economy:\n  command-costs-minor:\n    spawn: 100\n");
        String out = run("!move Alice 10 65 10", "as Alice setspawn", "as Bob spawn", "eco give Bob 1", "as Bob spawn", "!tick 59");
        assertTrue(out.contains("[Bob] [CommandFoundry] Command cost failed: Insufficient funds."));
        assertTrue(out.contains("[Bob] [CommandFoundry] Teleporting in 3 seconds. Do not move."));
        // The 3-second warmup is 60 ticks: after 59 ticks Bob is still at 0 65 0, and the next
        // tick moves him to 10 65 10.
        assertEquals("0 65 0", at("Bob"));
        run("!tick 1");
        assertEquals("10 65 10", at("Bob"));
        assertEquals(0, Bukkit.getServicesManager().load(StormEconomyApi.class).balance(BOB));
    }

    @Test
    void setAndDeleteSpawn() throws Exception {
        start();
        // Bob lacks commandfoundry.spawn.set. Alice sets a per-world spawn, finds no global one to
        // delete, then deletes the world one, after which the API reports it empty.
        String out = run("as Bob setspawn", "as Alice setspawn world", "as Alice cf delspawn global", "as Alice cf delspawn world");
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission: commandfoundry.spawn.set"));
        assertTrue(out.contains("[Alice] [CommandFoundry] Spawn set for world.\n[Alice] [CommandFoundry] Spawn not found for global.\n[Alice] [CommandFoundry] Spawn deleted for world."), out);
        assertTrue(api().spawnScope("world").isEmpty());
    }

    @Test
    void home() throws Exception {
        start();
        List<String> events = listen();
        // The 60 ticks cover the 3-second warmup, and the COMPLETE event carries home as its
        // reason.
        run("!move Bob 5 65 5", "as Bob sethome", "!move Bob 30 65 30", "as Bob home", "!tick 60");
        assertEquals("5 65 5", at("Bob"));
        assertTrue(events.contains("teleport COMPLETE home"), events.toString());
    }

    @Test
    void manageHomes() throws Exception {
        start("homes:\n  max-homes: 2\n");
        List<String> events = listen();
        // With max-homes 2, Bob's third home c is refused, while Alice as operator sets all three.
        String out = run("as Bob sethome a", "as Bob sethome b", "as Bob sethome c", "as Bob renamehome b camp", "as Bob delhome a", "as Bob homes",
                "as Alice sethome a", "as Alice sethome b", "as Alice sethome c");
        assertTrue(out.contains("[Bob] [CommandFoundry] Home 'b' set.\n[Bob] [CommandFoundry] You have reached the home limit."), out);
        assertTrue(out.contains("[Bob] [CommandFoundry] Homes: camp"));
        assertTrue(out.contains("[Alice] [CommandFoundry] Home 'c' set."));
        // The exact list shows that the refused set and the rename fire no home event, while each
        // of Alice's three homes fires SET.
        assertEquals(List.of("home SET a", "home SET b", "home DELETE a", "home SET a", "home SET b", "home SET c"), events);
    }

    @Test
    void renamingOntoAnotherHomeKeepsBoth() throws Exception {
        start();
        // Renaming a onto the existing name b is refused, and both homes remain.
        String out = run("as Bob sethome a", "!move Bob 5 65 5", "as Bob sethome b", "as Bob renamehome a b");
        assertTrue(out.contains("[Bob] [CommandFoundry] A home with that name already exists."), out);
        assertEquals(2, api().homes(BOB).size());
    }

    @Test
    void warp() throws Exception {
        start();
        List<String> events = listen();
        // vip needs commandfoundry.vipwarp, which Bob lacks. market has no permission, so his warp
        // there completes after the 60-tick warmup.
        String out = run("!move Alice 20 65 20", "as Alice setwarp market", "as Alice setwarp vip commandfoundry.vipwarp", "as Bob warp vip", "as Bob warp market", "!tick 60");
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission for that warp."));
        assertEquals("20 65 20", at("Bob"));
        assertTrue(events.contains("warp USE market"));
    }

    @Test
    void manageWarps() throws Exception {
        start();
        String out = run("as Alice setwarp market", "as Alice setwarp vip commandfoundry.vipwarp", "as Bob warps", "as Bob warpinfo market", "as Bob setwarp x",
                "as Alice delwarp vip", "as Alice warps");
        assertTrue(out.contains("[Bob] [CommandFoundry] Warps: market\n[Bob] [CommandFoundry] Warp market: world 0.5, 65.0, 0.5"), out);
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission: commandfoundry.warp.set\n[Alice] [CommandFoundry] Warp deleted.\n[Alice] [CommandFoundry] Warps: market"));
    }

    @Test
    void teleportRequest() throws Exception {
        start();
        // While Bob has requests off, Alice, an operator, still gets hers through but Carol is
        // refused. Bob then turns requests on and enables auto-accept, so Carol's tpahere moves
        // him to her at 9 65 9.
        String out = run("as Bob tptoggle", "as Alice tpa Bob", "!join Carol", "as Carol tpa Bob", "as Bob tptoggle", "as Bob tpauto", "!move Carol 9 65 9",
                "as Carol tpahere Bob", "!tick 60");
        assertTrue(out.contains("[Alice] [CommandFoundry] Teleport request sent to Bob."), out);
        assertTrue(out.contains("[Carol] [CommandFoundry] That player is not accepting teleport requests."));
        assertTrue(out.contains("[Bob] [CommandFoundry] Auto-accepted teleport request from Carol."));
        assertEquals("9 65 9", at("Bob"));
    }

    @Test
    void answerRequests() throws Exception {
        start();
        // The first request is denied. The second is cancelled by Bob, so Alice's accept finds
        // nothing. The third is accepted, and Bob ends at Alice's 7 65 7.
        String out = run("!move Alice 7 65 7", "as Bob tpa Alice", "as Alice tpdeny", "as Bob tpa Alice", "as Bob tpacancel", "as Alice tpaccept", "as Bob tpa Alice",
                "as Alice tpaccept", "!tick 60");
        assertTrue(out.contains("[Alice] [CommandFoundry] Teleport request denied."));
        assertTrue(out.contains("[Bob] [CommandFoundry] Teleport request cancelled.\n[Alice] [CommandFoundry] No pending teleport request."));
        assertEquals("7 65 7", at("Bob"));
    }

    @Test
    void cancellingAReplacedRequestKeepsTheNewerOne() throws Exception {
        start();
        // Carol's request replaces Alice's as Bob's pending one. Alice cancelling hers must leave
        // Carol's in place, so Bob's accept brings Carol to 7 65 7.
        run("!move Bob 7 65 7", "!join Carol", "as Alice tpa Bob", "as Carol tpa Bob", "as Alice tpacancel", "as Bob tpaccept", "!tick 60");
        assertEquals("7 65 7", at("Carol"));
    }

    @Test
    void costsAreTakenOnlyWhenTheKitOrRequestGoesAhead() throws Exception {
        start("economy:\n  command-costs-minor:\n    kit: 100\n    tpa: 100\n");
        // Only the first kit claim goes ahead. The repeat is on cooldown, kit without a name and
        // the unknown kit fail, and both tpa calls lack a valid target. So of Bob's 3 (300 minor
        // units) only 100 is taken, leaving 200.
        run("!give Alice diamond 3", "as Alice cf createkit starter 60", "eco give Bob 3", "as Bob kit starter", "as Bob kit starter", "as Bob kit", "as Bob kit nothing",
                "as Bob tpa", "as Bob tpa Nobody");
        // Slot 0 holding exactly 3 diamonds confirms that a single claim went through.
        assertEquals(3, player("Bob").getInventory().getItem(0).getAmount());
        assertEquals(200, Bukkit.getServicesManager().load(StormEconomyApi.class).balance(BOB));
    }

    @Test
    void requestSettings() throws Exception {
        // With teleport-extras off, both commands are refused and Bob's request setting stays
        // enabled.
        start("modules:\n  teleport-extras: false\n");
        String out = run("as Bob tptoggle", "as Bob tpauto");
        assertTrue(out.contains("[Bob] [CommandFoundry] The teleport extras module is disabled."), out);
        assertTrue(plugin.service().teleportRequestsEnabled(player("Bob")));
    }

    @Test
    void teleportAskAll() throws Exception {
        start();
        // Bob is the only other player online, hence exactly one request.
        String out = run("!move Alice 4 65 4", "as Alice tpaall", "as Bob tpaccept", "!tick 60");
        assertTrue(out.contains("[Alice] [CommandFoundry] Sent 1 teleport request(s)."));
        assertEquals("4 65 4", at("Bob"));
    }

    @Test
    void back() throws Exception {
        start();
        // tphere records Bob's 30 65 30 as his back spot, and back returns him there after the
        // warmup.
        run("!move Bob 30 65 30", "as Alice tphere Bob", "as Bob back", "!tick 60");
        assertEquals("30 65 30", at("Bob"));
        // The second round starts Bob in the world crimereconstruction; after back, the test
        // expects him in world.
        run("!move Bob 30 65 30 crimereconstruction", "as Alice tphere Bob", "as Bob back", "!tick 60");
        assertEquals("world", player("Bob").getWorld().getName());
    }

    @Test
    void randomTeleport() throws Exception {
        // tpr is refused because the compatibility aliases module is off, while rtp still moves
        // Bob away from 0 65 0.
        start("modules:\n  compatibility-aliases: false\n");
        String out = run("as Bob tpr", "as Bob rtp", "!tick 60");
        assertTrue(out.contains("[Bob] [CommandFoundry] The compatibility aliases module is disabled."), out);
        assertFalse(at("Bob").equals("0 65 0"));
    }

    @Test
    void villageScan() throws Exception {
        start();
        // The village spans 40 to 70 on x and z, so its reported centre is 55 on each. Alice's
        // second scan is rejected while her first is running.
        String out = run("!structure village_plains 40 40 70 70", "as Bob villagescan 4", "as Alice villagescan 4", "as Alice villagescan 4", "!tick 5",
                "as Alice villagescan tp world 55 65 55");
        assertTrue(out.contains("[Alice] [CommandFoundry] A village scan is already running"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] Found 1 village structure(s).") && out.contains("[Alice] minecraft:village_plains 55 65 55"));
        assertEquals("55 65 55", at("Alice"));
        // The scan teleport records Alice's previous spot, with x 0, as her back location.
        assertEquals(0, (int) api().backLocation(player("Alice").getUniqueId()).orElseThrow().x());
    }

    @Test
    void claimKit() throws Exception {
        start();
        List<String> events = listen();
        String out = run("!give Alice diamond 3", "as Alice cf createkit starter 60", "as Bob kit starter", "as Bob kit starter");
        // A 60-second cooldown checked straight after the claim reports 59s remaining.
        assertTrue(out.contains("[Bob] [CommandFoundry] Kit claimed: starter\n[Bob] [CommandFoundry] Kit cooldown remaining: 59s"), out);
        assertEquals(3, player("Bob").getInventory().getItem(0).getAmount());
        assertEquals(List.of("kit starter"), events);
    }

    @Test
    void listKits() throws Exception {
        start();
        String out = run("!give Alice diamond 3", "as Alice cf createkit starter 60", "as Bob kits", "as Bob showkit starter");
        // The 60-second cooldown displays as 1m, and items=1 counts the single diamond stack Alice
        // held when creating it.
        assertTrue(out.contains("[Bob] [CommandFoundry] Kits: starter\n[Bob] [CommandFoundry] Kit starter: items=1 commands=0 cooldown=1m"), out);
    }

    @Test
    void manageKits() throws Exception {
        start();
        // Reset 1 kit cooldown(s) shows that Bob's first claim left one cooldown. After the reset
        // he claims once again, and delkit leaves no kits.
        String out = run("!give Alice diamond", "as Alice cf createkit once -1", "as Bob kit once", "as Bob cf createkit x", "as Alice kitreset Bob once", "as Bob kit once",
                "as Alice cf delkit once");
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission: commandfoundry.kit.admin\n[Alice] [CommandFoundry] Reset 1 kit cooldown(s).\n[Bob] [CommandFoundry] Kit claimed: once"), out);
        assertTrue(api().kits().isEmpty());
    }

    @Test
    void privateMessages() throws Exception {
        start();
        // password=hunter2 is redacted both in the delivered message and in Alice's spy line.
        // Carol's r goes to Bob as her last sender.
        String out = run("!join Carol", "as Alice socialspy", "as Bob msg Carol my password=hunter2", "as Carol r fine");
        assertTrue(out.contains("[Carol] [CommandFoundry] From Bob: my password=[redacted]"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] [SocialSpy] Bob -> Carol: my password=[redacted]"));
        assertTrue(out.contains("[Bob] [CommandFoundry] From Carol: fine"));
    }

    @Test
    void colourCodesInPrivateTextStayPlain() throws Exception {
        start();
        // & codes typed by players stay literal in messages, spy lines and mail. Configured text
        // such as the motd in configuredText has its &a turned into colour, so the code does not
        // show there.
        String out = run("!join Carol", "as Alice socialspy", "as Bob msg Carol &cred", "!quit Carol", "as Bob mail send Carol &aleaf", "!join Carol", "as Carol mail read");
        assertTrue(out.contains("[Carol] [CommandFoundry] From Bob: &cred"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] [SocialSpy] Bob -> Carol: &cred"));
        assertTrue(out.contains("[Carol] [CommandFoundry] Mail from Bob: &aleaf"));
    }

    @Test
    void ignore() throws Exception {
        start();
        // The second ignore toggles it back off, so the last message arrives.
        String out = run("as Alice ignore Bob", "as Bob msg Alice hi", "as Alice ignore Bob", "as Bob msg Alice hi");
        assertTrue(out.contains("[Alice] [CommandFoundry] Now ignoring Bob.\n[Bob] [CommandFoundry] That player is ignoring you."), out);
        assertTrue(out.endsWith("[Alice] [CommandFoundry] From Bob: hi"));
    }

    @Test
    void replyToggle() throws Exception {
        start();
        // rtoggle turns Bob's private messages off, so Alice's message is refused.
        String out = run("as Bob rtoggle", "as Alice msg Bob hi");
        assertTrue(out.contains("[Bob] [CommandFoundry] Private messages disabled.\n[Alice] [CommandFoundry] That player is not accepting private messages."), out);
    }

    @Test
    void mail() throws Exception {
        start();
        // Carol joins and quits so she becomes a known offline player; Nobody never joined, so
        // mailing that name fails. "token abc" is redacted through the space-separated form, and
        // clear empties the inbox.
        String out = run("!join Carol", "!quit Carol", "as Bob mail send Carol token abc see you", "as Bob mail send Nobody hi", "!join Carol", "as Carol mail read",
                "as Carol mail clear", "as Carol mail read");
        assertTrue(out.contains("[Bob] [CommandFoundry] Mail sent.\n[Bob] [CommandFoundry] Known player not found."), out);
        assertTrue(out.contains("[Carol] [CommandFoundry] Mail from Bob: token [redacted] see you"));
        assertTrue(out.endsWith("[Carol] [CommandFoundry] No mail."));
    }

    @Test
    void broadcast() throws Exception {
        start();
        // Bob is the one in the nether, so only he receives the world broadcast. The console also
        // gets the global one, and Bob himself lacks commandfoundry.broadcast.
        String out = run("!move Bob 0 65 0 nether", "as Alice broadcast Hello all", "as Alice broadcastworld nether Hi", "as Bob broadcast x");
        assertTrue(out.contains("[Bob] [Broadcast] Hello all") && out.contains("[console] [Broadcast] Hello all"), out);
        assertTrue(out.contains("[Bob] [World] Hi") && !out.contains("[Alice] [World] Hi"));
        assertTrue(out.endsWith("You do not have permission: commandfoundry.broadcast"));
        assertTrue(api().auditRecords(5).stream().anyMatch(record -> record.action().equals("broadcast")));
    }

    @Test
    void configuredText() throws Exception {
        // The motd's &a colour code does not show in the output. Bob may read motd and rules but
        // not info. Asking info for the unconfigured name nothing gives "No info text configured."
        start("modules:\n  info-commands: true\nmessages:\n  motd: [\"&aWelcome!\"]\n  rules: [\"1. Be nice\"]\n  info: [\"Server info\"]\n  custom-text:\n    discord: [\"discord.gg/x\"]\n");
        String out = run("as Bob motd", "as Bob rules", "as Bob info", "as Alice info", "as Alice customtext discord", "as Alice info nothing");
        assertTrue(out.contains("[Bob] [CommandFoundry] Welcome!\n[Bob] [CommandFoundry] 1. Be nice\n[Bob] [CommandFoundry] You do not have permission: commandfoundry.info"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] Server info\n[Alice] [CommandFoundry] discord.gg/x\n[Alice] [CommandFoundry] No info text configured."));
    }

    @Test
    void afk() throws Exception {
        start();
        assertTrue(run("as Bob afk").contains("[Bob] [CommandFoundry] You are now AFK."));
        // The AFK state is held in the profile the service keeps for Bob.
        assertTrue(plugin.service().profile(BOB).orElseThrow().afk());
    }

    @Test
    void nickname() throws Exception {
        start();
        // realname Ally maps the nickname back to Alice; after nick off, the same lookup fails.
        String out = run("as Alice nick Ally", "as Alice realname Ally", "as Bob nick Bobby", "as Alice nick off", "as Alice realname Ally");
        assertTrue(out.contains("[Alice] [CommandFoundry] Nickname set to Ally.\n[Alice] [CommandFoundry] Ally is Alice."), out);
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission: commandfoundry.nick"));
        assertTrue(out.endsWith("[Alice] [CommandFoundry] No player found for that nickname."));
    }

    @Test
    void playerInfo() throws Exception {
        start();
        // 1200 ticks at 20 per second is 60 seconds, shown as 1m.
        String out = run("!tick 1200", "as Bob playtime", "as Alice seen Bob", "as Alice whois Bob");
        assertTrue(out.contains("[Bob] [CommandFoundry] Playtime for Bob: 1m"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] Bob last seen"));
        assertTrue(out.contains("[Alice] [CommandFoundry] Bob: uuid=" + BOB + " online=true"));
    }

    @Test
    void near() throws Exception {
        start();
        // Bob gets only commandfoundry.near, without operator rights.
        player("Bob").addAttachment(plugin).setPermission("commandfoundry.near", true);
        // Carol at 300 65 300 is outside radius 50. Once next to Alice, opped and vanished, she is
        // listed for Alice but not for Bob.
        String out = run("!join Carol", "!move Carol 300 65 300", "as Alice near 50", "!move Carol 3 65 3", "op Carol", "as Carol vanish", "as Alice near", "as Bob near");
        // The trailing newline pins the end of the line, proving Carol was not listed while she
        // was far away.
        assertTrue(out.contains("[Alice] [CommandFoundry] Nearby: Bob\n"), out);
        assertTrue(out.contains("[Alice] [CommandFoundry] Nearby: Bob, Carol"));
        assertTrue(out.endsWith("[Bob] [CommandFoundry] Nearby: Alice"));
    }

    @Test
    void vanish() throws Exception {
        start();
        List<String> events = listen();
        run("as Alice vanish");
        // Vanish hides Alice from Bob, makes her invisible and shows in the API; a second vanish
        // reverses the visibility.
        assertFalse(player("Bob").canSee(player("Alice")));
        assertTrue(player("Alice").isInvisible());
        assertTrue(api().isVanished(player("Alice").getUniqueId()));
        run("as Alice vanish");
        assertTrue(player("Bob").canSee(player("Alice")));
        assertEquals(List.of("vanish true", "vanish false"), events);
    }

    @Test
    void invseeAndEnderChest() throws Exception {
        start();
        run("!give Bob diamond 2", "as Alice invsee Bob");
        // The top inventory Alice has open equals Bob's own inventory, and later his own ender
        // chest.
        assertEquals(player("Bob").getInventory(), player("Alice").getOpenInventory().getTopInventory());
        run("as Alice enderchest Bob");
        assertEquals(player("Bob").getEnderChest(), player("Alice").getOpenInventory().getTopInventory());
    }

    @Test
    void flyGodSpeed() throws Exception {
        start();
        // fly Bob enables Bob's flight, and god keeps Alice at 20 health through a 5-block fall.
        // Fly speed 5 becomes 0.5, the amount divided by 10, and 11 is out of range.
        String out = run("as Alice fly Bob", "as Alice god", "!fall Alice 5", "as Alice speed fly 5", "as Alice speed movement 11");
        assertTrue(player("Bob").getAllowFlight());
        assertEquals(20.0, player("Alice").getHealth());
        assertEquals(0.5f, player("Alice").getFlySpeed());
        assertTrue(out.endsWith("Speed amount must be from 1 to 10."), out);
    }

    @Test
    void healFeedExtinguishRest() throws Exception {
        start();
        player("Bob").setHealth(5);
        player("Bob").setFoodLevel(3);
        player("Bob").setFireTicks(100);
        // heal, feed, ext and rest give full health and food, clear the fire ticks and reset time
        // since rest to 0.
        run("!tick 100", "as Alice heal Bob", "as Alice feed Bob", "as Alice ext Bob", "as Alice rest Bob");
        assertEquals(20.0, player("Bob").getHealth());
        assertEquals(20, player("Bob").getFoodLevel());
        assertEquals(0, player("Bob").getFireTicks());
        assertEquals(0, player("Bob").getStatistic(Statistic.TIME_SINCE_REST));
    }

    @Test
    void itemTools() throws Exception {
        start();
        // hat moves the held pickaxe into the helmet slot; more fills the 10 cobblestone up to a
        // stack of 64.
        run("!give Alice iron_pickaxe", "as Alice hat", "!give Alice cobblestone 10", "as Alice more");
        assertEquals(Material.IRON_PICKAXE, player("Alice").getInventory().getHelmet().getType());
        assertEquals(64, count("Alice", Material.COBBLESTONE));
        // 20 nuggets condense into 2 ingots using 18, leaving 2 nuggets.
        assertTrue(run("!give Alice iron_nugget 20", "as Alice condense").contains("[Alice] [CommandFoundry] Condensed inventory into 2 item(s)."));
        assertEquals(2, count("Alice", Material.IRON_INGOT));
        assertEquals(2, count("Alice", Material.IRON_NUGGET));
        assertTrue(run("as Alice repair all").contains("Repaired"));
    }

    @Test
    void unlimited() throws Exception {
        start();
        // Placing blocks with unlimited on leaves the held stack at 5.
        run("!give Alice cobblestone 5", "as Alice unlimited", "!place Alice cobblestone 3 65 3");
        assertEquals(5, player("Alice").getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void skullItemDbClear() throws Exception {
        start();
        // itemdb with no argument reports the held item, here the head the skull command has just
        // given.
        String out = run("as Alice skull Bob", "as Alice itemdb", "as Alice itemdb diamond", "!give Bob dirt", "as Alice clearinventory Bob");
        assertTrue(out.contains("[Alice] [CommandFoundry] Player head created for Bob.\n[Alice] [CommandFoundry] Item: minecraft:player_head"), out);
        assertTrue(out.contains("Item: minecraft:diamond maxStack=64"));
        assertTrue(player("Bob").getInventory().isEmpty());
    }

    @Test
    void workstations() throws Exception {
        start("modules:\n  workstations: false\n");
        // With workstations off, loom is refused while workbench still opens, as the asserted
        // title shows.
        String out = run("as Alice workbench", "as Alice loom");
        assertTrue(out.endsWith("The workstations module is disabled."), out);
        assertEquals("Workbench", player("Alice").getOpenInventory().getTitle());
    }

    @Test
    void trash() throws Exception {
        start();
        run("as Alice disposal");
        // The disposal inventory has 54 slots, six rows of nine.
        assertEquals(54, player("Alice").getOpenInventory().getTopInventory().getSize());
    }

    @Test
    void infoTools() throws Exception {
        start();
        // At yaw 0 the compass reports S. Depth 129 at y 65 is Alice's y minus the world minimum.
        // gc output includes tps.
        String out = run("as Alice compass", "as Alice depth", "as Alice getpos Bob", "as Alice gc");
        assertTrue(out.contains("[Alice] [CommandFoundry] Facing: S (yaw 0)\n[Alice] [CommandFoundry] Depth above world minimum: 129\n[Alice] [CommandFoundry] Bob: world 0 65 0"), out);
        assertTrue(out.contains("tps=20.00"));
    }

    @Test
    void personalTimeAndWeather() throws Exception {
        start();
        // ptime night sets 13000 and pweather rain sets downfall; both still hold after Bob quits
        // and rejoins.
        run("as Alice ptime night Bob", "as Alice pweather rain Bob", "!quit Bob", "!join Bob");
        assertEquals(13000L, field(player("Bob"), "playerTime"));
        assertEquals(WeatherType.DOWNFALL, field(player("Bob"), "playerWeather"));
        run("as Alice ptime reset Bob");
        assertEquals(true, field(player("Bob"), "playerTimeRelative"));
    }

    @Test
    void worldTimeAndWeather() throws Exception {
        start();
        // thunder on 30 starts a thunderstorm, cf time night sets world time 13000, and cf weather
        // clear later ends the storm.
        run("as Alice thunder on 30", "as Alice cf time night");
        assertTrue(player("Alice").getWorld().isThundering());
        assertEquals(13000, player("Alice").getWorld().getTime());
        run("as Alice cf weather clear");
        assertFalse(player("Alice").getWorld().hasStorm());
    }

    @Test
    void tree() throws Exception {
        start();
        assertTrue(run("as Alice tree").endsWith("Tree generated."));
    }

    @Test
    void topAndJump() throws Exception {
        start();
        // At yaw 0 Alice faces south toward the two stones at z 3, and jump lands her on top of
        // them at y 67.
        run("!place Alice stone 0 65 3", "!place Alice stone 0 66 3", "as Alice jump");
        assertEquals("0 67 3", at("Alice"));
        // top moves her above the highest block in her column, the stone at y 70, so to y 71.
        run("!place Alice stone 0 70 3", "as Alice top");
        assertEquals("0 71 3", at("Alice"));
    }

    @Test
    void staffTeleports() throws Exception {
        start();
        // tpo moves Alice to Bob. tppos with a trailing player name moves Bob to 50 65 50, and cf
        // tp Alice Bob then brings Alice there.
        run("!move Bob 30 65 30", "as Alice tpo Bob");
        assertEquals("30 65 30", at("Alice"));
        run("as Alice tppos 50 65 50 world Bob", "cf tp Alice Bob");
        assertEquals("50 65 50", at("Alice"));
        // With Bob offline, tpoffline sends Alice from 1 65 1 to his last location, 50 65 50.
        run("!quit Bob", "as Alice tppos 1 65 1", "as Alice tpoffline Bob");
        assertEquals("50 65 50", at("Alice"));
        assertTrue(api().auditRecords(10).stream().anyMatch(record -> record.action().startsWith("teleport-")));
    }

    @Test
    void mute() throws Exception {
        // msg is on the mute command blocklist, so Bob's chat is suppressed and msg is refused,
        // each with its own "You are muted."
        start("moderation:\n  mute-command-blocklist: [msg]\n");
        String out = run("as Alice mute Bob 10m spam", "!chat Bob hello", "!tick 1", "as Bob msg Alice hi");
        assertFalse(out.contains("<Bob> hello"));
        assertTrue(out.contains("[Bob] [CommandFoundry] You are muted.\n[Bob] [CommandFoundry] You are muted."), out);
    }

    @Test
    void warn() throws Exception {
        start();
        List<String> events = listen();
        assertTrue(run("as Alice warn Bob be nice").contains("[Bob] [CommandFoundry] Warning: be nice"));
        assertEquals(List.of("punish CREATE WARN"), events);
    }

    @Test
    void freeze() throws Exception {
        start();
        // Freezing Bob for 5m keeps him at 0 65 0 when moved and blocks tpa; after unfreeze the
        // same move succeeds.
        String out = run("as Alice sethome", "as Alice freeze Bob 5m", "!move Bob 5 65 5", "as Bob tpa Alice");
        assertEquals("0 65 0", at("Bob"));
        assertTrue(out.endsWith("You cannot request teleport while jailed or frozen."), out);
        run("as Alice unfreeze Bob", "!move Bob 5 65 5");
        assertEquals("5 65 5", at("Bob"));
    }

    @Test
    void jail() throws Exception {
        start();
        // Jailing Bob in cell moves him to where Alice set it, 50 65 50. After unjail and deljail,
        // the API reports no jail for him.
        String out = run("!move Alice 50 65 50", "as Alice cf setjail cell", "as Alice cf jails", "as Alice jail Bob cell 1h theft", "as Alice jailedplayers");
        assertEquals("50 65 50", at("Bob"));
        assertTrue(out.contains("[Alice] [CommandFoundry] Jails: cell") && out.contains("[Alice] [CommandFoundry] Jailed: Bob(cell)"), out);
        run("as Alice unjail Bob", "as Alice deljail cell");
        assertTrue(api().jailName(BOB).isEmpty());
    }

    @Test
    void kickBanPardon() throws Exception {
        start();
        // Bob is kicked and rejoins, then is banned and refused on join, then pardoned and able to
        // join again. unbanip on an IP that is not banned changes nothing.
        String out = run("as Alice cf kick Bob bye", "!join Bob", "as Alice cf ban Bob griefing", "!join Bob", "as Alice cf pardon Bob", "!join Bob", "as Alice unbanip 1.2.3.4");
        assertTrue(out.contains("[Bob] kicked: bye"), out);
        assertTrue(out.contains("Bob was refused: You are banned: griefing"));
        assertTrue(out.contains("[console] Nothing changed. That IP isn't banned"));
        assertTrue(player("Bob") != null);
    }

    @Test
    void sudo() throws Exception {
        start("moderation:\n  secret-command-blocklist: [login]\n");
        // login is on the secret command blocklist, so sudo refuses /login pw while /afk runs as
        // Bob.
        String out = run("as Alice sudo Bob /afk", "as Alice sudo Bob /login pw");
        assertTrue(out.contains("[Bob] [CommandFoundry] You are now AFK.\n[Alice] [CommandFoundry] Command executed as Bob."), out);
        assertTrue(out.endsWith("That command is blocked from sudo."));
    }

    @Test
    void spies() throws Exception {
        start("moderation:\n  secret-command-blocklist: [register]\n");
        // Alice loses operator rights and holds only commandfoundry.commandspy. Bob's first homes
        // runs before the spy is on, and register is on the secret blocklist. So Alice receives
        // just the enable notice and the redacted homes line.
        run("deop Alice");
        player("Alice").addAttachment(plugin).setPermission("commandfoundry.commandspy", true);
        run("as Bob homes", "as Alice commandspy", "as Bob homes token 1", "as Bob register pw pw");
        // sentTo returns Alice's raw messages, including the [CommandSpy] lines that run filters
        // out.
        assertEquals(List.of("[CommandFoundry] CommandSpy enabled.", "[CommandFoundry] [CommandSpy] Bob: /homes token [redacted]"), server.sentTo("Alice"));
    }

    @Test
    void helpOp() throws Exception {
        start();
        // Alice, the only operator, is the one staff member reached.
        String out = run("as Bob helpop I need help");
        assertTrue(out.contains("[Alice] [CommandFoundry] [HelpOp] Bob: I need help"), out);
        assertTrue(out.contains("[Bob] [CommandFoundry] Help request sent to 1 staff member(s)."));
    }

    @Test
    void admin() throws Exception {
        start();
        // Bob lacks commandfoundry.command, and the backup creates exactly one file under backups.
        String out = run("as Bob cf status", "as Alice cf status", "as Alice cf audit 3", "as Alice cf save", "as Alice cf backup", "as Alice cf reload");
        assertTrue(out.contains("[Bob] [CommandFoundry] You do not have permission: commandfoundry.command"), out);
        assertTrue(out.contains("CommandFoundry saved.\n[Alice] [CommandFoundry] CommandFoundry backup created.\n[Alice] [CommandFoundry] CommandFoundry reloaded."));
        assertEquals(1, Files.list(dir.resolve("plugins/CommandFoundry/backups")).count());
    }

    @Test
    void playerState() throws Exception {
        start();
        // exp Bob 5 sets the level field to 5, and the potion command adds one effect.
        run("as Alice cf gamemode creative Bob", "as Alice cf exp Bob 5", "as Alice cf potion Bob speed 10 2");
        assertEquals(GameMode.CREATIVE, player("Bob").getGameMode());
        assertEquals(5, field(player("Bob"), "level"));
        assertEquals(1, player("Bob").getActivePotionEffects().size());
        String out = run("as Alice cf kill Bob", "as Bob suicide");
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one
        // counts the occurrences: two, one each for cf kill and suicide.
        assertEquals(2, out.split("Bob died", -1).length - 1, out);
    }

    @Test
    void itemAdmin() throws Exception {
        start();
        // cf give targets Bob. item, enchant, itemlore and itemname act on Alice's held item,
        // which !view shows as 2 emerald named Gem with the lore.
        run("as Alice cf give Bob diamond 5", "as Alice cf item emerald 2", "as Alice cf enchant sharpness 2", "as Alice cf itemlore A shiny gem", "as Alice cf itemname &bGem");
        assertEquals(5, count("Bob", Material.DIAMOND));
        assertTrue(run("!view Alice").contains("2x emerald \"Gem\" (A shiny gem)"));
    }

    @Test
    void giveReportsTheCappedAmount() throws Exception {
        start();
        // 5000 dirt is capped at 2304, which is 36 stacks of 64, and the message reports the
        // capped amount.
        assertTrue(run("as Alice cf give Bob dirt 5000").contains("[Alice] [CommandFoundry] Gave Bob 2304 minecraft:dirt."));
    }

    @Test
    void listMeRecipe() throws Exception {
        start();
        // The console's list counts vanished Alice among the 2 online, and cf me redacts
        // password=abc in Bob's view.
        String out = run("as Alice vanish", "as Bob cf list", "op Bob", "cf list", "as Alice cf me waves password=abc", "as Alice cf recipe diamond_block");
        assertTrue(out.contains("[console] [CommandFoundry] Online (2): Alice, Bob"), out);
        assertTrue(out.contains("[Bob] * Alice waves password=[redacted]"));
        assertTrue(out.contains("Recipes for minecraft:diamond_block:"));
    }

    @Test
    void remove() throws Exception {
        start();
        // --preview counts the two zombies without removing them; the second call removes them.
        String out = run("!spawn zombie 3 65 3", "!spawn zombie 4 65 4", "as Alice cf remove 10 zombie --preview", "as Alice cf remove 10");
        assertTrue(out.contains("Would remove 2 entit(y/ies).\n[Alice] [CommandFoundry] Removed 2 entit(y/ies)."), out);
    }

    @Test
    void chaos() throws Exception {
        start("modules:\n  chaos-tools: true\n");
        // After boom, swarm and smite, purge reports 12 entities removed.
        String out = run("as Alice cf chaos boom", "as Alice cf chaos swarm", "as Alice cf chaos smite", "as Alice cf chaos purge");
        assertTrue(out.contains("Chaos boom triggered.") && out.contains("Chaos smite triggered.") && out.contains("Removed 12 entit(y/ies)."), out);
    }

    @Test
    void worldUtilities() throws Exception {
        start();
        // spawnmob zombie 3 spawns three zombies, and firework Bob launches one for Bob.
        String out = run("as Alice cf spawnmob zombie 3", "!place Alice spawner 0 65 2", "as Alice cf spawner zombie", "as Alice firework Bob");
        assertTrue(out.contains("Spawned 3 minecraft:zombie."), out);
        assertTrue(out.contains("Launched firework for Bob."));
    }

    @Test
    void spawnerType() throws Exception {
        start();
        // cf spawner zombie changes the spawner Alice placed, and !block confirms the new type.
        String out = run("!place Alice spawner 0 66 3", "as Alice cf spawner zombie", "!block 0 66 3");
        assertTrue(out.endsWith("[console] Block 0 66 3: spawner spawning zombie"), out);
    }

    @Test
    void joinAndQuit() throws Exception {
        start("messages:\n  motd: [\"Hi {player}\"]\n");
        // The motd template "Hi {player}" is sent on join. Alice's vanish, Bob's noon time of 6000
        // and Alice's last x of 8 all outlast the quits.
        run("as Alice vanish", "as Alice ptime noon Bob", "!quit Bob", "!move Alice 8 65 8");
        assertTrue(run("!join Bob").contains("[Bob] [CommandFoundry] Hi"));
        assertFalse(player("Bob").canSee(player("Alice")));
        assertEquals(6000L, field(player("Bob"), "playerTime"));
        run("!quit Alice");
        assertEquals(8, (int) plugin.service().profile("Alice").orElseThrow().lastLocation().x());
    }

    @Test
    void vanishAfterWorldChangeAndRespawn() throws Exception {
        start();
        run("as Alice vanish");
        // Invisibility is cleared by hand each time, to check that the world change and then the
        // respawn restore it while Alice stays vanished.
        player("Alice").setInvisible(false);
        run("!move Alice 0 65 0 nether");
        assertTrue(player("Alice").isInvisible());
        player("Alice").setInvisible(false);
        run("!kill Alice", "!tick 1");
        assertTrue(player("Alice").isInvisible());
    }

    @Test
    void moveDamageCancelWarmup() throws Exception {
        start();
        // The first warmup is cancelled by moving, the second by damage from a 2-block fall.
        String out = run("as Bob sethome", "!move Bob 20 65 20", "as Bob home", "!move Bob 20.5 65 20.5", "!move Bob 21 65 21", "as Bob home", "!fall Bob 2");
        assertTrue(out.contains("Teleporting in 3 seconds. Do not move.\n[Bob] [CommandFoundry] Teleport cancelled because you moved."), out);
        assertTrue(out.endsWith("[Bob] [CommandFoundry] Teleport cancelled because you took damage."));
    }

    @Test
    void vanishedAreNotTargetedOrHurt() throws Exception {
        start();
        // Vanished Alice is not targeted, and the zombie's attack leaves her at 20 health.
        String out = run("as Alice vanish", "!spawn zombie 2 65 2", "!target Zombie Alice", "!attack Zombie Alice 3");
        assertTrue(out.contains("Zombie does not target Alice"), out);
        assertEquals(20.0, player("Alice").getHealth());
    }

    @Test
    void deathAndTeleportBack() throws Exception {
        start();
        // Death records 40 65 40 as Bob's back spot. A later plain teleport replaces it with where
        // he stood before, x 0.
        run("!move Bob 40 65 40", "!kill Bob");
        assertEquals(40, (int) api().backLocation(BOB).orElseThrow().x());
        run("!teleport Bob 100 65 100");
        assertEquals(0, (int) api().backLocation(BOB).orElseThrow().x());
    }

    @Test
    void readOnlyApi() throws Exception {
        start();
        run("as Bob sethome", "as Alice setwarp w", "as Alice freeze Bob");
        assertEquals(1, api().homes(BOB).size());
        // Looking up W finds the warp set as w, so warp names match regardless of case.
        assertTrue(api().warp("W").isPresent());
        assertTrue(api().isFrozen(BOB));
        // The freeze counts as one active punishment.
        assertEquals(1, api().activePunishments(BOB).size());
        assertTrue(api().storageHealthy());
    }

    @Test
    void redactor() {
        // "monkey business" stays unchanged because key inside monkey has no word boundary before
        // it; PW matches in any case when followed by a colon.
        assertEquals("/login [redacted]", SensitiveTextRedactor.redact("/login hunter2"));
        assertEquals("secret token=[redacted] rest", SensitiveTextRedactor.redact("secret token=abc rest"));
        assertEquals("monkey business", SensitiveTextRedactor.redact("monkey business"));
        assertEquals("my PW: [redacted]", SensitiveTextRedactor.redact("my PW: x1"));
    }
}
