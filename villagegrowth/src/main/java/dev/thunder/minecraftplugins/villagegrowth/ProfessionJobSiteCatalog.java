/*
 * Fixed table pairing thirteen villager professions with their job-site blocks, readable in both
 * directions. Profession keys are plain lowercase names without a namespace. Lookups return
 * Optional or a crafting-table default rather than null.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Villager;

public final class ProfessionJobSiteCatalog {
    /**
     * JOB_SITES must be initialized first because createProfessionsBySite reads it; swapping the
     * two fields would make that read see null.
     */
    private static final Map<String, Material> JOB_SITES = createJobSites();
    private static final Map<Material, String> PROFESSIONS_BY_SITE = createProfessionsBySite();

    private ProfessionJobSiteCatalog() {
    }

    public static Map<String, Material> jobSites() {
        return JOB_SITES;
    }

    /**
     * Key set of an unmodifiable map, iterated in table order.
     */
    public static Set<Material> jobSiteMaterials() {
        return PROFESSIONS_BY_SITE.keySet();
    }

    public static Optional<String> professionFor(Material material) {
        return Optional.ofNullable(PROFESSIONS_BY_SITE.get(material));
    }

    /**
     * Strips a lowercase minecraft: prefix and matches case-insensitively, returning the table's
     * own spelling. For example, minecraft:Librarian gives librarian, but MINECRAFT:librarian
     * keeps its prefix and finds nothing.
     */
    public static Optional<String> profession(String professionKey) {
        if (professionKey == null || professionKey.isBlank()) {
            return Optional.empty();
        }
        String normalized = professionKey.startsWith("minecraft:")
                ? professionKey.substring("minecraft:".length()) : professionKey;
        return JOB_SITES.keySet().stream()
                .filter(profession -> profession.equalsIgnoreCase(normalized))
                .findFirst();
    }

    public static String key(Villager.Profession profession) {
        return profession.getKey().getKey();
    }

    /**
     * Exact, case-sensitive lookup: Librarian or an unknown key gives CRAFTING_TABLE, so normalize
     * through profession first.
     */
    public static Material jobSiteFor(String professionKey) {
        return JOB_SITES.getOrDefault(professionKey, Material.CRAFTING_TABLE);
    }

    /**
     * Only nitwits are excluded; every other profession, including none, counts as able to work.
     */
    public static boolean isWorkCapable(Villager villager) {
        return villager.getProfession() != Villager.Profession.NITWIT;
    }

    private static Map<String, Material> createJobSites() {
        Map<String, Material> values = new LinkedHashMap<>();
        values.put("armorer", Material.BLAST_FURNACE);
        values.put("butcher", Material.SMOKER);
        values.put("cartographer", Material.CARTOGRAPHY_TABLE);
        values.put("cleric", Material.BREWING_STAND);
        values.put("farmer", Material.COMPOSTER);
        values.put("fisherman", Material.BARREL);
        values.put("fletcher", Material.FLETCHING_TABLE);
        values.put("leatherworker", Material.CAULDRON);
        values.put("librarian", Material.LECTERN);
        values.put("mason", Material.STONECUTTER);
        values.put("shepherd", Material.LOOM);
        values.put("toolsmith", Material.SMITHING_TABLE);
        values.put("weaponsmith", Material.GRINDSTONE);
        return Collections.unmodifiableMap(values);
    }

    /**
     * Each site appears once in the table, so inverting it loses no entry.
     */
    private static Map<Material, String> createProfessionsBySite() {
        Map<Material, String> values = new LinkedHashMap<>();
        JOB_SITES.forEach((profession, site) -> values.put(site, profession));
        return Collections.unmodifiableMap(values);
    }
}
