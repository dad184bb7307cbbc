/*
 * Lists the abilities, each with a display name, its owning skill and the skill level that unlocks
 * it. From the constant name it derives a lowercase key, which AbilityManager uses as the profile
 * cooldown key, and a permission node built on that key. The parse method matches user input
 * against either the constant name or the display name.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum AbilityType {
    SUPER_BREAKER("Super Breaker", MmoSkill.MINING, 5),
    BLAST_MINING("Blast Mining", MmoSkill.MINING, 10),
    GIGA_DRILL_BREAKER("Giga Drill Breaker", MmoSkill.EXCAVATION, 5),
    TREE_FELLER("Tree Feller", MmoSkill.WOODCUTTING, 5),
    GREEN_TERRA("Green Terra", MmoSkill.HERBALISM, 5),
    SERRATED_STRIKES("Serrated Strikes", MmoSkill.SWORDS, 5),
    SKULL_SPLITTER("Skull Splitter", MmoSkill.AXES, 5),
    BERSERK("Berserk", MmoSkill.UNARMED, 5),
    EXPLOSIVE_SHOT("Explosive Shot", MmoSkill.ARCHERY, 5);

    private final String displayName;
    private final MmoSkill skill;
    private final int unlockLevel;

    AbilityType(final String displayName, final MmoSkill skill, final int unlockLevel) {
        this.displayName = displayName;
        this.skill = skill;
        this.unlockLevel = unlockLevel;
    }

    public String displayName() {
        return displayName;
    }

    public MmoSkill skill() {
        return skill;
    }

    public int unlockLevel() {
        return unlockLevel;
    }

    /**
     * For example, TREE_FELLER gives "tree_feller" and the permission
     * "stormmmo.abilities.tree_feller", so renaming a constant changes its stored cooldown key.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String permission() {
        return "stormmmo.abilities." + key();
    }

    /**
     * Null or blank input gives empty; "tree-feller", "Tree Feller" and "TREEFELLER" all normalize
     * to "treefeller", and the first match in declaration order wins.
     */
    public static Optional<AbilityType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = normalize(raw);
        return Arrays.stream(values())
                .filter(type -> normalize(type.name()).equals(normalized)
                        || normalize(type.displayName).equals(normalized))
                .findFirst();
    }

    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }
}
