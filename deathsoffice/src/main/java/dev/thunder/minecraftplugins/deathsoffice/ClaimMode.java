/*
 * Two ways to claim; DeathFeeCalculator charges a different rate for each.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public enum ClaimMode { GRAVE, OFFICE }
