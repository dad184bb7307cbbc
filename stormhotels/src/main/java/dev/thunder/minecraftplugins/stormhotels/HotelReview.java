/*
 * Immutable review of a hotel room by a tenant. A null name or comment becomes an empty string,
 * and the rating is clamped to the range one to five, so 0 is stored as 1 and 9 as 5.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.UUID;

public record HotelReview(UUID id, String hotelId, String roomId, UUID tenantId, String tenantName, int rating,
		String comment, long createdMillis) {

	public HotelReview {
		tenantName = tenantName == null ? "" : tenantName;
		comment = comment == null ? "" : comment;
		rating = Math.max(1, Math.min(5, rating));
	}

}
