/*
 * Persists StormHotels state as one YAML file in the plugin data folder and rebuilds a
 * StormHotelsData from it. load and save first reset the health flag and message, and any I/O or
 * parse failure goes through recordFailure, which marks the store unhealthy, keeps the message and
 * logs it. Saving writes a ".tmp" file beside the target and then moves it over the target,
 * atomically where the file system allows. A file that fails to load is moved aside with a
 * ".corrupt-" timestamp suffix, and empty data is returned. The static toYaml and fromYaml pair up
 * one writer and one reader per section, using the same key names, and the readers skip entries
 * whose required UUIDs or bounds are missing or malformed.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-backed StormHotelsStorage. It holds no cached data: every load reads the file, and every
 * save or backup serialises the snapshot it is given.
 */
public final class YamlStormHotelsStorage implements StormHotelsStorage {
    /**
     * File name that dataFile joins to dataFolder, giving the path used by load, save and
     * description.
     */
    private static final String DATA_FILE = "stormhotels.yml";

    private final File dataFolder;
    private final Logger logger;
    /**
     * Reset to true at the start of each load and save and set false only by recordFailure. backup
     * does not reset it, so a failed backup stays reported until the next load or save.
     */
    private boolean healthy = true;
    /**
     * Empty while no failure has been recorded since the last reset, otherwise the message of the
     * latest failure.
     */
    private String lastFailureMessage = "";

    public YamlStormHotelsStorage(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public StormHotelsData load() {
        // Resetting here makes healthy and lastFailureMessage describe this call rather than an
        // earlier failed save.
        healthy = true;
        lastFailureMessage = "";
        File file = dataFile();
        // A missing file, or a directory at that path, is treated as a first run: fresh data is
        // returned and no failure is recorded.
        if (!file.isFile()) {
            return new StormHotelsData();
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return fromYaml(yaml, logger);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            recordFailure("YAML StormHotels load failed: " + exception.getMessage(), exception);
            // Empty data is returned next, and a later save would write it over stormhotels.yml.
            // Moving the unreadable file aside first keeps its content on disk.
            backupCorrupt(file);
            return new StormHotelsData();
        }
    }

    @Override
    public boolean save(StormHotelsData data) {
        healthy = true;
        lastFailureMessage = "";
        try {
            // Creates the data folder on the first save. If it already exists, nothing happens.
            Files.createDirectories(dataFolder.toPath());
            File target = dataFile();
            // The temp file sits in the same folder as the target, so the move below is a rename
            // within one directory, which an atomic move needs.
            File temp = new File(dataFolder, target.getName() + ".tmp");
            // The whole snapshot goes to the temp file first. If writing throws, the existing
            // stormhotels.yml is left unchanged.
            toYaml(data).save(temp);
            try {
                // With ATOMIC_MOVE, a reader of the target sees either the previous file or the
                // complete new one, never a half-written file.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicException) {
                // Fall back to a plain replace where atomic moves are unsupported.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormHotels save failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public boolean backup(StormHotelsData data) {
        // Writes the snapshot directly, without a temp file, to backups/stormhotels-<current
        // millis>.yml, so each call at a different millisecond creates a new file.
        try {
            File backupFolder = new File(dataFolder, "backups");
            Files.createDirectories(backupFolder.toPath());
            toYaml(data).save(new File(backupFolder, "stormhotels-" + System.currentTimeMillis() + ".yml"));
            return true;
        } catch (IOException exception) {
            recordFailure("YAML StormHotels backup failed: " + exception.getMessage(), exception);
            return false;
        }
    }

    @Override
    public String description() {
        // Returns "YAML:" followed by the absolute path of the data file, whether or not the file
        // exists yet.
        return "YAML:" + dataFile().getAbsolutePath();
    }

    @Override
    public boolean healthy() {
        return healthy;
    }

    @Override
    public String lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * Builds a new configuration from the snapshot. Keys are set section by section in this order,
     * which is the order they appear in the saved file. Every value comes from data, so nothing
     * from an earlier file carries over.
     */
    public static YamlConfiguration toYaml(StormHotelsData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        writeHotels(yaml, data);
        writeRooms(yaml, data);
        writeBookings(yaml, data);
        writeReviews(yaml, data);
        writeClaimBox(yaml, data);
        writeAudits(yaml, data);
        writePendingSettlements(yaml, data);
        return yaml;
    }

    /**
     * Reads every section independently. A missing section is simply skipped, and a missing
     * schema-version reads as 1, so an empty document yields empty data with schema version 1.
     */
    public static StormHotelsData fromYaml(YamlConfiguration yaml, Logger logger) {
        StormHotelsData data = new StormHotelsData();
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        readHotels(yaml.getConfigurationSection("hotels"), data, logger);
        readRooms(yaml.getConfigurationSection("rooms"), data, logger);
        readBookings(yaml.getConfigurationSection("bookings"), data, logger);
        readReviews(yaml.getConfigurationSection("reviews"), data, logger);
        readClaimBox(yaml.getConfigurationSection("claim-box"), data, logger);
        readAudits(yaml.getConfigurationSection("audits"), data, logger);
        readPendingSettlements(yaml.getConfigurationSection("pending-settlements"), data, logger);
        return data;
    }

    /**
     * Each hotel is stored under hotels.<id>. Owner and staff UUIDs are written as strings and
     * roles by enum name, and the NPC receptionist key is written only when a location is set.
     */
    private static void writeHotels(YamlConfiguration yaml, StormHotelsData data) {
        for (HotelRecord hotel : data.hotels().values()) {
            String path = "hotels." + hotel.id();
            yaml.set(path + ".owner", hotel.ownerId().toString());
            yaml.set(path + ".owner-name", hotel.ownerName());
            yaml.set(path + ".name", hotel.name());
            yaml.set(path + ".bank", hotel.bankName());
            yaml.set(path + ".published", hotel.published());
            yaml.set(path + ".upgrade-level", hotel.upgradeLevel());
            yaml.set(path + ".auto-pricing", hotel.autoPricing());
            yaml.set(path + ".created", hotel.createdMillis());
            yaml.set(path + ".updated", hotel.updatedMillis());
            yaml.set(path + ".amenities", hotel.amenities().stream().toList());
            writeCuboid(yaml, path + ".bounds", hotel.bounds());
            for (Map.Entry<UUID, HotelStaffRole> entry : hotel.staff().entrySet()) {
                // The staff map becomes hotels.<id>.staff.<player uuid>: <ROLE>, which readStaff
                // parses back key by key.
                yaml.set(path + ".staff." + entry.getKey(), entry.getValue().name());
            }
            for (Map.Entry<UUID, StoredBlock> entry : hotel.humanReceptionists().entrySet()) {
                writeBlock(yaml, path + ".human-receptionists." + entry.getKey(), entry.getValue());
            }
            if (hotel.npcReceptionistLocation() != null) {
                writeBlock(yaml, path + ".npc-receptionist", hotel.npcReceptionistLocation());
            }
        }
    }

    /**
     * Rooms nest under rooms.<hotel id>.<room id>, which readRooms walks as two levels of keys to
     * recover both ids.
     */
    private static void writeRooms(YamlConfiguration yaml, StormHotelsData data) {
        for (RoomRecord room : data.rooms().values()) {
            String path = "rooms." + room.hotelId() + "." + room.id();
            yaml.set(path + ".name", room.name());
            yaml.set(path + ".price-minor", room.priceMinor());
            yaml.set(path + ".lease-price-minor", room.leasePriceMinor());
            yaml.set(path + ".stay-duration", room.stayDurationMillis());
            yaml.set(path + ".lease-period", room.leasePeriodMillis());
            yaml.set(path + ".auto-pricing", room.autoPricing());
            yaml.set(path + ".upgrade-level", room.upgradeLevel());
            yaml.set(path + ".created", room.createdMillis());
            yaml.set(path + ".updated", room.updatedMillis());
            yaml.set(path + ".amenities", room.amenities().stream().toList());
            writeCuboid(yaml, path + ".bounds", room.bounds());
            // Containers and signs are written under keys 0, 1, 2 in iteration order. readBlocks
            // ignores these keys, so the numbers are only placeholders.
            int index = 0;
            for (StoredBlock container : room.containers()) {
                writeBlock(yaml, path + ".containers." + index++, container);
            }
            index = 0;
            for (StoredBlock sign : room.signs()) {
                writeBlock(yaml, path + ".signs." + index++, sign);
            }
        }
    }

    /**
     * Bookings are keyed by the booking id, and readBookings parses the key itself back into the
     * UUID. The type and status enums are stored by name.
     */
    private static void writeBookings(YamlConfiguration yaml, StormHotelsData data) {
        for (BookingRecord booking : data.bookings().values()) {
            String path = "bookings." + booking.id();
            yaml.set(path + ".hotel", booking.hotelId());
            yaml.set(path + ".room", booking.roomId());
            yaml.set(path + ".tenant", booking.tenantId().toString());
            yaml.set(path + ".tenant-name", booking.tenantName());
            yaml.set(path + ".type", booking.type().name());
            yaml.set(path + ".status", booking.status().name());
            yaml.set(path + ".amount-minor", booking.amountMinor());
            yaml.set(path + ".started", booking.startedMillis());
            yaml.set(path + ".paid-until", booking.paidUntilMillis());
            yaml.set(path + ".next-charge", booking.nextChargeMillis());
            yaml.set(path + ".grace-until", booking.graceUntilMillis());
            yaml.set(path + ".failed-charges", booking.failedCharges());
            yaml.set(path + ".closed", booking.closedMillis());
        }
    }

    /**
     * The review list is stored as a map keyed by list index, for example reviews.0 and reviews.1.
     * The review UUID goes inside each entry because the index key carries no identity.
     */
    private static void writeReviews(YamlConfiguration yaml, StormHotelsData data) {
        for (int index = 0; index < data.reviews().size(); index++) {
            HotelReview review = data.reviews().get(index);
            String path = "reviews." + index;
            yaml.set(path + ".id", review.id().toString());
            yaml.set(path + ".hotel", review.hotelId());
            yaml.set(path + ".room", review.roomId());
            yaml.set(path + ".tenant", review.tenantId().toString());
            yaml.set(path + ".tenant-name", review.tenantName());
            yaml.set(path + ".rating", review.rating());
            yaml.set(path + ".comment", review.comment());
            yaml.set(path + ".created", review.createdMillis());
        }
    }

    /**
     * Claim-box entries use the same index-keyed layout as reviews, with the entry type stored by
     * enum name and the item payload stored as a string.
     */
    private static void writeClaimBox(YamlConfiguration yaml, StormHotelsData data) {
        for (int index = 0; index < data.claimBox().size(); index++) {
            ClaimBoxEntry entry = data.claimBox().get(index);
            String path = "claim-box." + index;
            yaml.set(path + ".id", entry.id().toString());
            yaml.set(path + ".owner", entry.ownerId().toString());
            yaml.set(path + ".type", entry.type().name());
            yaml.set(path + ".source", entry.source());
            yaml.set(path + ".item", entry.itemPayload());
            yaml.set(path + ".created", entry.createdMillis());
        }
    }

    private static void writeAudits(YamlConfiguration yaml, StormHotelsData data) {
        for (int index = 0; index < data.audits().size(); index++) {
            HotelAuditRecord audit = data.audits().get(index);
            String path = "audits." + index;
            yaml.set(path + ".id", audit.id().toString());
            // A null actor is written as an empty string, which parseUuid reads back as null
            // without logging a warning.
            yaml.set(path + ".actor", audit.actorId() == null ? "" : audit.actorId().toString());
            yaml.set(path + ".actor-name", audit.actorName());
            yaml.set(path + ".action", audit.action());
            yaml.set(path + ".target", audit.target());
            yaml.set(path + ".detail", audit.detail());
            yaml.set(path + ".created", audit.createdMillis());
        }
    }

    private static void writePendingSettlements(YamlConfiguration yaml, StormHotelsData data) {
        for (int index = 0; index < data.pendingSettlements().size(); index++) {
            PendingSettlement settlement = data.pendingSettlements().get(index);
            String path = "pending-settlements." + index;
            yaml.set(path + ".id", settlement.id().toString());
            yaml.set(path + ".type", settlement.type().name());
            yaml.set(path + ".hotel", settlement.hotelId());
            yaml.set(path + ".room", settlement.roomId());
            // A null target is written as an empty string, so it round-trips to null through
            // parseUuid.
            yaml.set(path + ".target", settlement.targetId() == null ? "" : settlement.targetId().toString());
            yaml.set(path + ".target-name", settlement.targetName());
            yaml.set(path + ".amount-minor", settlement.amountMinor());
            yaml.set(path + ".reason", settlement.reason());
            yaml.set(path + ".attempts", settlement.attempts());
            yaml.set(path + ".created", settlement.createdMillis());
            yaml.set(path + ".last-attempt", settlement.lastAttemptMillis());
        }
    }

    /**
     * A hotel is skipped when its owner UUID is blank or malformed, or when it has no bounds
     * section. The display name falls back to the hotel id and the bank name to an empty string.
     */
    private static void readHotels(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        // getKeys(false) returns only the direct children, which here are the hotel ids.
        for (String hotelId : section.getKeys(false)) {
            UUID ownerId = parseUuid(section.getString(hotelId + ".owner", ""), logger);
            HotelCuboid bounds = readCuboid(section.getConfigurationSection(hotelId + ".bounds"));
            if (ownerId == null || bounds == null) {
                continue;
            }
            HotelRecord hotel = new HotelRecord(
                hotelId,
                ownerId,
                section.getString(hotelId + ".owner-name", ""),
                section.getString(hotelId + ".name", hotelId),
                bounds,
                section.getString(hotelId + ".bank", ""),
                section.getLong(hotelId + ".created", 0L)
            );
            hotel.setPublished(section.getBoolean(hotelId + ".published", false));
            hotel.setUpgradeLevel(section.getInt(hotelId + ".upgrade-level", 0));
            hotel.setAutoPricing(section.getBoolean(hotelId + ".auto-pricing", false));
            // When updated is missing, it falls back to the created time read just above. For
            // example, created 1000 with no updated gives updated 1000.
            hotel.setUpdatedMillis(section.getLong(hotelId + ".updated", hotel.createdMillis()));
            hotel.amenities().addAll(section.getStringList(hotelId + ".amenities"));
            readStaff(section.getConfigurationSection(hotelId + ".staff"), hotel, logger);
            readReceptionists(section.getConfigurationSection(hotelId + ".human-receptionists"), hotel, logger);
            // readBlock returns null when there is no npc-receptionist section, so an unset
            // location is read back as null.
            hotel.setNpcReceptionistLocation(readBlock(section.getConfigurationSection(hotelId + ".npc-receptionist")));
            data.hotels().put(hotel.id(), hotel);
        }
    }

    /**
     * Iterates hotel ids, then room ids. Rooms without a bounds section are dropped. The reader
     * does not check that the hotel id exists in data.hotels().
     */
    private static void readRooms(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String hotelId : section.getKeys(false)) {
            ConfigurationSection hotelSection = section.getConfigurationSection(hotelId);
            if (hotelSection == null) {
                continue;
            }
            for (String roomId : hotelSection.getKeys(false)) {
                HotelCuboid bounds = readCuboid(hotelSection.getConfigurationSection(roomId + ".bounds"));
                if (bounds == null) {
                    continue;
                }
                RoomRecord room = new RoomRecord(
                    hotelId,
                    roomId,
                    hotelSection.getString(roomId + ".name", roomId),
                    bounds,
                    hotelSection.getLong(roomId + ".price-minor", 0L),
                    hotelSection.getLong(roomId + ".stay-duration", 86_400_000L),
                    hotelSection.getLong(roomId + ".created", 0L)
                );
                // When lease-price-minor and lease-period are missing, they take the room's price
                // and stay duration. A room at 500 minor units per one-day stay therefore leases
                // at 500 per day.
                room.setLeasePriceMinor(hotelSection.getLong(roomId + ".lease-price-minor", room.priceMinor()));
                room.setLeasePeriodMillis(hotelSection.getLong(roomId + ".lease-period", room.stayDurationMillis()));
                room.setAutoPricing(hotelSection.getBoolean(roomId + ".auto-pricing", false));
                room.setUpgradeLevel(hotelSection.getInt(roomId + ".upgrade-level", 0));
                room.setUpdatedMillis(hotelSection.getLong(roomId + ".updated", room.createdMillis()));
                room.amenities().addAll(hotelSection.getStringList(roomId + ".amenities"));
                readBlocks(hotelSection.getConfigurationSection(roomId + ".containers"), room.containers());
                readBlocks(hotelSection.getConfigurationSection(roomId + ".signs"), room.signs());
                data.rooms().put(room.key(), room);
            }
        }
    }

    private static void readBookings(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // The booking UUID comes from the section key rather than from an id field, matching
            // how writeBookings keys each entry.
            UUID id = parseUuid(key, logger);
            UUID tenantId = parseUuid(section.getString(key + ".tenant", ""), logger);
            // An unknown or missing type name falls back to PREPAID through the empty Optional.
            // The type is parsed before the skip check, but it is only used when both UUIDs are
            // valid.
            BookingType type = BookingType.parse(section.getString(key + ".type", "PREPAID")).orElse(BookingType.PREPAID);
            if (id == null || tenantId == null) {
                continue;
            }
            BookingRecord booking = new BookingRecord(
                id,
                section.getString(key + ".hotel", ""),
                section.getString(key + ".room", ""),
                tenantId,
                section.getString(key + ".tenant-name", ""),
                type,
                section.getLong(key + ".amount-minor", 0L),
                section.getLong(key + ".started", 0L),
                section.getLong(key + ".paid-until", 0L)
            );
            // parseEnum needs the exact constant name, so a missing or misspelled status,
            // including a lowercase one, becomes ACTIVE.
            booking.setStatus(parseEnum(BookingStatus.class, section.getString(key + ".status", "ACTIVE"), BookingStatus.ACTIVE));
            // The default is the value the BookingRecord constructor already set, so a missing
            // next-charge keeps that value.
            booking.setNextChargeMillis(section.getLong(key + ".next-charge", booking.nextChargeMillis()));
            booking.setGraceUntilMillis(section.getLong(key + ".grace-until", 0L));
            booking.setFailedCharges(section.getInt(key + ".failed-charges", 0));
            booking.setClosedMillis(section.getLong(key + ".closed", 0L));
            data.bookings().put(booking.id(), booking);
        }
    }

    private static void readReviews(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // A review needs both a valid review UUID and a valid tenant UUID. A missing rating
            // reads as 1 and a missing comment as empty.
            UUID id = parseUuid(section.getString(key + ".id", ""), logger);
            UUID tenantId = parseUuid(section.getString(key + ".tenant", ""), logger);
            if (id == null || tenantId == null) {
                continue;
            }
            data.reviews().add(new HotelReview(
                id,
                section.getString(key + ".hotel", ""),
                section.getString(key + ".room", ""),
                tenantId,
                section.getString(key + ".tenant-name", ""),
                section.getInt(key + ".rating", 1),
                section.getString(key + ".comment", ""),
                section.getLong(key + ".created", 0L)
            ));
        }
    }

    private static void readClaimBox(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // An entry is kept only when both its id and its owner parse as UUIDs. An unrecognised
            // type name becomes EVICTED_CONTAINER_ITEM.
            UUID id = parseUuid(section.getString(key + ".id", ""), logger);
            UUID ownerId = parseUuid(section.getString(key + ".owner", ""), logger);
            if (id == null || ownerId == null) {
                continue;
            }
            data.claimBox().add(new ClaimBoxEntry(
                id,
                ownerId,
                parseEnum(ClaimBoxEntryType.class, section.getString(key + ".type", ClaimBoxEntryType.EVICTED_CONTAINER_ITEM.name()), ClaimBoxEntryType.EVICTED_CONTAINER_ITEM),
                section.getString(key + ".source", ""),
                section.getString(key + ".item", ""),
                section.getLong(key + ".created", 0L)
            ));
        }
    }

    private static void readAudits(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Only the audit id is required. A blank or malformed actor becomes a null actor, and
            // a malformed one also logs a warning.
            UUID id = parseUuid(section.getString(key + ".id", ""), logger);
            if (id == null) {
                continue;
            }
            data.audits().add(new HotelAuditRecord(
                id,
                parseUuid(section.getString(key + ".actor", ""), logger),
                section.getString(key + ".actor-name", ""),
                section.getString(key + ".action", ""),
                section.getString(key + ".target", ""),
                section.getString(key + ".detail", ""),
                section.getLong(key + ".created", 0L)
            ));
        }
    }

    private static void readPendingSettlements(ConfigurationSection section, StormHotelsData data, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            // Only the id is required. The target may be null, and an unknown type name falls back
            // to HOTEL_TAX.
            UUID id = parseUuid(section.getString(key + ".id", ""), logger);
            if (id == null) {
                continue;
            }
            data.pendingSettlements().add(new PendingSettlement(
                id,
                parseEnum(PendingSettlementType.class, section.getString(key + ".type", PendingSettlementType.HOTEL_TAX.name()), PendingSettlementType.HOTEL_TAX),
                section.getString(key + ".hotel", ""),
                section.getString(key + ".room", ""),
                parseUuid(section.getString(key + ".target", ""), logger),
                section.getString(key + ".target-name", ""),
                section.getLong(key + ".amount-minor", 0L),
                section.getString(key + ".reason", ""),
                section.getInt(key + ".attempts", 0),
                section.getLong(key + ".created", 0L),
                section.getLong(key + ".last-attempt", 0L)
            ));
        }
    }

    /**
     * Each key is a player UUID and each value is a role name. An entry is added only if both
     * parse: a malformed UUID logs a warning, while an unknown role is dropped silently.
     */
    private static void readStaff(ConfigurationSection section, HotelRecord hotel, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            UUID playerId = parseUuid(key, logger);
            HotelStaffRole role = HotelStaffRole.parse(section.getString(key, "")).orElse(null);
            if (playerId != null && role != null) {
                hotel.staff().put(playerId, role);
            }
        }
    }

    /**
     * Maps player UUIDs to stored block positions. An entry is dropped when the UUID fails to
     * parse or the key holds a plain value instead of a section.
     */
    private static void readReceptionists(ConfigurationSection section, HotelRecord hotel, Logger logger) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            UUID playerId = parseUuid(key, logger);
            StoredBlock block = readBlock(section.getConfigurationSection(key));
            if (playerId != null && block != null) {
                hotel.humanReceptionists().put(playerId, block);
            }
        }
    }

    /**
     * Collects the block under each child section into the given set, ignoring the index keys. A
     * child that is not a section yields no block.
     */
    private static void readBlocks(ConfigurationSection section, Set<StoredBlock> output) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            StoredBlock block = readBlock(section.getConfigurationSection(key));
            if (block != null) {
                output.add(block);
            }
        }
    }

    /**
     * Writes the cuboid's world name and its six min/max coordinates under path. readCuboid reads
     * the same key names.
     */
    private static void writeCuboid(YamlConfiguration yaml, String path, HotelCuboid cuboid) {
        yaml.set(path + ".world", cuboid.worldName());
        yaml.set(path + ".min-x", cuboid.minX());
        yaml.set(path + ".min-y", cuboid.minY());
        yaml.set(path + ".min-z", cuboid.minZ());
        yaml.set(path + ".max-x", cuboid.maxX());
        yaml.set(path + ".max-y", cuboid.maxY());
        yaml.set(path + ".max-z", cuboid.maxZ());
    }

    /**
     * Only a missing section gives null. Missing coordinate keys read as 0 and a missing world as
     * an empty string, so a bounds section with just min-x: 5 gives a cuboid from (5,0,0) to
     * (0,0,0).
     */
    private static HotelCuboid readCuboid(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        return new HotelCuboid(
            section.getString("world", ""),
            section.getInt("min-x"),
            section.getInt("min-y"),
            section.getInt("min-z"),
            section.getInt("max-x"),
            section.getInt("max-y"),
            section.getInt("max-z")
        );
    }

    /**
     * Stores a block's world and integer x, y, z under path, the same layout readBlock reads back.
     */
    private static void writeBlock(YamlConfiguration yaml, String path, StoredBlock block) {
        yaml.set(path + ".world", block.worldName());
        yaml.set(path + ".x", block.x());
        yaml.set(path + ".y", block.y());
        yaml.set(path + ".z", block.z());
    }

    /**
     * As with readCuboid, only a missing section gives null. Absent coordinates default to 0 and
     * an absent world to an empty string.
     */
    private static StoredBlock readBlock(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        return new StoredBlock(
            section.getString("world", ""),
            section.getInt("x"),
            section.getInt("y"),
            section.getInt("z")
        );
    }

    /**
     * Blank or null input returns null silently, because optional fields such as audit actors are
     * written as empty strings. Malformed text returns null after a warning, and callers decide
     * whether to skip the entry or keep the null.
     */
    private static UUID parseUuid(String raw, Logger logger) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            logger.warning("Skipping invalid UUID in StormHotels data: " + raw);
            return null;
        }
    }

    /**
     * Enum.valueOf needs the exact constant name, so any other text, "" included, returns
     * fallback. A null raw is replaced by fallback's own name, which also resolves to fallback.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String raw, T fallback) {
        try {
            return Enum.valueOf(type, raw == null ? fallback.name() : raw);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Builds a new File object on each call, so the path always follows the dataFolder given to
     * the constructor.
     */
    private File dataFile() {
        return new File(dataFolder, DATA_FILE);
    }

    /**
     * Moves the unreadable file to "stormhotels.yml.corrupt-<millis>" in the same folder. If the
     * move fails, the file stays where it is and only a warning is logged, without changing the
     * health state.
     */
    private void backupCorrupt(File file) {
        if (!file.isFile()) {
            return;
        }
        File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupt StormHotels data.", exception);
        }
    }

    /**
     * The only place where healthy turns false. The message is kept for lastFailureMessage and
     * logged at WARNING level together with the exception's stack trace.
     */
    private void recordFailure(String message, Exception exception) {
        healthy = false;
        lastFailureMessage = message;
        logger.log(Level.WARNING, message, exception);
    }
}
