/*
 * Occupancy and rating summary. occupancyRatio divides occupied rooms by total rooms, caps the
 * result at 1 and gives 0 when there are no rooms, so 3 of 4 rooms gives 0.75.
 */
package dev.thunder.minecraftplugins.stormhotels;

public record HotelStats(int totalRooms, int occupiedRooms, int reviews, double averageRating) {

	public double occupancyRatio() {
		return this.totalRooms <= 0 ? 0.0D : Math.min(1.0D, this.occupiedRooms / (double) this.totalRooms);
	}

}
