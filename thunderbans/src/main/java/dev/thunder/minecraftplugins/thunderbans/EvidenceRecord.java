/*
 * Immutable evidence entry: a type tag, a value, a caption and the time it was added.
 */
package dev.thunder.minecraftplugins.thunderbans;

public record EvidenceRecord(
    String type,
    String value,
    String caption,
    long addedMillis
) {
}
