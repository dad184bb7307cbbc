/*
 * Integration tests that start a StandInServer in a fresh temporary directory, feed it text lines
 * through dispatchLine, and then check the messages sent to players and the console, the plugin's
 * state.yml, scene-world blocks and the PrankService queries. Each test calls start first, which
 * also joins Alice and Bob and makes Alice an operator. The stop method shuts the server down
 * after every test. The misplaced helper samples entity positions throughout a whole prank and
 * uses blocks to decide what counts as an obstruction or as ground.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JustAPrankBroTest {
    /**
     * JUnit gives each test its own directory, so config.yml and state.yml never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    StandInServer server;

    private void start(String config) throws IOException {
        // A null config leaves the plugin's defaults in force; otherwise the file is written
        // before the server starts so it is present when the plugin loads.
        if (config != null) {
            Path file = dir.resolve("plugins/JustAPrankBro/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        // Alice as operator can run every prank, and Bob is the usual victim in these tests.
        run("!join Alice", "!join Bob", "op Alice");
    }

    @AfterEach
    void stop() {
        // The server is still null if a test failed before start assigned it.
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private PrankService service() {
        // The plugin is looked up on each call, so after restartKeepsParkedScenes starts a new
        // server this returns the new service.
        return ((JustAPrankBroPlugin) Bukkit.getPluginManager().getPlugin("JustAPrankBro")).service();
    }

    private List<Entity> prankMobs() {
        List<Entity> mobs = new ArrayList<>();
        // Prank mobs are found by the "justaprankbro" scoreboard tag across all worlds; this can
        // include non-living entities, hence the LivingEntity filters in the tests.
        Bukkit.getWorlds().forEach(world -> world.getEntities().stream().filter(e -> e.getScoreboardTags().contains("justaprankbro")).forEach(mobs::add));
        return mobs;
    }

    private String last(String player) {
        // Returns the newest message sent to that name; getLast throws if nothing was sent.
        return server.sentTo(player).getLast();
    }

    /** Jobs 1-22: every prank runs from start to return, with tagged mobs, a room and a clean end. */
    @ParameterizedTest
    @ValueSource(strings = {"kidnap Bob zombie", "trial Bob villager zombie 1", "funeral Bob villager 1", "abduction Bob enderman 1",
        "gameshow Bob villager 1", "meteor Bob villager 1", "haunted Bob vex 1", "shrinkray Bob witch 1", "cookoff Bob villager 1",
        "execution Bob pillager 1", "heist Bob pillager 1", "pirate Bob zombie 1", "museum Bob villager 1", "circus Bob witch 1",
        "detention Bob villager 1", "factory Bob villager 1", "carwash Bob villager 1", "clawmachine Bob villager 1",
        "bowling Bob villager 1", "dentist Bob villager 1", "photoshoot Bob villager 1", "wrestling Bob zombie 1"})
    void prankRunsToTheReturn(String command) throws IOException {
        start(null);
        Location before = player("Bob").getLocation();
        run("as Alice prank " + command);
        assertTrue(last("Alice").contains("prank started on Bob"), last("Alice"));
        assertTrue(Files.readString(dir.resolve("plugins/JustAPrankBro/state.yml")).contains("victim-name: Bob"));
        // The prank may take a while to move Bob, so this polls up to 30 times, 10 ticks apart,
        // and stops early once he is in the scene world.
        for (int i = 0; i < 30 && !player("Bob").getWorld().getName().equals("justaprankbro_scenes"); i++) run("!tick 10");
        assertTrue(service().isProtectedVictim(player("Bob").getUniqueId()));
        Entity mob = prankMobs().stream().filter(LivingEntity.class::isInstance).findFirst().orElseThrow();
        assertEquals(player("Bob").getUniqueId(), service().victimForPrankEntity(mob).orElseThrow());
        // A block at 0 90 0 in the scene world shows the room was built; the final assertion
        // checks that it is air again afterwards.
        assertFalse(Bukkit.getWorld("justaprankbro_scenes").getBlockAt(0, 90, 0).getType().isAir());
        // The run is long enough for each listed prank to log its completed result, which the next
        // assertions require.
        run("!tick 1500");
        Player bob = player("Bob");
        assertTrue(server.output().stream().anyMatch(line -> line.contains("victim=Bob") && line.endsWith("result=finished:completed")));
        assertEquals("world", bob.getWorld().getName());
        // Bob must come back within one block of where he stood, with health, food and blindness
        // restored.
        assertTrue(bob.getLocation().distance(before) < 1.0);
        assertEquals(20.0, bob.getHealth());
        assertEquals(20, bob.getFoodLevel());
        assertEquals(null, bob.getPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(prankMobs().isEmpty());
        assertEquals(Material.AIR, Bukkit.getWorld("justaprankbro_scenes").getBlockAt(0, 90, 0).getType());
    }

    /** The victim and the scene's mobs stand in free space on full ground, never inside a block. */
    @ParameterizedTest
    @ValueSource(strings = {"abduction Bob enderman 1", "bowling Bob villager 1", "clawmachine Bob villager 1", "dentist Bob villager 1",
        "execution Bob pillager 1", "meteor Bob villager 1", "museum Bob villager 1", "trial Bob villager zombie 1", "wrestling Bob zombie 1"})
    void scenesPlaceEveryoneOnFreeGround(String command) throws IOException {
        // With mobs set, the scene's living prank mobs are checked as well and must also stand on
        // solid ground.
        assertEquals(List.of(), misplaced(command, true));
    }

    /** Every teleport of these scenes lands the victim in free space. */
    @ParameterizedTest
    @ValueSource(strings = {"haunted Bob vex 1", "circus Bob witch 1", "carwash Bob villager 1", "factory Bob villager 1", "pirate Bob zombie 1"})
    void scenesMoveTheVictimIntoFreeSpace(String command) throws IOException {
        // Only the victim's feet and head are checked here; the ground beneath is not required.
        assertEquals(List.of(), misplaced(command, false));
    }

    /** Runs a prank to its end and lists where the victim had a block at feet or head; with mobs, prank mobs count too and all need full ground. */
    private List<String> misplaced(String command, boolean mobs) throws IOException {
        start(null);
        run("as Alice prank " + command);
        List<String> misplaced = new ArrayList<>();
        // 300 samples, 5 ticks apart, cover 1500 ticks, the same span prankRunsToTheReturn allows
        // a prank to finish.
        for (int i = 0; i < 300; i++) {
            run("!tick 5");
            List<Entity> placed = new ArrayList<>(List.of(player("Bob")));
            if (mobs) prankMobs().stream().filter(LivingEntity.class::isInstance).forEach(placed::add);
            for (Entity entity : placed) {
                Location at = entity.getLocation();
                // The feet block and the block above (the head) must not block; for mobs, the
                // block below must block.
                if (blocks(at.getBlock().getType()) || blocks(at.clone().add(0, 1, 0).getBlock().getType())
                        || mobs && !blocks(at.clone().add(0, -1, 0).getBlock().getType())) {
                    misplaced.add(entity.getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
                }
            }
        }
        // An entity stuck in one bad spot across many samples is listed only once.
        return misplaced.stream().distinct().toList();
    }

    /** Carpet lies on the ground and neither blocks a body nor counts as ground. */
    private static boolean blocks(Material material) {
        // WHITE_CARPET counts as solid for Material but is excluded here, while STONE counts.
        return material.isSolid() && !material.name().endsWith("_CARPET");
    }

    @Test
    void kidnapChewsDownToHalfAHeartAndRepeatsOneMob() throws IOException {
        start(null);
        run("as Alice prank kidnap Bob zombie", "!tick 250");
        // After 250 ticks kidnap has four tagged prank mobs and Bob is at 1.0 health, half a heart
        // of 20.
        assertEquals(4, prankMobs().size());
        assertEquals(1.0, player("Bob").getHealth());
    }

    /** The shared refusals of jobs 1-22, as the actor sees them. */
    @Test
    void refusals() throws IOException {
        start(null);
        run("!join Carl", "!join Dave", "!join Eve", "!join Frank");
        Player carl = player("Carl");
        // Carl holds only the kidnap permission, unlike the operator Alice.
        carl.addAttachment(Bukkit.getPluginManager().getPlugin("JustAPrankBro")).setPermission("justaprankbro.prank.kidnap", true);
        player("Eve").addAttachment(Bukkit.getPluginManager().getPlugin("JustAPrankBro")).setPermission("justaprankbro.exempt", true);
        player("Dave").setGameMode(GameMode.SPECTATOR);
        run("as Carl prank kidnap Carl zombie");
        assertEquals("[It's Just a Prank Bro] Prank denied: you cannot target yourself", last("Carl"));
        run("as Carl prank kidnap Dave zombie");
        assertTrue(last("Carl").endsWith("target is in spectator mode"));
        run("as Bob prank toggle", "as Carl prank kidnap Bob zombie");
        assertTrue(last("Carl").endsWith("target opted out"));
        run("as Carl prank kidnap Eve zombie");
        assertTrue(last("Carl").endsWith("target is exempt"));
        run("as Alice prank gameshow Frank blaze");
        assertTrue(last("Alice").endsWith("host mob is not allowed: blaze"));
        // Alice's scene on Bob starts first, so Carl's attempt meets an occupied target.
        run("as Alice prank kidnap Bob zombie", "as Carl prank kidnap Bob zombie");
        assertTrue(last("Carl").endsWith("target is already in a prank scene"));
        // Only the later message is checked: by the Alice attempt, Carl is on a 900 second
        // cooldown.
        run("as Carl prank kidnap Frank zombie", "as Carl prank kidnap Alice zombie");
        assertEquals("[It's Just a Prank Bro] Prank is on cooldown for 900s.", last("Carl"));
    }

    /** Job 25 and the config-driven refusals: budget, disabled world, scene limit, then disabled after a reload. */
    @Test
    void reloadAndConfiguredLimits() throws IOException {
        start("worlds:\n  disabled: [nether]\nsafety:\n  max-active-scenes: 1\n  max-generated-blocks-per-session: 300\nkidnap:\n  room-radius: 3\n  room-height: 3\n");
        run("!join Carl", "!join Dave", "!move Carl 0 65 0 nether", "as Alice prank trial Bob villager zombie");
        // The trial room does not fit the 300 block budget, while the kidnap room of radius 3 and
        // height 3 does, since the later kidnap on Bob starts a scene.
        assertTrue(last("Alice").endsWith("temporary prank room could not be prepared"));
        run("as Alice prank kidnap Carl zombie");
        assertTrue(last("Alice").endsWith("target world is disabled"));
        run("as Alice prank kidnap Bob zombie", "as Alice prank kidnap Dave zombie");
        // With max-active-scenes at 1, Bob's running scene blocks a second scene.
        assertTrue(last("Alice").endsWith("too many active scenes"));
        Path config = dir.resolve("plugins/JustAPrankBro/config.yml");
        // Rewrites any "enabled: true" in the file to false; the reload then makes the next prank
        // report the plugin as disabled.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        run("as Alice prank reload", "as Alice prank kidnap Dave zombie");
        assertTrue(last("Alice").endsWith("plugin disabled"));
    }

    @Test
    void toggleIsSaved() throws IOException {
        start(null);
        run("as Bob prank toggle");
        assertEquals("[It's Just a Prank Bro] You opted out of being selected for pranks.", last("Bob"));
        // Opting out stores Bob's UUID in state.yml, and a second toggle opts him back in.
        assertTrue(Files.readString(dir.resolve("plugins/JustAPrankBro/state.yml")).contains(player("Bob").getUniqueId().toString()));
        run("as Bob prank toggle");
        assertEquals("[It's Just a Prank Bro] You can now be selected for pranks.", last("Bob"));
    }

    @Test
    void statusShowsScenesAndCooldowns() throws IOException {
        start(null);
        run("!join Carl");
        player("Carl").addAttachment(Bukkit.getPluginManager().getPlugin("JustAPrankBro")).setPermission("justaprankbro.prank.trial", true);
        run("as Carl prank trial Bob villager zombie", "as Carl prank status", "prank status");
        assertTrue(server.sentTo("Carl").contains("trial cooldown seconds=900"));
        List<String> console = server.sentTo("console");
        // The console status reports the active count against a limit of 4, plus Bob's scene as
        // prank/phase.
        assertTrue(console.containsAll(List.of("active scenes=1/4", "Bob: trial/arrest")));
    }

    @Test
    void panicReturnsOnlineAndParksOffline() throws IOException {
        start(null);
        // Carl quits while in a scene, then a console panic ends both scenes: Bob, online, is
        // returned to world, and Carl, offline, is left waiting for recovery.
        run("!join Carl", "as Alice prank kidnap Bob zombie", "as Alice prank kidnap Carl zombie", "!tick 120", "!quit Carl", "prank panic");
        assertTrue(server.sentTo("console").contains("[It's Just a Prank Bro] Prank panic complete. Ended 2 active scene(s)."));
        assertEquals("world", player("Bob").getWorld().getName());
        run("prank status");
        assertEquals("Carl: kidnap/recovery_waiting", server.sentTo("console").getLast());
    }

    /** Job 27: disable returns online victims and parks offline ones; enable restores them from state.yml. */
    @Test
    void restartKeepsParkedScenes() throws IOException {
        start(null);
        run("!join Carl", "as Alice prank abduction Bob enderman", "as Alice prank kidnap Carl zombie", "!tick 120", "!quit Bob");
        server.stop();
        String state = Files.readString(dir.resolve("plugins/JustAPrankBro/state.yml"));
        // At shutdown Bob, offline, is saved as RECOVERY_WAITING, while Carl, online, is returned
        // and not saved.
        assertTrue(state.contains("phase: RECOVERY_WAITING") && !state.contains("victim-name: Carl"));
        server = StandInServer.startForTest(dir);
        // After a restart on the same directory, Bob is still protected by his offline UUID before
        // he joins.
        assertTrue(service().isProtectedVictim(StandInServer.offlineId("Bob")));
        run("!join Bob");
        assertEquals("world", player("Bob").getWorld().getName());
        assertEquals(0, service().activeSceneCount());
    }

    /** Job 28, with a return point that is not safe to stand on. */
    @Test
    void quitParksAndRejoinReturnsToASafeSpot() throws IOException {
        start(null);
        // The doc comment calls this point unsafe to stand on; the expected return keeps x at 3.5
        // and lands at y 65, two blocks lower.
        run("!move Bob 3.5 67 3.5", "as Alice prank kidnap Bob zombie", "!tick 120");
        assertEquals("justaprankbro_scenes", player("Bob").getWorld().getName());
        run("!quit Bob");
        // Quitting removes the scene's prank mobs at once.
        assertTrue(prankMobs().isEmpty());
        run("!join Bob");
        Location back = player("Bob").getLocation();
        assertEquals("world", back.getWorld().getName());
        assertEquals(3.5, back.getX());
        assertEquals(65.0, back.getY());
        assertTrue(server.output().stream().anyMatch(line -> line.endsWith("result=finished:recovered")));
    }

    /** Job 29. */
    @Test
    void victimsAndPrankMobsAreHarmless() throws IOException {
        start(null);
        run("!join Carl", "as Alice prank kidnap Bob zombie");
        Entity mob = prankMobs().getFirst();
        String id = mob.getUniqueId().toString();
        // Alice hits Bob, the mob hits Carl, then the mob targets Carl and then Bob; only the last
        // target is allowed.
        run("!attack Alice Bob 5", "!attack " + id + " Carl 5", "!target " + id + " Carl", "!target " + id + " Bob");
        assertEquals(20.0, player("Bob").getHealth());
        assertEquals(20.0, player("Carl").getHealth());
        assertEquals(List.of("Zombie does not target Carl", "Zombie targets Bob"), server.sentTo("console").subList(server.sentTo("console").size() - 2, server.sentTo("console").size()));
        // These events are fired directly so that the combust, prime and death handlers run on a
        // real prank mob.
        EntityCombustEvent combust = new EntityCombustEvent(mob);
        ExplosionPrimeEvent prime = new ExplosionPrimeEvent(mob);
        EntityDeathEvent death = new EntityDeathEvent((LivingEntity) mob, new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH))), 5);
        Bukkit.getPluginManager().callEvent(combust);
        Bukkit.getPluginManager().callEvent(prime);
        Bukkit.getPluginManager().callEvent(death);
        assertTrue(combust.isCancelled() && prime.isCancelled() && death.getDrops().isEmpty() && death.getDroppedExp() == 0);
        // After 80 ticks Bob is immobilized, so a move to another block is cancelled and his
        // location stays the same.
        run("!tick 80");
        Location held = player("Bob").getLocation();
        run("!move Bob 20 65 20");
        assertEquals(held, player("Bob").getLocation());
    }
}
