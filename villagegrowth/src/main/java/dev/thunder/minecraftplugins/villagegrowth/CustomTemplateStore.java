/*
 * Stores custom growth templates as one YAML file per template in a folder under the plugin data
 * folder, and also reads bundled templates from streams. loadAll lists the folder, and load checks
 * that each file resolves inside the folder and is named after its sanitized id before loadYaml
 * and loadBlocks build the template. save runs the template through serialize and serializeBlocks
 * and writes it to the file that fileFor picks for the id. folder and fileFor canonicalize every
 * path and refuse any that resolve outside the data folder or the template folder. I/O failures
 * are logged and reported as an empty result or false.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class CustomTemplateStore {
    /**
     * Written into every saved file as schema-version; loadYaml does not read it back.
     */
    private static final int SCHEMA_VERSION = 1;

    private final File dataFolder;
    private final String relativeFolder;
    private final Logger logger;
    private final MaterialGroupResolver groupResolver;

    CustomTemplateStore(File dataFolder, String relativeFolder, Logger logger, MaterialGroupResolver groupResolver) {
        this.dataFolder = dataFolder;
        // A null or blank relative folder falls back to templates/custom under the data folder.
        this.relativeFolder = relativeFolder == null || relativeFolder.isBlank()
                ? "templates/custom"
                : relativeFolder;
        this.logger = logger;
        this.groupResolver = groupResolver;
    }

    /**
     * Returns an empty list when the folder cannot be resolved, resolves outside the data folder,
     * does not exist, or holds no matching files; files that fail load are left out.
     */
    List<GrowthTemplate> loadAll() {
        File folder;
        try {
            folder = folder(false).orElse(null);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not resolve VillageGrowth custom template folder.", exception);
            return List.of();
        }
        if (folder == null || !folder.isDirectory()) {
            return List.of();
        }
        // listFiles returns null when the directory cannot be read, which is why the null check
        // follows.
        File[] files = folder.listFiles((ignored, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        if (files == null || files.length == 0) {
            return List.of();
        }
        List<GrowthTemplate> templates = new ArrayList<>();
        for (File file : files) {
            load(file).ifPresent(templates::add);
        }
        // Sorting by id makes the result independent of the order the file system lists files in.
        templates.sort(Comparator.comparing(GrowthTemplate::id));
        return List.copyOf(templates);
    }

    /**
     * Only templates whose custom() is true are written; an existing file for the same id is
     * overwritten, and true means the file was written.
     */
    boolean save(GrowthTemplate template) {
        if (!template.custom()) {
            return false;
        }
        try {
            // folder(true) already creates the directory and throws IOException when it cannot; an
            // empty result here means the configured folder resolves outside the data folder.
            File folder = folder(true)
                    .orElseThrow(() -> new IOException("Template folder escaped plugin data folder."));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                logger.warning("Could not create VillageGrowth custom template folder.");
                return false;
            }
            // fileFor refuses ids that are blank after sanitizing or that differ from their
            // sanitized form.
            File file = fileFor(folder, template.id()).orElse(null);
            if (file == null) {
                logger.warning("Rejected unsafe VillageGrowth custom template id: " + template.id());
                return false;
            }
            serialize(template).save(file);
            return true;
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not save VillageGrowth custom template " + template.id() + ".", exception);
            return false;
        }
    }

    /**
     * Returns false when the folder is missing, the id is refused by fileFor, no regular file
     * exists for it, or File.delete fails.
     */
    boolean delete(String templateId) {
        try {
            Optional<File> folder = folder(false);
            if (folder.isEmpty() || !folder.orElseThrow().isDirectory()) {
                return false;
            }
            Optional<File> file = fileFor(folder.orElseThrow(), templateId);
            return file.filter(File::isFile).map(File::delete).orElse(false);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not delete VillageGrowth custom template " + templateId + ".", exception);
            return false;
        }
    }

    /**
     * Reads a template from a stream, with resourcePath used only in log messages. Unlike load,
     * there is no file name check; the id just has to survive safeId. Closing the reader in
     * try-with-resources also closes the stream.
     */
    Optional<GrowthTemplate> loadBundled(String resourcePath, InputStream stream) {
        if (stream == null) {
            return Optional.empty();
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
            // The empty fallback lets a blank result stand for an id that is missing or rejected
            // by safeId.
            String id = VillageGrowthSettings.safeId(yaml.getString("id", ""), "");
            if (id.isBlank()) {
                logger.warning("Skipped bundled custom template with unsafe id: " + resourcePath);
                return Optional.empty();
            }
            return loadYaml(yaml, id, resourcePath);
        } catch (IOException | IllegalArgumentException exception) {
            logger.log(Level.WARNING, "Could not load bundled VillageGrowth custom template " + resourcePath + ".",
                    exception);
            return Optional.empty();
        }
    }

    /**
     * loadAll resolves the folder before calling this. Canonicalizing first means a file that
     * resolves outside the template folder, such as a symbolic link, is skipped before any YAML is
     * parsed.
     */
    private Optional<GrowthTemplate> load(File file) {
        try {
            File folder = folder(false).orElseThrow();
            File canonicalFile = file.getCanonicalFile();
            if (!canonicalFile.toPath().startsWith(folder.getCanonicalFile().toPath())) {
                logger.warning("Skipped custom template outside VillageGrowth template folder: " + file.getName());
                return Optional.empty();
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(canonicalFile);
            String id = VillageGrowthSettings.safeId(yaml.getString("id", ""), "");
            // The file name must be exactly id plus .yml, matching the name save and fileFor use;
            // for example, barn.yml whose id is house is skipped.
            if (id.isBlank() || !canonicalFile.getName().equals(id + ".yml")) {
                logger.warning("Skipped custom template with unsafe or mismatched id: " + canonicalFile.getName());
                return Optional.empty();
            }
            return loadYaml(yaml, id, canonicalFile.getName());
        } catch (IOException | IllegalArgumentException exception) {
            logger.log(Level.WARNING, "Could not load VillageGrowth custom template " + file.getName() + ".", exception);
            return Optional.empty();
        }
    }

    /**
     * A template with no blocks is rejected. Missing keys fall back to size 1 on each axis,
     * saved-millis 0, the id as display name, and category custom after normalizing.
     */
    private Optional<GrowthTemplate> loadYaml(YamlConfiguration yaml, String id, String sourceName) {
        List<TemplateBlock> blocks = loadBlocks(yaml, "blocks");
        if (blocks.isEmpty()) {
            logger.warning("Skipped empty custom template: " + sourceName);
            return Optional.empty();
        }
        return Optional.of(new GrowthTemplate(
                id,
                "",
                TemplateType.CUSTOM,
                "",
                yaml.getInt("size.x", 1),
                yaml.getInt("size.y", 1),
                yaml.getInt("size.z", 1),
                blocks,
                yaml.getLong("saved-millis", 0L),
                yaml.getString("display-name", id),
                CustomTemplateCategories.normalizeCategory(yaml.getString("category", "custom")),
                true));
    }

    /**
     * Writes the keys that loadYaml reads back; saved-millis is taken from learnedMillis.
     */
    private YamlConfiguration serialize(GrowthTemplate template) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        yaml.set("id", template.id());
        yaml.set("display-name", template.displayName());
        yaml.set("category", template.category());
        yaml.set("saved-millis", template.learnedMillis());
        yaml.set("size.x", template.sizeX());
        yaml.set("size.y", template.sizeY());
        yaml.set("size.z", template.sizeZ());
        serializeBlocks(yaml, "blocks", template.blocks());
        return yaml;
    }

    /**
     * Blocks are stored under numeric keys in iteration order, so the second block's material
     * lands at blocks.1.material.
     */
    private void serializeBlocks(YamlConfiguration yaml, String path, Collection<TemplateBlock> blocks) {
        int index = 0;
        for (TemplateBlock block : blocks) {
            String blockPath = path + "." + index++;
            yaml.set(blockPath + ".x", block.x());
            yaml.set(blockPath + ".y", block.y());
            yaml.set(blockPath + ".z", block.z());
            yaml.set(blockPath + ".material", block.materialKey());
            yaml.set(blockPath + ".block-data", block.blockData());
            yaml.set(blockPath + ".group", block.materialGroup());
        }
    }

    /**
     * Any direct child key is accepted, and children are read in the order getKeys returns them.
     * Missing coordinates read as 0, and missing material or block data default to minecraft:air.
     */
    private List<TemplateBlock> loadBlocks(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            return List.of();
        }
        List<TemplateBlock> blocks = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String blockPath = path + "." + key;
            blocks.add(new TemplateBlock(
                    yaml.getInt(blockPath + ".x"),
                    yaml.getInt(blockPath + ".y"),
                    yaml.getInt(blockPath + ".z"),
                    yaml.getString(blockPath + ".material", "minecraft:air"),
                    yaml.getString(blockPath + ".block-data", "minecraft:air"),
                    groupFor(yaml.getString(blockPath + ".material", "minecraft:air"),
                            yaml.getString(blockPath + ".group", "misc"))));
        }
        return List.copyOf(blocks);
    }

    /**
     * When the material key resolves, the resolver's group replaces the stored one; the stored
     * group, normalized, is used only for keys that do not resolve.
     */
    private String groupFor(String materialKey, String fallback) {
        return MaterialKeys.material(materialKey)
                .map(groupResolver::group)
                .orElseGet(() -> VillageGrowthSettings.normalizeGroup(fallback));
    }

    /**
     * Comparing canonical paths stops a relative folder that uses .. from leaving the data folder;
     * an escape gives an empty result instead of an exception.
     */
    private Optional<File> folder(boolean create) throws IOException {
        File canonicalDataFolder = dataFolder.getCanonicalFile();
        File folder = new File(canonicalDataFolder, relativeFolder).getCanonicalFile();
        if (!folder.toPath().startsWith(canonicalDataFolder.toPath())) {
            return Optional.empty();
        }
        if (create && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder + ".");
        }
        return Optional.of(folder);
    }

    /**
     * The id must already equal its sanitized form, so an id that safeId would change is refused
     * instead of being mapped to a different file.
     */
    private Optional<File> fileFor(File folder, String templateId) throws IOException {
        String safeId = VillageGrowthSettings.safeId(templateId, "");
        if (safeId.isBlank() || !safeId.equals(templateId)) {
            return Optional.empty();
        }
        File file = new File(folder, safeId + ".yml").getCanonicalFile();
        return file.toPath().startsWith(folder.getCanonicalFile().toPath()) ? Optional.of(file) : Optional.empty();
    }
}
