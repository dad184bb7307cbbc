/*
 * Prefixes chat text with Minecraft section-sign colour codes: green for success, red for errors
 * and grey for info.
 */
package dev.thunder.minecraftplugins.stormhotels;

public final class HotelMessages {

	private HotelMessages() {
	}

	public static String success(final String message) {
		return "§a" + message;
	}

	public static String error(final String message) {
		return "§c" + message;
	}

	public static String info(final String message) {
		return "§7" + message;
	}

}
