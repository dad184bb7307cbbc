/*
 * Suggests a room price by scaling the room's base price with upgrade levels, amenity counts,
 * occupancy and average rating, then clamping the result into the range from one to the configured
 * maximum rent.
 */
package dev.thunder.minecraftplugins.stormhotels;

public final class PriceAdvisor {

	private PriceAdvisor() {
	}

	public static long recommendedPrice(final RoomRecord room, final HotelRecord hotel, final HotelStats stats,
			final StormHotelsSettings.HotelRules rules) {
		final long base = Math.max(1L, room.priceMinor());
		final double upgradeMultiplier = 1.0D + ((hotel.upgradeLevel() + room.upgradeLevel()) * 0.08D);
		final double amenityMultiplier = 1.0D
				+ ((hotel.amenities().size() + room.amenities().size()) * 0.03D);
		// Each level adds 8% and each amenity adds 3%, and the two factors multiply together,
		// while the occupancy and rating boosts add on top. With base 1000, one hotel level and
		// one room level (1.16), three amenities (1.09), occupancy 0.5 at 2000 basis points (+0.1)
		// and rating 4 at 1000 basis points (+0.05), the multiplier is 1.4144, giving 1414 before
		// the clamp.
		final double occupancyBoost = stats.occupancyRatio() * basisPoints(rules.autoPriceOccupancyWeightBasisPoints());
		final double ratingBoost = Math.max(0.0D, stats.averageRating() - 3.0D) / 2.0D
				* basisPoints(rules.autoPriceRatingWeightBasisPoints());
		// The multiplier never drops below 0.25, so no recommendation falls under a quarter of the
		// base price.
		final double multiplier = Math.max(0.25D, (upgradeMultiplier * amenityMultiplier) + occupancyBoost + ratingBoost);
		final long recommendation = Math.round(base * multiplier);
		return Math.max(1L, Math.min(rules.maxRentMinor(), recommendation));
	}

	/**
	 * Turns basis points into a fraction, so 10000 becomes 1.0; negative values count as zero.
	 */
	private static double basisPoints(final int value) {
		return Math.max(0, value) / 10_000.0D;
	}

}
