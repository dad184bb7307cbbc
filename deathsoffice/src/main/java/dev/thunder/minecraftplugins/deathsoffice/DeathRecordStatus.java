/*
 * A record is either an active grave or held at the office; DeathRecord falls back to OFFICE when
 * the status is null.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public enum DeathRecordStatus { ACTIVE_GRAVE, OFFICE }
