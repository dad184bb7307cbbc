/*
 * One captured stack: its slot, stored payload, material key, amount, and unit and stack values in
 * minor units.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public record DeathItemRecord(int slot, String payload, String materialKey, int amount, long unitValueMinor, long stackValueMinor) {
    public DeathItemRecord withSlot(int newSlot) {
        return new DeathItemRecord(newSlot, payload, materialKey, amount, unitValueMinor, stackValueMinor);
    }
}
