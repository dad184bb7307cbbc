/*
 * Selects one of two contribution strategies, loose or balanced.
 */
package dev.thunder.minecraftplugins.teamwork;

public enum ContributionMode {
    LOOSE,
    BALANCED
}
