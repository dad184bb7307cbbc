/*
 * Holds the name and the enabled and available flags of one optional integration.
 */
package dev.thunder.minecraftplugins.villagepolitics;

public record IntegrationStatus(String name, boolean enabled, boolean available) {
}
