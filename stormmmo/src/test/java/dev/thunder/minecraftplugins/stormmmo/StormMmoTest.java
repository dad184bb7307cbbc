/*
 * Starts a fresh test server for each test in a temporary directory, optionally writing a StormMMO
 * config.yml first. It then drives the server with scripted lines and checks replies, saved files
 * and XP read back through the StormMmoApi service. Lines starting with ! simulate joins, block
 * breaks, falls, fights and ticks, lines starting with "as Name" run a command as that player, and
 * the rest run from the console, which is where each test reads the replies. Many expectations are
 * exact XP amounts, so changing default XP values or level costs breaks these tests.
 */
package dev.thunder.minecraftplugins.stormmmo;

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
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormMmoTest {
    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The config has to be written before the server starts so the plugin reads it on enable. With
     * null, the plugin writes its own default config.yml, which reloadAppliesNewSettings later
     * edits.
     */
    private void start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/StormMMO/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
    }

    /**
     * server stays null when start was never reached, so a test that fails during setup does not
     * throw again here.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Each line is handled before the next one, and later lines rely on earlier ones, such as a
     * join before a grant.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    /**
     * Console messages accumulate for the whole test, so earlier confirmations shift the indexes:
     * topPages skips two "Set ..." lines with subList(2, 6).
     */
    private List<String> console() {
        return server.sentTo("console");
    }

    /**
     * The service is looked up on every call rather than cached, so each call reaches whatever the
     * running plugin has registered.
     */
    private StormMmoApi api() {
        return server.getServicesManager().load(StormMmoApi.class);
    }

    /**
     * Reads lifetime XP, not XP within the current level; orElseThrow fails the test when no
     * profile exists under that name.
     */
    private double xp(String player, MmoSkill skill) {
        return api().profileByName(player).orElseThrow().progress(skill).totalXp();
    }

    /**
     * Counts dropped item entities in "world", not stack sizes, so one stack of several items
     * counts as 1.
     */
    private long drops(Material material) {
        return server.world("world").getEntities().stream()
                .filter(entity -> entity instanceof Item item && item.getItemStack().getType() == material).count();
    }

    /**
     * 200 XP gives level 1 with 50 left over toward the 203 needed for level 2, so the first level
     * costs 150, which matches the 0/150 Smelting line below.
     */
    @Test
    void statsOfAnotherPlayer() throws IOException {
        start(null);
        run("!join Bob", "stormxp Bob mining 200", "as Alice stormstats Bob");
        assertEquals("StormMMO stats for Bob - Power 1", server.sentTo("Alice").get(0));
        assertTrue(server.sentTo("Alice").contains("Mining: level 1/100, current XP 50/203, lifetime XP 200"));
    }

    @Test
    void skillProgressAndChildFlag() throws IOException {
        start(null);
        // The short name "smelt" resolves to Smelting, a child skill with no XP yet.
        run("as Alice stormskill smelt");
        assertEquals(List.of("Smelting for Alice: level 0/100, current XP 0/150, lifetime XP 0", "Category: Utility, tool: furnace, child skill"), server.sentTo("Alice"));
    }

    @Test
    void topPages() throws IOException {
        start(null);
        // Power page 2 shows only its header because both players fit on page 1.
        run("!join Alice", "!join Bob", "stormlevel Alice mining 10", "stormlevel Bob mining 20", "stormtop mining", "stormtop power 2");
        assertEquals(List.of("StormMMO top Mining page 1", "1. Bob - 20", "2. Alice - 10", "StormMMO top Power page 2"), console().subList(2, 6));
    }

    @Test
    void topPagePastAnIntOffsetShowsOnlyTheHeader() throws IOException {
        start(null);
        // Page Integer.MAX_VALUE gives an offset beyond int range, and the command still answers
        // with just the header instead of failing.
        run("!join Alice", "stormlevel Alice mining 10", "stormtop mining 2147483647");
        assertEquals("StormMMO top Mining page 2147483647", console().getLast());
    }

    @Test
    void ranks() throws IOException {
        start(null);
        // Alice has no Swords levels but is still ranked #2, behind Bob.
        run("!join Alice", "!join Bob", "stormlevel Bob swords 20", "stormrank Alice");
        assertTrue(console().containsAll(List.of("StormMMO ranks for Alice: power #2", "Swords: #2")));
    }

    @Test
    void inspectNeedsPermission() throws IOException {
        start(null);
        // Alice lacks stormmmo.commands.inspect and gets only the denial, while the console is
        // allowed and sees Bob's stats.
        run("!join Bob", "as Alice storminspect Bob", "storminspect Bob");
        assertEquals(List.of("You do not have permission: stormmmo.commands.inspect"), server.sentTo("Alice"));
        assertEquals("StormMMO stats for Bob - Power 0", console().getFirst());
    }

    @Test
    void abilityReadying() throws IOException {
        start(null);
        // The console is refused, Super Breaker needs Mining 5, the hyphenated name matches the
        // underscored one, and after "off" a readying command is refused.
        run("stormability", "as Alice stormability super_breaker", "stormlevel Alice mining 5", "as Alice stormability super-breaker",
                "as Alice stormability off", "as Alice stormability tree_feller");
        assertEquals("Only players can use ability commands.", console().getFirst());
        assertEquals(List.of("Super Breaker unlocks at Mining 5.", "Super Breaker readied.", "StormMMO ability readying: off",
                "Ability readying is disabled. Use /stormability on."), server.sentTo("Alice"));
    }

    @Test
    void cooldownsAfterAnAbility() throws IOException {
        start(null);
        // Interacting with a pickaxe readies Super Breaker and the break uses it. No ticks pass,
        // so the cooldown reads a full 240.0s, while the unused Berserk reads ready.
        run("!give Alice iron_pickaxe", "stormlevel Alice mining 5", "!interact Alice", "!break Alice 0 60 0", "as Alice stormcooldowns");
        assertTrue(server.sentTo("Alice").contains("Super Breaker: 240.0s"));
        assertTrue(server.sentTo("Alice").contains("Berserk: ready"));
    }

    @Test
    void grantXpOnlineAndOffline() throws IOException {
        start(null);
        // Bob is offline when granted, yet his XP is stored and he gets no message. The amount -1
        // is rejected, and 2000 is echoed as "2,000".
        run("!join Alice", "!join Bob", "!quit Bob", "stormxp Alice mining 2000", "stormxp Bob mining 100", "stormxp Bob mining -1");
        assertTrue(server.sentTo("Alice").contains("Mining increased to 5."));
        assertEquals(List.of("Added 2,000 Mining XP to Alice.", "Added 100 Mining XP to Bob.", "Amount must be a finite positive number."), console());
        assertTrue(server.sentTo("Bob").isEmpty());
        assertEquals(100, xp("Bob", MmoSkill.MINING));
    }

    @Test
    void setLevelResetsXp() throws IOException {
        start(null);
        // Console index 0 is the stormxp confirmation. The non-numeric level "x" gets the same
        // message as a negative one.
        run("!join Alice", "stormxp Alice swords 100", "stormlevel Alice swords 20", "stormlevel Alice swords x");
        assertEquals(List.of("Set Alice's Swords to 20.", "Level must be zero or greater."), console().subList(1, 3));
        // Setting a level clears XP within the level; the 100 XP granted earlier is gone.
        assertEquals(0, api().profileByName("Alice").orElseThrow().progress(MmoSkill.SWORDS).xp());
    }

    @Test
    void rootStatusAndIntegrations() throws IOException {
        start(null);
        run("!join Alice", "stormmmo status", "stormmmo integrations");
        assertTrue(console().getFirst().startsWith("StormMMO: enabled, profiles=1, storage=YAML:"));
        // These integration lines reflect which other plugins the test server loads.
        assertTrue(console().containsAll(List.of("ThunderPerms service: not available", "Accolades: enabled", "Teamwork: not loaded")));
    }

    @Test
    void auditCountsPlacedBlocks() throws IOException {
        start(null);
        // Placing a block creates Alice's profile, so one profile and one tracked block are
        // reported.
        run("!place Alice stone 0 65 0", "stormmmo storage");
        assertTrue(console().containsAll(List.of("Storage health: healthy", "Profiles loaded: 1", "Tracked placed blocks: 1")));
    }

    @Test
    void unreadableProfilesAreReported() throws IOException {
        Files.createDirectories(dir.resolve("plugins/StormMMO"));
        // An unclosed YAML list makes the profile load fail.
        Files.writeString(dir.resolve("plugins/StormMMO/profiles.yml"), "profiles: [\n");
        start(null);
        run("stormmmo storage");
        assertTrue(console().stream().anyMatch(line -> line.startsWith("Storage health: YAML profile load failed:")));
        // Stopping here runs the shutdown save before the file is read, and the file stays
        // byte-for-byte unchanged, so broken profile data is not overwritten.
        stop();
        assertEquals("profiles: [\n", Files.readString(dir.resolve("plugins/StormMMO/profiles.yml")));
    }

    @Test
    void backup() throws IOException {
        start(null);
        run("!join Alice", "stormmmo backup");
        assertEquals("StormMMO backup created.", console().getFirst());
        // The backup file name is not fixed, so the test takes the first file in the backups
        // directory.
        try (var files = Files.list(dir.resolve("plugins/StormMMO/backups"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("Alice"));
        }
    }

    @Test
    void save() throws IOException {
        start(null);
        run("!join Alice", "stormxp Alice mining 100", "stormmmo save");
        assertEquals("StormMMO profiles saved.", console().getLast());
        assertTrue(Files.readString(dir.resolve("plugins/StormMMO/profiles.yml")).contains("Alice"));
    }

    @Test
    void reloadAppliesNewSettings() throws IOException {
        start(null);
        run("as Alice stormmmo reload", "!join Alice", "stormmmo save");
        Path config = dir.resolve("plugins/StormMMO/config.yml");
        // Doubles the multiplier on disk; it takes effect only after the console reload, so 100
        // granted XP becomes 200.
        Files.writeString(config, Files.readString(config).replace("global-xp-multiplier: 1.0", "global-xp-multiplier: 2.0"));
        run("stormmmo reload", "stormxp Alice mining 100");
        // Alice's reload is denied, so only the later console reload applies the new multiplier.
        assertEquals("You do not have permission: stormmmo.commands.admin.reload", server.sentTo("Alice").getFirst());
        assertEquals(200, xp("Alice", MmoSkill.MINING));
    }

    @Test
    void quitClearsTheReadiedAbility() throws IOException {
        start(null);
        // Quitting drops the readied Super Breaker, so breaking after rejoining does not activate
        // it.
        run("!give Alice iron_pickaxe", "stormlevel Alice mining 5", "!interact Alice", "!quit Alice", "!join Alice", "!break Alice 0 60 0");
        assertFalse(server.sentTo("Alice").contains("Super Breaker activated for 3.0s."));
        // The quit or join stamps lastSeenMillis.
        assertTrue(api().profileByName("Alice").orElseThrow().lastSeenMillis() > 0);
    }

    @Test
    void placedBlocksAndTeleportsGiveNoXp() throws IOException {
        start(null);
        run("!give Alice iron_pickaxe", "!place Alice stone 0 65 0", "!break Alice 0 65 0", "!teleport Alice 5 65 5", "!fall Alice 4");
        // Breaking a placed block gives no Mining XP, and a fall right after a teleport gives no
        // Acrobatics XP. The sum checks both at once.
        assertEquals(0, xp("Alice", MmoSkill.MINING) + xp("Alice", MmoSkill.ACROBATICS));
    }

    @Test
    void oldestPlacedBlockIsForgottenPastTheCap() throws IOException {
        // With a cap of 1, placing the second block drops tracking of the first.
        start("anti-exploit:\n  max-tracked-player-placed-blocks: 1\n");
        run("!give Alice iron_pickaxe", "!place Alice stone 0 65 0", "!place Alice stone 1 65 0", "!break Alice 0 65 0", "!break Alice 1 65 0");
        // The forgotten first block counts as natural stone (15 XP), while the still-tracked
        // second one gives 0.
        assertEquals(15, xp("Alice", MmoSkill.MINING));
    }

    @Test
    void spawnerMobsGiveNoCombatXp() throws IOException {
        start(null);
        // The SPAWNER spawn reason marks the zombie, so hitting it gives no Swords XP.
        run("!give Alice iron_sword", "!spawn zombie 3 65 0 world SPAWNER", "!attack Alice Zombie 3");
        assertEquals(0, xp("Alice", MmoSkill.SWORDS));
    }

    @Test
    void gatheringWithSuperBreakerAndTreeFeller() throws IOException {
        start(null);
        run("!give Alice iron_pickaxe", "!break Alice 0 60 0", "stormlevel Alice mining 5", "!interact Alice", "!break Alice 1 60 0");
        // Natural stone is 15 XP, and the break under active Super Breaker gives 30, twice that
        // amount.
        assertEquals(15 + 30, xp("Alice", MmoSkill.MINING));
        run("!give Alice iron_axe", "stormlevel Alice woodcutting 5", "!tree 5 65 5", "!interact Alice", "!break Alice 5 65 5");
        // The felled tree yields 5 logs at 70 each, 350 XP, and the top log at y 69 is gone.
        assertEquals(5 * 70, xp("Alice", MmoSkill.WOODCUTTING));
        assertEquals(Material.AIR, server.world("world").getBlockAt(5, 69, 5).getType());
    }

    @Test
    void treeFellerGivesNoXpForPlacedLogs() throws IOException {
        start(null);
        run("!give Alice iron_axe", "stormlevel Alice woodcutting 5", "!tree 5 65 5", "!place Alice oak_log 6 65 5", "!place Alice oak_log 7 65 5",
                "!interact Alice", "!break Alice 5 65 5");
        // Placed logs next to the tree are felled too (7 65 5 becomes air) but add no XP, so the
        // total stays 5 * 70.
        assertEquals(5 * 70, xp("Alice", MmoSkill.WOODCUTTING));
        assertEquals(Material.AIR, server.world("world").getBlockAt(7, 65, 5).getType());
    }

    @Test
    void sugarCaneAndFishCatchesGiveTheirXp() throws IOException {
        start(null);
        // Per the assertions, sugar cane gives 30 Herbalism, a pufferfish 600 Fishing and a salmon
        // 180.
        run("!grow 0 65 0 sugar_cane", "!break Alice 0 65 0", "!fish Alice pufferfish", "!fish Alice salmon");
        assertEquals(30, xp("Alice", MmoSkill.HERBALISM));
        assertEquals(600 + 180, xp("Alice", MmoSkill.FISHING));
    }

    @Test
    void interactReadiesAndSalvages() throws IOException {
        start(null);
        // Interacting with the furnace produces no message. The empty-hand interact readies
        // Serrated Strikes, and using the sword on the gold block salvages it into one iron ingot
        // drop.
        run("!give Alice iron_sword", "stormlevel Alice swords 5", "!place Alice furnace 2 65 0", "!interact Alice 2 65 0",
                "!interact Alice", "!place Alice gold_block 3 65 0", "!interact Alice 3 65 0");
        assertEquals(List.of("Serrated Strikes readied."), server.sentTo("Alice"));
        assertEquals(1, drops(Material.IRON_INGOT));
    }

    @Test
    void blastMiningExplosion() throws IOException {
        start(null);
        // Blast Mining needs Mining 10. Interacting with flint and steel readies it, and then
        // interacting with the TNT ignites it.
        run("!give Alice flint_and_steel", "stormlevel Alice mining 10", "!place Alice tnt 0 61 0", "!interact Alice", "!interact Alice 0 61 0",
                "!explode 0 61 0 2");
        assertTrue(server.sentTo("Alice").contains("Blast Mining activated for 4.0s."));
        assertTrue(xp("Alice", MmoSkill.MINING) > 0);
    }

    @Test
    void acrobaticsRollAndFallXp() throws IOException {
        start(null);
        // At level 0 a height-4 fall gives 4 * 120 = 480 XP. Bob at level 100 rolls, shows the
        // roll message and keeps 20 health.
        run("!fall Alice 4", "!join Bob", "stormlevel Bob acrobatics 100", "!fall Bob 4");
        assertEquals(4 * 120, xp("Alice", MmoSkill.ACROBATICS));
        assertTrue(server.sentTo("Bob").contains("StormMMO Roll"));
        assertEquals(20, server.getPlayerExact("Bob").getHealth());
    }

    @Test
    void repeatedFallsStopGivingXp() throws IOException {
        start(null);
        // Four one-block falls each give at least 80 XP; a fifth in a row gives nothing.
        run("!fall Alice 1", "!fall Alice 1", "!fall Alice 1", "!fall Alice 1");
        double xp = xp("Alice", MmoSkill.ACROBATICS);
        run("!fall Alice 1");
        assertTrue(xp >= 4 * 80);
        assertEquals(xp, xp("Alice", MmoSkill.ACROBATICS));
    }

    @Test
    void combatXpWithASameTargetCooldown() throws IOException {
        start(null);
        // The second hit on the same zombie falls inside the same-target cooldown, so only the
        // first counts: 3 damage * 14 = 42.
        run("!give Alice iron_sword", "!spawn zombie 3 65 0", "!attack Alice Zombie 3", "!attack Alice Zombie 3");
        assertEquals(3 * 14, xp("Alice", MmoSkill.SWORDS));
    }

    @Test
    void bowShotScalesWithDistanceAndStartsExplosiveShot() throws IOException {
        start(null);
        // The base for 2 damage is 2 * 14 = 28, and a 20-block shot must exceed 28 * 1.4 = 39.2,
        // so distance raises the amount.
        run("!give Alice bow", "stormlevel Alice archery 5", "!interact Alice", "!spawn zombie 20 65 0", "!shoot Alice Zombie 2");
        assertTrue(server.sentTo("Alice").contains("Explosive Shot activated for 3.0s."));
        assertTrue(xp("Alice", MmoSkill.ARCHERY) > 2 * 14 * 1.4);
    }

    @Test
    void archeryRetrievesArrows() throws IOException {
        start(null);
        // At Archery 100, killing with a bow gives back one arrow as a drop.
        run("!give Alice bow", "stormlevel Alice archery 100", "!spawn zombie 3 65 0", "!kill Zombie Alice");
        assertEquals(1, drops(Material.ARROW));
    }

    @Test
    void tamingXp() throws IOException {
        start(null);
        run("!join Alice", "!spawn wolf 1 65 1", "!tame Alice Wolf");
        assertEquals(250, xp("Alice", MmoSkill.TAMING));
    }

    @Test
    void fishingCatch() throws IOException {
        start(null);
        run("!fish Alice cod");
        assertEquals(120, xp("Alice", MmoSkill.FISHING));
    }

    @Test
    void furnaceAndBrewingStand() throws IOException {
        start(null);
        run("!join Alice", "!place Alice furnace 2 65 0", "!place Alice brewing_stand 3 65 0", "!furnace 2 65 0 smelt iron_ore iron_ingot",
                "!interact Alice 2 65 0", "!interact Alice 3 65 0", "!furnace 2 65 0 smelt iron_ore iron_ingot",
                "stormlevel Alice mining 100", "stormlevel Alice repair 100", "!furnace 2 65 0 burn 1600", "!furnace 3 65 0 brew");
        // A burn time of 1600 is reported as 6400 once Repair is 100, a factor of four, and the
        // smelt count stays 1 both times.
        assertEquals(List.of("Smelted: 1 IRON_INGOT", "Smelted: 1 IRON_INGOT", "Burn time: 6400", "Brewed: true"),
                console().stream().filter(line -> !line.startsWith("Set ")).toList());
        // These totals (Repair 12.5, Alchemy 250) come from the furnace and brewing events above.
        assertEquals(12.5, xp("Alice", MmoSkill.REPAIR));
        assertEquals(250, xp("Alice", MmoSkill.ALCHEMY));
    }

    @Test
    void fishFoodGivesBonusHunger() throws IOException {
        start(null);
        run("!join Alice", "stormlevel Alice fishing 100");
        server.getPlayerExact("Alice").setFoodLevel(10);
        // The bonus lands one tick after eating, which is why the test ticks once before reading
        // 15 from a starting 10.
        run("!eat Alice cod", "!tick 1");
        assertEquals(15, server.getPlayerExact("Alice").getFoodLevel());
    }

    @Test
    void farmFoodBonusHungerStopsAtAFullBar() throws IOException {
        start(null);
        run("!join Alice", "stormlevel Alice herbalism 100");
        server.getPlayerExact("Alice").setFoodLevel(17);
        // Starting at 17, the bread bonus is clamped so the bar ends at 20.
        run("!eat Alice bread", "!tick 1", "!inspect Alice");
        assertTrue(console().getLast().endsWith(", food 20"), console().getLast());
    }

    @Test
    void autosaveAndSaveAtDisableInMariadb() throws Exception {
        // Needs a reachable MariaDB server at this URL.
        String url = "jdbc:mariadb://127.0.0.1:3306/thunder_test";
        DatabaseStorageSettings db = new DatabaseStorageSettings(StorageBackend.MARIADB, "", "stormmmo_", "", "", "", url, "thunder", "thunder");
        try (Connection connection = db.openConnection(dir.toFile()); Statement statement = connection.createStatement()) {
            // The profiles table is dropped first, so the later counts see only this test's rows.
            statement.execute("DROP TABLE IF EXISTS stormmmo_profiles");
        }
        start("storage:\n  type: mariadb\n  mariadb:\n    jdbc-url: " + url + "\n    username: thunder\n    password: thunder\n");
        // After 6000 ticks the autosave has run and stored Alice alone.
        run("!join Alice", "!tick 6000");
        SqlKeyValueStore table = new SqlKeyValueStore(db, dir.toFile(), Logger.getGlobal(), "profiles");
        assertEquals(1, table.loadAll().size());
        // Bob joins after the autosave, so his row appears only through the save at disable.
        run("!join Bob");
        server.stop();
        assertEquals(2, table.loadAll().size());
    }

    @Test
    void apiService() throws IOException {
        start(null);
        // At Multiplier 1.0, 200 XP returns 200 and reaches level 1, whose cost is 150.
        StormMmoService.XpGainResult result = api().addXp(server.join("Alice"), MmoSkill.MINING, 200, "test");
        assertEquals(200, result.amount());
        assertEquals(1, api().level(server.getPlayerExact("Alice").getUniqueId(), MmoSkill.MINING));
        assertEquals("Alice", api().leaderboard(MmoSkill.MINING).getFirst().name());
        assertEquals(1.0, api().globalXpMultiplier());
    }

    @Test
    void xpEventsLevelUpBroadcastAndActionBar() throws IOException {
        // A broadcast every 5 levels means reaching Mining 5 is announced.
        start("progression:\n  level-up-broadcast-every: 5\n");
        List<Object> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormMmoXpGainEvent event) {
                events.add(event.skill() + " " + event.amount() + " " + event.levelAfter());
            }

            @EventHandler
            public void on(StormMmoLevelUpEvent event) {
                events.add(event.oldLevel() + "->" + event.newLevel());
            }
        }, server.getPluginManager().getPlugin("StormMMO"));
        run("!join Alice", "!join Bob", "stormxp Alice mining 2000");
        // One grant gives one XP event (2000.0, level after 5) followed by one level-up event
        // 0->5.
        assertEquals(List.of("MINING 2000.0 5", "0->5"), events);
        assertTrue(server.sentTo("Bob").contains("Alice reached Mining 5 in StormMMO."));
        assertTrue(server.sentTo("Alice").contains("[action bar] Mining 5/100 [97%]"));
    }

    @Test
    void worldListModeParse() {
        // Surrounding spaces and mixed case still parse; an unknown name logs a warning and falls
        // back to BLACKLIST.
        assertEquals(WorldListMode.WHITELIST, WorldListMode.parse(" Whitelist ", Logger.getGlobal()));
        assertEquals(WorldListMode.BLACKLIST, WorldListMode.parse("nope", Logger.getGlobal()));
    }
}
