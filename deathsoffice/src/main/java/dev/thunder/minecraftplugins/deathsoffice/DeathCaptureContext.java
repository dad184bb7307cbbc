/*
 * Facts about one death that DeathCaptureRules weighs to decide capture.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public record DeathCaptureContext(String worldName, boolean keepInventory, boolean playerCaused, boolean inventoryEmpty, boolean fakePlayerNpc) {}
