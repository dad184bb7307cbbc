/*
 * Exercises the Bodyguard plugin end to end by starting a StandInServer inside a JUnit temporary
 * directory, feeding it command lines and then checking the replies, the entity state and the YAML
 * files the plugin writes. Each test first calls start, which may write a config before the server
 * boots, and then sends its script through run in order. The helpers find the one guard Alice
 * owns, its mob through the plugin's registry and the stored bodyguards.yml text. The server field
 * is shared between start and the AfterEach hook, which stops the server that start created last.
 */
package dev.thunder.minecraftplugins.bodyguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.npcs.NPCsPlugin;
import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test except the parse test depends on start having run, because the helpers read Alice and
 * the plugin through Bukkit's static accessors.
 */
class BodyguardTest {
    /**
     * JUnit gives each test a fresh directory, so config.yml, bodyguards.yml and backups written
     * by one test are never seen by another.
     */
    @TempDir
    Path dir;
    /**
     * Replaced on each start call; stop only shuts down the instance held here.
     */
    StandInServer server;

    /**
     * A null config writes no file, so the plugin's defaults apply. The file is written before
     * startForTest so that the plugin reads it when it enables. Alice joins on every start, so
     * each test has an online owner before it sends any commands.
     */
    private BodyguardPlugin start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/Bodyguard/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        run("!join Alice");
        return plugin();
    }

    /**
     * The null check covers modesAndTargetModesParse, which never starts a server.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /**
     * Looked up by name on every call rather than cached, so a test that restarts the server or
     * re-enables the plugin gets the current instance.
     */
    private BodyguardPlugin plugin() {
        return (BodyguardPlugin) Bukkit.getPluginManager().getPlugin("Bodyguard");
    }

    /**
     * Lines run strictly in the given order, and later lines rely on the effects of earlier ones,
     * such as a spawn before a mode change.
     */
    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    /**
     * A substring match over everything sent to that recipient so far, with "console" for the
     * console. A message sent earlier in the test still matches, so assertFalse checks only hold
     * for the whole test.
     */
    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private Player alice() {
        return Bukkit.getPlayerExact("Alice");
    }

    /**
     * get(0) throws when Alice owns no guard. Tests with two guards only check the list size, so
     * they never depend on its order.
     */
    private BodyguardRecord guard() {
        return plugin().bodyguardsOwnedBy(alice().getUniqueId()).get(0);
    }

    /**
     * Fails through orElseThrow when the registry has no live mob for the guard's entity id, for
     * example after the guard was dismissed.
     */
    private Mob mob() {
        return plugin().registry().mob(guard().entityId()).orElseThrow();
    }

    /**
     * Returns the first entity in world "world" with that exact name. The cast fails if that
     * entity is not living.
     */
    private LivingEntity entity(String name) {
        return (LivingEntity) Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * An absent file gives an empty string, so contains checks return false before the first save
     * instead of throwing.
     */
    private String stored() throws IOException {
        Path file = dir.resolve("plugins/Bodyguard/bodyguards.yml");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    void help() throws IOException {
        start(null);
        run("bodyguard");
        assertTrue(said("console", "/bodyguard spawn [type|player|fake_player|npc] [name]"));
    }

    @Test
    void spawnChecksTypeLimitAndWorld() throws IOException {
        // The config lists nether, and Bob's spawn there is expected to be refused. Of Alice's
        // spawns, creeper is rejected and "spawn Rex" with no type succeeds. The two wolf spawns
        // then hit the default limit of one guard each.
        start("worlds:\n  list: [nether]\n");
        run("as Alice bodyguard spawn creeper", "as Alice bodyguard spawn Rex", "as Alice bodyguard spawn wolf Rex", "as Alice bodyguard spawn wolf Max", "!move Bob 0 65 0 nether", "as Bob bodyguard spawn");
        assertTrue(said("Alice", "Unknown or disallowed bodyguard type."));
        assertTrue(said("Alice", "Spawned Rex."));
        assertTrue(said("Alice", "You already have the maximum number of bodyguards."));
        assertTrue(said("Bob", "Bodyguards are disabled in this world."));
        // The cast to Tameable means the default type used when no type is given must be tameable.
        assertEquals(alice(), ((org.bukkit.entity.Tameable) mob()).getOwner());
        assertTrue(stored().contains("name: Rex"));
    }

    @Test
    void fakePlayerGuardIsAnNpcOverAHiddenController() throws IOException {
        start(null);
        run("as Alice bodyguard spawn npc Gus");
        // The npc argument yields the FAKE_PLAYER appearance. The real mob carries invisibility
        // while the linked fake player, keyed by "bodyguard" and the guard's entity id, stands at
        // the mob's exact location.
        assertEquals(BodyguardAppearance.FAKE_PLAYER, guard().appearance());
        assertTrue(mob().getPotionEffect(PotionEffectType.INVISIBILITY) != null);
        NPCsPlugin npcs = (NPCsPlugin) Bukkit.getPluginManager().getPlugin("NPCs");
        assertEquals(mob().getLocation(), npcs.api().linkedFakePlayer("bodyguard", guard().entityId()).orElseThrow().getLocation());
    }

    @Test
    void list() throws IOException {
        start(null);
        run("as Alice bodyguard list", "as Alice bodyguard spawn wolf Rex", "as Alice bodyguard list");
        assertTrue(said("Alice", "You have no active bodyguards."));
        // The list line shows the name, short id, type and mode, and a new guard starts out
        // defensive.
        assertTrue(said("Alice", "- Rex (" + guard().shortId() + ", wolf, defensive)"));
    }

    @Test
    void info() throws IOException {
        start(null);
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 3 65 0", "!target Zombie Alice", "as Alice bodyguard info vic", "as Alice bodyguard info nobody");
        assertTrue(said("Alice", "ID: " + guard().shortId() + ", Type: vindicator, Appearance: mob, Mode: defensive, Owner: Alice"));
        // The expected text fixes the defaults: a vindicator shows 20/20 health and spawns at -1.5
        // 65 -1.5. The target name is matched only up to the opening parenthesis.
        assertTrue(said("Alice", "Health: 20/20, Location: world -1.5 65 -1.5, Target: zombie ("));
        assertTrue(said("Alice", "Unknown bodyguard."));
    }

    @Test
    void dismissForgetsTheGuard() throws IOException {
        start(null);
        run("as Alice bodyguard spawn wolf Rex");
        Mob rex = mob();
        run("as Alice bodyguard dismiss Rex");
        assertTrue(said("Alice", "Dismissed 1 bodyguard(s)."));
        assertTrue(rex.isDead());
        // Dismissing kills the mob and also drops the guard from persistence and from the file, so
        // it cannot be restored later.
        assertEquals(0, plugin().persistedBodyguardCount());
        assertFalse(stored().contains("Rex"));
    }

    @Test
    void recallBringsGuardsToTheirSlot() throws IOException {
        start(null);
        // The guard is put in stay mode and Alice moves 20 blocks away. Recall still has to bring
        // it within 4 blocks of her.
        run("as Alice bodyguard spawn wolf Rex", "as Alice bodyguard mode stay", "!move Alice 20 65 0", "as Alice bodyguard recall all");
        assertTrue(said("Alice", "Recalled 1 bodyguard(s)."));
        assertTrue(mob().getLocation().distance(alice().getLocation()) < 4);
    }

    @Test
    void passiveModeDropsTheTarget() throws IOException {
        start(null);
        // "mode Vic passive" changes only the named guard and clears its current target. "mode
        // sleepy" does not parse, so the usage text is sent, which is what the assertion on
        // "/bodyguard spawn" checks.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 3 65 0", "!target Zombie Alice", "as Alice bodyguard mode Vic passive", "as Alice bodyguard mode sleepy");
        assertEquals(BodyguardMode.PASSIVE, guard().mode());
        assertNull(mob().getTarget());
        assertTrue(said("Alice", "/bodyguard spawn"));
    }

    @Test
    void renameRebuildsTheNpcVisual() throws IOException {
        start(null);
        run("as Alice bodyguard spawn npc Gus", "as Alice bodyguard rename Gus Gustav");
        NPCsPlugin npcs = (NPCsPlugin) Bukkit.getPluginManager().getPlugin("NPCs");
        assertEquals("Gustav", npcs.api().linkedNpc("bodyguard", guard().entityId()).orElseThrow().name());
        assertEquals("Gustav", guard().name());
    }

    @Test
    void healRestoresHealthAndClearsEffects() throws IOException {
        start(null);
        run("as Alice bodyguard spawn wolf Rex");
        Mob rex = mob();
        rex.setHealth(5);
        rex.setFireTicks(100);
        rex.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 1));
        run("as Alice bodyguard heal Rex");
        assertEquals(rex.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue(), rex.getHealth());
        assertEquals(0, rex.getFireTicks());
        assertNull(rex.getPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void restoreIgnoresTheRestoreSettings() throws IOException {
        start(null);
        run("as Alice bodyguard spawn wolf Rex");
        // A second start in the same directory boots from the saved bodyguards.yml. One tick later
        // Alice owns no guard, yet the restore command still brings Rex back.
        start(null);
        run("!tick 1");
        assertTrue(plugin().bodyguardsOwnedBy(alice().getUniqueId()).isEmpty());
        run("as Alice bodyguard restore");
        assertTrue(said("Alice", "Restored 1 bodyguard(s)."));
        assertEquals("Rex", guard().name());
    }

    @Test
    void saveAndBackup() throws IOException {
        // With save-after-mutations off, only the explicit save command writes the file. Alice is
        // made op first so that save and backup are permitted.
        start("storage:\n  save-after-mutations: false\n");
        run("op Alice", "as Alice bodyguard spawn wolf Rex", "as Alice bodyguard save", "as Alice bodyguard backup");
        assertTrue(stored().contains("name: Rex"));
        try (var files = Files.list(dir.resolve("plugins/Bodyguard/backups"))) {
            assertTrue(files.findFirst().orElseThrow().getFileName().toString().startsWith("bodyguards-"));
        }
        run("bodyguard save");
        assertTrue(said("console", "Bodyguards saved."));
    }

    @Test
    void statusAndStats() throws IOException {
        start(null);
        run("as Alice bodyguard spawn npc Gus", "as Alice bodyguard mode aggressive", "as Alice bodyguard status", "bodyguard stats");
        // One spawned guard counts once as active and once as saved, and "stats" sent from the
        // console reports the mode and appearance counts.
        assertTrue(said("Alice", "Active: 1, Saved: 1, Storage: YAML:"));
        assertTrue(said("console", "Modes: passive 0, defensive 0, aggressive 1, stay 0"));
        assertTrue(said("console", "Appearances: mob 0, fake-player 1"));
    }

    @Test
    void reloadReadsTheNewConfig() throws IOException {
        start(null);
        // The file is rewritten after startup, so it only takes effect on reload. Alice's reload
        // is refused and the console's reload succeeds, which raises the limit from one to two.
        Files.writeString(dir.resolve("plugins/Bodyguard/config.yml"), "limits:\n  max-bodyguards-per-player: 2\n");
        run("as Alice bodyguard reload", "bodyguard reload", "as Alice bodyguard spawn wolf A", "as Alice bodyguard spawn wolf B");
        assertTrue(said("Alice", "You do not have permission."));
        assertEquals(2, plugin().bodyguardsOwnedBy(alice().getUniqueId()).size());
    }

    @Test
    void followsTeleportsAndKeepsTheNpcInStep() throws IOException {
        start(null);
        // After 40 ticks the guard must have followed to within 9 blocks of Alice. Her move to
        // world "other" must carry both the mob and its fake player there within 10 ticks.
        run("as Alice bodyguard spawn npc Gus", "!move Alice 12 65 0", "!tick 40");
        assertTrue(mob().getLocation().distance(alice().getLocation()) < 9);
        run("!move Alice 100 65 0 other", "!tick 10");
        assertEquals("other", mob().getWorld().getName());
        NPCsPlugin npcs = (NPCsPlugin) Bukkit.getPluginManager().getPlugin("NPCs");
        assertEquals("other", npcs.api().linkedFakePlayer("bodyguard", guard().entityId()).orElseThrow().getWorld().getName());
    }

    @Test
    void aggressiveGuardsHuntAndDefensiveOnesDoNot() throws IOException {
        start(null);
        // A zombie 14 blocks away is ignored by a defensive guard for 100 ticks but hunted once
        // the mode is aggressive.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 14 65 0", "!tick 100");
        assertNull(mob().getTarget());
        run("as Alice bodyguard mode aggressive", "!tick 100");
        assertEquals(entity("Zombie"), mob().getTarget());
    }

    @Test
    void upkeepPrunesGuardsWhoseMobIsGone() throws IOException {
        start(null);
        run("as Alice bodyguard spawn npc Gus");
        // The mob is removed without any plugin command. Within 10 ticks the record is dropped and
        // the linked NPC is deleted as well.
        mob().remove();
        run("!tick 10");
        assertTrue(plugin().activeBodyguards().isEmpty());
        NPCsPlugin npcs = (NPCsPlugin) Bukkit.getPluginManager().getPlugin("NPCs");
        assertTrue(npcs.api().allNpcs().isEmpty());
    }

    @Test
    void friendlyFireIsCancelled() throws IOException {
        start(null);
        // Attacks are cancelled in both directions, so both Alice and the guard keep the full 20
        // health.
        run("as Alice bodyguard spawn vindicator Vic", "!attack Vic Alice 4", "!attack Alice Vic 4");
        assertEquals(20.0, alice().getHealth());
        assertEquals(20.0, mob().getHealth());
    }

    @Test
    void ownerAttackerIsTargetedAndAGuardRetaliates() throws IOException {
        start(null);
        // A mob that hits the owner becomes the guard's target. A later hit on the guard itself
        // switches the target to the skeleton.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 4 65 0", "!attack Zombie Alice 2");
        assertEquals(entity("Zombie"), mob().getTarget());
        run("!spawn skeleton 5 65 5", "!attack Skeleton Vic 2");
        assertEquals(entity("Skeleton"), mob().getTarget());
    }

    @Test
    void aWitherSkeletonIsBodyBlockedLikeOtherMeleeMobs() throws IOException {
        start(null);
        // The wither skeleton is placed 4.5 blocks from the origin. After 40 ticks the guard must
        // stay within 2.5 blocks of Alice while the skeleton targets her.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn wither_skeleton 0.5 65 4.5");
        Entity threat = Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.WITHER_SKELETON).findFirst().orElseThrow();
        run("!target " + threat.getUniqueId() + " Alice", "!tick 40");
        // The guard holds the line between Alice and the threat instead of walking up to it.
        assertTrue(mob().getLocation().distance(alice().getLocation()) < 2.5);
    }

    @Test
    void targetingTheOwnerIsCancelledForGuardsAndAnsweredForMobs() throws IOException {
        start(null);
        // The plugin has to cancel the guard's attempt to target its owner, which the server
        // reports on the console, while a hostile targeting her draws the guard.
        run("as Alice bodyguard spawn vindicator Vic", "!target Vic Alice", "!spawn zombie 4 65 0", "!target Zombie Alice");
        assertTrue(said("console", "Vic does not target Alice"));
        assertEquals(entity("Zombie"), mob().getTarget());
    }

    @Test
    void guardsResistSunlightDrowningAndConversion() throws IOException {
        start(null);
        // Burning, drowning damage and transformation are all refused, so health stays at 20.
        run("as Alice bodyguard spawn vindicator Vic", "!combust Vic", "!damage Vic drowning 5", "!transform Vic witch");
        assertTrue(said("console", "Vic does not burn"));
        assertEquals(20.0, mob().getHealth());
        assertTrue(said("console", "Vic did not transform"));
    }

    @Test
    void killsAreAnnouncedAsAccoladesOrFallbacks() throws IOException {
        start(null);
        // A 16-point hit leaves Alice at 4 health, and the kill yields the accolade "saved Alice
        // from". After accolades are turned off through a reload, a kill gives the plain "saved
        // you from" message. When the guard dies it is removed from the active set and drops no
        // items.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 4 65 0", "!attack Zombie Alice 16", "!kill Zombie Vic");
        assertTrue(said("Alice", "Vic saved Alice from Zombie"));
        Files.writeString(dir.resolve("plugins/Bodyguard/config.yml"), "accolades:\n  enabled: false\n");
        run("bodyguard reload", "!spawn zombie 4 65 0", "!attack Zombie Alice 1", "!kill Zombie Vic");
        assertTrue(said("Alice", "Vic saved you from Zombie."));
        run("!kill Vic");
        assertTrue(plugin().activeBodyguards().isEmpty());
        assertTrue(Bukkit.getWorld("world").getEntitiesByClass(org.bukkit.entity.Item.class).isEmpty());
    }

    @Test
    void aWolfGuardEarnsTheSaveCredit() throws IOException {
        start(null);
        // An 18-point hit leaves Alice at 2 health, and a wolf guard's kill earns the same
        // accolade.
        run("as Alice bodyguard spawn wolf Wolfie", "!spawn skeleton 4 65 0", "!attack Skeleton Alice 18", "!kill Skeleton Wolfie");
        assertTrue(said("Alice", "Wolfie saved Alice from Skeleton"));
    }

    @Test
    void ownerDeathClearsThreatMemory() throws IOException {
        start(null);
        // Alice's death must erase the record of the zombie attacking her, so killing the zombie
        // afterwards sends no "protected Alice" message.
        run("as Alice bodyguard spawn vindicator Vic", "!spawn zombie 4 65 0", "!attack Zombie Alice 2", "!kill Alice");
        run("!kill Zombie Vic");
        assertFalse(said("Alice", "protected Alice"));
    }

    @Test
    void joinRestoresAndQuitSuspends() throws IOException {
        start(null);
        // Quitting removes the guard from the active set and marks it suspended in the file.
        // Rejoining restores it within one tick.
        run("as Alice bodyguard spawn wolf Rex", "!quit Alice");
        assertTrue(plugin().activeBodyguards().isEmpty());
        assertTrue(stored().contains("suspended: true"));
        run("!join Alice", "!tick 1");
        assertEquals("Rex", guard().name());
    }

    @Test
    void taggedMobsAreRegisteredAgainAtEnable() throws IOException {
        start(null);
        run("as Alice bodyguard spawn vindicator Vic");
        Mob vic = mob();
        // Re-enabling the plugin must register the tagged mob again under the same UUID and with
        // the same instance.
        run("!enable Bodyguard");
        assertEquals(Optional.of(vic), plugin().registry().mob(vic.getUniqueId()));
        // With cleanup-on-disable set, stopping the server kills the guard's mob.
        start("bodyguards:\n  cleanup-on-disable: true\n");
        run("as Alice bodyguard spawn vindicator Vic");
        vic = mob();
        server.stop();
        assertTrue(vic.isDead());
    }

    @Test
    void saveTimerWritesWhenSomethingChanged() throws IOException {
        // With saves after mutations off, the spawn is not written at first. Within 1200 ticks the
        // save timer writes it because something changed.
        start("storage:\n  save-after-mutations: false\n");
        run("as Alice bodyguard spawn wolf Rex");
        assertFalse(stored().contains("Rex"));
        run("!tick 1200");
        assertTrue(stored().contains("name: Rex"));
    }

    @Test
    void apiLooksUpGuards() throws IOException {
        start(null);
        run("as Alice bodyguard spawn wolf Rex");
        // The API is fetched from Bukkit's services manager and must agree with the plugin's own
        // lookups, counts and storage state.
        BodyguardApi api = Bukkit.getServicesManager().load(BodyguardApi.class);
        assertEquals(Optional.of(guard()), api.bodyguard(guard().entityId()));
        assertEquals(List.of(guard()), List.copyOf(api.activeBodyguards()));
        assertEquals(1, api.persistedBodyguardCount());
        assertTrue(api.storageHealthy() && api.storageDescription().startsWith("YAML:"));
    }

    @Test
    void modesAndTargetModesParse() {
        // Surrounding spaces and case are ignored, and blank text gives empty. For the target
        // mode, '-' is read as '_', and unknown text falls back to CLOSEST_TO_OWNER.
        assertEquals(Optional.of(BodyguardMode.STAY), BodyguardMode.parse(" Stay "));
        assertEquals(Optional.empty(), BodyguardMode.parse(" "));
        assertEquals(AggressiveTargetMode.OWNER_TARGETERS_FIRST, AggressiveTargetMode.parse("owner-targeters-first"));
        assertEquals(AggressiveTargetMode.CLOSEST_TO_OWNER, AggressiveTargetMode.parse("nonsense"));
    }
}
