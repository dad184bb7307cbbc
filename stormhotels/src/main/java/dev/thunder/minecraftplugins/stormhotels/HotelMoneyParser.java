/*
 * Converts between decimal amounts typed by users and whole minor units in hundredths, so "12.5"
 * parses to 1250 and formatPlain(1250) gives "12.50".
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class HotelMoneyParser {

	private HotelMoneyParser() {
	}

	public static long parseMinor(final String input) {
		if (input == null || input.isBlank()) {
			throw new IllegalArgumentException("Amount is required.");
		}
		final BigDecimal major;
		try {
			major = new BigDecimal(input.trim());
		} catch (final NumberFormatException exception) {
			throw new IllegalArgumentException("Amount must be a number.", exception);
		}
		// Zero, negative values and more than two decimal places are all rejected, so "1.005"
		// fails while "1.50" passes.
		if (major.signum() <= 0 || major.scale() > 2) {
			throw new IllegalArgumentException("Amount must be positive with at most two decimals.");
		}
		// Because the scale is at most two, moving the point right two places leaves no fraction
		// and the UNNECESSARY rounding cannot throw. longValueExact still throws
		// ArithmeticException when the result exceeds a long.
		return major.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
	}

	public static String formatPlain(final long minor) {
		// BigDecimal.valueOf(minor, 2) places two decimals back, so a value of 5 prints as "0.05".
		return BigDecimal.valueOf(minor, 2).toPlainString();
	}

}
