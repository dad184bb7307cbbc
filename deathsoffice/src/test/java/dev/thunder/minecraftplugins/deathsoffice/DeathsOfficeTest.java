package dev.thunder.minecraftplugins.deathsoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathsOfficeTest {
    @TempDir
    Path dir;
    StandInServer server;

    private void start(String config) throws IOException {
        if (config != null) {
            Path file = dir.resolve("plugins/DeathsOffice/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        run("!join Alice", "!join Bob");
    }

    /** Alice dies at 5 65 5 holding a diamond sword (worth 90.00) with 3 levels; she respawns in the office. */
    private DeathRecord die() {
        run("!give Alice diamond_sword", "!move Alice 5 65 5");
        player("Alice").giveExpLevels(3);
        run("!kill Alice");
        return records().get(0);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private DeathsOfficeService service() {
        return ((DeathsOfficePlugin) Bukkit.getPluginManager().getPlugin("DeathsOffice")).service();
    }

    private List<DeathRecord> records() {
        return List.copyOf(service().records());
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private String title(String name) {
        return player(name).getOpenInventory() == null ? "" : player(name).getOpenInventory().getTitle();
    }

    private List<Entity> markers() {
        return Bukkit.getWorld("world").getEntities().stream()
                .filter(entity -> entity instanceof Interaction || entity instanceof TextDisplay).toList();
    }

    private long balance(String name) {
        return Bukkit.getServicesManager().getRegistration(StormEconomyApi.class).getProvider().balance(player(name).getUniqueId());
    }

    @Test
    void deathIsCapturedIntoAGrave() throws IOException {
        start(null);
        DeathRecord record = die();
        assertEquals(DeathRecordStatus.ACTIVE_GRAVE, record.status());
        assertEquals("diamond_sword", record.items().get(0).materialKey());
        assertEquals(9000L, record.items().get(0).stackValueMinor());
        assertEquals(21, record.storedExperience());
        assertTrue(player("Alice").getInventory().isEmpty());
        assertTrue(Bukkit.getWorld("world").getEntitiesByClass(org.bukkit.entity.Item.class).isEmpty());
        assertEquals(2, markers().size());
    }

    @Test
    void captureRules() throws IOException {
        start("worlds:\n  disabled: [nether]\n");
        run("!kill Alice", "!give Alice dirt", "!move Alice 0 65 0 nether", "!kill Alice", "!give Bob dirt", "!kill Bob Alice");
        assertTrue(records().isEmpty());
        assertEquals("world", player("Bob").getWorld().getName());
    }

    @Test
    void respawnInTheBuiltOffice() throws IOException {
        start(null);
        die();
        World office = Bukkit.getWorld("DeathsOffice");
        assertEquals(office, player("Alice").getWorld());
        assertEquals(81.0, player("Alice").getLocation().getY());
        assertEquals(Material.POLISHED_DEEPSLATE, office.getBlockAt(0, 80, 0).getType());
        assertEquals(Material.LECTERN, office.getBlockAt(-3, 81, -17).getType());
        assertEquals(Material.AIR, office.getBlockAt(100, 60, 100).getType());
    }

    @Test
    void graveMarkerOpensTheOwnersRecord() throws IOException {
        start(null);
        die();
        Entity marker = markers().stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();
        run("!interact Bob " + marker.getUniqueId(), "!interact Alice " + marker.getUniqueId());
        assertTrue(said("Bob", "That death record is unavailable."));
        assertEquals("Death Record", title("Alice"));
    }

    @Test
    void deathNpcOpensTheOffice() throws IOException {
        start(null);
        run("!interact Bob Death");
        assertEquals("Death's Office", title("Bob"));
        assertEquals(-16.5, Bukkit.getWorld("DeathsOffice").getEntities().stream().filter(service()::deathNpc).findFirst().orElseThrow().getLocation().getZ());
        NpcRecord death = Bukkit.getServicesManager().getRegistration(NpcsApi.class).getProvider()
                .linkedNpc("deathsoffice", UUID.nameUUIDFromBytes("deathsoffice:death".getBytes())).orElseThrow();
        assertEquals(NpcRole.NEUTRAL, death.role());
        assertTrue(death.protectedFromDamage() && !death.vulnerableToDamage());
    }

    @Test
    void visitedVillagesUnlockAnExit() throws IOException {
        start(null);
        run("op Alice", "!place Alice stone -2 60 -2", "!place Alice stone -2 60 2", "!place Alice stone 2 60 -2",
                "!place Alice oak_planks 3 65 3", "!place Alice oak_planks 3 66 3", "!place Alice cobblestone 4 65 3",
                "!place Alice white_bed 6 65 6", "!spawn villager 5 65 5", "!tick 300", "!move Bob 40 65 40", "!move Bob 5 65 4",
                "!give Bob dirt", "!kill Bob", "as Bob deathoffice exit");
        assertTrue(said("Bob", "[World] [Village 1]"));
        run("as Bob deathoffice exit village village-world-0-0");
        assertTrue(said("Bob", "Returned to Village 1."));
        assertEquals(5.5, player("Bob").getLocation().getX());
    }

    @Test
    void officeScreenListsOwnRecordsNewestFirst() throws IOException {
        start(null);
        die();
        run("!give Alice dirt", "!kill Alice", "!give Bob dirt", "!kill Bob", "as Alice deathoffice");
        assertEquals("Death's Office", title("Alice"));
        var top = player("Alice").getOpenInventory().getTopInventory();
        assertEquals(Material.SOUL_CAMPFIRE, top.getItem(1).getType());
        assertEquals(null, top.getItem(2));
        assertEquals(Material.ENDER_PEARL, top.getItem(51).getType());
        run("!click Alice 0");
        assertEquals("Death Record", title("Alice"));
    }

    @Test
    void gravesScreen() throws IOException {
        start(null);
        die();
        run("as Alice deathoffice graves");
        assertEquals("Your Graves", title("Alice"));
        assertEquals(Material.SOUL_CAMPFIRE, player("Alice").getOpenInventory().getTopInventory().getItem(0).getType());
    }

    @Test
    void reclaimChargesTheCofferFirstAfterConfirm() throws IOException {
        start(null);
        DeathRecord record = die();
        run("eco give Alice 100", "!give Alice diamond_block 64", "as Alice deathoffice coffer", "!click Alice 22",
                "as Alice deathoffice grave", "!click Alice 0", "!click Alice 40");
        assertTrue(said("Alice", "Confirm reclaim for"));
        long coffer = service().cofferBalance(player("Alice").getUniqueId());
        run("!click Alice 40");
        assertTrue(said("Alice", "Reclaimed 1 item stack(s)."));
        assertEquals(Material.DIAMOND_SWORD, player("Alice").getInventory().getItem(0).getType());
        assertEquals(coffer - 90L, service().cofferBalance(player("Alice").getUniqueId()));
        assertEquals(10_000L, balance("Alice"));
        assertTrue(service().record(record.id()).isEmpty());
    }

    @Test
    void reclaimWithdrawsWhatTheCofferLacks() throws IOException {
        start(null);
        die();
        run("eco give Alice 100", "deathofficeadmin expire", "as Alice deathoffice", "!click Alice 0", "!click Alice 40", "!click Alice 40");
        assertEquals(10_000L - 450L, balance("Alice"));
        run("eco set Alice 0", "!give Alice dirt", "!kill Alice", "as Alice deathoffice", "!click Alice 0", "!click Alice 40", "!click Alice 40");
        assertEquals(1, records().get(0).items().size());
        assertTrue(player("Alice").getInventory().isEmpty());
    }

    @Test
    void cofferDepositOnlyInTheOffice() throws IOException {
        start(null);
        run("!give Bob diamond_block 64", "as Bob deathoffice coffer", "!click Bob 22");
        assertTrue(said("Bob", "Death's Coffer deposits are only available in Death's Office."));
        die();
        run("!give Alice dirt 1", "as Alice deathoffice coffer", "!click Alice 22", "!give Alice diamond_block 64", "!click Alice 22");
        assertTrue(said("Alice", "That item is not valuable enough for Death's Coffer."));
        assertTrue(said("Alice", "Death's Coffer credited 3024.00 coins."));
        assertEquals(302_400L, service().cofferBalance(player("Alice").getUniqueId()));
        assertTrue(player("Alice").getInventory().getItemInMainHand().getType().isAir());
    }

    @Test
    void exitLeavesOnlyFromTheOffice() throws IOException {
        start(null);
        run("as Bob deathoffice exit world");
        assertTrue(said("Bob", "Return travel is only available in Death's Office."));
        die();
        run("as Alice deathoffice exit");
        assertEquals("Leave Death's Office", title("Alice"));
        assertTrue(said("Alice", "Leave Death's Office: [Bed] [World]"));
        run("as Alice deathoffice exit bed");
        assertEquals("world", player("Alice").getWorld().getName());
        assertTrue(said("Alice", "Returned to world spawn."));
    }

    @Test
    void timersExpireGravesAndSave() throws Exception {
        start("capture:\n  grave-duration-seconds: 1\nstorage:\n  autosave-interval-ticks: 40\n");
        DeathRecord record = die();
        Path file = dir.resolve("plugins/DeathsOffice/deathsoffice.yml");
        Thread.sleep(1100);
        run("!tick 20");
        assertEquals(DeathRecordStatus.OFFICE, service().record(record.id()).orElseThrow().status());
        assertTrue(markers().isEmpty());
        assertFalse(Files.exists(file));
        run("!tick 20");
        assertTrue(Files.readString(file).contains(record.id().toString()));
        Files.delete(file);
        server.stop();
        assertTrue(Files.readString(file).contains(record.id().toString()));
    }

    @Test
    void adminStatus() throws IOException {
        start(null);
        die();
        run("deathofficeadmin", "as Bob deathofficeadmin status");
        assertTrue(said("console", "records=1 active=1 office=0 storage=YAML healthy=true"));
        assertTrue(said("Bob", "You do not have permission."));
    }

    @Test
    void adminStorageSaveBackupReload() throws IOException {
        start("storage:\n  type: sqlite\n");
        die();
        run("deathofficeadmin storage", "deathofficeadmin save", "deathofficeadmin backup", "deathofficeadmin reload");
        assertTrue(said("console", "Storage: SQLite"));
        assertTrue(said("console", "Death's Office saved."));
        assertTrue(said("console", "Death's Office backup created."));
        assertTrue(said("console", "Death's Office reloaded."));
        server.stop();
        server = StandInServer.startForTest(dir);
        assertEquals(1, records().size());
    }

    @Test
    void reloadKeepsTheRecordsWhenTheyCannotBeSaved() throws IOException {
        start(null);
        die();
        Path file = dir.resolve("plugins/DeathsOffice/deathsoffice.yml");
        Files.deleteIfExists(file);
        Files.createDirectory(file);
        run("deathofficeadmin reload");
        assertTrue(said("console", "Death's Office reload aborted"));
        assertEquals(1, records().size());
    }

    @Test
    void adminRebuild() throws IOException {
        start(null);
        Bukkit.getWorld("DeathsOffice").getBlockAt(-3, 81, -17).setType(Material.AIR);
        run("deathofficeadmin rebuild");
        assertTrue(said("console", "Death's Office domain rebuilt."));
        assertEquals(Material.LECTERN, Bukkit.getWorld("DeathsOffice").getBlockAt(-3, 81, -17).getType());
    }

    @Test
    void adminExpire() throws IOException {
        start(null);
        DeathRecord record = die();
        run("deathofficeadmin expire");
        assertEquals(DeathRecordStatus.OFFICE, service().record(record.id()).orElseThrow().status());
        assertTrue(markers().isEmpty());
    }

    @Test
    void adminRestore() throws IOException {
        start(null);
        DeathRecord record = die();
        run("eco give Alice 10", "deathofficeadmin restore nope", "deathofficeadmin restore " + record.id());
        assertTrue(said("console", "Invalid record id."));
        assertEquals(Material.DIAMOND_SWORD, player("Alice").getInventory().getItem(0).getType());
        assertEquals(1000L - 450L, balance("Alice"));
    }

    @Test
    void adminAudit() throws IOException {
        start(null);
        die();
        run("deathofficeadmin expire", "deathofficeadmin audit 1");
        assertTrue(said("console", "Alice expire " + records().get(0).id()));
        assertFalse(said("console", "Alice capture"));
    }

    @Test
    void menuClicksAreCancelledAndNavigate() throws IOException {
        start(null);
        die();
        run("as Alice deathoffice", "!click Alice 47");
        assertEquals("Death's Coffer", title("Alice"));
        run("!click Alice 31", "!click Alice 51");
        assertEquals("Leave Death's Office", title("Alice"));
        run("!click Alice 49", "!click Alice 0", "!click Alice 49");
        assertEquals("Death's Office", title("Alice"));
        run("!click Alice 47", "!click Alice 13");
        assertEquals(Material.GOLD_INGOT, player("Alice").getOpenInventory().getTopInventory().getItem(13).getType());
        assertTrue(player("Alice").getInventory().isEmpty());
        run("!click Alice 31", "!click Alice 51", "!click Alice 15");
        assertEquals("world", player("Alice").getWorld().getName());
    }

    @Test
    void apiQueries() throws IOException {
        start(null);
        DeathRecord record = die();
        DeathOfficeApi api = Bukkit.getServicesManager().getRegistration(DeathOfficeApi.class).getProvider();
        UUID alice = player("Alice").getUniqueId();
        assertEquals(1, api.activeGraves(alice).size());
        assertTrue(api.officeRecords(alice).isEmpty());
        assertEquals(record.id(), api.record(record.id()).orElseThrow().id());
        assertEquals(0L, api.cofferBalance(alice));
        assertTrue(api.storageHealthy() && api.storageDescription().startsWith("YAML"));
    }
}
