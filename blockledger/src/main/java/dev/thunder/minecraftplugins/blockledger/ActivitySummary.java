/*
 * Pairs an action type with a long count.
 */
package dev.thunder.minecraftplugins.blockledger;

public record ActivitySummary(ActionType action, long count) {
}
