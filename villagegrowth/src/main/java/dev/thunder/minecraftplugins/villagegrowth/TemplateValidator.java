/*
 * Checks templates against structural rules and reports the first failure as a
 * TemplateQualityReport. validate runs shared checks (block count, scaffolding, farm or path
 * share) before type-specific ones. Houses and job buildings then go through geometry heuristics:
 * a roof start height is found from rows of stairs or slabs, and wall planes from the outermost
 * few columns on each side. The helpers recompute everything from the template's block list on
 * every call and share no state, so their order only decides which reason is reported. Coordinates
 * are assumed template-local, running from zero to size minus one on each axis.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;

public final class TemplateValidator {
    /**
     * Materials counted as farm or path blocks when judging whether a template that is not a
     * farmer farm is mostly fields or paths.
     */
    private static final Set<Material> FARM_OR_DECORATION = EnumSet.of(
            Material.FARMLAND,
            Material.HAY_BLOCK,
            Material.WHEAT,
            Material.CARROTS,
            Material.POTATOES,
            Material.BEETROOTS,
            Material.MELON_STEM,
            Material.PUMPKIN_STEM,
            Material.ATTACHED_MELON_STEM,
            Material.ATTACHED_PUMPKIN_STEM,
            Material.DIRT_PATH,
            Material.GRAVEL
    );

    private TemplateValidator() {
    }

    /**
     * A non-custom template counts as copied when its id contains "-template-", or when it
     * contains neither "vanilla-" nor "generated-"; for example "vanilla-template-3" is copied
     * while "vanilla-house-3" is not. Custom templates are never copied.
     */
    public static boolean copiedTemplate(GrowthTemplate template) {
        return !template.custom()
                && (template.id().contains("-template-")
                || !(template.id().contains("vanilla-") || template.id().contains("generated-")));
    }

    public static TemplateQualityReport validate(GrowthTemplate template, VillageGrowthSettings.TemplateValidation validation) {
        // Custom templates need just one block; all others need the configured minimum.
        int minimumBlocks = template.custom() ? 1 : validation.minBlocks();
        if (template.blocks().size() < minimumBlocks) {
            return TemplateQualityReport.invalid(template.id(), "too few remembered blocks");
        }
        // Shared checks come first, so a house with scaffolding reports scaffolding even if it
        // also lacks a door.
        if (scaffoldContaminated(template)) {
            return TemplateQualityReport.invalid(template.id(), "contains temporary scaffolding or ladders");
        }
        // Farmer farm templates skip the ratio test because validateFarmerFarm demands farmland
        // and crops, which would push them over the limit.
        if (!farmerFarmTemplate(template) && farmOrPathCluster(template, validation.maxFarmPathRatio())) {
            return TemplateQualityReport.invalid(template.id(), "looks like a farm, hay, or path cluster");
        }
        // FARM, PATH, UTILITY, CUSTOM and GENERIC pass once the shared checks pass; the switch has
        // no default, so a new TemplateType constant needs a case here before it compiles.
        return switch (template.type()) {
            case HOUSE -> validateHouse(template, validation);
            case PROFESSION -> validateProfession(template, validation);
            case FARM, PATH, UTILITY, CUSTOM, GENERIC -> TemplateQualityReport.valid(template.id());
        };
    }

    /**
     * Stops at the first failure in this order: door, bed, roof, four walls, stair share, interior
     * air. Door and bed are matched by material name suffix, so any wood or colour variant counts.
     */
    private static TemplateQualityReport validateHouse(GrowthTemplate template, VillageGrowthSettings.TemplateValidation validation) {
        if (!hasMaterialSuffix(template, "_DOOR")) {
            return TemplateQualityReport.invalid(template.id(), "house is missing a door");
        }
        if (!hasMaterialSuffix(template, "_BED")) {
            return TemplateQualityReport.invalid(template.id(), "house is missing a bed");
        }
        if (!hasRoof(template)) {
            return TemplateQualityReport.invalid(template.id(), "house is missing a real roof");
        }
        if (!hasEnclosingWallBlocks(template)) {
            return TemplateQualityReport.invalid(template.id(), "house is missing enclosed wall blocks");
        }
        if (stairHeavyWalls(template, validation.maxStairWallRatio())) {
            return TemplateQualityReport.invalid(template.id(), "wall area is too stair-heavy");
        }
        if (!hasInteriorAir(template)) {
            return TemplateQualityReport.invalid(template.id(), "house is missing safe interior air");
        }
        return TemplateQualityReport.valid(template.id());
    }

    private static TemplateQualityReport validateProfession(GrowthTemplate template, VillageGrowthSettings.TemplateValidation validation) {
        if (farmerFarmTemplate(template)) {
            return validateFarmerFarm(template);
        }
        // An AIR result is rejected, and so is any template holding zero or several blocks of the
        // expected workstation.
        Material expected = ProfessionJobSiteCatalog.jobSiteFor(template.professionKey());
        long expectedCount = template.blocks().stream().filter(block -> block.material() == expected).count();
        if (expected == Material.AIR || expectedCount != 1L) {
            return TemplateQualityReport.invalid(template.id(), "job building must contain exactly one intended workstation");
        }
        if (!hasMaterialSuffix(template, "_DOOR")) {
            return TemplateQualityReport.invalid(template.id(), "job building is missing a door");
        }
        // Roof, walls and interior air share one reason, so the message does not say which of them
        // failed.
        if (!hasRoof(template) || !hasEnclosingWallBlocks(template) || !hasInteriorAir(template)) {
            return TemplateQualityReport.invalid(template.id(), "job building is not a complete accessible building");
        }
        if (stairHeavyWalls(template, validation.maxStairWallRatio())) {
            return TemplateQualityReport.invalid(template.id(), "wall area is too stair-heavy");
        }
        return TemplateQualityReport.valid(template.id());
    }

    /**
     * Needs exactly one composter plus at least one water, farmland and crop block (wheat,
     * carrots, potatoes or beetroots); roof and walls are not checked here.
     */
    private static TemplateQualityReport validateFarmerFarm(GrowthTemplate template) {
        long composters = template.blocks().stream().filter(block -> block.material() == Material.COMPOSTER).count();
        if (composters != 1L) {
            return TemplateQualityReport.invalid(template.id(), "farmer farm must contain exactly one composter");
        }
        if (template.blocks().stream().noneMatch(block -> block.material() == Material.WATER)) {
            return TemplateQualityReport.invalid(template.id(), "farmer farm is missing irrigation water");
        }
        if (template.blocks().stream().noneMatch(block -> block.material() == Material.FARMLAND)) {
            return TemplateQualityReport.invalid(template.id(), "farmer farm is missing farmland");
        }
        if (template.blocks().stream().noneMatch(block -> block.material() == Material.WHEAT
                || block.material() == Material.CARROTS
                || block.material() == Material.POTATOES
                || block.material() == Material.BEETROOTS)) {
            return TemplateQualityReport.invalid(template.id(), "farmer farm is missing crops");
        }
        return TemplateQualityReport.valid(template.id());
    }

    private static boolean farmerFarmTemplate(GrowthTemplate template) {
        return template.type() == TemplateType.PROFESSION && "farmer".equals(template.professionKey());
    }

    private static boolean scaffoldContaminated(GrowthTemplate template) {
        return template.blocks().stream()
                .map(TemplateBlock::material)
                .anyMatch(material -> material == Material.SCAFFOLDING);
    }

    /**
     * Compares farm-set blocks to all non-air blocks; for example 6 farmland or gravel blocks out
     * of 10 solid blocks gives 0.6, which is rejected when maxRatio is 0.5. A template of only air
     * is never flagged.
     */
    private static boolean farmOrPathCluster(GrowthTemplate template, double maxRatio) {
        long placeBlocks = template.blocks().stream().map(TemplateBlock::material).filter(material -> !isAir(material)).count();
        if (placeBlocks == 0) {
            return false;
        }
        long farmBlocks = template.blocks().stream().map(TemplateBlock::material).filter(FARM_OR_DECORATION::contains).count();
        return (double) farmBlocks / placeBlocks > maxRatio;
    }

    /**
     * Counts non-air blocks below the roof start that lie on a detected wall plane and flags the
     * template when stairs and slabs make up more than maxRatio of them. Planes are detected while
     * ignoring stairs and slabs, but this count includes them, so a plane found from three solid
     * blocks can still be judged stair-heavy. With no wall blocks it returns false.
     */
    private static boolean stairHeavyWalls(GrowthTemplate template, double maxRatio) {
        int roofStart = detectedRoofStart(template);
        Map<Side, Integer> wallCoordinates = detectedWallCoordinates(template, roofStart);
        long wallBlocks = 0;
        long stairOrSlabWallBlocks = 0;
        for (TemplateBlock block : template.blocks()) {
            Material material = block.material();
            if (isAir(material) || block.y() >= roofStart || !onDetectedWallSide(block, wallCoordinates)) {
                continue;
            }
            wallBlocks++;
            if (stairOrSlab(material)) {
                stairOrSlabWallBlocks++;
            }
        }
        return wallBlocks > 0 && (double) stairOrSlabWallBlocks / wallBlocks > maxRatio;
    }

    /**
     * Counts non-air blocks at or above the detected roof start and needs at least a third of the
     * footprint, never fewer than six; a 9 by 9 footprint needs 27, a 3 by 4 one needs 6.
     */
    private static boolean hasRoof(GrowthTemplate template) {
        int roofStart = detectedRoofStart(template);
        long roofBlocks = template.blocks().stream()
                .filter(block -> block.y() >= roofStart)
                .map(TemplateBlock::material)
                .filter(material -> !isAir(material))
                .count();
        int minimumRoofBlocks = Math.max(6, (template.sizeX() * template.sizeZ()) / 3);
        return roofBlocks >= minimumRoofBlocks;
    }

    /**
     * All four sides must have a detected wall plane, so one open side fails the check.
     */
    private static boolean hasEnclosingWallBlocks(GrowthTemplate template) {
        int sides = 0;
        if (sideHasWall(template, Side.WEST)) {
            sides++;
        }
        if (sideHasWall(template, Side.EAST)) {
            sides++;
        }
        if (sideHasWall(template, Side.NORTH)) {
            sides++;
        }
        if (sideHasWall(template, Side.SOUTH)) {
            sides++;
        }
        return sides >= 4;
    }

    private static boolean sideHasWall(GrowthTemplate template, Side side) {
        // The roof start is recomputed on each call, so the four-side check scans the block list
        // for roof rows four times.
        int roofStart = detectedRoofStart(template);
        return detectedWallCoordinate(template, side, roofStart).isPresent();
    }

    /**
     * Among a side's candidate planes, picks the one with the most solid blocks that are not
     * stairs or slabs, from y 1 (skipping the floor row) up to the row below the roof start, and
     * accepts it only with three or more. Candidates run outermost first and only a strictly
     * larger count replaces the best, so a tie keeps the outer plane; the -1 start value is
     * returned only inside an empty result.
     */
    private static OptionalInt detectedWallCoordinate(GrowthTemplate template, Side side, int roofStart) {
        int bestCoordinate = -1;
        long bestWallBlocks = 0L;
        for (int sideCoordinate : candidateSideCoordinates(template, side)) {
            long wallBlocks = template.blocks().stream()
                    .filter(block -> block.y() >= 1 && block.y() <= Math.max(1, roofStart - 1))
                    .filter(block -> switch (side) {
                        case WEST, EAST -> block.x() == sideCoordinate;
                        case NORTH, SOUTH -> block.z() == sideCoordinate;
                    })
                    .map(TemplateBlock::material)
                    .filter(material -> !isAir(material) && !stairOrSlab(material))
                    .count();
            if (wallBlocks > bestWallBlocks) {
                bestWallBlocks = wallBlocks;
                bestCoordinate = sideCoordinate;
            }
        }
        return bestWallBlocks >= 3L ? OptionalInt.of(bestCoordinate) : OptionalInt.empty();
    }

    /**
     * Sides without a detected plane are left out, so blocks are matched only against walls
     * actually found.
     */
    private static Map<Side, Integer> detectedWallCoordinates(GrowthTemplate template, int roofStart) {
        Map<Side, Integer> coordinates = new EnumMap<>(Side.class);
        for (Side side : Side.values()) {
            OptionalInt coordinate = detectedWallCoordinate(template, side, roofStart);
            if (coordinate.isPresent()) {
                coordinates.put(side, coordinate.getAsInt());
            }
        }
        return Map.copyOf(coordinates);
    }

    /**
     * A block matches when its x equals a found west or east plane or its z equals a found north
     * or south plane; its other coordinate is not checked, so the whole plane counts, corners
     * included.
     */
    private static boolean onDetectedWallSide(TemplateBlock block, Map<Side, Integer> wallCoordinates) {
        return wallCoordinates.entrySet().stream().anyMatch(entry -> switch (entry.getKey()) {
            case WEST, EAST -> block.x() == entry.getValue();
            case NORTH, SOUTH -> block.z() == entry.getValue();
        });
    }

    /**
     * Looks for any unoccupied cell strictly inside the x and z bounds, from y 1 up to sizeY minus
     * 3 (at least 1); positions missing from the block list count as empty just like air. For a 5
     * by 6 by 5 template it scans x and z from 1 to 3 and y from 1 to 3. A template two or fewer
     * blocks wide has no interior cells and fails.
     */
    private static boolean hasInteriorAir(GrowthTemplate template) {
        // Positions are keyed as "x:y:z" strings for set lookup.
        Set<String> occupied = template.blocks().stream()
                .filter(block -> !isAir(block.material()))
                .map(block -> block.x() + ":" + block.y() + ":" + block.z())
                .collect(Collectors.toSet());
        for (int y = 1; y <= Math.max(1, template.sizeY() - 3); y++) {
            for (int x = 1; x < template.sizeX() - 1; x++) {
                for (int z = 1; z < template.sizeZ() - 1; z++) {
                    if (!occupied.contains(x + ":" + y + ":" + z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasMaterialSuffix(GrowthTemplate template, String suffix) {
        return template.blocks().stream().map(TemplateBlock::material).anyMatch(material -> material.name().endsWith(suffix));
    }

    /**
     * Lists the outermost coordinate of a side and up to two further inset ones, with the inset
     * capped at (size-1)/2 so planes stop at the centre. Size 7 gives 0, 1, 2 for west and 6, 5, 4
     * for east; size 3 gives 0, 1 and 2, 1; size 1 gives only 0.
     */
    private static List<Integer> candidateSideCoordinates(GrowthTemplate template, Side side) {
        List<Integer> coordinates = new ArrayList<>();
        int size = switch (side) {
            case WEST, EAST -> template.sizeX();
            case NORTH, SOUTH -> template.sizeZ();
        };
        int maxInset = Math.min(2, Math.max(0, (size - 1) / 2));
        for (int offset = 0; offset <= maxInset; offset++) {
            coordinates.add(switch (side) {
                case WEST, NORTH -> offset;
                case EAST, SOUTH -> size - 1 - offset;
            });
        }
        return List.copyOf(coordinates);
    }

    /**
     * The roof starts at the lowest row at or above max(2, sizeY/2 - 1) that holds at least max(3,
     * half the smaller footprint side) stairs or slabs; with no such row it falls back to sizeY
     * minus 3, at least 1. For sizeX 9, sizeY 10, sizeZ 7, rows from y 4 up need 3 stair or slab
     * blocks, and the fallback is 7.
     */
    private static int detectedRoofStart(GrowthTemplate template) {
        int fallback = Math.max(1, template.sizeY() - 3);
        int minimumCandidateY = Math.max(2, template.sizeY() / 2 - 1);
        int minimumRowBlocks = Math.max(3, Math.min(template.sizeX(), template.sizeZ()) / 2);
        Map<Integer, Long> stairRows = template.blocks().stream()
                .filter(block -> block.y() >= minimumCandidateY)
                .filter(block -> stairOrSlab(block.material()))
                .collect(Collectors.groupingBy(TemplateBlock::y, Collectors.counting()));
        return stairRows.entrySet().stream()
                .filter(entry -> entry.getValue() >= minimumRowBlocks)
                .map(Map.Entry::getKey)
                .min(Integer::compareTo)
                .orElse(fallback);
    }

    /**
     * Matches by material name suffix, so every stair and slab variant counts.
     */
    private static boolean stairOrSlab(Material material) {
        String name = material.name().toLowerCase(Locale.ROOT);
        return name.endsWith("_stairs") || name.endsWith("_slab");
    }

    /**
     * All three air materials count as empty space.
     */
    private static boolean isAir(Material material) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR;
    }

    /**
     * WEST and EAST select x planes and NORTH and SOUTH select z planes, with WEST and NORTH at
     * coordinate zero.
     */
    private enum Side {
        WEST,
        EAST,
        NORTH,
        SOUTH
    }
}
