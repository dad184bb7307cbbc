/*
 * Holds two corner positions picked for a capture; each with-method returns a new selection that
 * replaces one corner, and completeSameWorld needs both corners set in one world.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

record TemplateSelection(BlockPos first, BlockPos second) {
    TemplateSelection withFirst(BlockPos position) {
        return new TemplateSelection(position, second);
    }

    TemplateSelection withSecond(BlockPos position) {
        return new TemplateSelection(first, position);
    }

    boolean completeSameWorld() {
        return first != null && second != null && first.worldName().equals(second.worldName());
    }
}
