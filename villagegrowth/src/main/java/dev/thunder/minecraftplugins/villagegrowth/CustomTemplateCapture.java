/*
 * Turns a selected region of blocks into a custom growth template. captureWorld reads every block
 * in the bounds from the world and hands the list to capture. capture first calls analyze to
 * shrink the selection to the box around kept blocks and to enforce the configured limits. It then
 * emits one template block per kept solid block, followed by "clear" entries for air enclosed by
 * the structure. analyze and capture share capturable, isAir and the interiorAir flood fill, so
 * both agree on which blocks are kept and which air counts as interior, while Bounds and
 * RelativePosition convert between world and box-local coordinates.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class CustomTemplateCapture {
    /**
     * Six face-adjacent offsets; the flood fill moves only along axes, so air that touches the
     * outside only at an edge or corner still counts as interior.
     */
    private static final int[][] NEIGHBORS = {
            {1, 0, 0}, {-1, 0, 0},
            {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}
    };

    private CustomTemplateCapture() {
    }

    static GrowthTemplate captureWorld(
            String id,
            String displayName,
            String category,
            String villageId,
            World world,
            Bounds bounds,
            MaterialGroupResolver groupResolver,
            VillageGrowthSettings.CustomTemplates settings,
            long nowMillis
    ) throws CustomTemplateException {
        // The height check runs before any block is read; getMaxHeight is exclusive, hence the >=
        // comparison.
        if (bounds.minY() < world.getMinHeight() || bounds.maxY() >= world.getMaxHeight()) {
            throw new CustomTemplateException("Selection extends outside the buildable world height.");
        }
        List<SourceBlock> blocks = new ArrayList<>();
        // Every position in the box yields a SourceBlock, air included, so the later passes can
        // see the gaps in the structure.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    blocks.add(new SourceBlock(
                            x,
                            y,
                            z,
                            block.getType(),
                            RememberedBlockDataMatcher.normalizedForStorage(block.getBlockData().getAsString())
                    ));
                }
            }
        }
        return capture(id, displayName, category, villageId, bounds, blocks, groupResolver, settings, nowMillis);
    }

    static GrowthTemplate capture(
            String id,
            String displayName,
            String category,
            String villageId,
            Bounds bounds,
            Collection<SourceBlock> sourceBlocks,
            MaterialGroupResolver groupResolver,
            VillageGrowthSettings.CustomTemplates settings,
            long nowMillis
    ) throws CustomTemplateException {
        // volume is a long product, so a huge selection cannot overflow past this check; e.g. a
        // 10x10x10 box is 1000 blocks.
        if (bounds.volume() > settings.maxSelectionVolume()) {
            throw new CustomTemplateException("Selection is too large: " + bounds.volume() + " blocks, max " + settings.maxSelectionVolume() + ".");
        }
        // The limits below apply to the analysis of kept blocks, not to the raw selection, so
        // empty margins and excluded materials don't count toward minBlocks or maxSavedBlocks.
        Analysis analysis = analyze(bounds, sourceBlocks, settings);
        if (analysis.capturableBlocks() < settings.minBlocks()) {
            throw new CustomTemplateException("Template has too few kept blocks: " + analysis.capturableBlocks() + ", min " + settings.minBlocks() + ".");
        }
        if (analysis.capturableBlocks() > settings.maxSavedBlocks()) {
            throw new CustomTemplateException("Template has too many kept blocks: " + analysis.capturableBlocks() + ", max " + settings.maxSavedBlocks() + ".");
        }
        if (analysis.interiorAirClears() > settings.maxAirClears()) {
            throw new CustomTemplateException("Template has too many interior air clears: " + analysis.interiorAirClears() + ", max " + settings.maxAirClears() + ".");
        }
        // The saved box is the tight box around kept blocks, and template coordinates start at 0
        // at its minimum corner; e.g. kept blocks spanning x 10..14 give sizeX 5 and relative x
        // 0..4.
        Bounds saveBounds = analysis.savedBounds()
                .orElseThrow(() -> new CustomTemplateException("Template has no capturable structure blocks."));
        // Blocks outside the tight box are dropped, and a later duplicate at the same position
        // overwrites the earlier one.
        Map<RelativePosition, SourceBlock> sourceByPosition = new HashMap<>();
        for (SourceBlock block : sourceBlocks) {
            if (saveBounds.contains(block.x(), block.y(), block.z())) {
                sourceByPosition.put(saveBounds.relative(block.x(), block.y(), block.z()), block);
            }
        }
        List<TemplateBlock> templateBlocks = new ArrayList<>();
        Set<RelativePosition> air = new HashSet<>();
        for (int x = 0; x < saveBounds.sizeX(); x++) {
            for (int y = 0; y < saveBounds.sizeY(); y++) {
                for (int z = 0; z < saveBounds.sizeZ(); z++) {
                    RelativePosition position = new RelativePosition(x, y, z);
                    // Positions missing from the input are treated as air, so a sparse source list
                    // still gives the interior-air pass a complete grid.
                    SourceBlock source = sourceByPosition.get(position);
                    Material material = source == null ? Material.AIR : source.material();
                    if (isAir(material)) {
                        air.add(position);
                        continue;
                    }
                    // Non-air blocks that aren't capturable (water, lava, scaffolding, excluded
                    // materials) are skipped but never added to air, so they still wall off
                    // interior air.
                    if (!capturable(material, settings)) {
                        continue;
                    }
                    // source is non-null here because a missing position became AIR above; null or
                    // blank block data falls back to the material's simple data string.
                    templateBlocks.add(new TemplateBlock(
                            x,
                            y,
                            z,
                            MaterialKeys.key(material),
                            Optional.ofNullable(source.blockData())
                                    .filter(value -> !value.isBlank())
                                    .orElse(MaterialKeys.simpleBlockData(material)),
                            groupResolver.group(material)
                    ));
                }
            }
        }
        // Clears are appended after all solid blocks and sorted bottom layer first, then by x and
        // z, which gives them a fixed order.
        Set<RelativePosition> interiorAir = interiorAir(air, saveBounds);
        interiorAir.stream()
                .sorted()
                .map(position -> new TemplateBlock(
                        position.x(),
                        position.y(),
                        position.z(),
                        MaterialKeys.key(Material.AIR),
                        MaterialKeys.simpleBlockData(Material.AIR),
                        "clear"
                ))
                .forEach(templateBlocks::add);
        // List.copyOf keeps later changes to templateBlocks out of the template, and the category
        // is normalized to a known one or falls back to custom.
        return new GrowthTemplate(
                id,
                villageId,
                TemplateType.CUSTOM,
                "",
                saveBounds.sizeX(),
                saveBounds.sizeY(),
                saveBounds.sizeZ(),
                List.copyOf(templateBlocks),
                nowMillis,
                displayName,
                CustomTemplateCategories.normalizeCategory(category),
                true
        );
    }

    /**
     * Computes the figures that capture checks, without building any template blocks: the kept
     * blocks inside the selection, the tight box around them, the enclosed air cells in that box,
     * and tallies of notable materials. When nothing in the selection is kept, it returns an empty
     * savedBounds and zero counts.
     */
    static Analysis analyze(
            Bounds selectedBounds,
            Collection<SourceBlock> sourceBlocks,
            VillageGrowthSettings.CustomTemplates settings
    ) {
        Bounds contentBounds = null;
        int capturableBlocks = 0;
        Map<String, Integer> keyMaterialCounts = new LinkedHashMap<>();
        for (SourceBlock block : sourceBlocks) {
            if (!selectedBounds.contains(block.x(), block.y(), block.z()) || isAir(block.material()) || !capturable(block.material(), settings)) {
                continue;
            }
            // The box starts at the first kept block and grows to cover each later one.
            contentBounds = contentBounds == null
                    ? Bounds.single(block.x(), block.y(), block.z())
                    : contentBounds.expandTo(block.x(), block.y(), block.z());
            capturableBlocks++;
            countKeyMaterials(keyMaterialCounts, block.material());
        }
        if (contentBounds == null) {
            return new Analysis(selectedBounds, Optional.empty(), 0, 0, keyMaterialCounts);
        }
        Map<RelativePosition, SourceBlock> sourceByPosition = new HashMap<>();
        for (SourceBlock block : sourceBlocks) {
            if (contentBounds.contains(block.x(), block.y(), block.z())) {
                sourceByPosition.put(contentBounds.relative(block.x(), block.y(), block.z()), block);
            }
        }
        // Air follows the same rules as in capture (absent cells or air materials), so
        // interiorAirClears equals the number of clear entries capture would add.
        Set<RelativePosition> air = new HashSet<>();
        for (int x = 0; x < contentBounds.sizeX(); x++) {
            for (int y = 0; y < contentBounds.sizeY(); y++) {
                for (int z = 0; z < contentBounds.sizeZ(); z++) {
                    SourceBlock source = sourceByPosition.get(new RelativePosition(x, y, z));
                    if (source == null || isAir(source.material())) {
                        air.add(new RelativePosition(x, y, z));
                    }
                }
            }
        }
        return new Analysis(
                selectedBounds,
                Optional.of(contentBounds),
                capturableBlocks,
                interiorAir(air, contentBounds).size(),
                keyMaterialCounts
        );
    }

    /**
     * Fluids and scaffolding are never kept, in addition to any configured exclusions.
     */
    static boolean capturable(Material material, VillageGrowthSettings.CustomTemplates settings) {
        return !settings.excludedMaterials().contains(material)
                && material != Material.WATER
                && material != Material.LAVA
                && material != Material.SCAFFOLDING;
    }

    /**
     * All three air variants count as empty space.
     */
    static boolean isAir(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    /**
     * Tallies by material name suffix or by exact material, and materials that match no rule add
     * nothing; e.g. OAK_LOG adds to logs and GLASS_PANE to panes. The LinkedHashMap from analyze
     * keeps keys in first-seen order.
     */
    private static void countKeyMaterials(Map<String, Integer> counts, Material material) {
        String key = material.name();
        if (key.endsWith("_STAIRS")) {
            increment(counts, "stairs");
        }
        if (key.endsWith("_LOG") || key.endsWith("_WOOD")) {
            increment(counts, "logs");
        }
        if (material == Material.COBBLESTONE) {
            increment(counts, "cobblestone");
        }
        if (material == Material.GLASS) {
            increment(counts, "glass");
        }
        if (key.endsWith("_PANE")) {
            increment(counts, "panes");
        }
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL) {
            increment(counts, "containers");
        }
    }

    private static void increment(Map<String, Integer> counts, String key) {
        counts.put(key, counts.getOrDefault(key, 0) + 1);
    }

    // Flood-fills from air on the boundary; air left unreached is enclosed by the structure.
    private static Set<RelativePosition> interiorAir(Set<RelativePosition> air, Bounds bounds) {
        Set<RelativePosition> exterior = new HashSet<>();
        ArrayDeque<RelativePosition> queue = new ArrayDeque<>();
        // Each air cell on a face of the box seeds the fill; e.g. in a 5x5x5 cube with solid walls
        // around 3x3x3 of air, no air touches a face, so all 27 cells come back as interior.
        for (RelativePosition position : air) {
            if (position.onBoundary(bounds)) {
                exterior.add(position);
                queue.add(position);
            }
        }
        while (!queue.isEmpty()) {
            RelativePosition current = queue.removeFirst();
            for (int[] offset : NEIGHBORS) {
                RelativePosition next = new RelativePosition(
                        current.x() + offset[0],
                        current.y() + offset[1],
                        current.z() + offset[2]
                );
                // exterior.add doubles as the visited check, since it returns false for cells
                // already reached, so each cell is queued at most once.
                if (!bounds.containsRelative(next) || !air.contains(next) || !exterior.add(next)) {
                    continue;
                }
                queue.add(next);
            }
        }
        Set<RelativePosition> interior = new HashSet<>(air);
        interior.removeAll(exterior);
        return interior;
    }

    record SourceBlock(int x, int y, int z, Material material, String blockData) {
    }

    /**
     * Inclusive min and max corners; single, between and expandTo all keep min <= max on each
     * axis, which the size methods rely on.
     */
    record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        static Bounds single(int x, int y, int z) {
            return new Bounds(x, y, z, x, y, z);
        }

        static Bounds between(int firstX, int firstY, int firstZ, int secondX, int secondY, int secondZ) {
            return new Bounds(
                    Math.min(firstX, secondX),
                    Math.min(firstY, secondY),
                    Math.min(firstZ, secondZ),
                    Math.max(firstX, secondX),
                    Math.max(firstY, secondY),
                    Math.max(firstZ, secondZ)
            );
        }

        int sizeX() {
            return maxX - minX + 1;
        }

        int sizeY() {
            return maxY - minY + 1;
        }

        int sizeZ() {
            return maxZ - minZ + 1;
        }

        long volume() {
            return (long) sizeX() * sizeY() * sizeZ();
        }

        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        Bounds expandTo(int x, int y, int z) {
            return new Bounds(
                    Math.min(minX, x),
                    Math.min(minY, y),
                    Math.min(minZ, z),
                    Math.max(maxX, x),
                    Math.max(maxY, y),
                    Math.max(maxZ, z)
            );
        }

        /**
         * Maps a world position to box-local coordinates, with the min corner at 0,0,0.
         */
        RelativePosition relative(int x, int y, int z) {
            return new RelativePosition(x - minX, y - minY, z - minZ);
        }

        boolean containsRelative(RelativePosition position) {
            return position.x() >= 0 && position.x() < sizeX()
                    && position.y() >= 0 && position.y() < sizeY()
                    && position.z() >= 0 && position.z() < sizeZ();
        }
    }

    /**
     * Box-local coordinate; compareTo orders by y first, then x, then z.
     */
    private record RelativePosition(int x, int y, int z) implements Comparable<RelativePosition> {
        /**
         * True on any of the six faces of the box; in a box one block thick along an axis, every
         * cell is on the boundary.
         */
        boolean onBoundary(Bounds bounds) {
            return x == 0
                    || y == 0
                    || z == 0
                    || x == bounds.sizeX() - 1
                    || y == bounds.sizeY() - 1
                    || z == bounds.sizeZ() - 1;
        }

        @Override
        public int compareTo(RelativePosition other) {
            int byY = Integer.compare(y, other.y);
            if (byY != 0) {
                return byY;
            }
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /**
     * savedBounds is empty when no kept block lies in the selection, and both counts are then
     * zero.
     */
    record Analysis(
            Bounds selectedBounds,
            Optional<Bounds> savedBounds,
            int capturableBlocks,
            int interiorAirClears,
            Map<String, Integer> keyMaterialCounts
    ) {
    }
}
