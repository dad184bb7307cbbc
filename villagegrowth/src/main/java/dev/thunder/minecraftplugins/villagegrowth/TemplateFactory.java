package dev.thunder.minecraftplugins.villagegrowth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public final class TemplateFactory {
    private TemplateFactory() {
    }

    /**
     * Builds a 9×7 house with a pitched roof, one door, three windows, one to four beds and two
     * torches.
     */
    public static GrowthTemplate generatedHouse(String villageId,
                                                int beds,
                                                Material wall,
                                                Material floor,
                                                Material roof,
                                                MaterialGroupResolver groupResolver,
                                                long nowMillis) {
        // Height 7 covers the floor at y 0, walls at y 1–3 and the roof rows at y 4–6.
        int sizeX = 9;
        int sizeZ = 7;
        int sizeY = 7;
        Material wallMaterial = safeWallMaterial(wall);
        Material floorMaterial = safeFloorMaterial(floor);
        // Entrance stairs follow the sanitized floor, but the roof material is passed unchecked to
        // stairMaterial and slabMaterial, which fall back to oak when no matching stair or slab
        // exists.
        Material entranceStairs = stairMaterial(floorMaterial);
        Material roofStairs = stairMaterial(roof);
        Material roofSlab = slabMaterial(roof);
        List<TemplateBlock> blocks = new ArrayList<>();

        addFloor(blocks, sizeX, sizeZ, floorMaterial, groupResolver);
        // A height of 4 gives wall rows y 1..3; the four corner columns use OAK_LOG instead of the
        // wall material.
        addWallsWithOpenings(blocks, sizeX, sizeZ, 4, wallMaterial, Material.OAK_LOG, groupResolver);
        // x 4 equals sizeX/2, the column doorOpening leaves empty, so the two door halves fill the
        // gap at y 1 and 2.
        addDoor(blocks, 4, 1, 0, "south", groupResolver);
        // The step sits one block outside the footprint at z = -1, with air placed above it so the
        // doorway stays walkable.
        addEntranceStairs(blocks, 4, 0, -1, entranceStairs, "south", groupResolver);
        addWindows(blocks, groupResolver);
        addRoof(blocks, sizeX, sizeZ, 4, roofStairs, roofSlab, groupResolver);

        // The bed count is clamped to 1..4, so 0 still gives one bed and 7 gives four.
        int bedCount = Math.max(1, Math.min(4, beds));
        for (int index = 0; index < bedCount; index++) {
            // Even indices use x 2 and odd indices use x 6. The first two beds have their foot at
            // z 5 and head north to z 4, and beds three and four have their foot at z 2 and head
            // south to z 3.
            int x = index % 2 == 0 ? 2 : 6;
            int footZ = index < 2 ? 5 : 2;
            addBed(blocks, x, 1, footZ, index < 2 ? "north" : "south", groupResolver);
        }
        addBlock(blocks, 2, 1, 1, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        addBlock(blocks, 6, 1, 1, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        // Runs last so beds and torches already in the list keep their cells; only the remaining
        // interior cells at y 1–3 become explicit air.
        addInteriorClearance(blocks, sizeX, sizeZ, 1, 3, groupResolver);

        // Every generated house shares this fixed id regardless of village or materials.
        return new GrowthTemplate("vanilla-plains-house", villageId, TemplateType.HOUSE, "",
                sizeX, sizeY, sizeZ, List.copyOf(blocks), nowMillis);
    }

    public static GrowthTemplate generatedProfession(String villageId,
                                                     String profession,
                                                     Material wall,
                                                     Material floor,
                                                     Material roof,
                                                     MaterialGroupResolver groupResolver,
                                                     long nowMillis) {
        // Farmers get a field instead of a building: the wall argument becomes the farm border and
        // the floor argument its gate paths, at the maximum size 9.
        if ("farmer".equals(profession)) {
            return generatedFarm(villageId, 9, wall, floor, groupResolver, nowMillis);
        }
        // Same layering as the house on a 7×7 footprint: the roof ridge is at z 3 and its top slab
        // at y 6.
        int sizeX = 7;
        int sizeZ = 7;
        int sizeY = 7;
        Material wallMaterial = safeWallMaterial(wall);
        Material floorMaterial = safeFloorMaterial(floor);
        Material entranceStairs = stairMaterial(floorMaterial);
        Material roofStairs = stairMaterial(roof);
        Material roofSlab = slabMaterial(roof);
        List<TemplateBlock> blocks = new ArrayList<>();
        addFloor(blocks, sizeX, sizeZ, floorMaterial, groupResolver);
        addWallsWithOpenings(blocks, sizeX, sizeZ, 4, wallMaterial, Material.OAK_LOG, groupResolver);
        // x 3 is 7/2, matching the door gap that addWallsWithOpenings leaves for this width.
        addDoor(blocks, 3, 1, 0, "south", groupResolver);
        addEntranceStairs(blocks, 3, 0, -1, entranceStairs, "south", groupResolver);
        addProfessionWindows(blocks, groupResolver);
        addRoof(blocks, sizeX, sizeZ, 4, roofStairs, roofSlab, groupResolver);
        // The job-site block stands inside, facing the door, with torches on either side nearer
        // the entrance.
        Material jobSite = ProfessionJobSiteCatalog.jobSiteFor(profession);
        addBlock(blocks, 3, 1, 4, jobSite, MaterialKeys.simpleBlockData(jobSite), groupResolver);
        addBlock(blocks, 2, 1, 2, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        addBlock(blocks, 4, 1, 2, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        addInteriorClearance(blocks, sizeX, sizeZ, 1, 3, groupResolver);
        // The id is derived from the profession through safeId, with "profession" as its second
        // argument.
        return new GrowthTemplate("vanilla-plains-" + VillageGrowthSettings.safeId(profession, "profession"),
                villageId, TemplateType.PROFESSION, profession, sizeX, sizeY, sizeZ,
                List.copyOf(blocks), nowMillis);
    }

    /**
     * Lays out a square field. A log border has gaps at the four side midpoints and at the
     * composter and chest spots. A centre water column runs from z 1 to size-2, and the remaining
     * interior is farmland with freshly planted wheat.
     */
    public static GrowthTemplate generatedFarm(String villageId,
                                               int requestedSize,
                                               Material border,
                                               Material path,
                                               MaterialGroupResolver groupResolver,
                                               long nowMillis) {
        Material borderMaterial = logMaterial(border);
        Material pathMaterial = safeFloorMaterial(path);
        List<TemplateBlock> blocks = new ArrayList<>();
        // Setting the low bit forces an odd size so a centre column exists, then the size is
        // clamped to 5..9: a request of 6 becomes 7, 10 becomes 11 and then 9, and 2 becomes 3 and
        // then 5.
        int size = Math.max(5, Math.min(9, requestedSize | 1));
        // For sizes 5–9 the composter always lands at x 2; the chest lands at x 3, 4 or 6 for
        // sizes 5, 7 and 9.
        int composterX = Math.min(2, size - 2);
        int chestX = Math.max(composterX + 1, size - 3);
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
                // The channel is the interior part of the centre column; its edge cells are gates
                // instead.
                boolean waterChannel = x == size / 2 && z > 0 && z < size - 1;
                boolean gate = (x == size / 2 && (z == 0 || z == size - 1))
                        || (z == size / 2 && (x == 0 || x == size - 1));
                boolean workstation = z == 0 && (x == composterX || x == chestX);
                if (edge) {
                    // Gate and workstation cells are left empty here and filled after the loop
                    // with path, composter and chest blocks.
                    if (!gate && !workstation) {
                        addBlock(blocks, x, 0, z, borderMaterial,
                                MaterialKeys.simpleBlockData(borderMaterial), groupResolver);
                    }
                    continue;
                }
                if (waterChannel) {
                    // The water sits one level below the crops, level with the farmland, and the
                    // cell above it is cleared.
                    addBlock(blocks, x, -1, z, Material.WATER, "minecraft:water[level=0]", groupResolver);
                    addBlock(blocks, x, 0, z, Material.AIR, MaterialKeys.simpleBlockData(Material.AIR), groupResolver);
                    continue;
                }
                // Moisture 7 is the fully hydrated farmland state, and wheat age 0 is a fresh
                // planting.
                addBlock(blocks, x, -1, z, Material.FARMLAND, "minecraft:farmland[moisture=7]", groupResolver);
                addBlock(blocks, x, 0, z, Material.WHEAT, "minecraft:wheat[age=0]", groupResolver);
            }
        }
        addBlock(blocks, size / 2, 0, 0, pathMaterial, MaterialKeys.simpleBlockData(pathMaterial), groupResolver);
        addBlock(blocks, size / 2, 0, size - 1, pathMaterial, MaterialKeys.simpleBlockData(pathMaterial), groupResolver);
        addBlock(blocks, 0, 0, size / 2, pathMaterial, MaterialKeys.simpleBlockData(pathMaterial), groupResolver);
        addBlock(blocks, size - 1, 0, size / 2, pathMaterial, MaterialKeys.simpleBlockData(pathMaterial), groupResolver);
        addBlock(blocks, composterX, 0, 0, Material.COMPOSTER,
                MaterialKeys.simpleBlockData(Material.COMPOSTER), groupResolver);
        addBlock(blocks, chestX, 0, 0, Material.CHEST,
                MaterialKeys.simpleBlockData(Material.CHEST), groupResolver);
        // Both torches sit on top of border logs: one near the composter corner and one on the far
        // side.
        addBlock(blocks, 1, 1, 0, Material.TORCH, MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        addBlock(blocks, size - 2, 1, size - 1, Material.TORCH,
                MaterialKeys.simpleBlockData(Material.TORCH), groupResolver);
        // The id carries the final clamped size, so each size gets its own id.
        return new GrowthTemplate("vanilla-plains-farmer-farm-" + size, villageId,
                TemplateType.PROFESSION, "farmer", size, 2, size, List.copyOf(blocks), nowMillis);
    }

    /**
     * Covers the whole footprint at y 0, including the cells under the walls.
     */
    private static void addFloor(List<TemplateBlock> blocks,
                                 int sizeX,
                                 int sizeZ,
                                 Material material,
                                 MaterialGroupResolver groupResolver) {
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                addBlock(blocks, x, 0, z, material, MaterialKeys.simpleBlockData(material), groupResolver);
            }
        }
    }

    /**
     * Fills only the outer ring of each layer from y 1 to height-1. Cells that doorOpening or
     * windowOpening report are skipped, so later calls can fill them.
     */
    private static void addWallsWithOpenings(List<TemplateBlock> blocks,
                                             int sizeX,
                                             int sizeZ,
                                             int height,
                                             Material wall,
                                             Material corner,
                                             MaterialGroupResolver groupResolver) {
        for (int y = 1; y < height; y++) {
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    boolean border = x == 0 || z == 0 || x == sizeX - 1 || z == sizeZ - 1;
                    if (!border || doorOpening(x, y, z, sizeX) || windowOpening(x, y, z, sizeX, sizeZ)) {
                        continue;
                    }
                    // A cell on both an x edge and a z edge is a corner and gets the corner
                    // material.
                    Material material = (x == 0 || x == sizeX - 1) && (z == 0 || z == sizeZ - 1)
                            ? corner
                            : wall;
                    // Any log, whether corner or wall, is given a vertical axis; other materials
                    // use their default block data.
                    String blockData = material.name().endsWith("_LOG")
                            ? MaterialKeys.key(material) + "[axis=y]"
                            : MaterialKeys.simpleBlockData(material);
                    addBlock(blocks, x, y, z, material, blockData, groupResolver);
                }
            }
        }
    }

    /**
     * Fixed coordinates for the 9×7 house: (0,2,3), (8,2,3) and (4,2,6) are exactly the cells
     * windowOpening leaves open for those sizes.
     */
    private static void addWindows(List<TemplateBlock> blocks, MaterialGroupResolver groupResolver) {
        addBlock(blocks, 0, 2, 3, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
        addBlock(blocks, 8, 2, 3, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
        addBlock(blocks, 4, 2, 6, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
    }

    /**
     * The 7×7 counterpart: (0,2,3), (6,2,3) and (3,2,6) match windowOpening for sizeX 7 and sizeZ
     * 7.
     */
    private static void addProfessionWindows(List<TemplateBlock> blocks, MaterialGroupResolver groupResolver) {
        addBlock(blocks, 0, 2, 3, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
        addBlock(blocks, 6, 2, 3, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
        addBlock(blocks, 3, 2, 6, Material.GLASS_PANE, MaterialKeys.simpleBlockData(Material.GLASS_PANE), groupResolver);
    }

    /**
     * Builds a gable along x. Each row offset steps one block up and one block in from both z
     * edges, with south-facing stairs on the low-z side and north-facing stairs on the high-z
     * side, and a bottom slab caps the ridge. For sizeZ 7 and baseY 4, the stairs sit at z 0/6,
     * 1/5 and 2/4 on y 4, 5 and 6, and the slab sits at z 3, y 6.
     */
    private static void addRoof(List<TemplateBlock> blocks,
                                int sizeX,
                                int sizeZ,
                                int baseY,
                                Material stairs,
                                Material slab,
                                MaterialGroupResolver groupResolver) {
        int ridgeZ = sizeZ / 2;
        int topY = baseY + ridgeZ - 1;
        for (int x = 0; x < sizeX; x++) {
            for (int offset = 0; offset < ridgeZ; offset++) {
                int y = baseY + offset;
                addBlock(blocks, x, y, offset, stairs, stairData(stairs, "south"), groupResolver);
                addBlock(blocks, x, y, sizeZ - 1 - offset, stairs, stairData(stairs, "north"), groupResolver);
            }
            addBlock(blocks, x, topY, ridgeZ, slab, slabData(slab), groupResolver);
        }
    }

    /**
     * Places the lower and upper halves as two stacked entries with matching facing and hinge.
     */
    private static void addDoor(List<TemplateBlock> blocks,
                                int x,
                                int y,
                                int z,
                                String facing,
                                MaterialGroupResolver groupResolver) {
        addBlock(blocks, x, y, z, Material.OAK_DOOR,
                "minecraft:oak_door[facing=" + facing + ",half=lower,hinge=left,open=false,powered=false]",
                groupResolver);
        addBlock(blocks, x, y + 1, z, Material.OAK_DOOR,
                "minecraft:oak_door[facing=" + facing + ",half=upper,hinge=left,open=false,powered=false]",
                groupResolver);
    }

    /**
     * The stair goes at the given y, and the two cells above it are forced to air so terrain there
     * is cleared.
     */
    private static void addEntranceStairs(List<TemplateBlock> blocks,
                                          int x,
                                          int y,
                                          int z,
                                          Material stairs,
                                          String facing,
                                          MaterialGroupResolver groupResolver) {
        addBlock(blocks, x, y, z, stairs, stairData(stairs, facing), groupResolver);
        addBlock(blocks, x, y + 1, z, Material.AIR, MaterialKeys.simpleBlockData(Material.AIR), groupResolver);
        addBlock(blocks, x, y + 2, z, Material.AIR, MaterialKeys.simpleBlockData(Material.AIR), groupResolver);
    }

    /**
     * The head lies one block toward the facing direction along z: north gives footZ-1 and south
     * gives footZ+1.
     */
    private static void addBed(List<TemplateBlock> blocks,
                               int x,
                               int y,
                               int footZ,
                               String facing,
                               MaterialGroupResolver groupResolver) {
        int headZ = "north".equals(facing) ? footZ - 1 : footZ + 1;
        addBlock(blocks, x, y, footZ, Material.WHITE_BED,
                "minecraft:white_bed[facing=" + facing + ",occupied=false,part=foot]", groupResolver);
        addBlock(blocks, x, y, headZ, Material.WHITE_BED,
                "minecraft:white_bed[facing=" + facing + ",occupied=false,part=head]", groupResolver);
    }

    /**
     * Adds air only to unoccupied interior cells, excluding the outer ring, between minY and maxY
     * inclusive.
     */
    private static void addInteriorClearance(List<TemplateBlock> blocks,
                                             int sizeX,
                                             int sizeZ,
                                             int minY,
                                             int maxY,
                                             MaterialGroupResolver groupResolver) {
        for (int y = minY; y <= maxY; y++) {
            for (int x = 1; x < sizeX - 1; x++) {
                for (int z = 1; z < sizeZ - 1; z++) {
                    if (!occupied(blocks, x, y, z)) {
                        addBlock(blocks, x, y, z, Material.AIR, MaterialKeys.simpleBlockData(Material.AIR), groupResolver);
                    }
                }
            }
        }
    }

    /**
     * A two-block-high gap in the z 0 wall at the centre column, at y 1 and 2.
     */
    private static boolean doorOpening(int x, int y, int z, int sizeX) {
        return z == 0 && x == sizeX / 2 && (y == 1 || y == 2);
    }

    /**
     * Three single openings at y 2: the midpoints of the x 0 wall, the x max wall and the z max
     * wall.
     */
    private static boolean windowOpening(int x, int y, int z, int sizeX, int sizeZ) {
        if (y != 2) {
            return false;
        }
        return (x == 0 && z == sizeZ / 2)
                || (x == sizeX - 1 && z == sizeZ / 2)
                || (z == sizeZ - 1 && x == sizeX / 2);
    }

    /**
     * Linear scan of the list so far, so the result depends on what has already been added.
     */
    private static boolean occupied(List<TemplateBlock> blocks, int x, int y, int z) {
        return blocks.stream().anyMatch(block -> block.x() == x && block.y() == y && block.z() == z);
    }

    /**
     * AIR gets the group "clear"; every other material, water included, takes its group from the
     * resolver.
     */
    private static void addBlock(List<TemplateBlock> blocks,
                                 int x,
                                 int y,
                                 int z,
                                 Material material,
                                 String blockData,
                                 MaterialGroupResolver groupResolver) {
        String group = material == Material.AIR ? "clear" : groupResolver.group(material);
        blocks.add(new TemplateBlock(x, y, z, MaterialKeys.key(material), blockData, group));
    }

    /**
     * Falls back to OAK_PLANKS for anything buildingWallMaterial rejects.
     */
    private static Material safeWallMaterial(Material material) {
        return buildingWallMaterial(material) ? material : Material.OAK_PLANKS;
    }

    /**
     * Falls back to COBBLESTONE. Unlike walls, gravity blocks such as sand or gravel are accepted
     * as floors.
     */
    private static Material safeFloorMaterial(Material material) {
        if (!solidTemplateMaterial(material) || stairSlabOrTrim(material)
                || material == Material.SCAFFOLDING) {
            return Material.COBBLESTONE;
        }
        return material;
    }

    /**
     * Keeps logs and wood blocks, and maps X_PLANKS to X_LOG when that material exists, for
     * example SPRUCE_PLANKS to SPRUCE_LOG. Anything else becomes OAK_LOG.
     */
    private static Material logMaterial(Material material) {
        if (material.name().endsWith("_LOG") || material.name().endsWith("_WOOD")) {
            return material;
        }
        if (material.name().endsWith("_PLANKS")) {
            String prefix = material.name().substring(0, material.name().length() - "_PLANKS".length());
            Material log = Material.matchMaterial(prefix + "_LOG");
            if (log != null) {
                return log;
            }
        }
        return Material.OAK_LOG;
    }

    /**
     * A wall block must be solid and not a stair, slab, door, fence or wall, must not fall, and
     * must not be scaffolding.
     */
    private static boolean buildingWallMaterial(Material material) {
        return solidTemplateMaterial(material)
                && !stairSlabOrTrim(material)
                && !gravityMaterial(material)
                && material != Material.SCAFFOLDING;
    }

    /**
     * Rejects air, fluids, panes, torches and any material whose name ends in _BED or _SIGN.
     */
    private static boolean solidTemplateMaterial(Material material) {
        return material != Material.AIR
                && material != Material.CAVE_AIR
                && material != Material.VOID_AIR
                && material != Material.WATER
                && material != Material.LAVA
                && material != Material.GLASS_PANE
                && material != Material.TORCH
                && !material.name().endsWith("_BED")
                && !material.name().endsWith("_SIGN");
    }

    /**
     * The blocks here would fall if placed without support.
     */
    private static boolean gravityMaterial(Material material) {
        return material == Material.SAND
                || material == Material.RED_SAND
                || material == Material.GRAVEL
                || material == Material.ANVIL
                || material == Material.CHIPPED_ANVIL
                || material == Material.DAMAGED_ANVIL;
    }

    /**
     * Suffix tests on the lowercased name, so COBBLESTONE_WALL and OAK_TRAPDOOR both match.
     */
    private static boolean stairSlabOrTrim(Material material) {
        String name = material.name().toLowerCase(Locale.ROOT);
        return name.endsWith("_stairs")
                || name.endsWith("_slab")
                || name.endsWith("_door")
                || name.endsWith("_trapdoor")
                || name.endsWith("_fence")
                || name.endsWith("_wall");
    }

    /**
     * Stairs pass through unchanged. Otherwise the stripped prefix plus _STAIRS is looked up:
     * COBBLESTONE gives COBBLESTONE_STAIRS and BIRCH_LOG gives BIRCH_STAIRS, and OAK_STAIRS is
     * used when no such material exists.
     */
    private static Material stairMaterial(Material material) {
        if (material.name().endsWith("_STAIRS")) {
            return material;
        }
        String prefix = stairSlabPrefix(material);
        Material stairs = Material.matchMaterial(prefix + "_STAIRS");
        return stairs == null ? Material.OAK_STAIRS : stairs;
    }

    /**
     * Same lookup as stairMaterial with _SLAB; OAK_SLAB is the fallback.
     */
    private static Material slabMaterial(Material material) {
        if (material.name().endsWith("_SLAB")) {
            return material;
        }
        String prefix = stairSlabPrefix(material);
        Material slab = Material.matchMaterial(prefix + "_SLAB");
        return slab == null ? Material.OAK_SLAB : slab;
    }

    /**
     * Strips a known suffix to get a material family name. For _BRICKS only the trailing S is
     * dropped, so STONE_BRICKS yields STONE_BRICK and resolves to STONE_BRICK_STAIRS.
     */
    private static String stairSlabPrefix(Material material) {
        String name = material.name();
        if (name.endsWith("_PLANKS")) {
            return name.substring(0, name.length() - "_PLANKS".length());
        }
        if (name.endsWith("_LOG")) {
            return name.substring(0, name.length() - "_LOG".length());
        }
        if (name.endsWith("_WOOD")) {
            return name.substring(0, name.length() - "_WOOD".length());
        }
        if (name.endsWith("_STAIRS")) {
            return name.substring(0, name.length() - "_STAIRS".length());
        }
        if (name.endsWith("_SLAB")) {
            return name.substring(0, name.length() - "_SLAB".length());
        }
        if (name.endsWith("_BRICKS")) {
            return name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Always a bottom-half, straight, non-waterlogged stair; only the facing varies.
     */
    private static String stairData(Material material, String facing) {
        return MaterialKeys.key(material) + "[facing=" + facing
                + ",half=bottom,shape=straight,waterlogged=false]";
    }

    /**
     * Always a bottom slab that is not waterlogged.
     */
    private static String slabData(Material material) {
        return MaterialKeys.key(material) + "[type=bottom,waterlogged=false]";
    }
}
