/*
 * Lists the village NPC roles with their spawn thresholds, favor level, delivery item and referral
 * partner, which VillageQuestContent and VillageQuestIds read to build quests and ids. parse
 * resolves a role from its key or display name, and spawnUnlocked tests a village's population and
 * building counts against the role's minimums.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

enum VillageQuestRole {
    /**
     * Arguments in order: key, display name, short title, icon, minimum population, minimum
     * completed houses, minimum completed buildings, minimum favor, delivery material name, and
     * referral role name.
     */
    ADMINISTRATOR("admin", "Administrator", "Admin", Material.WRITABLE_BOOK, 1, 1, 1, 0, "paper", "farmer"),
    FARMER("farmer", "Farmer", "Farmer", Material.IRON_HOE, 1, 1, 1, 0, "wheat_seeds", "cook"),
    WARRIOR("warrior", "Warrior", "Warrior", Material.IRON_SWORD, 2, 1, 2, 1, "iron_ingot", "archer"),
    COOK("cook", "Cook", "Cook", Material.BREAD, 3, 2, 2, 1, "bread", "healer"),
    ARCHER("archer", "Archer", "Archer", Material.BOW, 4, 2, 3, 2, "arrow", "warrior"),
    BUILDER("builder", "Builder", "Builder", Material.IRON_PICKAXE, 3, 2, 3, 2, "cobblestone", "administrator"),
    TRADER("trader", "Trader", "Trader", Material.EMERALD, 5, 3, 4, 3, "emerald", "builder"),
    HEALER("healer", "Healer", "Healer", Material.POTION, 6, 4, 5, 4, "golden_carrot", "administrator");

    /**
     * Keeps declaration order, and parse relies on this order: when a string matches more than one
     * role, the first one declared wins.
     */
    private static final List<VillageQuestRole> ORDERED = List.of(values());

    private final String key;
    private final String displayName;
    private final String shortTitle;
    private final Material icon;
    private final int minimumPopulation;
    private final int minimumCompletedHouses;
    private final int minimumCompletedBuildings;
    private final int minimumFavor;
    private final String deliveryMaterial;
    /**
     * Held as a plain string. BUILDER and HEALER use "administrator", which parse matches to
     * ADMINISTRATOR through its display name rather than its key "admin".
     */
    private final String referralRole;

    VillageQuestRole(
            final String key,
            final String displayName,
            final String shortTitle,
            final Material icon,
            final int minimumPopulation,
            final int minimumCompletedHouses,
            final int minimumCompletedBuildings,
            final int minimumFavor,
            final String deliveryMaterial,
            final String referralRole
    ) {
        this.key = key;
        this.displayName = displayName;
        this.shortTitle = shortTitle;
        this.icon = icon;
        this.minimumPopulation = minimumPopulation;
        this.minimumCompletedHouses = minimumCompletedHouses;
        this.minimumCompletedBuildings = minimumCompletedBuildings;
        this.minimumFavor = minimumFavor;
        this.deliveryMaterial = deliveryMaterial;
        this.referralRole = referralRole;
    }

    String key() {
        return key;
    }

    String displayName() {
        return displayName;
    }

    String shortTitle() {
        return shortTitle;
    }

    Material icon() {
        return icon;
    }

    int minimumFavor() {
        return minimumFavor;
    }

    String deliveryMaterial() {
        return deliveryMaterial;
    }

    String referralRole() {
        return referralRole;
    }

    /**
     * All three minimums must be met; TRADER, for example, needs a population of 5, 3 completed
     * houses and 4 completed buildings.
     */
    boolean spawnUnlocked(int population, int completedHouses, int completedBuildings) {
        return population >= minimumPopulation
                && completedHouses >= minimumCompletedHouses
                && completedBuildings >= minimumCompletedBuildings;
    }

    static List<VillageQuestRole> ordered() {
        return ORDERED;
    }

    /**
     * Null or blank input gives empty. Otherwise the input is trimmed, lowercased and has
     * underscores turned into dashes before being compared, so " Healer " resolves to HEALER.
     */
    static Optional<VillageQuestRole> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return ORDERED.stream()
                .filter(role -> role.key.equals(normalized)
                        || role.displayName.toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}
