/*
 * One objective of a contract: a type, a target and a numeric amount. Targets are normalized on
 * every write to lowercase with a leading "minecraft:" removed, and a null or blank target becomes
 * the wildcard "*". Because event targets go through the same normalization, matches can compare
 * them by plain equality. describe renders the objective as text, printing whole amounts without a
 * decimal point.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Locale;

public final class ContractObjective {
    private final String id;
    private ContractObjectiveType type;
    private String target;
    private double amount;

    public ContractObjective(String id, ContractObjectiveType type, String target, double amount) {
        this.id = StormContractsValidation.normalizeId(id);
        this.type = type;
        this.target = normalizeTarget(target);
        this.amount = amount;
    }

    public String id() {
        return id;
    }

    public ContractObjectiveType type() {
        return type;
    }

    public void setType(ContractObjectiveType type) {
        this.type = type;
    }

    public String target() {
        return target;
    }

    public void setTarget(String target) {
        this.target = normalizeTarget(target);
    }

    public double amount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean matches(ContractObjectiveType eventType, String eventTarget) {
        // Types must be equal; then "*" accepts any event target, otherwise a stored "diamond_ore"
        // matches an event target "MINECRAFT:Diamond_Ore" after normalization.
        return type == eventType && (target.equals("*") || target.equals(normalizeTarget(eventTarget)));
    }

    public String describe() {
        return type.key() + " " + target + " x" + trim(amount);
    }

    private static String normalizeTarget(String raw) {
        if (raw == null || raw.isBlank()) {
            return "*";
        }
        // Locale.ROOT keeps lowercasing independent of the server locale.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        // Only the "minecraft:" prefix is stripped; other namespaces stay, so "mod:x" is kept as
        // "mod:x".
        return normalized.startsWith("minecraft:") ? normalized.substring("minecraft:".length()) : normalized;
    }

    private static String trim(double value) {
        // Whole values print as longs: 5.0 gives "5", while 2.5 gives "2.5".
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
