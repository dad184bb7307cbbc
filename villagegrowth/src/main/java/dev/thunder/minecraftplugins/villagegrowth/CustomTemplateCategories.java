/*
 * Maps free-form category input and template ids onto a fixed set of five categories, using
 * "custom" whenever the input doesn't match. normalizeCategory is what capture uses to store a
 * template's category, while categoryForName assigns a category from a fixed table of building
 * names.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CustomTemplateCategories {
    private static final String DEFAULT_CATEGORY = "custom";
    private static final List<String> CATEGORIES = List.of("landmark", "business", "civic", "utility", "custom");
    private static final Map<String, String> NAME_CATEGORY_ALIASES = aliases();

    private CustomTemplateCategories() {
    }

    /**
     * Sanitizes the input with safeId, then accepts it only if it is in the fixed list; any other
     * value becomes custom.
     */
    static String normalizeCategory(String raw) {
        String normalized = VillageGrowthSettings.safeId(raw, DEFAULT_CATEGORY);
        return CATEGORIES.contains(normalized) ? normalized : DEFAULT_CATEGORY;
    }

    /**
     * Exact lookup by id, so names absent from the table, including other spellings of listed
     * ones, get custom.
     */
    static String categoryForName(String templateId) {
        return NAME_CATEGORY_ALIASES.getOrDefault(templateId, DEFAULT_CATEGORY);
    }

    /**
     * Unlike normalizeCategory, no default category is substituted, so only inputs that sanitize
     * to a listed category return true.
     */
    static boolean knownCategory(String raw) {
        return CATEGORIES.contains(VillageGrowthSettings.safeId(raw, ""));
    }

    static List<String> categories() {
        return CATEGORIES;
    }

    /**
     * Map.copyOf makes the table unmodifiable.
     */
    private static Map<String, String> aliases() {
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put("watch-tower", "landmark");
        aliases.put("guard-post", "landmark");
        aliases.put("market", "landmark");
        aliases.put("shrine", "landmark");
        aliases.put("pub", "business");
        aliases.put("shop", "business");
        aliases.put("bank", "business");
        aliases.put("inn", "business");
        aliases.put("blacksmith", "business");
        aliases.put("library", "civic");
        aliases.put("town-hall", "civic");
        aliases.put("dock", "utility");
        aliases.put("bridge", "utility");
        aliases.put("windmill", "utility");
        aliases.put("warehouse", "utility");
        return Map.copyOf(aliases);
    }
}
