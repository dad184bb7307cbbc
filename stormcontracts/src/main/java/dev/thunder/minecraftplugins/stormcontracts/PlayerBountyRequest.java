/*
 * Parses bounty command arguments into a mode, target token, reward in minor units and optional
 * reason. Any bad input throws IllegalArgumentException with a message meant for the player.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.regex.Pattern;

record PlayerBountyRequest(
        PlayerBountyMode mode,
        String targetToken,
        long rewardMoneyMinor,
        String reason
) {
    /**
     * Digits with an optional one or two decimal digits; signs, exponents and commas fail, so
     * "12.5" passes but "-3" and "1e3" do not.
     */
    private static final Pattern MONEY_PATTERN = Pattern.compile("[0-9]+(?:\\.[0-9]{1,2})?");

    static PlayerBountyRequest parse(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("Usage: /contract bounty [kill|capture] <player> <amount> [reason]");
        }
        // The mode word is optional: ["Steve","10"] uses KILL with offset 0, while
        // ["capture","Steve","10","for","theft"] gives CAPTURE, target Steve, 1000 minor units and
        // reason "for theft".
        PlayerBountyMode mode = PlayerBountyMode.parse(args[0]).orElse(PlayerBountyMode.KILL);
        int offset = PlayerBountyMode.parse(args[0]).isPresent() ? 1 : 0;
        // E.g. ["kill","Steve"] passes the first length check but fails here with only one
        // argument after the mode.
        if (args.length - offset < 2) {
            throw new IllegalArgumentException("Usage: /contract bounty " + (offset == 0 ? "" : mode.key() + " ") + "<player> <amount> [reason]");
        }
        String target = args[offset].trim();
        // An argument made only of whitespace trims to blank and is rejected here.
        if (target.isBlank()) {
            throw new IllegalArgumentException("Target player is required.");
        }
        long reward = parseMoneyMinor(args[offset + 1]);
        String reason = args.length > offset + 2
                ? String.join(" ", Arrays.copyOfRange(args, offset + 2, args.length)).trim()
                : "";
        return new PlayerBountyRequest(mode, target, reward, reason);
    }

    static long parseMoneyMinor(String raw) {
        if (raw == null || !MONEY_PATTERN.matcher(raw.trim()).matches()) {
            throw new IllegalArgumentException("Money must be a positive number with up to two decimal places.");
        }
        try {
            // The pattern already limits input to two decimals, so UNNECESSARY never has to round;
            // "12.5" becomes 12.50.
            BigDecimal amount = new BigDecimal(raw.trim()).setScale(2, RoundingMode.UNNECESSARY);
            // "0" and "0.00" match the pattern, so zero is rejected here.
            if (amount.signum() <= 0) {
                throw new IllegalArgumentException("Money reward must be greater than zero.");
            }
            // Shifting two places turns 12.50 into 1250; values past the long range throw
            // ArithmeticException, reported below as too large.
            return amount.movePointRight(2).longValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Money reward is too large.");
        }
    }
}
