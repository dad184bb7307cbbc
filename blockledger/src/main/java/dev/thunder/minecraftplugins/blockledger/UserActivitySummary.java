package dev.thunder.minecraftplugins.blockledger;

/** Aggregated activity count for one user name. */
public record UserActivitySummary(String userName, long count) {}
