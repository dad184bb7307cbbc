/*
 * Keeps hotels, rooms, bookings, reviews, audits and a claim box in one in-memory data object that
 * is read from and written to a swappable storage backend. Room payments and taxes go through an
 * economy service, which is either injected or looked up from Bukkit each time it is needed.
 * Location and block lookups use chunk-keyed and block-keyed maps that rebuildIndexes recomputes
 * from the data after load and after any change to bounds, containers or signs. Most mutating
 * operations validate their input, change records, append an audit entry, fire a Bukkit event when
 * enabled, and save. tick handles time: it expires prepaid stays, charges leases, runs grace
 * periods, and on eviction moves container items into the claim box. load must run before any
 * lookup, because the indexes start empty.
 */
package dev.thunder.minecraftplugins.stormhotels;

import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormeconomy.BankAccount;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelAuditEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelCheckoutEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelCreateEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelEvictEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelLeaseChargeEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelRentEvent;
import dev.thunder.minecraftplugins.stormhotels.event.StormHotelReviewEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The plugin may be null. Then events, Bukkit service lookups, NPC integration and container
 * checks on checkout and eviction are all skipped, and the only economy is the override. Methods
 * that read the plugin's logger, such as withdrawClaimBox, still need a plugin.
 */
public final class StormHotelsService implements StormHotelsApi {
    private final StormHotelsPlugin plugin;
    /**
     * Not final: updateSettings replaces it at runtime, so each method reads the current rules
     * when it is called.
     */
    private StormHotelsSettings settings;
    /**
     * Swapped together with settings. save, backup and the health queries always use whichever
     * instance is current.
     */
    private StormHotelsStorage storage;
    /**
     * When set, this is returned by stormEconomy in place of the Bukkit service lookup, even when
     * the plugin is null or the integration is switched off.
     */
    private final StormEconomyApi economyOverride;
    /**
     * Replaced as a whole by load. The indexes below are derived from it and are only correct
     * after rebuildIndexes.
     */
    private StormHotelsData data = new StormHotelsData();
    /**
     * Corner picks per player, held only in memory. They are not part of the saved data, so they
     * do not survive a restart.
     */
    private final Map<UUID, HotelSelection> selections = new HashMap<>();
    /**
     * Each hotel is listed under every chunk key its bounds cover, so a lookup only tests the
     * hotels touching the queried chunk before running the exact bounds check.
     */
    private final Map<HotelChunkKey, List<HotelRecord>> hotelChunks = new HashMap<>();
    /**
     * Holds rooms from every hotel, keyed the same way as hotelChunks.
     */
    private final Map<HotelChunkKey, List<RoomRecord>> roomChunks = new HashMap<>();
    /**
     * Maps a container block key to its room. If one block is linked in two rooms, the room
     * visited later during rebuildIndexes wins.
     */
    private final Map<String, RoomRecord> containerIndex = new HashMap<>();
    /**
     * Maps a sign block key to its room, built the same way as containerIndex.
     */
    private final Map<String, RoomRecord> signIndex = new HashMap<>();

    /**
     * Builds a service with no economy override, so the economy always comes from the Bukkit
     * service lookup.
     */
    public StormHotelsService(
            StormHotelsPlugin plugin,
            StormHotelsSettings settings,
            StormHotelsStorage storage
    ) {
        this(plugin, settings, storage, null);
    }

    /**
     * Passing a non-null economyOverride makes every payment, tax and bank call use that instance
     * directly.
     */
    public StormHotelsService(
            StormHotelsPlugin plugin,
            StormHotelsSettings settings,
            StormHotelsStorage storage,
            StormEconomyApi economyOverride
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.economyOverride = economyOverride;
    }

    /**
     * Does not reload data or rebuild indexes. The next save writes the current in-memory data to
     * the new storage, so call load to read from the new storage instead.
     */
    public void updateSettings(StormHotelsSettings newSettings, StormHotelsStorage newStorage) {
        this.settings = newSettings;
        this.storage = newStorage;
    }

    /**
     * Any unsaved in-memory change is discarded. Selections are kept, because they are not part of
     * the data.
     */
    public void load() {
        data = storage.load();
        rebuildIndexes();
    }

    /**
     * Many callers ignore this result, so a failed write only shows up through storageHealthy and
     * storageIssue.
     */
    public boolean save() {
        return storage.save(data);
    }

    public boolean backup() {
        return storage.backup(data);
    }

    /**
     * Returns the live object, not a copy. Bounds changed through it are not seen by location
     * lookups until rebuildIndexes runs again on the next load or mutating operation.
     */
    public StormHotelsData data() {
        return data;
    }

    public String storageDescription() {
        return storage.description();
    }

    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    @Override
    public Collection<HotelRecord> hotels() {
        // List.copyOf gives an unmodifiable snapshot of the collection. Hotels added later are not
        // in it, but the records it holds are the same live objects.
        return List.copyOf(data.hotels().values());
    }

    @Override
    public Collection<RoomRecord> rooms(String hotelId) {
        // Normalizes the id and scans every room, so an unknown hotel yields an empty list.
        // Results are sorted by room id, which gives callers a stable order.
        String normalized = StormHotelsValidation.normalizeId(hotelId);
        return data.rooms().values().stream()
                .filter(room -> room.hotelId().equals(normalized))
                .sorted(Comparator.comparing(RoomRecord::id))
                .toList();
    }

    @Override
    public Optional<HotelRecord> hotel(String hotelId) {
        return Optional.ofNullable(data.hotels().get(StormHotelsValidation.normalizeId(hotelId)));
    }

    @Override
    public Optional<RoomRecord> room(String hotelId, String roomId) {
        // Rooms are stored under a combined key of the normalized hotel and room ids, so callers
        // may pass either id in any case that normalizeId accepts.
        return Optional.ofNullable(data.rooms().get(RoomRecord.key(
                StormHotelsValidation.normalizeId(hotelId),
                StormHotelsValidation.normalizeId(roomId)
        )));
    }

    @Override
    public Optional<HotelRecord> hotelAt(Location location) {
        // Returns nothing for a null location or one without a world, before any chunk key is
        // built.
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // Takes the hotels indexed for this chunk, then keeps the first whose bounds really
        // contain the point. Both creation paths reject overlapping hotels, so normally only one
        // can match.
        return hotelChunks.getOrDefault(HotelChunkKey.from(location), List.of()).stream()
                .filter(hotel -> hotel.bounds().contains(location))
                .findFirst();
    }

    @Override
    public Optional<RoomRecord> roomAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // Rooms must lie inside their hotel and may not overlap others in that hotel, so a point
        // normally falls in at most one room.
        return roomChunks.getOrDefault(HotelChunkKey.from(location), List.of()).stream()
                .filter(room -> room.bounds().contains(location))
                .findFirst();
    }

    /**
     * Matches the exact block key. A sign that was never linked, or was linked before the last
     * rebuild with other data, gives empty.
     */
    public Optional<RoomRecord> roomBySign(StoredBlock block) {
        return Optional.ofNullable(signIndex.get(block.key()));
    }

    public Optional<RoomRecord> roomByContainer(StoredBlock block) {
        return Optional.ofNullable(containerIndex.get(block.key()));
    }

    @Override
    public Optional<BookingRecord> activeBooking(String hotelId, String roomId) {
        // Scans all bookings on every call. rentRoom refuses a room that already has an
        // access-granting booking, so findFirst normally sees at most one.
        long now = System.currentTimeMillis();
        String normalizedHotel = StormHotelsValidation.normalizeId(hotelId);
        String normalizedRoom = StormHotelsValidation.normalizeId(roomId);
        return data.bookings().values().stream()
                .filter(booking -> booking.sameRoom(normalizedHotel, normalizedRoom))
                .filter(booking -> booking.grantsAccess(now))
                .findFirst();
    }

    @Override
    public Optional<BookingRecord> activeBooking(UUID tenantId) {
        long now = System.currentTimeMillis();
        return data.bookings().values().stream()
                .filter(booking -> booking.tenantId().equals(tenantId))
                .filter(booking -> booking.grantsAccess(now))
                .findFirst();
    }

    /**
     * Outside every hotel, use is always allowed. Inside a hotel but outside any room, only staff
     * may use it. Inside a room, the decision goes to HotelAccessRules with the active booking or
     * null.
     */
    @Override
    public boolean canUse(UUID playerId, Location location) {
        Optional<HotelRecord> hotel = hotelAt(location);
        if (hotel.isEmpty()) {
            return true;
        }
        Optional<RoomRecord> room = roomAt(location);
        if (room.isEmpty()) {
            return hotel.orElseThrow().staffMember(playerId);
        }
        Optional<BookingRecord> booking = activeBooking(room.orElseThrow().hotelId(), room.orElseThrow().id());
        return HotelAccessRules.canUseRoom(hotel.orElseThrow(), booking.orElse(null), playerId);
    }

    @Override
    public boolean canBuild(UUID playerId, Location location) {
        return hotelAt(location)
                .map(hotel -> HotelAccessRules.canBuild(hotel, playerId))
                .orElse(true);
    }

    @Override
    public boolean canOpenContainer(UUID playerId, Location location) {
        // Starts with the exact block key. An unlinked container inside a hotel needs an owner or
        // manager, and outside hotels anyone may open it. A linked container whose hotel record is
        // missing is refused.
        StoredBlock block = StoredBlock.from(location);
        Optional<RoomRecord> indexedRoom = roomByContainer(block);
        if (indexedRoom.isEmpty()) {
            return hotelAt(location)
                    .map(hotel -> hotel.ownerOrManager(playerId))
                    .orElse(true);
        }
        Optional<HotelRecord> hotel = hotel(indexedRoom.orElseThrow().hotelId());
        Optional<BookingRecord> booking = activeBooking(indexedRoom.orElseThrow().hotelId(), indexedRoom.orElseThrow().id());
        return hotel.map(record -> HotelAccessRules.canOpenContainer(record, booking.orElse(null), playerId, true))
                .orElse(false);
    }

    @Override
    public HotelStats stats(String hotelId) {
        String normalized = StormHotelsValidation.normalizeId(hotelId);
        List<RoomRecord> hotelRooms = rooms(normalized).stream().toList();
        int occupied = (int) hotelRooms.stream()
                .filter(room -> activeBooking(room.hotelId(), room.id()).isPresent())
                .count();
        List<HotelReview> hotelReviews = data.reviews().stream()
                .filter(review -> review.hotelId().equals(normalized))
                .toList();
        double rating = hotelReviews.isEmpty()
                ? 0D
                : hotelReviews.stream().mapToInt(HotelReview::rating).average().orElse(0D);
        return new HotelStats(hotelRooms.size(), occupied, hotelReviews.size(), rating);
    }

    /**
     * A corner value of 1 sets the first corner, and any other value sets the second. The location
     * is cloned, so later changes to the caller's Location object do not move the selection.
     */
    public void selectCorner(Player player, Location location, int corner) {
        HotelSelection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new HotelSelection());
        if (corner == 1) {
            selection.first = location.clone();
        } else {
            selection.second = location.clone();
        }
    }

    /**
     * Both corners are needed. An IllegalArgumentException from building the cuboid is reported as
     * no selection instead of being thrown to the command.
     */
    public Optional<HotelCuboid> selection(UUID playerId) {
        HotelSelection selection = selections.get(playerId);
        if (selection == null || selection.first == null || selection.second == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(HotelCuboid.from(selection.first, selection.second));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * The checks run from cheapest to most costly. Only after they all pass does it reach the
     * economy, create the hotel bank if needed and store the record, so a rejected request leaves
     * no bank behind.
     */
    public OperationResult createHotel(
            UUID ownerId,
            String ownerName,
            String rawId,
            String name,
            HotelCuboid bounds,
            UUID actorId
    ) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormHotels is disabled.");
        }
        String id = StormHotelsValidation.normalizeId(rawId);
        if (!StormHotelsValidation.validId(id)) {
            return OperationResult.failure("Hotel id must be 3-32 letters, numbers, dashes, or underscores.");
        }
        if (data.hotels().containsKey(id)) {
            return OperationResult.failure("Hotel already exists.");
        }
        if (!settings.hotelRules().worldAllowed(bounds.worldName())) {
            return OperationResult.failure("Hotels are not enabled in that world.");
        }
        // Only a volume strictly above the limit is refused. A selection exactly at
        // maxHotelVolumeBlocks is accepted.
        if (bounds.volume() > settings.hotelRules().maxHotelVolumeBlocks()) {
            return OperationResult.failure("Hotel selection is too large.");
        }
        // With a limit of 3, an owner who already holds 3 hotels is refused. System hotels count
        // toward this total too.
        if (ownedHotelCount(ownerId) >= settings.hotelRules().maxHotelsPerOwner()) {
            return OperationResult.failure("You own too many hotels.");
        }
        // Tests the new bounds against every existing hotel, not just those in nearby chunks.
        if (data.hotels().values().stream().anyMatch(existing -> existing.bounds().overlaps(bounds))) {
            return OperationResult.failure("Hotel selection overlaps another hotel.");
        }
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty() || !economy.orElseThrow().storageHealthy()) {
            return OperationResult.failure("StormEconomy is not ready.");
        }
        // The bank name depends only on the id. Example: id grand-inn gives hotel_grand_inn.
        // Re-creating a hotel under the same id finds that bank again.
        String bankName = bankName(id);
        Optional<BankAccount> existingBank = economy.orElseThrow().bank(bankName);
        // An existing bank of the same name is reused only when the requesting owner already owns
        // it.
        if (existingBank.isPresent() && !existingBank.orElseThrow().ownerId().equals(ownerId)) {
            return OperationResult.failure("The deterministic hotel bank already belongs to another owner.");
        }
        if (existingBank.isEmpty()) {
            EconomyResult result = economy.orElseThrow().createBank(bankName, ownerId, actorId);
            if (!result.success()) {
                return OperationResult.failure(result.message());
            }
        }
        long now = System.currentTimeMillis();
        HotelRecord hotel = new HotelRecord(id, ownerId, ownerName, name, bounds, bankName, now);
        // Player-created hotels are published at once, so rooms can be rented as soon as they
        // exist.
        hotel.setPublished(true);
        data.hotels().put(id, hotel);
        // Rebuilt before the audit and create events fire, so listeners calling hotelAt already
        // see the new hotel.
        rebuildIndexes();
        audit(ownerId, ownerName, "create_hotel", id, "Created hotel " + hotel.name() + ".");
        emit(new StormHotelCreateEvent(hotel));
        save();
        return OperationResult.success("Created hotel " + id + ".");
    }

    /**
     * Unlike createHotel, this skips the per-owner limit, uses a bank named by the caller that
     * must already exist, and updates a hotel that is already present instead of refusing it.
     */
    @Override
    public OperationResult upsertSystemHotel(
            UUID ownerId,
            String ownerName,
            String rawId,
            String name,
            HotelCuboid bounds,
            String bankName,
            UUID actorId
    ) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormHotels is disabled.");
        }
        // Checked before the first use of bounds, which dereferences it for the world name.
        if (ownerId == null || bounds == null) {
            return OperationResult.failure("Owner and bounds are required.");
        }
        String id = StormHotelsValidation.normalizeId(rawId);
        if (!StormHotelsValidation.validId(id)) {
            return OperationResult.failure("Hotel id must be 3-32 letters, numbers, dashes, or underscores.");
        }
        if (!settings.hotelRules().worldAllowed(bounds.worldName())) {
            return OperationResult.failure("Hotels are not enabled in that world.");
        }
        if (bounds.volume() > settings.hotelRules().maxHotelVolumeBlocks()) {
            return OperationResult.failure("Hotel selection is too large.");
        }
        Optional<HotelRecord> existing = hotel(id);
        // Leaves out the hotel being updated, so moving its own bounds does not count as an
        // overlap with itself.
        if (data.hotels().values().stream()
                .filter(otherHotel -> !otherHotel.id().equals(id))
                .anyMatch(otherHotel -> otherHotel.bounds().overlaps(bounds))) {
            return OperationResult.failure("Hotel selection overlaps another hotel.");
        }
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty() || !economy.orElseThrow().storageHealthy()) {
            return OperationResult.failure("StormEconomy is not ready.");
        }
        Optional<BankAccount> bank = economy.orElseThrow().bank(bankName);
        if (bank.isEmpty()) {
            return OperationResult.failure("Village bank not found.");
        }
        // The supplied bank must belong to the owner being set on the hotel.
        if (!bank.orElseThrow().ownerId().equals(ownerId)) {
            return OperationResult.failure("Village bank belongs to another owner.");
        }
        long now = System.currentTimeMillis();
        if (existing.isPresent()) {
            HotelRecord hotel = existing.orElseThrow();
            // Updates are refused unless the stored owner and bank match this call. Bank names are
            // compared without regard to case.
            if (!hotel.ownerId().equals(ownerId)
                    || !hotel.bankName().equalsIgnoreCase(bank.orElseThrow().name())) {
                return OperationResult.failure("Existing hotel is not owned by this system integration.");
            }
            hotel.setOwnerName(ownerName);
            hotel.setName(name);
            hotel.setBounds(bounds);
            hotel.setBankName(bank.orElseThrow().name());
            hotel.setPublished(true);
            // Bounds may have changed, so both chunk maps are rebuilt. No create event fires on
            // this update path.
            rebuildIndexes();
            audit(ownerId, ownerName, "system_upsert_hotel", id, "Updated system hotel " + hotel.name() + ".");
            save();
            return OperationResult.success("Updated hotel " + id + ".");
        }
        HotelRecord hotel = new HotelRecord(id, ownerId, ownerName, name, bounds, bank.orElseThrow().name(), now);
        hotel.setPublished(true);
        data.hotels().put(id, hotel);
        rebuildIndexes();
        audit(ownerId, ownerName, "system_upsert_hotel", id, "Created system hotel " + hotel.name() + ".");
        emit(new StormHotelCreateEvent(hotel));
        save();
        return OperationResult.success("Created hotel " + id + ".");
    }

    /**
     * Needs an owner or manager. The room must fit inside the hotel and within the room volume and
     * count limits, and it may not overlap another room of the same hotel.
     */
    public OperationResult createRoom(
            UUID actorId,
            String actorName,
            String hotelId,
            String rawRoomId,
            String roomName,
            HotelCuboid bounds,
            long priceMinor,
            long stayDurationMillis
    ) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can create rooms.");
        }
        String roomId = StormHotelsValidation.normalizeId(rawRoomId);
        if (!StormHotelsValidation.validId(roomId)) {
            return OperationResult.failure("Room id must be 3-32 letters, numbers, dashes, or underscores.");
        }
        if (!hotel.orElseThrow().bounds().contains(bounds)) {
            return OperationResult.failure("Room must be inside the hotel.");
        }
        if (bounds.volume() > settings.hotelRules().maxRoomVolumeBlocks()) {
            return OperationResult.failure("Room selection is too large.");
        }
        // Counts existing rooms through a full scan. With maxRoomsPerHotel of 10, a hotel that
        // already has 10 rooms is refused.
        if (rooms(hotel.orElseThrow().id()).size() >= settings.hotelRules().maxRoomsPerHotel()) {
            return OperationResult.failure("That hotel has too many rooms.");
        }
        if (room(hotel.orElseThrow().id(), roomId).isPresent()) {
            return OperationResult.failure("Room already exists.");
        }
        if (rooms(hotel.orElseThrow().id()).stream().anyMatch(existing -> existing.bounds().overlaps(bounds))) {
            return OperationResult.failure("Room selection overlaps another room in this hotel.");
        }
        // Example with maxRentMinor 1000000: a price of 0 becomes 1, and 5000000 becomes 1000000.
        long safePrice = safeRent(priceMinor);
        RoomRecord room = new RoomRecord(
                hotel.orElseThrow().id(),
                roomId,
                roomName,
                bounds,
                safePrice,
                settings.hotelRules().clampStayMillis(stayDurationMillis),
                System.currentTimeMillis()
        );
        // The lease starts at the nightly price, with the configured default period.
        // configureLease can change both later.
        room.setLeasePriceMinor(safePrice);
        room.setLeasePeriodMillis(settings.hotelRules().defaultLeasePeriodMillis());
        data.rooms().put(room.key(), room);
        rebuildIndexes();
        audit(actorId, actorName, "create_room", room.key(), "Created room " + room.name() + ".");
        save();
        return OperationResult.success("Created room " + room.id() + ".");
    }

    /**
     * System callers skip the settings.enabled and owner-or-manager checks. An existing room is
     * updated in place, and lease values are clamped instead of being copied from the nightly
     * price.
     */
    @Override
    public OperationResult upsertSystemRoom(
            UUID actorId,
            String actorName,
            String hotelId,
            String rawRoomId,
            String roomName,
            HotelCuboid bounds,
            long priceMinor,
            long stayDurationMillis,
            long leasePriceMinor,
            long leasePeriodMillis
    ) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        String roomId = StormHotelsValidation.normalizeId(rawRoomId);
        if (!StormHotelsValidation.validId(roomId)) {
            return OperationResult.failure("Room id must be 3-32 letters, numbers, dashes, or underscores.");
        }
        if (bounds == null || !hotel.orElseThrow().bounds().contains(bounds)) {
            return OperationResult.failure("Room must be inside the hotel.");
        }
        if (bounds.volume() > settings.hotelRules().maxRoomVolumeBlocks()) {
            return OperationResult.failure("Room selection is too large.");
        }
        String key = RoomRecord.key(hotel.orElseThrow().id(), roomId);
        // The room count limit applies only when creating a room, so a hotel already at its limit
        // can still update its rooms.
        if (!data.rooms().containsKey(key)
                && rooms(hotel.orElseThrow().id()).size() >= settings.hotelRules().maxRoomsPerHotel()) {
            return OperationResult.failure("That hotel has too many rooms.");
        }
        // Leaves out the room being updated, so changing its own bounds is not seen as an overlap.
        if (rooms(hotel.orElseThrow().id()).stream()
                .filter(otherRoom -> !otherRoom.id().equals(roomId))
                .anyMatch(otherRoom -> otherRoom.bounds().overlaps(bounds))) {
            return OperationResult.failure("Room selection overlaps another room in this hotel.");
        }
        // Looked up before either branch runs. The success message reads it later to say Created
        // or Updated.
        RoomRecord existing = data.rooms().get(key);
        if (existing == null) {
            RoomRecord room = new RoomRecord(
                    hotel.orElseThrow().id(),
                    roomId,
                    roomName,
                    bounds,
                    safeRent(priceMinor),
                    settings.hotelRules().clampStayMillis(stayDurationMillis),
                    System.currentTimeMillis()
            );
            room.setLeasePriceMinor(safeRent(leasePriceMinor));
            room.setLeasePeriodMillis(settings.hotelRules().clampLeaseMillis(leasePeriodMillis));
            data.rooms().put(room.key(), room);
            audit(actorId, actorName, "system_upsert_room", room.key(), "Created system room " + room.name() + ".");
        } else {
            // Only name, bounds and prices change. Linked containers, signs, amenities and current
            // bookings are left as they are.
            existing.setName(roomName);
            existing.setBounds(bounds);
            existing.setPriceMinor(safeRent(priceMinor));
            existing.setStayDurationMillis(settings.hotelRules().clampStayMillis(stayDurationMillis));
            existing.setLeasePriceMinor(safeRent(leasePriceMinor));
            existing.setLeasePeriodMillis(settings.hotelRules().clampLeaseMillis(leasePeriodMillis));
            audit(actorId, actorName, "system_upsert_room", existing.key(), "Updated system room " + existing.name() + ".");
        }
        // Bounds may be new in both branches, so the indexes are rebuilt once after them.
        rebuildIndexes();
        save();
        return OperationResult.success((existing == null ? "Created" : "Updated") + " room " + roomId + ".");
    }

    /**
     * Later charges pick up the new values, because priceFor and chargeLeaseOrRenewal read the
     * room. Each booking's current paid-until time stays unchanged.
     */
    @Override
    public OperationResult configureLease(
            UUID actorId,
            String actorName,
            String hotelId,
            String roomId,
            long priceMinor,
            long periodMillis
    ) {
        Optional<RoomRecord> room = room(hotelId, roomId);
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (room.isEmpty() || hotel.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can configure leases.");
        }
        room.orElseThrow().setLeasePriceMinor(safeRent(priceMinor));
        room.orElseThrow().setLeasePeriodMillis(settings.hotelRules().clampLeaseMillis(periodMillis));
        audit(actorId, actorName, "configure_lease", room.orElseThrow().key(), "Configured recurring lease.");
        save();
        return OperationResult.success("Lease configured.");
    }

    @Override
    public OperationResult rentRoom(
        UUID tenantId,
        String tenantName,
        String hotelId,
        String roomId,
        BookingType type
    ) {
        // Uses the current wall-clock time as the booking start.
        return rentRoom(tenantId, tenantName, hotelId, roomId, type, System.currentTimeMillis());
    }

    /**
     * An unpublished hotel refuses new rentals in rentRoom, but bookings that already exist keep
     * running.
     */
    @Override
    public OperationResult publishHotel(UUID actorId, String actorName, String hotelId, boolean published) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can publish hotels.");
        }
        hotel.orElseThrow().setPublished(published);
        audit(actorId, actorName, "publish_hotel", hotel.orElseThrow().id(), published ? "Published." : "Unpublished.");
        save();
        return OperationResult.success(published ? "Hotel published." : "Hotel unpublished.");
    }

    /**
     * Runs the checks, takes payment, stores the booking, charges tax, audits, fires the rent
     * event and saves. The occupancy check goes through activeBooking, which uses the real clock,
     * while the booking times use nowMillis.
     */
    public OperationResult rentRoom(
            UUID tenantId,
            String tenantName,
            String hotelId,
            String roomId,
            BookingType type,
            long nowMillis
    ) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormHotels is disabled.");
        }
        Optional<HotelRecord> hotel = hotel(hotelId);
        Optional<RoomRecord> room = room(hotelId, roomId);
        if (hotel.isEmpty() || room.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        if (!hotel.orElseThrow().published()) {
            return OperationResult.failure("Hotel is not published.");
        }
        if (activeBooking(room.orElseThrow().hotelId(), room.orElseThrow().id()).isPresent()) {
            return OperationResult.failure("Room is already occupied.");
        }
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty() || !economy.orElseThrow().storageHealthy()) {
            return OperationResult.failure("StormEconomy is not ready.");
        }
        // The price may be dynamic. When auto-pricing is on, it depends on current occupancy and
        // reviews through stats.
        long amount = priceFor(room.orElseThrow(), hotel.orElseThrow(), type);
        UUID bookingId = UUID.randomUUID();
        // Holds a fresh booking id, so the economy reason string matches the booking record that
        // is created after payment.
        String reason = "stormhotels:" + (type == BookingType.LEASE ? "lease" : "rent") + ":" + bookingId;
        // The tenant fills both player arguments. If the economy reports failure, the method
        // returns before any booking is stored.
        EconomyResult paid = economy.orElseThrow().bankDeposit(
                hotel.orElseThrow().bankName(),
                tenantId,
                amount,
                tenantId,
                reason
        );
        if (!paid.success()) {
            return OperationResult.failure(paid.message());
        }
        // Leases last one lease period and any other type lasts one stay. Example: a stay of
        // 86400000 ms starting at T is paid until T + 86400000.
        long duration = type == BookingType.LEASE ? room.orElseThrow().leasePeriodMillis() : room.orElseThrow().stayDurationMillis();
        BookingRecord booking = new BookingRecord(
                bookingId,
                hotel.orElseThrow().id(),
                room.orElseThrow().id(),
                tenantId,
                tenantName,
                type,
                amount,
                nowMillis,
                nowMillis + duration
        );
        data.bookings().put(booking.id(), booking);
        // Runs after the booking is stored. A failed tax charge does not undo the rental; it
        // queues a pending settlement instead.
        chargeHotelTax(hotel.orElseThrow(), room.orElseThrow(), booking, amount, tenantId, nowMillis);
        audit(
                tenantId,
                tenantName,
                type == BookingType.LEASE ? "lease_room" : "rent_room",
                room.orElseThrow().key(),
                "Charged " + amount + " minor."
        );
        emit(new StormHotelRentEvent(hotel.orElseThrow(), room.orElseThrow(), booking));
        save();
        return OperationResult.success((type == BookingType.LEASE ? "Leased " : "Rented ") + room.orElseThrow().name() + ".");
    }

    /**
     * Only the tenant of the room's current booking may renew. Manual renewals never move the
     * booking into grace when payment fails.
     */
    public OperationResult renewBooking(UUID tenantId, String tenantName, String hotelId, String roomId) {
        Optional<BookingRecord> booking = activeBooking(hotelId, roomId)
                .filter(record -> record.tenantId().equals(tenantId));
        if (booking.isEmpty()) {
            return OperationResult.failure("You do not have an active booking for that room.");
        }
        return chargeLeaseOrRenewal(booking.orElseThrow(), tenantName, System.currentTimeMillis(), true);
    }

    /**
     * Only the tenant of the current booking may check out, and only while the room and hotel
     * records still exist.
     */
    public OperationResult checkout(UUID tenantId, String tenantName, String hotelId, String roomId) {
        Optional<BookingRecord> booking = activeBooking(hotelId, roomId)
                .filter(record -> record.tenantId().equals(tenantId));
        if (booking.isEmpty()) {
            return OperationResult.failure("You do not have an active booking for that room.");
        }
        Optional<RoomRecord> room = room(booking.orElseThrow().hotelId(), booking.orElseThrow().roomId());
        Optional<HotelRecord> hotel = hotel(booking.orElseThrow().hotelId());
        if (room.isEmpty() || hotel.isEmpty()) {
            return OperationResult.failure("Room no longer exists.");
        }
        // Skipped when there is no plugin. A linked container block that no longer resolves counts
        // as not empty, so checkout is refused.
        if (plugin != null && !containersEmpty(room.orElseThrow())) {
            return OperationResult.failure("Empty linked room containers before checkout.");
        }
        // Setting the closed time is what later lets this tenant review the room.
        closeBooking(booking.orElseThrow(), BookingStatus.CHECKED_OUT, System.currentTimeMillis());
        audit(tenantId, tenantName, "checkout", room.orElseThrow().key(), "Tenant checked out.");
        emit(new StormHotelCheckoutEvent(hotel.orElseThrow(), room.orElseThrow(), booking.orElseThrow()));
        save();
        return OperationResult.success("Checked out.");
    }

    /**
     * Picks whoever currently holds the room and evicts them with the given reason as the audit
     * detail.
     */
    public OperationResult forceEvict(String hotelId, String roomId, String reason) {
        Optional<BookingRecord> booking = activeBooking(hotelId, roomId);
        if (booking.isEmpty()) {
            return OperationResult.failure("Room is not occupied.");
        }
        forceEvict(booking.orElseThrow(), reason, System.currentTimeMillis());
        return OperationResult.success("Tenant evicted.");
    }

    /**
     * Allowed only after a closed booking of this tenant for this room, whatever its closing
     * status was: checked out, expired or evicted.
     */
    public OperationResult reviewRoom(
            UUID tenantId,
            String tenantName,
            String hotelId,
            String roomId,
            int rating,
            String comment
    ) {
        String normalizedHotel = StormHotelsValidation.normalizeId(hotelId);
        String normalizedRoom = StormHotelsValidation.normalizeId(roomId);
        // A closed time above zero marks a booking that has ended. Open bookings still have zero
        // there, because closeBooking is the only place that sets it.
        boolean stayed = data.bookings().values().stream().anyMatch(booking ->
                booking.tenantId().equals(tenantId)
                        && booking.sameRoom(normalizedHotel, normalizedRoom)
                        && booking.closedMillis() > 0L
        );
        if (!stayed) {
            return OperationResult.failure("You can review only after a completed stay.");
        }
        HotelReview review = new HotelReview(
                UUID.randomUUID(),
                normalizedHotel,
                normalizedRoom,
                tenantId,
                tenantName,
                rating,
                comment,
                System.currentTimeMillis()
        );
        data.reviews().add(review);
        // The audit target is built from the normalized ids, so it matches the keys used by other
        // room audits.
        audit(tenantId, tenantName, "review", RoomRecord.key(normalizedHotel, normalizedRoom), "Rating " + review.rating() + ".");
        emit(new StormHotelReviewEvent(review));
        save();
        return OperationResult.success("Review submitted.");
    }

    /**
     * The block must lie inside the room's bounds. The index is rebuilt at once, so
     * canOpenContainer applies room rules to the block straight away.
     */
    public OperationResult linkContainer(UUID actorId, String actorName, String hotelId, String roomId, StoredBlock block) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        Optional<RoomRecord> room = room(hotelId, roomId);
        if (hotel.isEmpty() || room.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can link containers.");
        }
        if (!room.orElseThrow().bounds().contains(block)) {
            return OperationResult.failure("Container must be inside the room.");
        }
        room.orElseThrow().containers().add(block);
        rebuildIndexes();
        audit(actorId, actorName, "link_container", room.orElseThrow().key(), block.key());
        save();
        return OperationResult.success("Linked room container.");
    }

    /**
     * Unlike containers, signs are not checked against the room bounds, so a sign may stand
     * anywhere, for example in a lobby.
     */
    public OperationResult linkSign(UUID actorId, String actorName, String hotelId, String roomId, StoredBlock block) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        Optional<RoomRecord> room = room(hotelId, roomId);
        if (hotel.isEmpty() || room.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can link signs.");
        }
        room.orElseThrow().signs().add(block);
        rebuildIndexes();
        audit(actorId, actorName, "link_sign", room.orElseThrow().key(), block.key());
        save();
        return OperationResult.success("Linked room sign.");
    }

    /**
     * Only the owner may do this, not managers. put replaces any role the player already had.
     */
    public OperationResult addStaff(UUID actorId, String actorName, String hotelId, UUID staffId, HotelStaffRole role) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerId().equals(actorId)) {
            return OperationResult.failure("Only the hotel owner can assign staff.");
        }
        hotel.orElseThrow().staff().put(staffId, role);
        audit(actorId, actorName, "staff_add", hotel.orElseThrow().id(), staffId + "=" + role.name());
        save();
        return OperationResult.success("Staff updated.");
    }

    /**
     * The location must be inside the hotel. putIfAbsent keeps any staff role the player already
     * holds, and only adds RECEPTIONIST to a player who had none.
     */
    public OperationResult setHumanReceptionist(
            UUID actorId,
            String actorName,
            String hotelId,
            UUID receptionistId,
            StoredBlock location
    ) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can assign receptionists.");
        }
        if (!hotel.orElseThrow().bounds().contains(location)) {
            return OperationResult.failure("Receptionist location must be inside the hotel.");
        }
        // A manager made a receptionist stays a manager, while hotelForHumanReceptionist still
        // needs the receptionist check to pass.
        hotel.orElseThrow().staff().putIfAbsent(receptionistId, HotelStaffRole.RECEPTIONIST);
        hotel.orElseThrow().humanReceptionists().put(receptionistId, location);
        audit(actorId, actorName, "human_receptionist", hotel.orElseThrow().id(), receptionistId.toString());
        save();
        return OperationResult.success("Human receptionist assigned.");
    }

    /**
     * Needs an owner or manager and a usable NPC service. The NPC is linked under a key derived
     * from the hotel id, so repeated calls for one hotel use the same link key.
     */
    public OperationResult linkNpcReceptionist(Player actor, String hotelId) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actor.getUniqueId())) {
            return OperationResult.failure("Only hotel owners and managers can assign NPC receptionists.");
        }
        Optional<NpcsApi> npcs = npcs();
        if (npcs.isEmpty() || !npcs.orElseThrow().nmsAvailable()) {
            return OperationResult.failure("NPCs integration is unavailable.");
        }
        UUID key = npcKey(hotel.orElseThrow().id());
        boolean spawned = npcs.orElseThrow().ensureLinkedFakePlayer(
                "stormhotels",
                key,
                "Reception",
                actor.getLocation()
        );
        if (!spawned) {
            return OperationResult.failure("Could not create NPC receptionist.");
        }
        // These settings are applied only after the spawn succeeds, all under the same namespace
        // and key as the spawn.
        npcs.orElseThrow().setLinkedProtection("stormhotels", key, true, 20L);
        npcs.orElseThrow().setLinkedVulnerable("stormhotels", key, false);
        npcs.orElseThrow().setLinkedRole("stormhotels", key, NpcRole.NEUTRAL);
        // Stores the block under the actor, because the NPC is placed at the actor's current
        // location.
        hotel.orElseThrow().setNpcReceptionistLocation(StoredBlock.from(actor.getLocation()));
        audit(actor.getUniqueId(), actor.getName(), "npc_receptionist", hotel.orElseThrow().id(), actor.getLocation().toString());
        save();
        return OperationResult.success("NPC receptionist linked.");
    }

    /**
     * Rebuilds every hotel's key and asks the NPC service for each one, so the cost grows with the
     * number of hotels.
     */
    public Optional<HotelRecord> hotelForNpc(UUID entityId) {
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty()) {
            return Optional.empty();
        }
        for (HotelRecord hotel : data.hotels().values()) {
            UUID key = npcKey(hotel.id());
            Optional<UUID> linked = api.orElseThrow().linkedNpcId("stormhotels", key);
            if (linked.isPresent() && linked.orElseThrow().equals(entityId)) {
                return Optional.of(hotel);
            }
        }
        return Optional.empty();
    }

    /**
     * The player must pass the hotel's receptionist check, have an assigned desk location, and be
     * standing inside the hotel right now. Their current position is used, not the stored desk
     * block.
     */
    public Optional<HotelRecord> hotelForHumanReceptionist(Player receptionist) {
        StoredBlock current = StoredBlock.from(receptionist.getLocation());
        return data.hotels().values().stream()
                .filter(hotel -> hotel.receptionist(receptionist.getUniqueId()))
                .filter(hotel -> hotel.humanReceptionists().containsKey(receptionist.getUniqueId()))
                .filter(hotel -> hotel.bounds().contains(current))
                .findFirst();
    }

    /**
     * A null or blank roomId adds the amenity to the hotel, and any other value adds it to that
     * room. The amenity is normalized and must pass the same id check as hotel and room ids.
     */
    public OperationResult addAmenity(UUID actorId, String actorName, String hotelId, String roomId, String amenity) {
        String normalizedAmenity = StormHotelsValidation.normalizeAmenity(amenity);
        if (!StormHotelsValidation.validId(normalizedAmenity)) {
            return OperationResult.failure("Amenity must be a short safe id.");
        }
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can update amenities.");
        }
        if (roomId == null || roomId.isBlank()) {
            hotel.orElseThrow().amenities().add(normalizedAmenity);
        } else {
            Optional<RoomRecord> room = room(hotelId, roomId);
            if (room.isEmpty()) {
                return OperationResult.failure("Room not found.");
            }
            room.orElseThrow().amenities().add(normalizedAmenity);
        }
        // The room part of this audit target uses roomId exactly as passed, not the normalized id.
        audit(actorId, actorName, "amenity_add", roomId == null || roomId.isBlank() ? hotel.orElseThrow().id() : RoomRecord.key(hotel.orElseThrow().id(), roomId), normalizedAmenity);
        save();
        return OperationResult.success("Amenity added.");
    }

    /**
     * When this flag or the hotel's flag is on, priceFor uses the advisor's recommendation instead
     * of the fixed price.
     */
    public OperationResult setAutoPricing(UUID actorId, String actorName, String hotelId, String roomId, boolean enabled) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        Optional<RoomRecord> room = room(hotelId, roomId);
        if (hotel.isEmpty() || room.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can update pricing.");
        }
        room.orElseThrow().setAutoPricing(enabled);
        audit(actorId, actorName, "auto_price", room.orElseThrow().key(), enabled ? "on" : "off");
        save();
        return OperationResult.success("Auto-pricing " + (enabled ? "enabled." : "disabled."));
    }

    /**
     * A blank roomId upgrades the hotel and any other value upgrades that room. The cost comes
     * from the current level and is withdrawn from the actor's own balance, not from the hotel
     * bank.
     */
    public OperationResult purchaseUpgrade(UUID actorId, String actorName, String hotelId, String roomId) {
        Optional<HotelRecord> hotel = hotel(hotelId);
        if (hotel.isEmpty()) {
            return OperationResult.failure("Hotel not found.");
        }
        if (!hotel.orElseThrow().ownerOrManager(actorId)) {
            return OperationResult.failure("Only hotel owners and managers can buy upgrades.");
        }
        Optional<RoomRecord> room = roomId == null || roomId.isBlank() ? Optional.empty() : room(hotelId, roomId);
        if (roomId != null && !roomId.isBlank() && room.isEmpty()) {
            return OperationResult.failure("Room not found.");
        }
        // Example: a room at level 2 with maxUpgradeLevel 3 pays upgradeCost(2) and moves to 3.
        // The next attempt is refused as capped.
        int currentLevel = room.map(RoomRecord::upgradeLevel).orElse(hotel.orElseThrow().upgradeLevel());
        if (currentLevel >= settings.hotelRules().maxUpgradeLevel()) {
            return OperationResult.failure("Upgrade level is already capped.");
        }
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty()) {
            return OperationResult.failure("StormEconomy is not ready.");
        }
        long cost = settings.hotelRules().upgradeCost(currentLevel);
        // A cost of zero or less makes the upgrade free, with no economy call at all.
        if (cost > 0L) {
            EconomyResult result = economy.orElseThrow().withdraw(actorId, cost, actorId,
                    "stormhotels:upgrade:" + hotel.orElseThrow().id() + ":" + room.map(RoomRecord::id).orElse("hotel"));
            if (!result.success()) {
                return OperationResult.failure(result.message());
            }
        }
        if (room.isPresent()) {
            room.orElseThrow().setUpgradeLevel(currentLevel + 1);
        } else {
            hotel.orElseThrow().setUpgradeLevel(currentLevel + 1);
        }
        audit(actorId, actorName, "upgrade", room.map(RoomRecord::key).orElse(hotel.orElseThrow().id()), "level=" + (currentLevel + 1));
        save();
        return OperationResult.success("Upgrade purchased.");
    }

    /**
     * Walks the whole claim box in order and only touches entries owned by this player. It returns
     * how many stacks reached the inventory and saves only when that count is above zero.
     */
    public int withdrawClaimBox(Player player) {
        int withdrawn = 0;
        Iterator<ClaimBoxEntry> iterator = data.claimBox().iterator();
        while (iterator.hasNext()) {
            ClaimBoxEntry entry = iterator.next();
            if (!entry.ownerId().equals(player.getUniqueId())) {
                continue;
            }
            // Reads the plugin's logger, so a plugin is needed. An entry that cannot be decoded is
            // dropped instead of blocking the player's later entries.
            Optional<ItemStack> decoded = StormHotelsItemStackCodec.decode(entry.itemPayload(), plugin.getLogger());
            if (decoded.isEmpty()) {
                iterator.remove();
                continue;
            }
            // Stop before a partial add, which would hand out items while the entry stays in the claim box.
            if (player.getInventory().firstEmpty() < 0) {
                break;
            }
            // addItem returns the leftovers by slot, and an empty map means the whole stack fit.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(decoded.orElseThrow());
            if (!overflow.isEmpty()) {
                break;
            }
            // The entry is removed only after its items are in the inventory, so a failure before
            // this point leaves it to claim later.
            iterator.remove();
            withdrawn++;
        }
        if (withdrawn > 0) {
            save();
        }
        return withdrawn;
    }

    /**
     * Uses the fixed price unless the room or the hotel has auto-pricing. With auto-pricing, a
     * non-prepaid booking scales the recommendation by the room's lease-to-nightly price ratio.
     * Example: nightly 100, lease 600 and recommendation 120 give a ratio of 6.0 and a price of
     * 720. Every result goes through safeRent.
     */
    public long priceFor(RoomRecord room, HotelRecord hotel, BookingType type) {
        long fixed = type == BookingType.LEASE ? room.leasePriceMinor() : room.priceMinor();
        if (!room.autoPricing() && !hotel.autoPricing()) {
            return safeRent(fixed);
        }
        long recommendation = PriceAdvisor.recommendedPrice(room, hotel, stats(hotel.id()), settings.hotelRules());
        // Prepaid stays use the recommendation directly. So does a room whose nightly price is
        // zero or less, where no ratio can be formed.
        if (type == BookingType.PREPAID || room.priceMinor() <= 0L) {
            return safeRent(recommendation);
        }
        // The divisor is raised to at least 1 to avoid dividing by zero. The branch above already
        // returns when the price is 0 or less.
        double ratio = (double) room.leasePriceMinor() / Math.max(1L, room.priceMinor());
        return safeRent(Math.round(recommendation * ratio));
    }

    /**
     * Uses the wall clock. The long overload lets a caller supply its own time.
     */
    public void tick() {
        tick(System.currentTimeMillis());
    }

    /**
     * Works over a copy of the bookings, so changes made by charges, evictions and listener events
     * do not disturb the loop. It saves once at the end only if some booking changed, on top of
     * the saves inside the helpers.
     */
    public void tick(long nowMillis) {
        boolean changed = false;
        for (BookingRecord booking : new ArrayList<>(data.bookings().values())) {
            // Closed bookings are never charged or evicted again.
            if (booking.status().terminal()) {
                continue;
            }
            // The test is strict: a prepaid booking paid until exactly nowMillis lasts until a
            // later tick.
            if (booking.type() == BookingType.PREPAID && booking.paidUntilMillis() < nowMillis) {
                closeBooking(booking, BookingStatus.EXPIRED, nowMillis);
                changed = true;
                continue;
            }
            // A lease is due once its next charge time has arrived. A failed charge leaves that
            // time unchanged, so the charge is retried on every tick until it succeeds or grace
            // runs out.
            if (booking.type() == BookingType.LEASE && booking.nextChargeMillis() <= nowMillis) {
                OperationResult result = chargeLeaseOrRenewal(booking, booking.tenantName(), nowMillis, false);
                changed = true;
                // Example with one hour of grace: the charge fails at T, and grace is set to T
                // plus one hour. Ticks before then retry and only raise failedCharges. The first
                // failure at or after that time evicts.
                if (!result.success() && booking.status() == BookingStatus.GRACE && booking.graceUntilMillis() <= nowMillis) {
                    forceEvict(booking, "lease_grace_expired", nowMillis);
                }
                continue;
            }
            // Catches bookings in grace that the lease branch did not handle on this tick because
            // they were not due for a charge.
            if (booking.status() == BookingStatus.GRACE && booking.graceUntilMillis() <= nowMillis) {
                forceEvict(booking, "lease_grace_expired", nowMillis);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Both scheduled lease charges and manual renewals go through here. Only scheduled charges
     * enter grace on failure. A success moves the paid-until time forward, clears grace and failed
     * charges, marks the booking active and charges tax.
     */
    private OperationResult chargeLeaseOrRenewal(
            BookingRecord booking,
            String tenantName,
            long nowMillis,
            boolean manualRenewal
    ) {
        Optional<HotelRecord> hotel = hotel(booking.hotelId());
        Optional<RoomRecord> room = room(booking.hotelId(), booking.roomId());
        if (hotel.isEmpty() || room.isEmpty()) {
            return OperationResult.failure("Room no longer exists.");
        }
        // If the economy is not ready, a scheduled charge puts the booking into grace without a
        // save here. The tick that called it saves afterwards.
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty() || !economy.orElseThrow().storageHealthy()) {
            if (!manualRenewal) {
                enterGrace(booking, nowMillis);
            }
            emit(new StormHotelLeaseChargeEvent(hotel.orElseThrow(), room.orElseThrow(), booking, false));
            return OperationResult.failure("StormEconomy is not ready.");
        }
        // The price is recomputed at every charge, so changes to lease settings or auto-pricing
        // apply from the next charge on.
        long amount = priceFor(room.orElseThrow(), hotel.orElseThrow(), booking.type());
        EconomyResult paid = economy.orElseThrow().bankDeposit(
                hotel.orElseThrow().bankName(),
                booking.tenantId(),
                amount,
                booking.tenantId(),
                "stormhotels:" + (manualRenewal ? "renew" : "lease-charge") + ":" + booking.id()
        );
        // Unlike the economy-not-ready path above, this failure saves here, recording the grace
        // state or the renewal attempt.
        if (!paid.success()) {
            if (!manualRenewal) {
                enterGrace(booking, nowMillis);
            }
            emit(new StormHotelLeaseChargeEvent(hotel.orElseThrow(), room.orElseThrow(), booking, false));
            save();
            return OperationResult.failure(paid.message());
        }
        long period = booking.type() == BookingType.LEASE ? room.orElseThrow().leasePeriodMillis() : room.orElseThrow().stayDurationMillis();
        // Early renewals extend from the current end and late ones start now. Example: paid until
        // T plus 2h, renewed at T with a 24h period, gives T plus 26h.
        long base = Math.max(booking.paidUntilMillis(), nowMillis);
        booking.setAmountMinor(amount);
        booking.setPaidUntilMillis(base + period);
        // Leases become due again when the new paid period ends. Other types get 0, and tick never
        // charges them.
        booking.setNextChargeMillis(booking.type() == BookingType.LEASE ? booking.paidUntilMillis() : 0L);
        booking.setGraceUntilMillis(0L);
        booking.setFailedCharges(0);
        booking.setStatus(BookingStatus.ACTIVE);
        chargeHotelTax(hotel.orElseThrow(), room.orElseThrow(), booking, amount, booking.tenantId(), nowMillis);
        audit(booking.tenantId(), tenantName, manualRenewal ? "renew" : "lease_charge", room.orElseThrow().key(), "Charged " + amount + " minor.");
        emit(new StormHotelLeaseChargeEvent(hotel.orElseThrow(), room.orElseThrow(), booking, true));
        save();
        return OperationResult.success(manualRenewal ? "Room renewed." : "Lease charged.");
    }

    /**
     * failedCharges grows on every failure, but the grace deadline is set only on the first one.
     * Retries do not push back the eviction time.
     */
    private void enterGrace(BookingRecord booking, long nowMillis) {
        booking.incrementFailedCharges();
        booking.setStatus(BookingStatus.GRACE);
        if (booking.graceUntilMillis() <= 0L) {
            booking.setGraceUntilMillis(nowMillis + settings.hotelRules().leaseGraceMillis());
        }
    }

    /**
     * The closed time is what reviewRoom tests, and clearing the next charge and grace times stops
     * any further lease processing.
     */
    private void closeBooking(BookingRecord booking, BookingStatus status, long nowMillis) {
        booking.setStatus(status);
        booking.setClosedMillis(nowMillis);
        booking.setGraceUntilMillis(0L);
        booking.setNextChargeMillis(0L);
    }

    /**
     * With a plugin and a room record, container items must first move to the claim box. If that
     * fails, the booking is only marked PENDING_CLEANUP and saved, with no audit, no event and no
     * closed time. Without a room record it closes straight away.
     */
    private void forceEvict(BookingRecord booking, String reason, long nowMillis) {
        Optional<HotelRecord> hotel = hotel(booking.hotelId());
        Optional<RoomRecord> room = room(booking.hotelId(), booking.roomId());
        if (room.isPresent() && plugin != null && !moveRoomContentsToClaimBox(booking, room.orElseThrow(), reason, nowMillis)) {
            booking.setStatus(BookingStatus.PENDING_CLEANUP);
            save();
            return;
        }
        closeBooking(booking, BookingStatus.EVICTED, nowMillis);
        // The null actor with the name system marks this as an automatic action rather than a
        // player's.
        audit(null, "system", "evict", RoomRecord.key(booking.hotelId(), booking.roomId()), reason);
        if (hotel.isPresent() && room.isPresent()) {
            emit(new StormHotelEvictEvent(hotel.orElseThrow(), room.orElseThrow(), booking));
        }
        save();
    }

    /**
     * A stored block that does not resolve, or no longer holds a container, counts as not empty,
     * so checkout is refused until it is fixed or unlinked.
     */
    private boolean containersEmpty(RoomRecord room) {
        for (StoredBlock stored : room.containers()) {
            Optional<Block> block = stored.block();
            if (block.isEmpty() || !(block.orElseThrow().getState() instanceof Container container)) {
                return false;
            }
            // Null slots and air stacks both count as empty.
            for (ItemStack item : container.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each non-air stack becomes one claim entry for the tenant, and its slot is cleared. It
     * returns false when a container block is missing or the claim box is full. Stacks already
     * moved before that point stay in the claim box.
     */
    private boolean moveRoomContentsToClaimBox(BookingRecord booking, RoomRecord room, String reason, long nowMillis) {
        int moved = 0;
        for (StoredBlock stored : room.containers()) {
            Optional<Block> block = stored.block();
            if (block.isEmpty() || !(block.orElseThrow().getState() instanceof Container container)) {
                return false;
            }
            Inventory inventory = container.getInventory();
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item == null || item.getType() == Material.AIR) {
                    continue;
                }
                // The cap counts entries from every player together, not just this tenant's.
                if (data.claimBox().size() >= settings.hotelRules().maxClaimBoxItemStacks()) {
                    return false;
                }
                String payload = StormHotelsItemStackCodec.encode(item, plugin.getLogger());
                if (payload.isBlank()) {
                    // A stack that encodes to a blank payload is skipped and stays in the
                    // container.
                    continue;
                }
                data.claimBox().add(new ClaimBoxEntry(
                        UUID.randomUUID(),
                        booking.tenantId(),
                        ClaimBoxEntryType.EVICTED_CONTAINER_ITEM,
                        reason + ":" + room.key(),
                        payload,
                        nowMillis
                ));
                // The slot is cleared only after the claim entry is added, so a stack is never
                // missing from both places.
                inventory.setItem(slot, null);
                moved++;
            }
        }
        return moved >= 0;
    }

    /**
     * The tax is a basis-point share of the charged amount, taken from the hotel bank. Example:
     * 12345 minor at 250 points gives 250 plus 2345 times 250 over 10000, which is 250 plus 58,
     * for 308. When the economy is missing or refuses the charge, the tax is queued as a pending
     * settlement.
     */
    private void chargeHotelTax(HotelRecord hotel, RoomRecord room, BookingRecord booking, long amountMinor, UUID actorId, long nowMillis) {
        int basisPoints = settings.hotelRules().hotelTaxBasisPoints();
        if (basisPoints <= 0) {
            return;
        }
        // Split into whole and remainder parts so large amounts do not overflow when multiplied.
        long tax = (amountMinor / 10000L) * basisPoints + (amountMinor % 10000L) * basisPoints / 10000L;
        // Small amounts can round down to zero. For example, 30 minor at 250 points gives 0, and
        // no charge is made.
        if (tax <= 0L) {
            return;
        }
        Optional<StormEconomyApi> economy = stormEconomy();
        if (economy.isEmpty()) {
            addPendingTax(hotel, room, booking, tax, nowMillis);
            return;
        }
        // The tenant is passed as the actor, and the reason carries the booking id, like the rent
        // payment.
        EconomyResult result = economy.orElseThrow().bankCharge(hotel.bankName(), tax, actorId, "stormhotels:tax:" + booking.id());
        if (!result.success()) {
            addPendingTax(hotel, room, booking, tax, nowMillis);
        }
    }

    /**
     * The reason string matches the direct tax charge. This class only adds to pendingSettlements
     * and never reads or settles them.
     */
    private void addPendingTax(HotelRecord hotel, RoomRecord room, BookingRecord booking, long tax, long nowMillis) {
        data.pendingSettlements().add(new PendingSettlement(
                UUID.randomUUID(),
                PendingSettlementType.HOTEL_TAX,
                hotel.id(),
                room.id(),
                booking.tenantId(),
                booking.tenantName(),
                tax,
                "stormhotels:tax:" + booking.id(),
                0,
                nowMillis,
                0L
        ));
    }

    private long safeRent(long value) {
        // Keeps rent between 1 and maxRentMinor, so no booking is ever free or above the
        // configured cap.
        return Math.max(1L, Math.min(settings.hotelRules().maxRentMinor(), value));
    }

    private int ownedHotelCount(UUID ownerId) {
        // Counts every hotel whose owner matches, including those created by system upserts.
        return (int) data.hotels().values().stream().filter(hotel -> hotel.ownerId().equals(ownerId)).count();
    }

    /**
     * The override wins outright. Otherwise a plugin, the integration setting, an enabled
     * StormEconomy plugin and a registered provider are all needed. The lookup runs on every call
     * and is never cached.
     */
    private Optional<StormEconomyApi> stormEconomy() {
        if (economyOverride != null) {
            return Optional.of(economyOverride);
        }
        if (plugin == null
                || !settings.integrations().stormEconomy()
                || !Bukkit.getPluginManager().isPluginEnabled("StormEconomy")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormEconomyApi> provider =
                Bukkit.getServicesManager().getRegistration(StormEconomyApi.class);
        return provider == null ? Optional.empty() : Optional.ofNullable(provider.getProvider());
    }

    /**
     * Needs the same conditions as stormEconomy, but with no override, so a service without a
     * plugin never has NPCs.
     */
    private Optional<NpcsApi> npcs() {
        if (plugin == null
                || !settings.integrations().npcs()
                || !Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<NpcsApi> provider =
                Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? Optional.empty() : Optional.ofNullable(provider.getProvider());
    }

    /**
     * Clears all four maps and rebuilds them from the data, so removed or moved bounds and links
     * leave no stale entries. The cost grows with the number of hotels, rooms and their chunk
     * spans.
     */
    private void rebuildIndexes() {
        hotelChunks.clear();
        roomChunks.clear();
        containerIndex.clear();
        signIndex.clear();
        for (HotelRecord hotel : data.hotels().values()) {
            for (HotelChunkKey key : hotel.bounds().chunkKeys()) {
                hotelChunks.computeIfAbsent(key, ignored -> new ArrayList<>()).add(hotel);
            }
        }
        for (RoomRecord room : data.rooms().values()) {
            for (HotelChunkKey key : room.bounds().chunkKeys()) {
                roomChunks.computeIfAbsent(key, ignored -> new ArrayList<>()).add(room);
            }
            for (StoredBlock container : room.containers()) {
                containerIndex.put(container.key(), room);
            }
            for (StoredBlock sign : room.signs()) {
                signIndex.put(sign.key(), room);
            }
        }
    }

    /**
     * A null actor name is stored as system. Each entry is also fired as an event.
     */
    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        HotelAuditRecord audit = new HotelAuditRecord(
                UUID.randomUUID(),
                actorId,
                actorName == null ? "system" : actorName,
                action,
                target,
                detail,
                System.currentTimeMillis()
        );
        data.audits().add(audit);
        // Keeps at most 10000 audits by dropping the oldest from the front after each add.
        while (data.audits().size() > 10000) {
            data.audits().removeFirst();
        }
        emit(new StormHotelAuditEvent(audit));
    }

    /**
     * Does nothing without a plugin or when events are turned off. A listener's RuntimeException
     * is logged and not rethrown, so the operation that fired the event still goes on to save.
     */
    private void emit(Event event) {
        if (plugin == null || !settings.integrations().emitBukkitEvents()) {
            return;
        }
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "StormHotels event listener failed for " + event.getEventName(), exception);
        }
    }

    /**
     * Lowercases the id, turns dashes into underscores, drops other characters, adds the hotel_
     * prefix and cuts the result to 32 characters. Ids that agree in their first 26 characters
     * after this mapping yield the same name.
     */
    private static String bankName(String hotelId) {
        String normalized = "hotel_" + hotelId.toLowerCase(Locale.ROOT).replace('-', '_').replaceAll("[^a-z0-9_]", "");
        return normalized.length() <= 32 ? normalized : normalized.substring(0, 32);
    }

    /**
     * A name-based UUID from the hotel id. It is the same for the same id every time and across
     * restarts, so NPC links can be found again.
     */
    private static UUID npcKey(String hotelId) {
        return UUID.nameUUIDFromBytes(("stormhotels:npc:" + hotelId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds a player's two corner picks. Either may be null until selectCorner sets it.
     */
    private static final class HotelSelection {
        private Location first;
        private Location second;
    }
}
