/*
 * Converts between Bukkit materials and their namespaced string keys.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

public final class MaterialKeys {
    private MaterialKeys() {
    }

    public static String key(Material material) {
        return material.key().asString();
    }

    /**
     * Null or blank keys give empty. Otherwise a direct match is tried, then the part after the
     * first colon in upper case, so custom:stone is retried as STONE.
     */
    public static Optional<Material> material(String key) {
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        Material direct = Material.matchMaterial(key);
        if (direct != null) {
            return Optional.of(direct);
        }
        int colon = key.indexOf(':');
        String shortName = colon >= 0 ? key.substring(colon + 1) : key;
        return Optional.ofNullable(Material.matchMaterial(shortName.toUpperCase(Locale.ROOT)));
    }

    public static String simpleBlockData(Material material) {
        return key(material);
    }
}
