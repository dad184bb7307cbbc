/*
 * Runs the plugin on an in-process test server rooted in a temporary directory and drives it with
 * text lines: plain console commands, "as <player>" commands, and "!"-prefixed server controls
 * such as moving, ticking, clicking and attacking. Each server test may write a config, starts the
 * server with one operator online, runs lines, then checks chat text, NPC records, the saved
 * npcs.yml, the journal or world blocks. Helpers find NPCs through the registry's matcher and
 * their fake players through the plugin API. The last tests call the journal, visibility state and
 * placement rules directly and start no server.
 */
package dev.thunder.minecraftplugins.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.standin.StandInEntities;
import dev.thunder.minecraftplugins.standin.StandInPlayer;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcsTest {
    /**
     * A fresh directory per test, so saved data, config and backups never carry over between
     * tests.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The config is written before the server starts so the plugin reads it on enable; null keeps
     * the defaults. Every started test then has one opped player online.
     */
    private NPCsPlugin start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/NPCs/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        run("op Alice", "!join Alice");
        return plugin();
    }

    /**
     * server stays null in tests that never start one, and those skip the stop.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private NPCsPlugin plugin() {
        return (NPCsPlugin) Bukkit.getPluginManager().getPlugin("NPCs");
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    /**
     * Substring match over everything sent to that recipient so far, console included, so a check
     * passes if any earlier line contained the text.
     */
    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Takes the first of the registry's matches, ordered by name ignoring case and then by UUID
     * text; with no match, get(0) throws and the test fails.
     */
    private NpcRecord npc(String name) {
        return plugin().service().registry().matches(name).get(0);
    }

    /**
     * Fails through orElseThrow when the API has no fake player for the record.
     */
    private Player fake(String name) {
        return plugin().api().fakePlayer(npc(name).uuid()).orElseThrow();
    }

    private Location at(double x, double y, double z) {
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    /**
     * Reads the saved NPC file, so assertions see what was persisted rather than the in-memory
     * records.
     */
    private String data() throws IOException {
        return Files.readString(dir.resolve("plugins/NPCs/npcs.yml"));
    }

    /** A trench 2 wide and 9 deep across z 3..4; Sam patrols from z 0.5 over it to z 10.5 and bridges it. */
    private void bridged() throws IOException {
        start(null);
        World world = Bukkit.getWorld("world");
        // Clears x -28 to 28, z 3 to 4 and y 56 to 64: 57 by 2 by 9, or 1026 blocks set to air.
        for (int x = -28; x <= 28; x++)
            for (int z = 3; z <= 4; z++)
                for (int y = 56; y <= 64; y++) world.getBlockAt(x, y, z).setType(Material.AIR);
        // The waypoint is taken at the player's position at z 10.5, so the patrol from z 0.5 must
        // cross the cleared rows; the player then moves to z -20 and 60 ticks run.
        run("npcs spawnat world 0.5 65 0.5 Sam", "!move Alice 0.5 65 10.5", "as Alice npcs patrol add Sam", "!move Alice 0.5 65 -20", "!tick 60");
    }

    @Test
    void help() throws IOException {
        start(null);
        run("npcs");
        assertTrue(said("console", "/npcs spawn [name]"));
    }

    @Test
    void spawnAtThePlayerAndSave() throws IOException {
        start(null);
        // The NPC spawns at the player's position, x 3.
        run("!move Alice 3 65 4", "as Alice npcs spawn Sam");
        assertTrue(said("Alice", "Spawned NPC Sam."));
        assertEquals(3.0, fake("Sam").getLocation().getX());
        assertTrue(data().contains("name: Sam"));
        // The same command from the console is refused as player-only.
        run("npcs spawn Sam");
        assertTrue(said("console", "Only players can use this command."));
    }

    @Test
    void spawnAtCoordinatesFromTheConsole() throws IOException {
        start(null);
        run("npcs spawnat world 5 65 6 Tom");
        // Location equality also compares yaw and pitch, so the NPC spawns with both at zero.
        assertEquals(at(5, 65, 6), npc("Tom").location());
        assertTrue(data().contains("name: Tom"));
    }

    @Test
    void cloneCopiesAndSelects() throws IOException {
        start(null);
        // Role and owner are set on the source before cloning so the copy can be checked for both.
        run("as Alice npcs spawn Sam", "as Alice npcs role Sam guard", "as Alice npcs owner Sam Alice", "as Alice npcs clone Sam Twin", "as Alice npcs selected");
        NpcRecord twin = npc("Twin");
        assertEquals(NpcRole.GUARD, twin.role());
        assertEquals(Optional.of("Alice"), twin.ownerName());
        // The clone is standalone and becomes the selection.
        assertFalse(twin.linked());
        assertTrue(said("Alice", "Selected NPC Twin"));
    }

    @Test
    void list() throws IOException {
        start(null);
        // list runs once before and once after the spawn, so both the empty message and the entry
        // line appear.
        run("npcs list", "npcs spawnat world 0 65 0 Sam", "npcs list");
        assertTrue(said("console", "No active NPCs."));
        assertTrue(said("console", "- Sam (" + npc("Sam").shortId() + ") - Neutral"));
    }

    @Test
    void nearIsPagedByDistance() throws IOException {
        start(null);
        // N1 to N9 stand at x 1 to 9 on z 0.5, so from the player at x 0.5 they are 0.5, 1.5 and
        // on up to 8.5 blocks away; the linked NPC at z 3 is 2.5 blocks away.
        for (int i = 1; i <= 9; i++) run("npcs spawnat world " + i + " 65 0.5 N" + i);
        plugin().api().ensureLinkedFakePlayer("test", UUID.randomUUID(), "Linked", at(0.5, 65, 3));
        // Radius 5 reaches N1 to N5 and the linked NPC but not N6 at 5.5. Radius 64 holds all ten
        // in distance order, N1, N2, then N3 and the linked NPC at 2.5, then N4 to N9, so N8 is
        // ninth and shows on page 2 while N6, seventh, does not. Radius 600 gets the usage line.
        run("!move Alice 0.5 65 0.5", "as Alice npcs near 5", "as Alice npcs near 64 2", "as Alice npcs near 600");
        assertTrue(said("Alice", "1. N1 (" + npc("N1").shortId() + ") - Neutral, standalone, 0.50 blocks"));
        assertTrue(said("Alice", "Linked (" + npc("Linked").shortId() + ") - Neutral, linked, 2.50 blocks"));
        assertFalse(said("Alice", "N6 ("));
        assertTrue(said("Alice", "9. N8 ("));
        assertTrue(said("Alice", "Usage: /npcs near [radius] [page]"));
    }

    @Test
    void selectRefusesAmbiguousNames() throws IOException {
        start(null);
        // Two NPCs share the name, so selecting by name is refused and nothing is selected.
        run("npcs spawnat world 0 65 0 Sam", "npcs spawnat world 1 65 0 Sam", "as Alice npcs select Sam", "as Alice npcs selected");
        assertTrue(said("Alice", "That selector matches multiple NPCs"));
        assertTrue(said("Alice", "No NPC selected."));
        // A six-character UUID prefix goes through the registry's prefix match; the first of the
        // two matches supplies the prefix.
        run("as Alice npcs select " + npc("Sam").uuid().toString().substring(0, 6), "as Alice npcs selected");
        assertTrue(said("Alice", "Selected NPC Sam (" + npc("Sam").shortId() + ")"));
    }

    @Test
    void infoWithButtons() throws IOException {
        start(null);
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs info Sam");
        assertTrue(said("Alice", "NPC info for Sam:"));
        assertTrue(said("Alice", "Actions: [GUI] [Role] [Speed+] [Damage+] [Faster] [Reset]"));
    }

    @Test
    void role() throws IOException {
        start(null);
        // With an NPC selected, role without a name acts on the selection; wizard is no role name,
        // so the second command fails and the role stays BODYGUARD, saved as the enum name.
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs select Sam", "as Alice npcs role bodyguard", "as Alice npcs role Sam wizard");
        assertEquals(NpcRole.BODYGUARD, npc("Sam").role());
        assertTrue(said("Alice", "Unknown role."));
        assertTrue(data().contains("role: BODYGUARD"));
    }

    @Test
    void owner() throws IOException {
        start(null);
        run("npcs spawnat world 0 65 0 Sam", "npcs owner Sam Alice");
        // An online player's name resolves to that player's UUID.
        assertEquals(Optional.of(Bukkit.getPlayerExact("Alice").getUniqueId()), npc("Sam").ownerUuid());
        run("npcs owner Sam nobody", "npcs owner Sam clear");
        assertTrue(said("console", "Unknown NPC."));
        assertEquals(Optional.empty(), npc("Sam").ownerName());
    }

    @Test
    void setDispatchesToEachSetting() throws IOException {
        start(null);
        // One set command per setting; the radius setting switches the patrol mode to RADIUS. The
        // last command is the same radius setting from the console, which is refused as
        // player-only.
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs set Sam role guard", "as Alice npcs set Sam radius 6", "as Alice npcs set Sam attack-damage 7", "npcs set Sam radius 6");
        assertEquals(NpcRole.GUARD, npc("Sam").role());
        assertEquals(PatrolMode.RADIUS, npc("Sam").patrolState().mode());
        assertEquals(7.0, npc("Sam").attackDamage(0));
        assertTrue(said("console", "Only players can use this command."));
    }

    @Test
    void equipModeEquipsOneUnitAndReturnsTheOldItem() throws IOException {
        start(null);
        // The player holds a stack of two iron helmets; one interaction equips one unit and leaves
        // one in hand.
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs equip Sam", "!give Alice iron_helmet 2", "!interact Alice Sam");
        assertEquals(1, Bukkit.getPlayerExact("Alice").getInventory().getItemInMainHand().getAmount());
        run("!give Alice golden_helmet", "!interact Alice Sam");
        assertEquals(Material.GOLDEN_HELMET, fake("Sam").getInventory().getHelmet().getType());
        // Counts across all slots, since a returned helmet can land anywhere in the inventory;
        // exactly one iron helmet is left in total.
        assertEquals(1, java.util.Arrays.stream(Bukkit.getPlayerExact("Alice").getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.IRON_HELMET).mapToInt(ItemStack::getAmount).sum());
        // clear takes a slot name and empties that equipment slot.
        run("as Alice npcs equip clear Sam head");
        assertEquals(Optional.empty(), npc("Sam").equipment(EquipmentSlot.HEAD));
    }

    @Test
    void patrol() throws IOException {
        start(null);
        // Waypoints are added at the player's two positions, which makes the patrol linear with
        // two waypoints.
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs select Sam", "as Alice npcs patrol add", "!move Alice 5 65 5", "as Alice npcs patrol add", "as Alice npcs patrol list");
        assertTrue(said("Alice", "Patrol: linear (2 waypoint(s))"));
        run("as Alice npcs patrol radius 8");
        assertEquals(8.0, npc("Sam").patrolState().radius());
        // stop sets the mode to NONE; clear is what empties the waypoints.
        run("as Alice npcs patrol stop");
        assertEquals(PatrolMode.NONE, npc("Sam").patrolState().mode());
        run("as Alice npcs patrol clear");
        assertTrue(npc("Sam").patrolState().waypoints().isEmpty());
    }

    @Test
    void traderOffersUpToTheLimit() throws IOException {
        // With a limit of two offers, diamond and bread are added and apple is refused; removing
        // offer 1 drops diamond, so bread alone remains and is listed as offer 1.
        start("traders:\n  max-offers: 2\n");
        run("npcs spawnat world 0 65 0 Sam", "npcs trader add Sam diamond 1 emerald 5", "npcs trader add Sam bread 2 emerald 1", "npcs trader add Sam apple 1 emerald 1", "npcs trader remove Sam 1", "npcs trader list Sam");
        assertEquals(NpcRole.TRADER, npc("Sam").role());
        assertTrue(said("console", "Invalid trade."));
        assertEquals(List.of("2x bread for 1x emerald"), npc("Sam").traderOffers().stream().map(TraderOffer::describe).toList());
        assertTrue(said("console", "1. 2x bread for 1x emerald"));
    }

    @Test
    void statsOverridesAndRuntimeSummary() throws IOException {
        start(null);
        // move-speed sets an absolute step of 0.3 blocks, while +1.5 is a delta; the reported 5.50
        // means attack damage was 4.00 before it.
        run("npcs spawnat world 0 65 0 Sam", "npcs stats Sam move-speed 0.3", "npcs stats Sam attack-damage +1.5", "npcs stats Sam");
        assertEquals(0.3, npc("Sam").movementStepBlocks(0));
        assertTrue(said("console", "Attack damage: 5.50 override"));
        // all reset clears every override, and stats with no name prints counts over all records.
        run("npcs stats Sam all reset", "npcs stats");
        assertTrue(npc("Sam").attackDamageOverride().isEmpty());
        assertTrue(said("console", "Records: 1 total, 1 standalone, 0 linked, 1 live, 0 respawning"));
    }

    @Test
    void statsRefuseNotANumber() throws IOException {
        start(null);
        // NaN parses as a double, but each stat refuses it, leaving all three overrides unset.
        run("npcs spawnat world 0 65 0 Sam", "npcs stats Sam move-speed NaN", "npcs stats Sam attack-damage NaN", "npcs stats Sam attack-speed NaN");
        assertTrue(said("console", "Stat values must be numbers, deltas like +0.25, or reset."));
        assertTrue(npc("Sam").movementStepBlocksOverride().isEmpty() && npc("Sam").attackDamageOverride().isEmpty() && npc("Sam").attackCooldownTicksOverride().isEmpty());
    }

    @Test
    void spawnAtWhileDisabledSaysSo() throws IOException {
        // With enabled false the command answers with a message rather than being ignored.
        start("enabled: false\n");
        run("npcs spawnat world 5 65 6 Tom");
        assertTrue(said("console", "NPCs is currently disabled."));
    }

    @Test
    void removeAllTakesLinkedNpcsToo() throws IOException {
        start(null);
        run("npcs spawnat world 0 65 0 Sam", "npcs spawnat world 1 65 0 Tom");
        plugin().api().ensureLinkedFakePlayer("test", UUID.randomUUID(), "Linked", at(2, 65, 0));
        run("npcs remove Tom");
        assertTrue(said("console", "Removed 1 NPC(s)."));
        // remove by name takes one NPC; remove all also takes the linked NPC, so it counts the
        // remaining standalone NPC and the linked one as 2, and the API then lists none.
        run("npcs remove all");
        assertTrue(said("console", "Removed 2 NPC(s)."));
        assertTrue(plugin().api().allNpcs().isEmpty());
        assertFalse(data().contains("Sam"));
    }

    @Test
    void move() throws IOException {
        start(null);
        // The second move has x as a coordinate and is refused, so the NPC keeps x 7 and yaw 90
        // from the first.
        run("npcs spawnat world 0 65 0 Sam", "npcs move Sam world 7 65 8 90", "npcs move Sam world x 65 8");
        assertEquals(7.0, fake("Sam").getLocation().getX());
        assertEquals(90.0F, npc("Sam").location().getYaw());
        assertTrue(said("console", "Coordinates must be valid numbers."));
    }

    @Test
    void teleportBringsTheNpc() throws IOException {
        start(null);
        // tp brings the NPC to the player, so its z becomes 20.
        run("npcs spawnat world 0 65 0 Sam", "!move Alice 20 65 20", "as Alice npcs tp Sam");
        assertEquals(20.0, fake("Sam").getLocation().getZ());
        assertTrue(said("Alice", "Teleported Sam."));
    }

    @Test
    void statusAndAudit() throws IOException {
        start(null);
        // With one player online, the NPC's fake player is reported as uncounted, and roles with
        // no NPCs still show 0.
        run("npcs spawnat world 0 65 0 Sam", "npcs status", "npcs audit");
        assertTrue(said("console", "Runtime: NMS available, dirty: false"));
        assertTrue(said("console", "Player counts: Bukkit online 1, world players 1, fake counted 0, fake uncounted 1"));
        assertTrue(said("console", "Roles: neutral 1, trader 0, guard 0, bodyguard 0"));
    }

    @Test
    void saveAndBackup() throws IOException {
        start(null);
        // backup writes the saved data into the backups folder; the first file listed is read
        // back.
        run("npcs spawnat world 0 65 0 Sam", "npcs save", "npcs backup");
        assertTrue(said("console", "Saved 1 standalone NPC(s)."));
        try (var files = Files.list(dir.resolve("plugins/NPCs/backups"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("name: Sam"));
        }
    }

    @Test
    void reloadReadsTheNewConfig() throws IOException {
        start(null);
        // The config is overwritten after start, so the reload message can only come from the new
        // file.
        Files.writeString(dir.resolve("plugins/NPCs/config.yml"), "messages:\n  reload: Fresh config.\n");
        run("npcs reload");
        assertTrue(said("console", "Fresh config."));
    }

    @Test
    void managementGui() throws IOException {
        start(null);
        // The operator's three clicks leave the NPC a trader, glowing and vulnerable, and the
        // management inventory stays open.
        run("npcs spawnat world 0 65 0 Sam", "as Alice npcs gui Sam", "!click Alice 10", "!click Alice 24", "!click Alice 25 right");
        assertEquals(NpcRole.TRADER, npc("Sam").role());
        assertTrue(npc("Sam").glowing() && npc("Sam").vulnerableToDamage());
        assertEquals("NPC: Sam", Bukkit.getPlayerExact("Alice").getOpenInventory().getTitle());
        Player bob = server.join("Bob");
        // The second player gets only npcs.gui: the GUI opens, but a click is refused for
        // permission and the waypoints stay empty.
        bob.addAttachment(plugin()).setPermission("npcs.gui", true);
        run("as Bob npcs gui Sam", "!click Bob 25", "!click Bob 13");
        assertTrue(said("Bob", "You do not have permission."));
        assertTrue(npc("Sam").patrolState().waypoints().isEmpty());
    }

    @Test
    void visibilityFollowsRangeAndQuits() throws IOException {
        start(null);
        // A second player joins within range, so after two ticks the NPC is shown with an
        // add-entity packet.
        run("npcs spawnat world 0 65 0 Sam", "!join Bob", "!tick 2");
        assertTrue(said("Bob", "[packet] ClientboundAddEntityPacket entity"));
        // At x 200 the squared distance 40000 exceeds 48 squared, 2304, so the NPC is hidden with
        // a remove-entities packet.
        run("!move Bob 200 65 0", "!tick 2");
        assertTrue(said("Bob", "[packet] ClientboundRemoveEntitiesPacket entity"));
    }

    @Test
    void protectedNpcsTakeNoDamage() throws IOException {
        start(null);
        // By default the NPC takes no damage, so a 5-point attack leaves health at 20; after the
        // damage state is changed, the same attack leaves 15.
        run("npcs spawnat world 0 65 0 Sam", "!attack Alice Sam 5");
        assertEquals(20.0, fake("Sam").getHealth());
        plugin().service().setDamageState(npc("Sam"), true, true);
        run("!attack Alice Sam 5");
        assertEquals(15.0, fake("Sam").getHealth());
    }

    @Test
    void deathDropsPlannedLootOnly() throws IOException {
        // invulnerable false lets the NPC die; it holds only the sword given through equip mode,
        // and its death leaves exactly that one item entity in the world.
        start("npcs:\n  invulnerable: false\n");
        run("npcs spawnat world 0 65 0 Sam", "npcs role Sam guard", "as Alice npcs equip Sam", "!give Alice iron_sword", "!interact Alice Sam", "!kill Sam Alice");
        List<Item> drops = List.copyOf(Bukkit.getWorld("world").getEntitiesByClass(Item.class));
        assertEquals(1, drops.size());
        assertEquals(Material.IRON_SWORD, drops.get(0).getItemStack().getType());
    }

    @Test
    void ownerAttackerBecomesTheBodyguardsThreat() throws IOException {
        start(null);
        // A zombie attacks the bodyguard's owner and becomes the NPC's threat target; the lookup
        // is given the current time.
        run("npcs spawnat world 0 65 0 Sam", "npcs role Sam bodyguard", "npcs owner Sam Alice", "!spawn zombie 5 65 5", "!attack Zombie Alice 2");
        Entity zombie = Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getName().equals("Zombie")).findFirst().orElseThrow();
        assertEquals(Optional.of(zombie.getUniqueId()), npc("Sam").runtimeThreatTarget(System.currentTimeMillis()));
    }

    @Test
    void interactOpensGuiOrTrader() throws IOException {
        start(null);
        // A trader without offers answers with a message; after adding 2 bread for 1 emerald,
        // interacting opens a merchant whose first ingredient is the emerald price.
        run("npcs spawnat world 0 65 0 Sam", "npcs role Sam trader", "!interact Alice Sam");
        assertTrue(said("Alice", "This trader has no offers configured."));
        run("npcs trader add Sam bread 2 emerald 1", "!interact Alice Sam");
        StandInPlayer alice = (StandInPlayer) Bukkit.getPlayerExact("Alice");
        assertEquals(Material.EMERALD, alice.merchant().getRecipes().get(0).getIngredients().get(0).getType());
        // Sneaking while interacting opens the management GUI instead of trading.
        run("!sneak Alice on", "!interact Alice Sam");
        assertEquals("NPC: Sam", alice.getOpenInventory().getTitle());
    }

    @Test
    void temporaryBlocksAreProtected() throws IOException {
        bridged();
        // The bridge block at 0 64 3 lies in the cleared trench; breaking it leaves cobblestone.
        run("!break Alice 0 64 3");
        assertEquals(Material.COBBLESTONE, Bukkit.getWorld("world").getBlockAt(0, 64, 3).getType());
    }

    @Test
    void deadNpcRespawns() throws IOException {
        // With respawn delay 0 the killed NPC is dead at once, back at 20 health after two ticks,
        // with no respawn pending.
        start("npcs:\n  invulnerable: false\n  respawn-delay-ticks: 0\n");
        run("npcs spawnat world 0 65 0 Sam", "!kill Sam Alice");
        assertTrue(fake("Sam").isDead());
        run("!tick 2");
        assertEquals(20.0, fake("Sam").getHealth());
        assertEquals(0, plugin().service().respawningCount());
    }

    @Test
    void guardStrikesAHostileMob() throws IOException {
        start(null);
        // The zombie is two blocks away; after two ticks it is down 4 from 20 to 16, matching the
        // 4.00 attack damage seen before the delta in the stats test.
        run("npcs spawnat world 0 65 0 Sam", "npcs role Sam guard", "!spawn zombie 2 65 0", "!tick 2");
        LivingEntity zombie = (LivingEntity) Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getName().equals("Zombie")).findFirst().orElseThrow();
        assertEquals(16.0, zombie.getHealth());
    }

    @Test
    void bodyguardFollowsAndTeleportsToItsOwner() throws IOException {
        start(null);
        // After two ticks the NPC has moved toward the owner at x 10.5; moving the owner into the
        // world named other carries the NPC there.
        run("npcs spawnat world 0.5 65 0.5 Sam", "npcs role Sam bodyguard", "npcs owner Sam Alice", "!move Alice 10.5 65 0.5", "!tick 2");
        assertTrue(fake("Sam").getLocation().getX() > 0.5);
        run("!move Alice 0.5 65 0.5 other", "!tick 2");
        assertEquals("other", fake("Sam").getWorld().getName());
    }

    @Test
    void idleNpcPatrols() throws IOException {
        start(null);
        // A standalone NPC with one waypoint at x 10.5 gets past x 2 within ten ticks.
        run("npcs spawnat world 0.5 65 0.5 Sam", "!move Alice 10.5 65 0.5", "as Alice npcs patrol add Sam", "!tick 10");
        assertTrue(fake("Sam").getLocation().getX() > 2);
        UUID key = UUID.randomUUID();
        plugin().api().ensureLinkedFakePlayer("test", key, "Linked", at(0.5, 65, 5));
        // The linked NPC gets a waypoint straight on its patrol state, yet stays at x 0.5 after
        // ten ticks.
        plugin().api().linkedNpc("test", key).orElseThrow().patrolState().addWaypoint(at(10.5, 65, 5));
        run("!tick 10");
        assertEquals(0.5, plugin().api().linkedFakePlayer("test", key).orElseThrow().getLocation().getX());
    }

    @Test
    void blockedPatrolBridgesAndCleansUp() throws IOException {
        bridged();
        // Past z 5 means the NPC crossed rows z 3 and 4, and its temporary blocks were journaled
        // as ADD lines.
        assertTrue(fake("Sam").getLocation().getZ() > 5);
        assertTrue(Files.readString(dir.resolve("plugins/NPCs/temporary-blocks.journal")).contains("ADD"));
        // cleanup requests all four active blocks, and the bridge block at 0 64 3 is back to air.
        run("npcs tempblocks status", "npcs tempblocks cleanup");
        assertTrue(said("console", "NPC temporary blocks active: 4"));
        assertTrue(said("console", "Requested cleanup for 4 NPC temporary block(s)."));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(0, 64, 3).getType());
    }

    @Test
    void onlyStandaloneNpcsAreStoredAndRestored() throws IOException {
        start(null);
        run("npcs spawnat world 0 65 0 Sam");
        plugin().api().ensureLinkedFakePlayer("test", UUID.randomUUID(), "Linked", at(2, 65, 0));
        // markDirty followed by 1200 ticks ends with nothing dirty, so the data was saved within
        // that time.
        plugin().service().markDirty();
        run("!tick 1200");
        assertFalse(plugin().service().dirty());
        Player sam = fake("Sam");
        // Stopping the server removes the fake player's entity; after the restart only the
        // standalone NPC is loaded, not the linked one.
        server.stop();
        assertTrue(((StandInPlayer) sam).getHandle().isRemoved());
        start(null);
        assertEquals(List.of("Sam"), plugin().api().allNpcs().stream().map(NpcRecord::name).toList());
    }

    @Test
    void linkedNpcControl() throws IOException {
        start(null);
        NpcsApi api = plugin().api();
        UUID key = UUID.randomUUID();
        assertTrue(api.ensureLinkedFakePlayer("test", key, "Linky", at(0.5, 65, 0.5)));
        // Stepping moves the linked NPC from x 0.5 to 1.5, a one-block step toward x 10.5.
        assertTrue(api.stepLinkedToward("test", key, at(10.5, 65, 0.5), 1.0, 0.5));
        assertEquals(1.5, api.linkedFakePlayer("test", key).orElseThrow().getLocation().getX(), 1e-9);
        assertTrue(api.faceLinkedToward("test", key, at(1.5, 65, 10)));
        assertTrue(api.setLinkedRole("test", key, NpcRole.GUARD) && api.setLinkedGlowing("test", key, true));
        assertTrue(api.setLinkedEquipment("test", key, Map.of(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD))));
        assertTrue(api.setLinkedProtection("test", key, true, 100) && api.setLinkedVulnerable("test", key, true));
        assertTrue(api.setLinkedPatrolRadius("test", key, at(0, 65, 0), 5) && api.clearLinkedThreatTarget("test", key));
        assertTrue(api.setLinkedTraderOffers("test", key, List.of(TraderOffer.parse("bread", 1, "emerald", 1).orElseThrow())));
        Player linky = api.linkedFakePlayer("test", key).orElseThrow();
        assertEquals(Material.IRON_SWORD, linky.getInventory().getItemInMainHand().getType());
        assertTrue(StandInEntities.base(linky).isGlowing());
        NpcRecord record = api.linkedNpc("test", key).orElseThrow();
        assertTrue(record.managedBehavior() && record.vulnerableToDamage() && record.traderOffers().size() == 1);
        // The fake player's 3-point attack takes the player from 20 to 17 health.
        api.attackFakePlayer(record.uuid(), Bukkit.getPlayerExact("Alice"), 3);
        assertEquals(17.0, Bukkit.getPlayerExact("Alice").getHealth());
        // Removing the namespace removes its one NPC; afterwards both calls for that key fail.
        assertEquals(1, api.removeLinkedNamespace("test"));
        assertFalse(api.ensureLinkedFakePlayer("test", key, "Linky", null) || api.setLinkedRole("test", key, NpcRole.GUARD));
    }

    @Test
    void apiQueries() throws IOException {
        bridged();
        NpcsApi api = plugin().api();
        UUID key = UUID.randomUUID();
        api.ensureLinkedFakePlayer("test", key, "Linky", at(0.5, 65, -10));
        UUID id = api.linkedNpcId("test", key).orElseThrow();
        assertEquals("Linky", api.fakePlayerHandle(id).orElseThrow().getName());
        assertEquals(api.npc(id), api.linkedNpc("test", key));
        // Only the linked NPC lies within 2 blocks of its own spot; the bridging NPC is across the
        // trench.
        assertEquals(1, api.nearbyNpcs(at(0.5, 65, -10), 2).size());
        assertTrue(api.nmsAvailable() && api.storageHealthy() && api.storageDescription().startsWith("YAML:"));
        // 0 64 3 is a bridge block in the trench, while 0 64 8 is not temporary.
        assertTrue(NpcTemporaryBlockBridge.isTemporaryNpcBlock(at(0, 64, 3), Logger.getLogger("test")));
        assertFalse(api.isTemporaryNpcBlock(at(0, 64, 8)));
    }

    @Test
    void journalReplaysEveryField() throws IOException {
        // Needs no server: the journal takes only a path and a logger.
        TemporaryNpcBlockJournal journal = new TemporaryNpcBlockJournal(dir.resolve("data/blocks.journal"), Logger.getLogger("test"));
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        String stairs = "minecraft:oak_stairs[facing=north,half=top]";
        // The first record's original data is block text with brackets, commas and equals signs,
        // so the encoding round trip is checked.
        journal.appendAdd(new TemporaryNpcBlockRecord(first, "ns", UUID.randomUUID(), new NpcBlockPos("world", 1, -2, 3), stairs, "minecraft:water[level=0]", TemporaryNpcBlockPurpose.DROP_WATER, 5L, false));
        journal.appendAdd(new TemporaryNpcBlockRecord(second, "ns", UUID.randomUUID(), new NpcBlockPos("world", 4, 5, 6), "minecraft:air", "minecraft:stone", TemporaryNpcBlockPurpose.BRIDGE, 7L, false));
        // Replay: first and second are added, first is flagged for cleanup, second is removed, and
        // the garbage line is logged and skipped, leaving only first, flagged.
        journal.appendRequest(first);
        journal.appendRemove(second);
        Files.writeString(dir.resolve("data/blocks.journal"), "garbage\n", java.nio.file.StandardOpenOption.APPEND);
        Map<UUID, TemporaryNpcBlockRecord> loaded = journal.load();
        assertEquals(List.of(first), List.copyOf(loaded.keySet()));
        TemporaryNpcBlockRecord record = loaded.get(first);
        assertEquals(stairs, record.originalBlockData());
        assertTrue(record.cleanupRequested() && record.position().equals(new NpcBlockPos("world", 1, -2, 3)));
        // Compaction rewrites just the loaded record, and a fresh journal on the same file still
        // reads the cleanup flag.
        journal.compact(loaded.values());
        assertTrue(new TemporaryNpcBlockJournal(dir.resolve("data/blocks.journal"), Logger.getLogger("test")).load().get(first).cleanupRequested());
    }

    @Test
    void visibilityStateTransitions() {
        NpcVisibilityState state = new NpcVisibilityState();
        UUID npc = UUID.randomUUID();
        UUID viewer = UUID.randomUUID();
        // Hidden and not wanted gives NONE, then SHOW, then UPDATE while shown, then HIDE; after
        // showing again, removing the viewer clears it from every NPC.
        assertEquals(NpcVisibilityAction.NONE, state.sync(npc, viewer, false));
        assertEquals(NpcVisibilityAction.SHOW, state.sync(npc, viewer, true));
        assertEquals(NpcVisibilityAction.UPDATE, state.sync(npc, viewer, true));
        assertEquals(NpcVisibilityAction.HIDE, state.sync(npc, viewer, false));
        state.sync(npc, viewer, true);
        state.removeViewer(viewer);
        assertFalse(state.visible(npc, viewer));
    }

    @Test
    void placementRules() {
        // Bridges may replace water; a water catch replaces only air; a solid catch may not
        // replace stone, which is not air, water or a plant.
        assertTrue(NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.BRIDGE, Material.WATER));
        assertFalse(NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.DROP_WATER, Material.WATER));
        assertFalse(NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.DROP_SOLID, Material.STONE));
        // Bridges may not place water, which is not solid, or magma, a listed hazard.
        assertFalse(NpcTemporaryPlacementRules.placementMaterialAllowed(TemporaryNpcBlockPurpose.BRIDGE, Material.WATER));
        assertFalse(NpcTemporaryPlacementRules.placementMaterialAllowed(TemporaryNpcBlockPurpose.BRIDGE, Material.MAGMA_BLOCK));
        // A roof with two opposite walls is an interior; two walls that are not opposite, or four
        // walls without a constructed roof, are not.
        assertTrue(NpcTemporaryPlacementRules.protectedInterior(true, 2, true));
        assertFalse(NpcTemporaryPlacementRules.protectedInterior(true, 2, false) || NpcTemporaryPlacementRules.protectedInterior(false, 4, true));
    }
}
