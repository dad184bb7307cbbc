/*
 * Static permission checks that combine a hotel's owner and staff roles with an optional booking
 * to decide who may build, use a room or open a container.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

public final class HotelAccessRules {

	private HotelAccessRules() {
	}

	public static boolean canBuild(final HotelRecord hotel, final UUID playerId) {
		return hotel.ownerOrManager(playerId);
	}

	public static boolean canUseRoom(final HotelRecord hotel, final BookingRecord booking, final UUID playerId) {
		// With no booking, only the owner or a staff member may use the room; with a booking, its
		// tenant may use it as well.
		return booking == null ? hotel.staffMember(playerId) : booking.tenantId().equals(playerId) || hotel.staffMember(playerId);
	}

	public static boolean canOpenContainer(final HotelRecord hotel, final BookingRecord booking,
			final UUID playerId, final boolean explicitlyLinked) {
		// A container not explicitly linked to the room counts as hotel property, so only the
		// owner or a role that can manage may open it.
		if (!explicitlyLinked) {
			return hotel.ownerOrManager(playerId);
		}
		// A linked container in a booked room opens for the tenant alone, so staff lose access to
		// it until no booking exists.
		return booking == null ? hotel.ownerOrManager(playerId) : booking.tenantId().equals(playerId);
	}

}
