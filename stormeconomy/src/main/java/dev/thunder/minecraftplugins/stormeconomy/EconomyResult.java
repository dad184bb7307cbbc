package dev.thunder.minecraftplugins.stormeconomy;

/**
 * The outcome of an economy operation, with the amount and a balance in minor units.
 */
public record EconomyResult(boolean success, long amountMinor, long balanceMinor, String message) {
    public static EconomyResult success(long amountMinor, long balanceMinor, String message) {
        return new EconomyResult(true, amountMinor, balanceMinor, message);
    }

    public static EconomyResult failure(long amountMinor, long balanceMinor, String message) {
        return new EconomyResult(false, amountMinor, balanceMinor, message);
    }
}
