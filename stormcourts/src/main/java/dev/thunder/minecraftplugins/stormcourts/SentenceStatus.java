/*
 * Lists the four status values a sentence can hold.
 */
package dev.thunder.minecraftplugins.stormcourts;

enum SentenceStatus {
    ACTIVE,
    COMPLETED,
    REVERSED,
    PENDING_CELL
}
