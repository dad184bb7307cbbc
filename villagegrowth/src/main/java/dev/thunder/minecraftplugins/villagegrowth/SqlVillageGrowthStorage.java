/*
 * Persists all village-growth state as one YAML document stored under a single key in a SQL
 * key-value store, and can also write that document to timestamped YAML backup files. Both save
 * and backup pass the data through serialize, which flattens each collection into its own
 * top-level section of numbered or id-keyed entries. load reads the stored text through
 * deserialize, which builds a fresh VillageGrowthData one section at a time and uses defaults for
 * missing values. The healthy flag is the only mutable state: each load and save updates it, so it
 * reflects only the last database call. Custom templates, projects rejected by
 * ProjectPersistenceRules, and completed or refunded transfers are never written.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;
import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SqlVillageGrowthStorage implements VillageGrowthStorage {
    /**
     * One key holds the whole document, so every save and load moves all collections together
     * rather than one at a time.
     */
    private static final String DATA_KEY = "villagegrowth";
    /**
     * Gives backup file names second resolution; Locale.ROOT keeps the digits the same whatever
     * the server locale.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;

    /**
     * Starts true before any database call. load and save set it from their own outcome, and
     * backup never changes it.
     */
    private boolean healthy = true;

    public SqlVillageGrowthStorage(DatabaseStorageSettings settings, File dataFolder, Logger logger) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /**
     * A missing key yields empty data and counts as healthy. A SQL failure also yields empty data
     * but clears healthy, so healthy() is the only way to tell a first start from a failed read.
     */
    @Override
    public VillageGrowthData load() {
        try {
            VillageGrowthData data = store().load(DATA_KEY)
                    .map(this::deserialize)
                    .orElseGet(VillageGrowthData::new);
            healthy = true;
            return data;
        } catch (SQLException exception) {
            healthy = false;
            logger.log(Level.SEVERE, "Could not load VillageGrowth data.", exception);
            return new VillageGrowthData();
        }
    }

    /**
     * Serializes the full state to YAML text and writes it in one call. On a SQL failure it clears
     * healthy and returns false instead of throwing.
     */
    @Override
    public boolean save(VillageGrowthData data) {
        try {
            store().save(DATA_KEY, serialize(data).saveToString());
            healthy = true;
            return true;
        } catch (SQLException exception) {
            healthy = false;
            logger.log(Level.SEVERE, "Could not save VillageGrowth data.", exception);
            return false;
        }
    }

    /**
     * Returns the canonical file that was written under dataFolder/backups, or null if the folder
     * check, folder creation or the write fails.
     */
    @Override
    public File backup(VillageGrowthData data) {
        try {
            File backupFolder = new File(dataFolder, "backups").getCanonicalFile();
            // Both sides are canonical, so symlinks and '..' segments are resolved before checking
            // that the backup folder really lies inside the data folder.
            if (!backupFolder.toPath().startsWith(dataFolder.getCanonicalFile().toPath())) {
                logger.severe("VillageGrowth backup path escaped plugin data folder.");
                return null;
            }
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists.
            if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
                logger.severe("Could not create VillageGrowth backup folder.");
                return null;
            }
            File backupFile = new File(backupFolder,
                    "villagegrowth-" + LocalDateTime.now().format(BACKUP_FORMAT) + ".yml").getCanonicalFile();
            // Uses the same serialize as save, so a backup holds exactly what a save would store,
            // with the same filters applied.
            serialize(data).save(backupFile);
            return backupFile;
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not create VillageGrowth backup.", exception);
            return null;
        }
    }

    @Override
    public String description() {
        return settings.description(dataFolder);
    }

    @Override
    public boolean healthy() {
        return healthy;
    }

    /**
     * Called once per load or save, so each operation builds its own store instance from the
     * current settings.
     */
    private SqlKeyValueStore store() {
        return new SqlKeyValueStore(settings, dataFolder, logger, "data");
    }

    /**
     * Each collection gets its own top-level section next to the version marker; the loaders find
     * sections by name, so the order of these calls does not matter.
     */
    private YamlConfiguration serialize(VillageGrowthData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 1);
        serializeTemplates(yaml, data.templates());
        serializeProjects(yaml, data.projects());
        serializeStockpiles(yaml, data.stockpiles());
        serializePaused(yaml, data.pausedVillages());
        serializeSupports(yaml, data.temporarySupports());
        serializePlacedBlocks(yaml, data.placedBlocks());
        serializeWarehouses(yaml, data.warehouses());
        serializeLogisticsTransfers(yaml, data.logisticsTransfers());
        return yaml;
    }

    private void serializeTemplates(YamlConfiguration yaml, Map<String, GrowthTemplate> templates) {
        // index advances only for written templates, so the keys stay contiguous. With three
        // templates where the second is custom, the keys written are templates.0 and templates.1.
        int index = 0;
        for (GrowthTemplate template : templates.values()) {
            if (template.custom()) continue;
            String path = "templates." + index++;
            yaml.set(path + ".id", template.id());
            yaml.set(path + ".village-id", template.villageId());
            // Enum values are stored by name() so that enumValue can read them back with
            // Enum.valueOf.
            yaml.set(path + ".type", template.type().name());
            yaml.set(path + ".profession", template.professionKey());
            yaml.set(path + ".size-x", template.sizeX());
            yaml.set(path + ".size-y", template.sizeY());
            yaml.set(path + ".size-z", template.sizeZ());
            yaml.set(path + ".learned-millis", template.learnedMillis());
            // Blocks nest under the template's own path, for example templates.0.blocks.2.x.
            serializeTemplateBlocks(yaml, path + ".blocks", template.blocks());
        }
    }

    private void serializeTemplateBlocks(YamlConfiguration yaml, String path, List<TemplateBlock> blocks) {
        // Block keys are the list positions, so every block is written and the list order is kept.
        for (int index = 0; index < blocks.size(); index++) {
            TemplateBlock block = blocks.get(index);
            String blockPath = path + "." + index;
            yaml.set(blockPath + ".x", block.x());
            yaml.set(blockPath + ".y", block.y());
            yaml.set(blockPath + ".z", block.z());
            yaml.set(blockPath + ".material", block.materialKey());
            yaml.set(blockPath + ".block-data", block.blockData());
            yaml.set(blockPath + ".group", block.materialGroup());
        }
    }

    private void serializeProjects(YamlConfiguration yaml, Map<String, BuildProject> projects) {
        int index = 0;
        for (BuildProject project : projects.values()) {
            // Projects whose status ProjectPersistenceRules rejects are skipped, and index
            // advances only for the projects that are kept.
            if (!ProjectPersistenceRules.shouldPersistProject(project.status())) continue;
            String path = "projects." + index++;
            yaml.set(path + ".id", project.id());
            yaml.set(path + ".village-id", project.villageId());
            yaml.set(path + ".template-id", project.templateId());
            yaml.set(path + ".reason", project.reason().name());
            yaml.set(path + ".profession", project.professionKey());
            yaml.set(path + ".world", project.worldName());
            yaml.set(path + ".origin-x", project.originX());
            yaml.set(path + ".origin-y", project.originY());
            yaml.set(path + ".origin-z", project.originZ());
            yaml.set(path + ".rotation", project.rotation().name());
            yaml.set(path + ".status", project.status().name());
            yaml.set(path + ".cursor", project.cursor());
            yaml.set(path + ".created-millis", project.createdMillis());
            yaml.set(path + ".updated-millis", project.updatedMillis());
            serializeBuildSteps(yaml, path + ".steps", project.steps());
        }
    }

    private void serializeBuildSteps(YamlConfiguration yaml, String path, List<BuildStep> steps) {
        for (int index = 0; index < steps.size(); index++) {
            BuildStep step = steps.get(index);
            String stepPath = path + "." + index;
            // The step's own index is stored apart from its list position, so both values survive
            // a reload.
            yaml.set(stepPath + ".index", step.index());
            yaml.set(stepPath + ".world", step.position().worldName());
            yaml.set(stepPath + ".x", step.position().x());
            yaml.set(stepPath + ".y", step.position().y());
            yaml.set(stepPath + ".z", step.position().z());
            yaml.set(stepPath + ".material", step.materialKey());
            yaml.set(stepPath + ".block-data", step.blockData());
            yaml.set(stepPath + ".group", step.materialGroup());
            yaml.set(stepPath + ".priority", step.priority());
        }
    }

    private void serializeStockpiles(YamlConfiguration yaml, Map<String, Map<String, Integer>> stockpiles) {
        // Nested maps become nested sections. A stockpile of wood=12 for village v1 is written as
        // stockpiles.v1.wood with the value 12.
        stockpiles.forEach((villageId, stockpile) -> stockpile.forEach((group, amount) ->
                yaml.set("stockpiles." + villageId + "." + group, amount)));
    }

    private void serializePaused(YamlConfiguration yaml, Map<String, Boolean> pausedVillages) {
        pausedVillages.forEach((villageId, paused) -> yaml.set("paused." + villageId, paused));
    }

    private void serializeSupports(YamlConfiguration yaml, Map<BlockPos, TemporaryGrowthSupport> supports) {
        // Supports are keyed by position in memory but written as a numbered list. The position is
        // repeated in each entry so that loadSupports can rebuild the map key.
        int index = 0;
        for (TemporaryGrowthSupport support : supports.values()) {
            String path = "temporary-supports." + index++;
            yaml.set(path + ".village-id", support.villageId());
            yaml.set(path + ".project-id", support.projectId());
            yaml.set(path + ".world", support.position().worldName());
            yaml.set(path + ".x", support.position().x());
            yaml.set(path + ".y", support.position().y());
            yaml.set(path + ".z", support.position().z());
            yaml.set(path + ".material", support.materialKey());
            yaml.set(path + ".placed-millis", support.placedMillis());
        }
    }

    /**
     * Written the same way as supports: a numbered list, with the position stored in each entry to
     * serve as the key again on load.
     */
    private void serializePlacedBlocks(YamlConfiguration yaml, Map<BlockPos, GrowthPlacedBlock> placedBlocks) {
        int index = 0;
        for (GrowthPlacedBlock placedBlock : placedBlocks.values()) {
            String path = "placed-blocks." + index++;
            yaml.set(path + ".project-id", placedBlock.projectId());
            yaml.set(path + ".village-id", placedBlock.villageId());
            yaml.set(path + ".world", placedBlock.position().worldName());
            yaml.set(path + ".x", placedBlock.position().x());
            yaml.set(path + ".y", placedBlock.position().y());
            yaml.set(path + ".z", placedBlock.position().z());
            yaml.set(path + ".previous-block-data", placedBlock.previousBlockData());
            yaml.set(path + ".placed-block-data", placedBlock.placedBlockData());
            yaml.set(path + ".material", placedBlock.materialKey());
            yaml.set(path + ".placed-millis", placedBlock.placedMillis());
        }
    }

    private void serializeWarehouses(YamlConfiguration yaml, Map<String, VillageWarehouse> warehouses) {
        int index = 0;
        for (VillageWarehouse warehouse : warehouses.values()) {
            String path = "warehouses." + index++;
            yaml.set(path + ".village-id", warehouse.villageId());
            yaml.set(path + ".template-id", warehouse.templateId());
            yaml.set(path + ".world", warehouse.worldName());
            yaml.set(path + ".origin-x", warehouse.originX());
            yaml.set(path + ".origin-y", warehouse.originY());
            yaml.set(path + ".origin-z", warehouse.originZ());
            yaml.set(path + ".rotation", warehouse.rotation().name());
            yaml.set(path + ".completed-millis", warehouse.completedMillis());
            // Container positions go under each warehouse as a numbered list, in list order.
            for (int containerIndex = 0; containerIndex < warehouse.containers().size(); containerIndex++) {
                BlockPos position = warehouse.containers().get(containerIndex);
                String containerPath = path + ".containers." + containerIndex;
                yaml.set(containerPath + ".world", position.worldName());
                yaml.set(containerPath + ".x", position.x());
                yaml.set(containerPath + ".y", position.y());
                yaml.set(containerPath + ".z", position.z());
            }
        }
    }

    private void serializeLogisticsTransfers(YamlConfiguration yaml, Map<String, WarehouseLogisticsTransfer> transfers) {
        int index = 0;
        for (WarehouseLogisticsTransfer transfer : transfers.values()) {
            // Completed and refunded transfers are left out, and index advances only for entries
            // that are written.
            if (transfer.status() == WarehouseTransferStatus.COMPLETED
                    || transfer.status() == WarehouseTransferStatus.REFUNDED) {
                continue;
            }
            String path = "logistics-transfers." + index++;
            yaml.set(path + ".id", transfer.id());
            yaml.set(path + ".source-village-id", transfer.sourceVillageId());
            yaml.set(path + ".destination-village-id", transfer.destinationVillageId());
            yaml.set(path + ".group", transfer.materialGroup());
            yaml.set(path + ".amount", transfer.amount());
            yaml.set(path + ".status", transfer.status().name());
            // A missing villager is written as an empty string, which loadLogisticsTransfers turns
            // back into null.
            yaml.set(path + ".villager-id", transfer.villagerId() == null ? "" : transfer.villagerId().toString());
            yaml.set(path + ".created-millis", transfer.createdMillis());
            yaml.set(path + ".updated-millis", transfer.updatedMillis());
        }
    }

    /**
     * Each loader returns early when its section is absent, so an empty or unrelated payload
     * yields an empty VillageGrowthData.
     */
    private VillageGrowthData deserialize(String payload) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(payload));
        VillageGrowthData data = new VillageGrowthData();
        loadTemplates(yaml, data);
        loadProjects(yaml, data);
        loadStockpiles(yaml, data);
        loadPaused(yaml, data);
        loadSupports(yaml, data);
        loadPlacedBlocks(yaml, data);
        loadWarehouses(yaml, data);
        loadLogisticsTransfers(yaml, data);
        return data;
    }

    private void loadTemplates(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("templates");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "templates." + key;
            String id = yaml.getString(path + ".id", "");
            // The id becomes the map key, so entries without one are skipped.
            if (id.isBlank()) continue;
            // Keys that serializeTemplates does not write fall back here: display-name to the id,
            // category to empty and custom to false. A missing size reads as 1, and a blank or
            // unknown type becomes GENERIC.
            GrowthTemplate template = new GrowthTemplate(
                    id,
                    yaml.getString(path + ".village-id", ""),
                    enumValue(TemplateType.class, yaml.getString(path + ".type"), TemplateType.GENERIC),
                    yaml.getString(path + ".profession", ""),
                    yaml.getInt(path + ".size-x", 1),
                    yaml.getInt(path + ".size-y", 1),
                    yaml.getInt(path + ".size-z", 1),
                    loadTemplateBlocks(yaml, path + ".blocks"),
                    yaml.getLong(path + ".learned-millis", 0L),
                    yaml.getString(path + ".display-name", id),
                    yaml.getString(path + ".category", ""),
                    yaml.getBoolean(path + ".custom", false)
            );
            // A later entry with the same id replaces an earlier one.
            data.templates().put(template.id(), template);
        }
    }

    private List<TemplateBlock> loadTemplateBlocks(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            return List.of();
        }
        List<TemplateBlock> blocks = new ArrayList<>();
        // Blocks are added in the order the section returns its keys; the numeric key is not
        // parsed. Missing coordinates read as 0, and missing material fields fall back to air and
        // the misc group.
        for (String key : section.getKeys(false)) {
            String blockPath = path + "." + key;
            blocks.add(new TemplateBlock(
                    yaml.getInt(blockPath + ".x"),
                    yaml.getInt(blockPath + ".y"),
                    yaml.getInt(blockPath + ".z"),
                    yaml.getString(blockPath + ".material", "AIR"),
                    yaml.getString(blockPath + ".block-data", "minecraft:air"),
                    yaml.getString(blockPath + ".group", "misc")
            ));
        }
        // Returns an unmodifiable copy. A missing section gives an empty immutable list.
        return List.copyOf(blocks);
    }

    private void loadProjects(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("projects");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "projects." + key;
            String id = yaml.getString(path + ".id", "");
            if (id.isBlank()) continue;
            // Missing enum values fall back to MANUAL reason, NONE rotation and QUEUED status.
            // Missing origin coordinates and cursor read as 0.
            BuildProject project = new BuildProject(
                    id,
                    yaml.getString(path + ".village-id", ""),
                    yaml.getString(path + ".template-id", ""),
                    enumValue(BuildReason.class, yaml.getString(path + ".reason"), BuildReason.MANUAL),
                    yaml.getString(path + ".profession", ""),
                    yaml.getString(path + ".world", ""),
                    yaml.getInt(path + ".origin-x"),
                    yaml.getInt(path + ".origin-y"),
                    yaml.getInt(path + ".origin-z"),
                    enumValue(Rotation.class, yaml.getString(path + ".rotation"), Rotation.NONE),
                    loadBuildSteps(yaml, path + ".steps"),
                    enumValue(ProjectStatus.class, yaml.getString(path + ".status"), ProjectStatus.QUEUED),
                    yaml.getInt(path + ".cursor", 0),
                    yaml.getLong(path + ".created-millis", 0L),
                    yaml.getLong(path + ".updated-millis", 0L)
            );
            // Projects are keyed by id, so a duplicate id keeps only the last entry read.
            data.projects().put(project.id(), project);
        }
    }

    private List<BuildStep> loadBuildSteps(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            return List.of();
        }
        List<BuildStep> steps = new ArrayList<>();
        // Steps follow the same pattern as template blocks. A missing index or priority reads as
        // 0, and the world defaults to empty.
        for (String key : section.getKeys(false)) {
            String stepPath = path + "." + key;
            steps.add(new BuildStep(
                    yaml.getInt(stepPath + ".index"),
                    new BlockPos(
                            yaml.getString(stepPath + ".world", ""),
                            yaml.getInt(stepPath + ".x"),
                            yaml.getInt(stepPath + ".y"),
                            yaml.getInt(stepPath + ".z")
                    ),
                    yaml.getString(stepPath + ".material", "AIR"),
                    yaml.getString(stepPath + ".block-data", "minecraft:air"),
                    yaml.getString(stepPath + ".group", "misc"),
                    yaml.getInt(stepPath + ".priority")
            ));
        }
        // Unmodifiable, like the template block list.
        return List.copyOf(steps);
    }

    private void loadStockpiles(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("stockpiles");
        if (section == null) {
            return;
        }
        for (String villageId : section.getKeys(false)) {
            ConfigurationSection stockpile = section.getConfigurationSection(villageId);
            // A plain value sitting directly under a village id has no group entries, so it is
            // skipped.
            if (stockpile == null) continue;
            for (String group : stockpile.getKeys(false)) {
                // Group names go through normalizeGroup and amounts are clamped at zero. A stored
                // -5 loads as 0, and a missing or non-numeric amount also reads as 0.
                data.stockpile(villageId).put(VillageGrowthSettings.normalizeGroup(group), Math.max(0, stockpile.getInt(group)));
            }
        }
    }

    private void loadPaused(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("paused");
        if (section == null) {
            return;
        }
        for (String villageId : section.getKeys(false)) {
            // Any value that is not a boolean reads as false.
            data.pausedVillages().put(villageId, section.getBoolean(villageId));
        }
    }

    private void loadSupports(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("temporary-supports");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "temporary-supports." + key;
            // The position is built first because it serves as both the map key and a field of the
            // support record. Two entries at the same position leave only the later one.
            BlockPos position = new BlockPos(
                    yaml.getString(path + ".world", ""),
                    yaml.getInt(path + ".x"),
                    yaml.getInt(path + ".y"),
                    yaml.getInt(path + ".z")
            );
            // A missing material defaults to SCAFFOLDING and a missing placed-millis to 0.
            data.temporarySupports().put(position, new TemporaryGrowthSupport(
                    yaml.getString(path + ".village-id", ""),
                    yaml.getString(path + ".project-id", ""),
                    position,
                    yaml.getString(path + ".material", "SCAFFOLDING"),
                    yaml.getLong(path + ".placed-millis")
            ));
        }
    }

    private void loadPlacedBlocks(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("placed-blocks");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "placed-blocks." + key;
            BlockPos position = new BlockPos(
                    yaml.getString(path + ".world", ""),
                    yaml.getInt(path + ".x"),
                    yaml.getInt(path + ".y"),
                    yaml.getInt(path + ".z")
            );
            // Keyed by position as supports are. Missing block data and material default to air.
            data.placedBlocks().put(position, new GrowthPlacedBlock(
                    yaml.getString(path + ".project-id", ""),
                    yaml.getString(path + ".village-id", ""),
                    position,
                    yaml.getString(path + ".previous-block-data", "minecraft:air"),
                    yaml.getString(path + ".placed-block-data", "minecraft:air"),
                    yaml.getString(path + ".material", "AIR"),
                    yaml.getLong(path + ".placed-millis")
            ));
        }
    }

    private void loadWarehouses(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("warehouses");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String path = "warehouses." + key;
            String villageId = yaml.getString(path + ".village-id", "");
            // Warehouses are keyed by village id, so entries without one are skipped, and a second
            // entry for the same village replaces the first.
            if (villageId.isBlank()) continue;
            List<BlockPos> containers = new ArrayList<>();
            ConfigurationSection containerSection = yaml.getConfigurationSection(path + ".containers");
            if (containerSection != null) {
                for (String containerKey : containerSection.getKeys(false)) {
                    String containerPath = path + ".containers." + containerKey;
                    containers.add(new BlockPos(
                            yaml.getString(containerPath + ".world", ""),
                            yaml.getInt(containerPath + ".x"),
                            yaml.getInt(containerPath + ".y"),
                            yaml.getInt(containerPath + ".z")
                    ));
                }
            }
            // template-id defaults to warehouse, rotation to NONE and completed-millis to 0. A
            // missing containers section gives an empty list.
            data.warehouses().put(villageId, new VillageWarehouse(
                    villageId,
                    yaml.getString(path + ".template-id", "warehouse"),
                    yaml.getString(path + ".world", ""),
                    yaml.getInt(path + ".origin-x"),
                    yaml.getInt(path + ".origin-y"),
                    yaml.getInt(path + ".origin-z"),
                    enumValue(Rotation.class, yaml.getString(path + ".rotation"), Rotation.NONE),
                    containers,
                    yaml.getLong(path + ".completed-millis", 0L)
            ));
        }
    }

    private void loadLogisticsTransfers(YamlConfiguration yaml, VillageGrowthData data) {
        ConfigurationSection section = yaml.getConfigurationSection("logistics-transfers");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String path = "logistics-transfers." + key;
            String id = yaml.getString(path + ".id", "");
            if (id.isBlank()) continue;
            String rawVillagerId = yaml.getString(path + ".villager-id", "");
            // A blank villager-id becomes null, which undoes the empty string that
            // serializeLogisticsTransfers writes for a missing villager.
            UUID villagerId = rawVillagerId == null || rawVillagerId.isBlank()
                    ? null : UUID.fromString(rawVillagerId);
            // The group is normalized and the amount clamped at zero, as for stockpiles. An
            // unknown or missing status falls back to IN_TRANSIT.
            data.logisticsTransfers().put(id, new WarehouseLogisticsTransfer(
                    id,
                    yaml.getString(path + ".source-village-id", ""),
                    yaml.getString(path + ".destination-village-id", ""),
                    VillageGrowthSettings.normalizeGroup(yaml.getString(path + ".group", "misc")),
                    Math.max(0, yaml.getInt(path + ".amount")),
                    enumValue(WarehouseTransferStatus.class, yaml.getString(path + ".status"),
                            WarehouseTransferStatus.IN_TRANSIT),
                    villagerId,
                    yaml.getLong(path + ".created-millis", 0L),
                    yaml.getLong(path + ".updated-millis", 0L)
            ));
        }
    }

    /**
     * Matches the exact name() text, case-sensitively. Null, blank or unknown text returns
     * fallback, so one bad stored value does not abort the load: "NONE" gives Rotation.NONE, but
     * "none" gives the fallback.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
