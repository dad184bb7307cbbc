/*
 * Turns a village's remembered blocks into reusable growth templates. extract drops air and fluid
 * blocks, and drops dirt paths unless the settings allow them. components then groups the
 * remaining blocks into face-connected clusters, largest first. Each cluster that meets the
 * minimum size is ordered bottom-up and cut to the maximum size. template rebases the blocks to a
 * zero-origin box, and classify labels the result from the materials it contains.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;

public final class TemplateExtractor {
    /**
     * Offsets to the six face-adjacent cells, so blocks touching only at an edge or corner stay in
     * separate components.
     */
    private static final int[][] NEIGHBORS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private final VillageGrowthSettings settings;
    private final MaterialGroupResolver groupResolver;

    public TemplateExtractor(VillageGrowthSettings settings, MaterialGroupResolver groupResolver) {
        this.settings = settings;
        this.groupResolver = groupResolver;
    }

    /**
     * Returns one template per large-enough component, in descending component size; the result is
     * empty when nothing qualifies. All templates share one creation timestamp.
     */
    public List<GrowthTemplate> extract(VillageRecord village, Map<BlockPos, RememberedBlock> remembered) {
        // Insertion order is kept so that components are discovered in the order the remembered
        // map supplies its entries.
        Map<BlockPos, RememberedBlock> candidates = new LinkedHashMap<>();
        remembered.forEach((position, block) -> {
            // Keys that MaterialKeys cannot resolve become AIR, which templateCandidate rejects,
            // so unknown materials never reach a template.
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            if (templateCandidate(material)) {
                candidates.put(position, block);
            }
        });

        List<List<RememberedBlock>> components = components(candidates);
        long now = System.currentTimeMillis();
        List<GrowthTemplate> templates = new ArrayList<>();
        // The index only advances for kept components, so ids stay consecutive (-template-1,
        // -template-2, …) even when small clusters are skipped.
        int index = 1;
        for (List<RememberedBlock> component : components) {
            if (component.size() < settings.templates().minCopiedBlocks()) {
                continue;
            }
            // Sorting by y, then x, then z before limit means truncation keeps the lowest layers;
            // with a maximum of 100 and a 150-block component, the 50 highest blocks are dropped.
            List<RememberedBlock> limited = component.stream()
                    .sorted(Comparator.comparingInt((RememberedBlock block) -> block.position().y())
                            .thenComparingInt(block -> block.position().x())
                            .thenComparingInt(block -> block.position().z()))
                    .limit(settings.templates().maxCopiedBlocks())
                    .toList();
            templates.add(template(village, limited, index++, now));
        }
        return templates;
    }

    /**
     * Rejects air variants, water and lava; DIRT_PATH passes only when includePaths is set.
     */
    private boolean templateCandidate(Material material) {
        if (material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR
                || material == Material.WATER || material == Material.LAVA) {
            return false;
        }
        return settings.templates().includePaths() || material != Material.DIRT_PATH;
    }

    /**
     * Breadth-first flood fill over the candidate positions. Each position is marked visited when
     * it is first queued, so no block is queued twice or lands in two components.
     */
    private List<List<RememberedBlock>> components(Map<BlockPos, RememberedBlock> candidates) {
        Set<BlockPos> visited = new HashSet<>();
        List<List<RememberedBlock>> components = new ArrayList<>();
        for (Map.Entry<BlockPos, RememberedBlock> entry : candidates.entrySet()) {
            // Positions already absorbed by an earlier component's fill are skipped here.
            if (!visited.add(entry.getKey())) {
                continue;
            }
            List<RememberedBlock> component = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(entry.getKey());
            while (!queue.isEmpty()) {
                BlockPos position = queue.removeFirst();
                RememberedBlock block = candidates.get(position);
                if (block != null) {
                    component.add(block);
                }
                for (int[] offset : NEIGHBORS) {
                    // The neighbour keeps the current world name, so a component never spans
                    // worlds.
                    BlockPos neighbor = new BlockPos(position.worldName(),
                            position.x() + offset[0],
                            position.y() + offset[1],
                            position.z() + offset[2]);
                    if (candidates.containsKey(neighbor) && visited.add(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
            components.add(component);
        }
        // List.sort is stable, so components of equal size keep their discovery order after the
        // descending sort.
        components.sort(Comparator.comparingInt(List<RememberedBlock>::size).reversed());
        return components;
    }

    /**
     * Rebases the blocks so the minimum corner becomes (0,0,0). For example, blocks spanning x
     * 10..14 give relative x 0..4 and sizeX 5. Each block also records its material group from the
     * resolver.
     */
    private GrowthTemplate template(VillageRecord village, List<RememberedBlock> blocks, int index, long nowMillis) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RememberedBlock block : blocks) {
            minX = Math.min(minX, block.position().x());
            minY = Math.min(minY, block.position().y());
            minZ = Math.min(minZ, block.position().z());
            maxX = Math.max(maxX, block.position().x());
            maxY = Math.max(maxY, block.position().y());
            maxZ = Math.max(maxZ, block.position().z());
        }
        List<TemplateBlock> templateBlocks = new ArrayList<>();
        for (RememberedBlock block : blocks) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            templateBlocks.add(new TemplateBlock(
                    block.position().x() - minX,
                    block.position().y() - minY,
                    block.position().z() - minZ,
                    MaterialKeys.key(material),
                    block.blockData(),
                    groupResolver.group(material)
            ));
        }
        Classification classification = classify(blocks);
        return new GrowthTemplate(
                village.id() + "-template-" + index,
                village.id(),
                classification.type(),
                classification.profession().orElse(""),
                Math.max(1, maxX - minX + 1),
                Math.max(1, maxY - minY + 1),
                Math.max(1, maxZ - minZ + 1),
                List.copyOf(templateBlocks),
                nowMillis
        );
    }

    /**
     * Chooses one type by fixed priority: any job-site block makes it PROFESSION, then any bed
     * makes it HOUSE, then farmland, hay or a composter makes it FARM, then dirt path or gravel
     * makes it PATH, and otherwise it is GENERIC.
     */
    private Classification classify(List<RememberedBlock> blocks) {
        Map<String, Integer> jobSites = new HashMap<>();
        boolean hasBed = false;
        boolean hasFarm = false;
        boolean hasPath = false;
        for (RememberedBlock block : blocks) {
            Material material = MaterialKeys.material(block.materialKey()).orElse(Material.AIR);
            // The name suffix matches every bed colour without listing them.
            if (material.name().endsWith("_BED")) {
                hasBed = true;
            }
            if (material == Material.FARMLAND || material == Material.HAY_BLOCK || material == Material.COMPOSTER) {
                hasFarm = true;
            }
            if (material == Material.DIRT_PATH || material == Material.GRAVEL) {
                hasPath = true;
            }
            ProfessionJobSiteCatalog.professionFor(material)
                    .ifPresent(profession -> jobSites.merge(profession, 1, Integer::sum));
        }
        // The profession with the most job-site blocks wins. Ties keep whichever entry HashMap
        // iteration reaches first, so a tied result is not tied to block order.
        Optional<String> profession = jobSites.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey);
        if (profession.isPresent()) {
            return new Classification(TemplateType.PROFESSION, profession);
        }
        if (hasBed) {
            return new Classification(TemplateType.HOUSE, Optional.empty());
        }
        if (hasFarm) {
            return new Classification(TemplateType.FARM, Optional.empty());
        }
        if (hasPath) {
            return new Classification(TemplateType.PATH, Optional.empty());
        }
        return new Classification(TemplateType.GENERIC, Optional.empty());
    }

    /**
     * Internal pairing of the chosen type with its optional profession.
     */
    private record Classification(TemplateType type, Optional<String> profession) {
    }
}
