/*
 * Holds one immutable trade: a result item and amount exchanged for a price item and amount, with
 * material names stored in normalized upper-case form. The compact constructor normalizes the
 * names and throws on a blank name or an amount outside 1 to 64. parse wraps construction,
 * additionally checks both names against Bukkit's Material, and returns empty instead of throwing.
 * resultItem and priceItem resolve the names with Material.valueOf, so an offer built directly
 * with an unknown name throws only when its stacks are requested.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record TraderOffer(String resultMaterial, int resultAmount, String priceMaterial, int priceAmount) {

    public TraderOffer {
        resultMaterial = normalizeMaterial(resultMaterial);
        priceMaterial = normalizeMaterial(priceMaterial);
        // A null name also fails here, because normalizeMaterial turns null into an empty string.
        if (resultMaterial.isBlank()) {
            throw new IllegalArgumentException("Result material must be a real item.");
        }
        if (priceMaterial.isBlank()) {
            throw new IllegalArgumentException("Price material must be a real item.");
        }
        if (resultAmount < 1 || resultAmount > 64) {
            throw new IllegalArgumentException("Result amount is outside the supported stack size range.");
        }
        if (priceAmount < 1 || priceAmount > 64) {
            throw new IllegalArgumentException("Price amount is outside the supported stack size range.");
        }
    }

    public static Optional<TraderOffer> parse(String resultMaterial, int resultAmount, String priceMaterial, int priceAmount) {
        return parse(resultMaterial, resultAmount, priceMaterial, priceAmount, TraderOffer::knownMaterial);
    }

    /**
     * This overload takes the material check as a parameter, so a check other than Bukkit's
     * Material lookup can be supplied.
     */
    static Optional<TraderOffer> parse(
            String resultMaterial,
            int resultAmount,
            String priceMaterial,
            int priceAmount,
            Predicate<String> materialValidator) {
        try {
            TraderOffer offer = new TraderOffer(resultMaterial, resultAmount, priceMaterial, priceAmount);
            // The validator receives the already normalized names, such as OAK_LOG rather than
            // minecraft:oak-log.
            if (!materialValidator.test(offer.resultMaterial()) || !materialValidator.test(offer.priceMaterial())) {
                return Optional.empty();
            }
            return Optional.of(offer);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public ItemStack resultItem() {
        return new ItemStack(resolveMaterial(resultMaterial), resultAmount);
    }

    public ItemStack priceItem() {
        return new ItemStack(resolveMaterial(priceMaterial), priceAmount);
    }

    public String describe() {
        // For example, an offer of 2 "diamond" for 5 "minecraft:emerald" reads "2x diamond for 5x
        // emerald".
        return resultAmount + "x " + resultMaterial.toLowerCase(Locale.ROOT)
                + " for " + priceAmount + "x " + priceMaterial.toLowerCase(Locale.ROOT);
    }

    private static boolean knownMaterial(String normalizedMaterial) {
        try {
            Material material = resolveMaterial(normalizedMaterial);
            // Rejects AIR and materials that are not items. An unknown name makes valueOf throw
            // IllegalArgumentException, which the catch below turns into false.
            return material != Material.AIR && material.isItem();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static Material resolveMaterial(String normalizedMaterial) {
        return Material.valueOf(normalizedMaterial);
    }

    private static String normalizeMaterial(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // Drops everything up to the first colon, then turns hyphens into underscores:
        // "minecraft:oak-log" becomes "oak-log" and then "OAK_LOG".
        String withoutNamespace = trimmed.contains(":") ? trimmed.substring(trimmed.indexOf(':') + 1) : trimmed;
        return withoutNamespace.replace('-', '_').toUpperCase(Locale.ROOT);
    }
}
