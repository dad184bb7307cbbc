/*
 * Defines the fixed set of skills, each carrying a display name, category, tool label, child-skill
 * flag and aliases, and resolves user-typed text to one of them. parse normalizes the input and
 * every candidate name the same way, then returns the first constant in declaration order whose
 * constant name, display name or any alias matches. key and permission both derive from the
 * lowercased constant name, so renaming a constant changes its stored key and permission node.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum MmoSkill {
    ACROBATICS("Acrobatics", SkillCategory.PASSIVE, "movement", false, List.of("acro")),
    ALCHEMY("Alchemy", SkillCategory.UTILITY, "brewing stand", false, List.of("brew", "brewing")),
    ARCHERY("Archery", SkillCategory.COMBAT, "bow", false, List.of("bow")),
    AXES("Axes", SkillCategory.COMBAT, "axe", false, List.of("axe")),
    CROSSBOWS("Crossbows", SkillCategory.COMBAT, "crossbow", false, List.of("crossbow")),
    EXCAVATION("Excavation", SkillCategory.GATHERING, "shovel", false, List.of("digging", "dig")),
    FISHING("Fishing", SkillCategory.GATHERING, "fishing rod", false, List.of("fish")),
    HERBALISM("Herbalism", SkillCategory.GATHERING, "hoe", false, List.of("farming", "farm")),
    MACES("Maces", SkillCategory.COMBAT, "mace", false, List.of("mace")),
    MINING("Mining", SkillCategory.GATHERING, "pickaxe", false, List.of("mine")),
    REPAIR("Repair", SkillCategory.UTILITY, "iron block", false, List.of("mending")),
    SALVAGE("Salvage", SkillCategory.UTILITY, "gold block", true, List.of("salvaging")),
    SMELTING("Smelting", SkillCategory.UTILITY, "furnace", true, List.of("smelt")),
    SPEARS("Spears", SkillCategory.COMBAT, "spear", false, List.of("spear")),
    SWORDS("Swords", SkillCategory.COMBAT, "sword", false, List.of("sword")),
    TAMING("Taming", SkillCategory.COMBAT, "pets", false, List.of("pets", "pet")),
    TRIDENTS("Tridents", SkillCategory.COMBAT, "trident", false, List.of("trident")),
    UNARMED("Unarmed", SkillCategory.COMBAT, "fists", false, List.of("fists", "barehand")),
    WOODCUTTING("Woodcutting", SkillCategory.GATHERING, "axe", false, List.of("wood", "cutting"));

    private final String displayName;
    private final SkillCategory category;
    private final String primaryTool;
    private final boolean childSkill;
    private final List<String> aliases;

    MmoSkill(final String displayName, final SkillCategory category, final String primaryTool, final boolean childSkill,
             final List<String> aliases) {
        this.displayName = displayName;
        this.category = category;
        this.primaryTool = primaryTool;
        this.childSkill = childSkill;
        // List.copyOf gives an unmodifiable copy and throws on null elements, so aliases cannot be
        // changed after construction.
        this.aliases = List.copyOf(aliases);
    }

    public String displayName() {
        return this.displayName;
    }

    public SkillCategory category() {
        return this.category;
    }

    public String primaryTool() {
        return this.primaryTool;
    }

    public boolean childSkill() {
        return this.childSkill;
    }

    /**
     * Lowercases the constant name with Locale.ROOT, so WOODCUTTING gives "woodcutting" whatever
     * the server locale.
     */
    public String key() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the node from key, e.g. "stormmmo.skills.woodcutting".
     */
    public String permission() {
        return "stormmmo.skills." + this.key();
    }

    /**
     * Null or whitespace-only input returns empty before normalize runs, which avoids calling
     * toLowerCase on null.
     */
    public static Optional<MmoSkill> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        // For example, "Wood-Cutting" and "wood_cutting" both normalize to "woodcutting" and match
        // WOODCUTTING by its constant name.
        String normalized = normalize(raw);
        return Arrays.stream(values())
            .filter(skill -> normalize(skill.name()).equals(normalized)
                || normalize(skill.displayName).equals(normalized)
                || skill.aliases.stream().map(MmoSkill::normalize).anyMatch(normalized::equals))
            .findFirst();
    }

    /**
     * Keys come back in declaration order, one per constant.
     */
    public static List<String> keys() {
        return Arrays.stream(values()).map(MmoSkill::key).toList();
    }

    /**
     * Only underscores, hyphens and plain spaces are removed, so tabs or other separators still
     * block a match.
     */
    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
    }
}
