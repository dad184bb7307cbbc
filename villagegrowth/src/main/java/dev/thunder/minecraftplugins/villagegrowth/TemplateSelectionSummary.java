/*
 * Describes a selected region before capture, comparing selected and saved bounds, their volumes,
 * block counts and per-material counts.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Map;
import java.util.Optional;

record TemplateSelectionSummary(
        String worldName,
        CustomTemplateCapture.Bounds selectedBounds,
        Optional<CustomTemplateCapture.Bounds> savedBounds,
        long selectedVolume,
        long savedVolume,
        int capturableBlocks,
        int interiorAirClears,
        Map<String, Integer> keyMaterialCounts,
        boolean selectionTooLarge
) {
    /**
     * Answers from savedBounds being present, not from the capturableBlocks count.
     */
    boolean hasCapturableBlocks() {
        return savedBounds.isPresent();
    }

    boolean trimmed() {
        // True only when saved bounds exist and differ from the selection; with no saved bounds it
        // reports false.
        return savedBounds.map(bounds -> !bounds.equals(selectedBounds)).orElse(false);
    }
}
