/*
 * Maps a block material to an activity kind by lowercasing its enum name and testing it against
 * suffix, prefix and exact-name rules. Cutting rules are tested before mining rules, and anything
 * matching neither counts as a generic block break.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.Locale;

import org.bukkit.Material;

public final class BlockActivityClassifier {
    private BlockActivityClassifier() {
    }

    public static TeamworkActivity classify(Material material) {
        String name = material.name().toLowerCase(Locale.ROOT);
        // Cutting is checked first, so a name that satisfied both rule sets would be classed as
        // cutting.
        if (isCuttingBlock(name)) {
            return TeamworkActivity.CUTTING;
        }
        if (isMiningBlock(name)) {
            return TeamworkActivity.MINING;
        }
        return TeamworkActivity.GENERIC_BLOCK_BREAK;
    }

    private static boolean isCuttingBlock(String materialName) {
        // Covers names such as oak_log, crimson_stem and warped_hyphae; the stripped_ prefix
        // catches every stripped log, wood or stem name.
        return materialName.endsWith("_log")
                || materialName.endsWith("_wood")
                || materialName.endsWith("_stem")
                || materialName.endsWith("_hyphae")
                || materialName.endsWith("_bamboo")
                || materialName.equals("bamboo_block")
                || materialName.startsWith("stripped_");
    }

    private static boolean isMiningBlock(String materialName) {
        // The contains test matches ore names with a prefix, such as deepslate_iron_ore, and the
        // _stone suffix matches names such as smooth_stone. The bare names stone and deepslate
        // have no underscore, so they need exact checks.
        return materialName.contains("_ore")
                || materialName.endsWith("_stone")
                || materialName.equals("stone")
                || materialName.equals("cobblestone")
                || materialName.equals("deepslate")
                || materialName.equals("cobbled_deepslate")
                || materialName.equals("netherrack")
                || materialName.equals("blackstone")
                || materialName.equals("basalt")
                || materialName.equals("smooth_basalt")
                || materialName.equals("tuff")
                || materialName.equals("calcite")
                || materialName.equals("granite")
                || materialName.equals("diorite")
                || materialName.equals("andesite")
                || materialName.equals("obsidian")
                || materialName.equals("crying_obsidian")
                || materialName.equals("end_stone");
    }
}
