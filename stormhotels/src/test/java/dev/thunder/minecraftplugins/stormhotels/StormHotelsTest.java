/*
 * Runs the plugin on a test server in a temporary folder and drives it with dispatched lines: "as
 * X ..." runs a command as a player, a bare line runs it from the console, and "!..." lines
 * simulate joins, clicks, breaks, placing, teleports and server ticks. Each test builds the same
 * base world through start, then checks chat output, open screen titles, service records and
 * economy balances. Money is compared in minor units, where 25.00 is 2500.
 */
package dev.thunder.minecraftplugins.stormhotels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.standin.StandInServer;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormHotelsTest {
    /**
     * One hour in milliseconds, used to express stay, lease and tick times.
     */
    private static final long HOUR = 3_600_000L;

    @TempDir
    Path dir;
    StandInServer server;

    /** Hotel "grand" of Alice (0 64 0 .. 20 70 20) with room101 (2 64 2 .. 6 67 6) at 25.00; Bob has 1000.00. */
    private void start(String config) throws IOException {
        // The config is written before the server starts so that the settings read it on enable;
        // null keeps the default config.
        if (config != null) {
            Path file = dir.resolve("plugins/StormHotels/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = StandInServer.startForTest(dir);
        // The hotel corners are (0 64 0) by left click and (20 70 20) by right click, so the hotel
        // spans x and z 0..20 and y 64..70; the second pair of clicks sets the room corners.
        run("!join Alice", "!join Bob", "as Alice hotel wand", "!interact Alice 0 64 0 left", "!interact Alice 20 70 20",
                "as Alice hotel create grand Grand Hotel", "!interact Alice 2 64 2 left", "!interact Alice 6 67 6",
                "as Alice hotel room create grand room101 25.00", "eco give Bob 1000");
    }

    @AfterEach
    void stop() {
        // server is null if start threw before the server started.
        if (server != null) server.stop();
    }

    private StormHotelsService service() {
        return ((StormHotelsPlugin) Bukkit.getPluginManager().getPlugin("StormHotels")).service();
    }

    private StormEconomyApi economy() {
        return Bukkit.getServicesManager().getRegistration(StormEconomyApi.class).getProvider();
    }

    private void run(String... lines) {
        for (String line : lines) server.dispatchLine(line);
    }

    /**
     * Matches a substring in any message sent to that name so far, so earlier messages in the same
     * test also count.
     */
    private boolean said(String who, String text) {
        return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
    }

    private UUID id(String player) {
        return Bukkit.getPlayerExact(player).getUniqueId();
    }

    private RoomRecord room() {
        return service().room("grand", "room101").orElseThrow();
    }

    private BookingRecord booking() {
        return service().activeBooking("grand", "room101").orElseThrow();
    }

    private Location at(int x, int y, int z) {
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    private String title(String player) {
        return Bukkit.getPlayerExact(player).getOpenInventory().getTitle();
    }

    /** Alice links a chest at 4 66 5 to room101 (she looks at it from 4.5 65 3.5). */
    private Container chest() {
        // Alice stands at (4.5 65 3.5) so that the container command finds the chest she looks at.
        run("!teleport Alice 4.5 65 3.5", "!place Alice chest 4 66 5", "as Alice hotel container grand room101");
        return (Container) at(4, 66, 5).getBlock().getState();
    }

    @Test
    void browseHotelsAndRooms() throws IOException {
        start(null);
        run("as Bob hotels");
        assertEquals("Hotels (1/1)", title("Bob"));
        run("as Bob hotels grand");
        assertEquals("Grand Hotel", title("Bob"));
        // "hotels nowhere" fails, so Bob's previous hotel list stays open; the console's "hotels"
        // is refused because only players can browse.
        run("as Bob hotel list", "as Bob hotels nowhere", "hotels");
        assertEquals("Hotels (1/1)", title("Bob"));
        assertTrue(said("Bob", "Hotel not found."));
        assertTrue(said("console", "Only players can use hotel browsing."));
    }

    @Test
    void wandGivesTheSelectionItem() throws IOException {
        start(null);
        // isSimilar ignores stack size, so the wand is found whatever its amount.
        assertTrue(Arrays.stream(Bukkit.getPlayerExact("Alice").getInventory().getContents()).anyMatch(StormHotelsListener.selectionWand()::isSimilar));
        assertTrue(said("Alice", "StormHotels wand added."));
    }

    @Test
    void wandClicksSetTheCorners() throws IOException {
        start(null);
        run("!interact Alice 9 64 8 left", "!interact Alice 7 65 10");
        assertTrue(said("Alice", "Corner 1 set to 9, 64, 8."));
        // The corners (9 64 8) and (7 65 10) are stored as the per-axis minimum and maximum,
        // giving 7 64 8 to 9 65 10.
        assertEquals(new HotelCuboid("world", 7, 64, 8, 9, 65, 10), service().selection(id("Alice")).orElseThrow());
    }

    @Test
    void createHotelMakesItsBankAndPublishes() throws IOException {
        start(null);
        assertTrue(said("Alice", "Created hotel grand."));
        // The id is looked up in upper case yet still found.
        assertTrue(service().hotel("GRAND").orElseThrow().published());
        assertEquals(id("Alice"), economy().bank("hotel_grand").orElseThrow().ownerId());
    }

    @Test
    void createHotelRules() throws IOException {
        // With a limit of one hotel, Alice's second hotel is refused; "x" fails the 3 to 32
        // character id rule.
        start("hotels:\n  max-hotels-per-owner: 1\n");
        run("as Alice hotel create x Tiny", "as Alice hotel create other Other", "as Bob hotel create grand Again",
                "as Bob hotel wand", "!interact Bob 30 64 30 left", "!interact Bob 10 64 10", "as Bob hotel create other Other");
        assertTrue(said("Alice", "Hotel id must be 3-32 letters"));
        assertTrue(said("Alice", "You own too many hotels."));
        assertTrue(said("Bob", "Select two corners with /hotel wand first."));
        assertTrue(said("Bob", "Hotel selection overlaps another hotel."));
    }

    @Test
    void createRoomInsideTheHotel() throws IOException {
        start(null);
        // Defaults expected for a room created with only a price: 25.00 for the lease too, a
        // one-day stay and a seven-day lease period.
        assertEquals(2500L, room().leasePriceMinor());
        assertEquals(24 * HOUR, room().stayDurationMillis());
        assertEquals(7 * 24 * HOUR, room().leasePeriodMillis());
        // "10m" has no h or d suffix and is not a bare number, so it is rejected as a duration;
        // room103 reuses corner 2 at (9 64 9) with corner 1 at (5 64 5), overlapping room101
        // (2..6); room104 reaches x = 21, past the hotel's x = 20.
        run("!interact Alice 8 64 8 left", "!interact Alice 9 64 9", "as Alice hotel room create grand room102 10 10m",
                "!interact Alice 5 64 5 left", "as Alice hotel room create grand room103 10", "!interact Alice 21 64 5 left",
                "as Alice hotel room create grand room104 10", "as Bob hotel room create grand room105 10");
        assertTrue(said("Alice", "Duration must look like 12h, 7d, or a day count."));
        // The test still expects room102 to exist with the default one-day stay.
        assertEquals(24 * HOUR, service().room("grand", "room102").orElseThrow().stayDurationMillis());
        assertTrue(said("Alice", "Room selection overlaps another room in this hotel."));
        assertTrue(said("Alice", "Room must be inside the hotel."));
        assertTrue(said("Bob", "Select two room corners"));
    }

    @Test
    void leaseSettingsAreClamped() throws IOException {
        start(null);
        // A 90-day period is expected to be clamped to 30 days, while the 70.00 price is kept.
        run("as Alice hotel room lease grand room101 70 90d", "as Bob hotel room lease grand room101 1 1d");
        assertEquals(7000L, room().leasePriceMinor());
        assertEquals(30 * 24 * HOUR, room().leasePeriodMillis());
        assertTrue(said("Bob", "Only hotel owners and managers can configure leases."));
    }

    @Test
    void roomList() throws IOException {
        start(null);
        run("as Alice hotel room list grand");
        assertTrue(said("Alice", "room101 price=25.00 lease=25.00"));
    }

    @Test
    void rentPaysTheHotelBankAndTax() throws IOException {
        // 1000 basis points is 10%: Bob pays 25.00 from 1000.00 (100000 - 2500 = 97500), and the
        // bank gets 2500 - 250 = 2250.
        start("hotels:\n  hotel-tax-basis-points: 1000\n");
        run("as Bob hotel rent grand room101", "as Alice hotel lease grand room101");
        assertTrue(said("Bob", "Rented room101."));
        assertEquals(BookingType.PREPAID, booking().type());
        assertEquals(97_500L, economy().balance(id("Bob")));
        assertEquals(2_250L, economy().bank("hotel_grand").orElseThrow().balanceMinor());
        assertTrue(said("Alice", "Room is already occupied."));
    }

    @Test
    void leaseThenRenewAddsAPeriod() throws IOException {
        start(null);
        run("as Bob hotel lease grand room101");
        long paidUntil = booking().paidUntilMillis();
        // Alice has no booking, so her renew fails; Bob pays 25.00 twice, leaving 100000 - 5000 =
        // 95000.
        run("as Bob hotel renew grand room101", "as Alice hotel renew grand room101");
        assertEquals(paidUntil + 7 * 24 * HOUR, booking().paidUntilMillis());
        assertEquals(95_000L, economy().balance(id("Bob")));
        assertTrue(said("Alice", "You do not have an active booking for that room."));
    }

    @Test
    void failedRenewalKeepsThePaidLease() throws IOException {
        start(null);
        run("as Bob hotel lease grand room101", "eco set Bob 0", "as Bob hotel renew grand room101");
        BookingRecord lease = booking();
        // Two days on is still inside the seven-day period Bob already paid for, so the failed
        // renewal must not end the lease.
        service().tick(System.currentTimeMillis() + 2 * 24 * HOUR);
        assertEquals(BookingStatus.ACTIVE, lease.status());
    }

    @Test
    void checkoutNeedsEmptyContainers() throws IOException {
        start(null);
        Container chest = chest();
        chest.getInventory().addItem(new ItemStack(Material.DIAMOND));
        run("as Bob hotel rent grand room101", "as Bob hotel checkout grand room101");
        assertTrue(said("Bob", "Empty linked room containers before checkout."));
        chest.getInventory().clear();
        run("as Bob hotel checkout grand room101");
        assertTrue(said("Bob", "Checked out."));
        assertTrue(service().activeBooking("grand", "room101").isEmpty());
    }

    @Test
    void reviewAfterAStay() throws IOException {
        start(null);
        // The first review fails because Bob has not stayed yet; the score 9 after the stay is
        // expected to appear as an average of 5.0.
        run("as Bob hotel review grand room101 4", "as Bob hotel rent grand room101", "as Bob hotel checkout grand room101",
                "as Bob hotel review grand room101 9 Lovely");
        assertTrue(said("Bob", "You can review only after a completed stay."));
        assertEquals(5.0, service().stats("grand").averageRating());
    }

    @Test
    void linkContainerAndSign() throws IOException {
        start(null);
        chest();
        // The second chest at (12 66 5) lies outside room101 (2..6); the first sign command finds
        // no sign, and after a sign is placed at the same spot the link succeeds.
        run("!teleport Alice 12.5 65 3.5", "!place Alice chest 12 66 5", "as Alice hotel container grand room101",
                "as Alice hotel sign grand room101", "!place Alice oak_sign 12 66 5", "as Alice hotel sign grand room101");
        assertTrue(said("Alice", "Container must be inside the room."));
        assertTrue(said("Alice", "Look at a sign within 6 blocks."));
        assertTrue(said("Alice", "Linked room sign."));
        assertEquals(room(), service().roomByContainer(new StoredBlock("world", 4, 66, 5)).orElseThrow());
        assertEquals(room(), service().roomBySign(new StoredBlock("world", 12, 66, 5)).orElseThrow());
    }

    @Test
    void staffManagersManage() throws IOException {
        start(null);
        // Bob, not yet a manager, cannot assign Carol; once Alice makes him manager, his lease
        // price of 30 is stored as 3000.
        run("!join Carol", "as Bob hotel staff grand Carol manager", "as Alice hotel staff grand Bob manager",
                "as Bob hotel room lease grand room101 30");
        assertTrue(said("Bob", "Only the hotel owner can assign staff."));
        assertEquals(HotelStaffRole.MANAGER, service().hotel("grand").orElseThrow().staff().get(id("Bob")));
        assertEquals(3000L, room().leasePriceMinor());
    }

    @Test
    void humanReceptionistInsideTheHotel() throws IOException {
        start(null);
        // Carol at (30 65 30) is outside the hotel and is refused; moved to (10 65 10), she is
        // accepted.
        run("!join Carol", "!teleport Carol 30 65 30", "as Alice hotel receptionist grand Carol", "!teleport Carol 10 65 10",
                "as Alice hotel receptionist grand Carol");
        assertTrue(said("Alice", "Receptionist location must be inside the hotel."));
        assertTrue(said("Alice", "Human receptionist assigned."));
        assertEquals(HotelStaffRole.RECEPTIONIST, service().hotel("grand").orElseThrow().staff().get(id("Carol")));
    }

    @Test
    void npcReceptionistIsSpawnedOnce() throws IOException {
        start(null);
        run("as Alice hotel npc grand", "as Alice hotel npc grand", "as Bob hotel npc grand");
        assertTrue(said("Alice", "NPC receptionist linked."));
        assertTrue(said("Bob", "Only hotel owners and managers can assign NPC receptionists."));
        NpcsApi npcs = Bukkit.getServicesManager().getRegistration(NpcsApi.class).getProvider();
        // The NPC link is looked up under a name-based UUID built from the hotel id, and the NPC
        // found must map back to grand.
        UUID npc = npcs.linkedNpcId("stormhotels", UUID.nameUUIDFromBytes("stormhotels:npc:grand".getBytes())).orElseThrow();
        assertEquals("grand", service().hotelForNpc(npc).orElseThrow().id());
    }

    @Test
    void amenitiesRaiseTheAutoPrice() throws IOException {
        start(null);
        // "a/b" fails the id pattern, which allows no "/"; with pool and balcony and autopricing
        // on, 25.00 is expected to become 26.50.
        run("as Alice hotel autoprice grand room101 on", "as Alice hotel amenity hotel grand pool",
                "as Alice hotel amenity room grand room101 balcony", "as Alice hotel amenity hotel grand a/b");
        assertTrue(said("Alice", "Amenity must be a short safe id."));
        assertEquals(2650L, service().priceFor(room(), service().hotel("grand").orElseThrow(), BookingType.PREPAID));
    }

    @Test
    void upgradesArePaidFromOwnBalance() throws IOException {
        start(null);
        // The first hotel upgrade is expected to fail for lack of money; after 1000.00 is given,
        // both upgrades together leave 500.00 (50000), and "nope" is an unknown room.
        run("as Alice hotel upgrade hotel grand", "eco give Alice 1000", "as Alice hotel upgrade hotel grand",
                "as Alice hotel upgrade room grand room101", "as Alice hotel upgrade room grand nope");
        assertEquals(1, service().hotel("grand").orElseThrow().upgradeLevel());
        assertEquals(1, room().upgradeLevel());
        assertEquals(50_000L, economy().balance(id("Alice")));
        assertTrue(said("Alice", "Room not found."));
    }

    @Test
    void autoPriceFollowsOccupancyAndRating() throws IOException {
        start(null);
        run("as Alice hotel autoprice grand room101 on", "as Bob hotel rent grand room101");
        // 25.00 × (1 + occupancy 1.0 × 0.25) = 31.25
        assertEquals(3125L, service().priceFor(room(), service().hotel("grand").orElseThrow(), BookingType.PREPAID));
        // Only "on" is expected to switch autopricing on; "yes" leaves it off.
        run("as Alice hotel autoprice grand room101 yes");
        assertFalse(room().autoPricing());
    }

    @Test
    void priceFromTheConsole() throws IOException {
        start(null);
        run("hotel price grand room101", "hotel price grand nope");
        assertTrue(said("console", "Stay: 25.00"));
        assertTrue(said("console", "Lease: 25.00"));
        assertTrue(said("console", "Room not found."));
    }

    @Test
    void evictionFillsTheClaimBox() throws IOException {
        start(null);
        Container chest = chest();
        run("as Bob hotel rent grand room101");
        chest.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        // The first evict moves the three diamonds out of the linked chest; the second finds the
        // room already free.
        run("stormhotels evict grand room101", "stormhotels evict grand room101");
        assertTrue(said("console", "Tenant evicted."));
        assertTrue(said("console", "Room is not occupied."));
        assertTrue(chest.getInventory().isEmpty());
        run("as Bob hotel claimbox");
        // The three diamonds are counted as one claim-box item because they were stored as one
        // stack.
        assertTrue(said("Bob", "Withdrew 1 claim-box item(s)."));
        assertEquals(new ItemStack(Material.DIAMOND, 3), Bukkit.getPlayerExact("Bob").getInventory().getItem(0));
        assertTrue(service().data().claimBox().isEmpty());
    }

    @Test
    void adminStatusStorageSaveBackupReload() throws IOException {
        start(null);
        run("as Bob stormhotels", "stormhotels", "stormhotels storage", "stormhotels save", "stormhotels backup", "stormhotels reload");
        assertTrue(said("Bob", "You do not have permission."));
        assertTrue(said("console", "Rooms: 1"));
        assertTrue(said("console", "Storage health: healthy"));
        assertTrue(Files.readString(dir.resolve("plugins/StormHotels/stormhotels.yml")).contains("room101"));
        // "stormhotels backup" is expected to leave exactly one file in the backups folder.
        assertEquals(1, dir.resolve("plugins/StormHotels/backups").toFile().list().length);
        assertTrue(said("console", "StormHotels reloaded."));
    }

    @Test
    void sqliteStorageKeepsTheData() throws IOException {
        start("storage:\n  type: sqlite\n");
        // A restart on the same folder must read the room back from the SQLite store.
        server.stop();
        server = StandInServer.startForTest(dir);
        assertTrue(service().storageDescription().startsWith("SQLite"));
        assertEquals(2500L, room().priceMinor());
    }

    @Test
    void leaseCheckExpiresChargesAndEvicts() throws IOException {
        start(null);
        run("as Bob hotel rent grand room101");
        BookingRecord stay = booking();
        long now = System.currentTimeMillis();
        // The stay is forced past its end, but expiry only happens when the lease check runs.
        stay.setPaidUntilMillis(now - 1);
        // 1199 ticks is one short of the lease check; the next tick, the 1200th, runs it and
        // expires the stay.
        run("!tick 1199");
        assertEquals(BookingStatus.ACTIVE, stay.status());
        run("!tick 1");
        assertEquals(BookingStatus.EXPIRED, stay.status());
        // With the lease price at 600.00, Bob's 975.00 left after the stay covers one period, and
        // then his money is set to zero.
        run("as Alice hotel room lease grand room101 600", "as Bob hotel lease grand room101", "eco set Bob 0");
        BookingRecord lease = booking();
        // Eight days on is past the seven paid days, and with no money the lease goes to GRACE
        // instead of ending.
        service().tick(now + 8 * 24 * HOUR);
        assertEquals(BookingStatus.GRACE, lease.status());
        run("eco set Bob 600");
        // With 600.00 back, the next check charges him and the lease is ACTIVE again.
        service().tick(now + 8 * 24 * HOUR + 1);
        assertEquals(BookingStatus.ACTIVE, lease.status());
        run("eco set Bob 0");
        service().tick(now + 16 * 24 * HOUR);
        // Still unable to pay at day 16, the lease is expected to be evicted by the check a day
        // and a millisecond later.
        service().tick(now + 17 * 24 * HOUR + 1);
        assertEquals(BookingStatus.EVICTED, lease.status());
    }

    @Test
    void protectionInsideTheHotel() throws IOException {
        start(null);
        chest();
        // Dave is refused twice for use, once at (10 64 10) and once at the linked chest; Alice as
        // owner may break (1 64 1), and Bob as tenant opens the chest.
        run("!join Dave", "!break Dave 1 64 1", "!break Alice 1 64 1", "!interact Dave 10 64 10", "as Bob hotel rent grand room101",
                "!interact Dave 4 66 5", "!interact Bob 4 66 5");
        assertTrue(said("Dave", "You cannot build in this hotel."));
        assertEquals(Material.AIR, at(1, 64, 1).getBlock().getType());
        assertEquals(2, server.sentTo("Dave").stream().filter(line -> line.contains("You cannot use that in this hotel.")).count());
        assertEquals("Chest", title("Bob"));
        assertTrue(service().canUse(id("Bob"), at(3, 64, 3)));
        // (3 64 3) is inside Bob's room and (10 64 10) is not, so use rights stop at the room.
        assertFalse(service().canUse(id("Bob"), at(10, 64, 10)));
    }

    @Test
    void signNpcAndReceptionistOpenTheRooms() throws IOException {
        start(null);
        run("!join Carol", "!join Dave", "!teleport Alice 12.5 65 3.5", "!place Alice oak_sign 12 66 5", "as Alice hotel sign grand room101",
                "!interact Dave 12 66 5");
        assertEquals("Grand Hotel", title("Dave"));
        run("!teleport Carol 10 65 10", "as Alice hotel receptionist grand Carol", "as Dave hotels", "!interact Dave Carol");
        assertEquals("Grand Hotel", title("Dave"));
        // "Reception" is the name the NPC is clicked by; each click must open grand's room screen.
        run("as Alice hotel npc grand", "as Dave hotels", "!interact Dave Reception");
        assertEquals("Grand Hotel", title("Dave"));
    }

    @Test
    void screensNavigateAndCancelClicks() throws IOException {
        start("hotels:\n  max-hotels-per-owner: 60\n");
        // 45 one-block inns plus grand make 46 published hotels, so the list has two pages.
        for (int i = 0; i < 45; i++) {
            service().createHotel(id("Alice"), "Alice", "inn" + i, "Inn " + i, new HotelCuboid("world", 100 + i * 2, 64, 0, 100 + i * 2, 64, 0), id("Alice"));
        }
        run("as Bob hotels", "!click Bob 53");
        assertEquals("Hotels (2/2)", title("Bob"));
        // Slot 45 on page 2 goes back to page 1, where slot 0 is expected to open grand.
        run("!click Bob 45", "!click Bob 0");
        assertEquals("Grand Hotel", title("Bob"));
        // Slot 0 on the room screen is a bed with no action; slot 49 returns to page 1, which has
        // no previous-page arrow.
        run("!click Bob 0", "!click Bob 49");
        assertEquals("Hotels (1/2)", title("Bob"));
        assertNull(Bukkit.getPlayerExact("Bob").getOpenInventory().getTopInventory().getItem(45));
    }

    @Test
    void apiReadsHotelState() throws IOException {
        start(null);
        StormHotelsApi api = Bukkit.getServicesManager().getRegistration(StormHotelsApi.class).getProvider();
        run("as Bob hotel rent grand room101");
        assertEquals("grand", api.hotelAt(at(10, 70, 10)).orElseThrow().id());
        // Bounds are inclusive: y 70 is inside the hotel and y 71 is outside.
        assertTrue(api.hotelAt(at(10, 71, 10)).isEmpty());
        assertEquals("room101", api.roomAt(at(6, 67, 6)).orElseThrow().id());
        assertEquals(id("Bob"), api.activeBooking(id("Bob")).orElseThrow().tenantId());
        assertEquals(new HotelStats(1, 1, 0, 0D), api.stats("grand"));
    }

    @Test
    void apiSystemHotelOnAnExistingBank() throws IOException {
        start(null);
        StormHotelsApi api = Bukkit.getServicesManager().getRegistration(StormHotelsApi.class).getProvider();
        UUID village = UUID.randomUUID();
        HotelCuboid bounds = new HotelCuboid("world", 50, 60, 50, 60, 70, 60);
        // The system hotel is refused until its bank "vbank" exists in the economy.
        assertEquals("Village bank not found.", api.upsertSystemHotel(village, "Village", "vinn", "Village Inn", bounds, "vbank", village).message());
        economy().createBank("vbank", village, village);
        assertTrue(api.upsertSystemHotel(village, "Village", "vinn", "Village Inn", bounds, "vbank", village).success());
        assertTrue(api.upsertSystemRoom(village, "Village", "vinn", "bed1", "Bed 1", new HotelCuboid("world", 51, 60, 51, 52, 61, 52),
                500, HOUR, 2000, 7 * 24 * HOUR).success());
        assertEquals(2000L, api.room("vinn", "bed1").orElseThrow().leasePriceMinor());
        assertTrue(api.configureLease(village, "Village", "vinn", "bed1", 3000, 7 * 24 * HOUR).success());
        assertTrue(api.publishHotel(village, "Village", "vinn", false).success());
        // After unpublishing, the hotel refuses new bookings.
        assertEquals("Hotel is not published.", api.rentRoom(id("Bob"), "Bob", "vinn", "bed1", BookingType.LEASE).message());
    }

    @Test
    void apiRentRoomBooksAGuest() throws IOException {
        start(null);
        StormHotelsApi api = Bukkit.getServicesManager().getRegistration(StormHotelsApi.class).getProvider();
        assertTrue(api.rentRoom(id("Bob"), "Bob", "grand", "room101", BookingType.LEASE).success());
        assertEquals(BookingType.LEASE, booking().type());
        // A new lease is expected to be charged next at the moment its paid time ends.
        assertEquals(booking().paidUntilMillis(), booking().nextChargeMillis());
    }

    @Test
    void apiAccessChecks() throws IOException {
        start(null);
        StormHotelsApi api = Bukkit.getServicesManager().getRegistration(StormHotelsApi.class).getProvider();
        chest();
        // Bob may build at (30 64 30), outside every hotel, but not at (1 64 1) inside grand.
        assertTrue(api.canBuild(id("Bob"), at(30, 64, 30)));
        assertFalse(api.canBuild(id("Bob"), at(1, 64, 1)));
        assertTrue(api.canOpenContainer(id("Alice"), at(4, 66, 5)));
        run("as Bob hotel rent grand room101");
        // Once Bob rents room101, its linked chest opens only for him, not for the owner.
        assertFalse(api.canOpenContainer(id("Alice"), at(4, 66, 5)));
        assertTrue(api.canOpenContainer(id("Bob"), at(4, 66, 5)));
    }
}
