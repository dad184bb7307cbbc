package dev.thunder.minecraftplugins.blockledger;

/**
 * Row counts and the oldest and newest row times; times are 0 without rows.
 */
public record LedgerStats(long rows, long rolledBackRows, long oldestTimestampMillis, long newestTimestampMillis) {
}
