/*
 * Declares the plugin's public contract: lookups of hotels, rooms and active bookings by id or
 * world location; changes to hotels, rooms, leases, rentals and publishing; per-location
 * permission checks for a player; and per-hotel statistics.
 */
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

	/**
	 * Overload of the lookup above, keyed by the player instead of by hotel and room.
	 */
	Optional<BookingRecord> activeBooking(UUID playerId);

	/**
	 * The owner and the acting player are passed separately, so the caller making the change need
	 * not be the owner.
	 */
	OperationResult upsertSystemHotel(UUID ownerId, String ownerName, String hotelId, String name, HotelCuboid bounds,
			String bankName, UUID actorId);

	/**
	 * A room carries two pricing schemes: a price per stay with its duration, and a lease price
	 * per lease period.
	 */
	OperationResult upsertSystemRoom(UUID actorId, String actorName, String hotelId, String roomId, String name,
			HotelCuboid bounds, long priceMinor, long stayDurationMillis, long leasePriceMinor,
			long leasePeriodMillis);

	OperationResult configureLease(UUID actorId, String actorName, String hotelId, String roomId, long priceMinor,
			long periodMillis);

	OperationResult rentRoom(UUID playerId, String playerName, String hotelId, String roomId, BookingType type);

	OperationResult publishHotel(UUID actorId, String actorName, String hotelId, boolean published);

	/**
	 * The permission checks answer with a plain boolean rather than an OperationResult.
	 */
	boolean canUse(UUID playerId, Location location);

	boolean canBuild(UUID playerId, Location location);

	boolean canOpenContainer(UUID playerId, Location location);

	/**
	 * Unlike the lookups, this returns its value directly rather than an Optional.
	 */
	HotelStats stats(String hotelId);

}
