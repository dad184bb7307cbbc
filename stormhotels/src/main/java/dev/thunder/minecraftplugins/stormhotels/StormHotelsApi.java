package dev.thunder.minecraftplugins.stormhotels;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Lookups return an empty Optional when nothing matches. Changes report their outcome through
 * OperationResult. Amounts are in minor units and durations in milliseconds.
 */
public interface StormHotelsApi {

	Collection<HotelRecord> hotels();

	Collection<RoomRecord> rooms(String hotelId);

	Optional<HotelRecord> hotel(String hotelId);

	Optional<RoomRecord> room(String hotelId, String roomId);

	Optional<HotelRecord> hotelAt(Location location);

	Optional<RoomRecord> roomAt(Location location);

	Optional<BookingRecord> activeBooking(String hotelId, String roomId);

	Optional<BookingRecord> activeBooking(UUID playerId);

	OperationResult upsertSystemHotel(UUID actorId, String hotelId, String name, String ownerName, HotelCuboid bounds,
			String bankName, UUID ownerId);

	OperationResult upsertSystemRoom(UUID actorId, String hotelId, String roomId, String name, String label,
			HotelCuboid bounds, long priceMinor, long nightlyPriceMinor, long stayDurationMillis,
			long billingPeriodMillis);

	OperationResult configureLease(UUID actorId, String hotelId, String roomId, String actorName, long priceMinor,
			long periodMillis);

	OperationResult rentRoom(UUID playerId, String hotelId, String roomId, String playerName, BookingType type);

	OperationResult publishHotel(UUID actorId, String hotelId, String actorName, boolean published);

	boolean canUse(UUID playerId, Location location);

	boolean canBuild(UUID playerId, Location location);

	boolean canOpenContainer(UUID playerId, Location location);

	HotelStats stats(String hotelId);

}
