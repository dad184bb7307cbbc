/*
 * Immutable learned build template with its size, block list and profession, plus a shorter
 * constructor and a copy helper.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.List;

public record GrowthTemplate(
        String id,
        String villageId,
        TemplateType type,
        String professionKey,
        int sizeX,
        int sizeY,
        int sizeZ,
        List<TemplateBlock> blocks,
        long learnedMillis,
        String displayName,
        String category,
        boolean custom) {
    /**
     * Defaults the display name to the id, the category to an empty string, and custom to false.
     */
    public GrowthTemplate(
            String id,
            String villageId,
            TemplateType type,
            String professionKey,
            int sizeX,
            int sizeY,
            int sizeZ,
            List<TemplateBlock> blocks,
            long learnedMillis) {
        this(id, villageId, type, professionKey, sizeX, sizeY, sizeZ, blocks, learnedMillis, id, "", false);
    }

    public GrowthTemplate withVillageId(String newVillageId) {
        return new GrowthTemplate(
                id, newVillageId, type, professionKey, sizeX, sizeY, sizeZ, blocks, learnedMillis,
                displayName, category, custom);
    }

    /**
     * Case-sensitive exact match; a null candidate is false, and a null profession key never
     * matches.
     */
    public boolean matchesProfession(String candidateProfessionKey) {
        return candidateProfessionKey != null && candidateProfessionKey.equals(professionKey);
    }
}
