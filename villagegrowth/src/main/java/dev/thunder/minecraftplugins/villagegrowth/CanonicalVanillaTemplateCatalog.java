/*
 * Builds growth templates from YAML resources bundled on the class path: houses chosen by bed
 * capacity, a library for librarians, and business buildings for other professions with their
 * workstation inserted. Each pick takes a seed string's hash modulo the candidate count, so the
 * same seed and request always choose the same resource. Loading orders the blocks by numeric key
 * and sizes the template to cover both its declared size and its blocks, and a missing or
 * unreadable resource gives an empty Optional instead of an exception.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class CanonicalVanillaTemplateCatalog {
    /**
     * Each entry pairs a resource path with the number of beds its house holds; house selection
     * filters on this count.
     */
    private static final List<HouseSource> HOUSE_SOURCES = List.of(
            new HouseSource("templates/vanilla/house-1-bed-01.yml", 1),
            new HouseSource("templates/vanilla/house-1-bed-02.yml", 1),
            new HouseSource("templates/vanilla/house-1-bed-03.yml", 1),
            new HouseSource("templates/vanilla/house-1-bed-04.yml", 1),
            new HouseSource("templates/vanilla/house-1-bed-05.yml", 1),
            new HouseSource("templates/vanilla/house-1-bed-upstairs.yml", 1),
            new HouseSource("templates/vanilla/house-2-bed-01.yml", 2),
            new HouseSource("templates/vanilla/house-2-bed-02.yml", 2),
            new HouseSource("templates/vanilla/house-2-bed-03.yml", 1)
    );

    /**
     * Used for every profession except librarian and farmer, with the pick made by seed hash.
     */
    private static final List<String> BUSINESS_SOURCES = List.of(
            "templates/vanilla/business-01.yml",
            "templates/vanilla/business-02.yml"
    );

    private static final String LIBRARY_SOURCE = "templates/vanilla/library.yml";
    /**
     * Category stamped on every template loaded here.
     */
    private static final String CANONICAL_CATEGORY = "vanilla";

    private CanonicalVanillaTemplateCatalog() {
    }

    /**
     * Requested beds below 1 are raised to 1, and any house holding at least that many beds
     * qualifies. All houses load under the same template id and with an empty profession key.
     */
    static Optional<GrowthTemplate> house(
            String villageId,
            int requestedBeds,
            String seed,
            MaterialGroupResolver groupResolver,
            long nowMillis
    ) {
        int capacity = Math.max(1, requestedBeds);
        List<HouseSource> candidates = HOUSE_SOURCES.stream()
                .filter(source -> source.bedCapacity() >= capacity)
                .toList();
        // When no house is big enough, the largest capacity is used instead; a request for 3 beds
        // falls back to the two houses listed with 2.
        if (candidates.isEmpty()) {
            int bestCapacity = HOUSE_SOURCES.stream()
                    .mapToInt(HouseSource::bedCapacity)
                    .max()
                    .orElse(1);
            candidates = HOUSE_SOURCES.stream()
                    .filter(source -> source.bedCapacity() == bestCapacity)
                    .toList();
        }

        // The capacity is mixed into the hashed seed, so one seed can choose different houses for
        // 1-bed and 2-bed requests.
        HouseSource source = candidates.get(deterministicIndex(seed + "|house|" + capacity, candidates.size()));
        return load(
                source.resourcePath(),
                "vanilla-plains-house",
                villageId,
                TemplateType.HOUSE,
                "",
                groupResolver,
                nowMillis
        );
    }

    /**
     * A null, blank or "farmer" key gives no template. Librarians get the library exactly as
     * loaded, while every other profession gets a business building whose job site is placed by
     * withWorkstation.
     */
    static Optional<GrowthTemplate> profession(
            String villageId,
            String professionKey,
            String seed,
            MaterialGroupResolver groupResolver,
            long nowMillis
    ) {
        if (professionKey == null || professionKey.isBlank() || "farmer".equals(professionKey)) {
            return Optional.empty();
        }

        String templateId = "vanilla-plains-" + VillageGrowthSettings.safeId(professionKey, "profession");
        if ("librarian".equals(professionKey)) {
            return load(
                    LIBRARY_SOURCE,
                    templateId,
                    villageId,
                    TemplateType.PROFESSION,
                    professionKey,
                    groupResolver,
                    nowMillis
            );
        }

        // The seed and the profession key are hashed together, so professions in one village can
        // get different business buildings.
        String source = BUSINESS_SOURCES.get(
                deterministicIndex(seed + "|profession|" + professionKey, BUSINESS_SOURCES.size())
        );
        return load(
                source,
                templateId,
                villageId,
                TemplateType.PROFESSION,
                professionKey,
                groupResolver,
                nowMillis
        ).map(template -> withWorkstation(template, professionKey, groupResolver));
    }

    /**
     * Loads every house, the library and each business (treated as armorer, with its workstation)
     * under fixed ids, village "test" and time 1, skipping any that fail to load; house ids run
     * from test-house-0 to test-house-8 in list order.
     */
    static List<GrowthTemplate> testCatalog(MaterialGroupResolver groupResolver) {
        List<GrowthTemplate> templates = new ArrayList<>();
        long now = 1L;
        int index = 0;
        for (HouseSource source : HOUSE_SOURCES) {
            load(source.resourcePath(), "test-house-" + index++, "test", TemplateType.HOUSE, "", groupResolver, now)
                    .ifPresent(templates::add);
        }

        load(LIBRARY_SOURCE, "test-library", "test", TemplateType.PROFESSION, "librarian", groupResolver, now)
                .ifPresent(templates::add);

        int businessIndex = 0;
        for (String source : BUSINESS_SOURCES) {
            load(source, "test-business-" + businessIndex++, "test", TemplateType.PROFESSION, "armorer", groupResolver, now)
                    .map(template -> withWorkstation(template, "armorer", groupResolver))
                    .ifPresent(templates::add);
        }
        return List.copyOf(templates);
    }

    /**
     * Reads the resource as UTF-8 YAML. A missing resource, a file without blocks, or an
     * IOException or IllegalArgumentException during loading returns empty.
     */
    private static Optional<GrowthTemplate> load(
            String resourcePath,
            String templateId,
            String villageId,
            TemplateType type,
            String professionKey,
            MaterialGroupResolver groupResolver,
            long nowMillis
    ) {
        ClassLoader classLoader = CanonicalVanillaTemplateCatalog.class.getClassLoader();
        try (InputStream stream = classLoader.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return Optional.empty();
            }

            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
            List<TemplateBlock> blocks = loadBlocks(yaml, groupResolver);
            if (blocks.isEmpty()) {
                return Optional.empty();
            }
            // Each dimension is the larger of the declared size (default 1) and the highest block
            // coordinate plus one, so blocks beyond the declared size still fit; for example,
            // size.x of 5 with a block at x 7 gives sizeX 8.
            int sizeX = Math.max(yaml.getInt("size.x", 1), maxCoordinate(blocks, Axis.X) + 1);
            int sizeY = Math.max(yaml.getInt("size.y", 1), maxCoordinate(blocks, Axis.Y) + 1);
            int sizeZ = Math.max(yaml.getInt("size.z", 1), maxCoordinate(blocks, Axis.Z) + 1);
            // The template id doubles as the display name, and templates loaded here are marked as
            // not custom.
            return Optional.of(new GrowthTemplate(
                    templateId,
                    villageId,
                    type,
                    professionKey == null ? "" : professionKey,
                    sizeX,
                    sizeY,
                    sizeZ,
                    blocks,
                    nowMillis,
                    templateId,
                    CANONICAL_CATEGORY,
                    false
            ));
        } catch (IOException | IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Keys under "blocks" are sorted by their numeric value, with non-numeric keys last, so "10"
     * follows "9" rather than "1". A missing material defaults to minecraft:air, block data
     * defaults to the material key, and an unknown material is grouped as AIR.
     */
    private static List<TemplateBlock> loadBlocks(YamlConfiguration yaml, MaterialGroupResolver groupResolver) {
        ConfigurationSection section = yaml.getConfigurationSection("blocks");
        if (section == null) {
            return List.of();
        }

        List<TemplateBlock> blocks = new ArrayList<>();
        for (String key : section.getKeys(false).stream()
                .sorted(Comparator.comparingInt(CanonicalVanillaTemplateCatalog::blockOrder))
                .toList()) {
            String path = "blocks." + key;
            String materialKey = yaml.getString(path + ".material", "minecraft:air");
            Material material = MaterialKeys.material(materialKey).orElse(Material.AIR);
            blocks.add(new TemplateBlock(
                    yaml.getInt(path + ".x"),
                    yaml.getInt(path + ".y"),
                    yaml.getInt(path + ".z"),
                    materialKey,
                    yaml.getString(path + ".block-data", materialKey),
                    groupResolver.group(material)
            ));
        }
        return List.copyOf(blocks);
    }

    /**
     * Drops every existing job-site block and whatever stands at the chosen spot, then appends the
     * profession's workstation there as the last block. Sizes, id and the other metadata are kept,
     * but the profession key is replaced.
     */
    private static GrowthTemplate withWorkstation(
            GrowthTemplate template,
            String professionKey,
            MaterialGroupResolver groupResolver
    ) {
        Material workstation = ProfessionJobSiteCatalog.jobSiteFor(professionKey);
        // The spot is chosen from the original blocks, before any job sites are removed, so a
        // position holding an old job site does not count as free.
        BlockOffset target = workstationPosition(template);
        List<TemplateBlock> blocks = new ArrayList<>(template.blocks().size() + 1);
        for (TemplateBlock block : template.blocks()) {
            if (ProfessionJobSiteCatalog.jobSiteMaterials().contains(block.material())
                    || block.x() == target.x() && block.y() == target.y() && block.z() == target.z()) {
                continue;
            }
            blocks.add(block);
        }
        blocks.add(new TemplateBlock(
                target.x(),
                target.y(),
                target.z(),
                MaterialKeys.key(workstation),
                MaterialKeys.simpleBlockData(workstation),
                groupResolver.group(workstation)
        ));
        return new GrowthTemplate(
                template.id(),
                template.villageId(),
                template.type(),
                professionKey,
                template.sizeX(),
                template.sizeY(),
                template.sizeZ(),
                List.copyOf(blocks),
                template.learnedMillis(),
                template.displayName(),
                template.category(),
                template.custom()
        );
    }

    /**
     * Tries five spots at y 1 in order (the centre, then points near the high-x, high-z, low-x and
     * low-z sides) and takes the first one that is inside the interior and free. For a template 9
     * wide in x and 7 in z, these spots are (4,1,3), (6,1,3), (4,1,4), (1,1,3) and (4,1,1).
     */
    private static BlockOffset workstationPosition(GrowthTemplate template) {
        List<BlockOffset> preferred = List.of(
                new BlockOffset(template.sizeX() / 2, 1, template.sizeZ() / 2),
                new BlockOffset(Math.max(1, template.sizeX() - 3), 1, Math.max(1, template.sizeZ() / 2)),
                new BlockOffset(Math.max(1, template.sizeX() / 2), 1, Math.max(1, template.sizeZ() - 3)),
                new BlockOffset(1, 1, Math.max(1, template.sizeZ() / 2)),
                new BlockOffset(Math.max(1, template.sizeX() / 2), 1, 1)
        );
        for (BlockOffset candidate : preferred) {
            if (insideInterior(template, candidate) && replaceableForWorkstation(template, candidate)) {
                return candidate;
            }
        }
        // Otherwise scans row by row from z 1 and x 1; the loop bounds already keep x and z off
        // the edges, so only the free check is applied.
        for (int z = 1; z < template.sizeZ() - 1; z++) {
            for (int x = 1; x < template.sizeX() - 1; x++) {
                BlockOffset candidate = new BlockOffset(x, 1, z);
                if (replaceableForWorkstation(template, candidate)) {
                    return candidate;
                }
            }
        }
        // If nothing is free, the centre is returned anyway, and withWorkstation drops whatever
        // block stood there.
        return new BlockOffset(Math.max(0, template.sizeX() / 2), 1, Math.max(0, template.sizeZ() / 2));
    }

    /**
     * Interior means at least one block in from each x and z edge, with y from 1 up to below
     * sizeY; with sizeX of 9, for example, x must be between 1 and 7.
     */
    private static boolean insideInterior(GrowthTemplate template, BlockOffset offset) {
        return offset.x() > 0
                && offset.z() > 0
                && offset.x() < template.sizeX() - 1
                && offset.z() < template.sizeZ() - 1
                && offset.y() > 0
                && offset.y() < template.sizeY();
    }

    /**
     * A position with no block counts as free, and so does one whose first matching block is plain
     * AIR; any other material, cave air and void air included, makes it taken.
     */
    private static boolean replaceableForWorkstation(GrowthTemplate template, BlockOffset offset) {
        return template.blocks().stream()
                .filter(block -> block.x() == offset.x()
                        && block.y() == offset.y()
                        && block.z() == offset.z())
                .findFirst()
                .map(block -> block.material() == Material.AIR)
                .orElse(true);
    }

    /**
     * floorMod keeps the index non-negative when the hash is negative; a hash of -7 with size 2
     * gives 1. A null seed maps to index 0, and a size below 1 is treated as 1.
     */
    private static int deterministicIndex(String seed, int size) {
        return Math.floorMod(seed == null ? 0 : seed.hashCode(), Math.max(1, size));
    }

    private static int maxCoordinate(List<TemplateBlock> blocks, Axis axis) {
        return blocks.stream()
                .mapToInt(block -> switch (axis) {
                    case X -> block.x();
                    case Y -> block.y();
                    case Z -> block.z();
                })
                .max()
                .orElse(0);
    }

    private static int blockOrder(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException exception) {
            return Integer.MAX_VALUE;
        }
    }

    private enum Axis {
        X,
        Y,
        Z
    }

    private record HouseSource(String resourcePath, int bedCapacity) {
    }

    private record BlockOffset(int x, int y, int z) {
    }
}
