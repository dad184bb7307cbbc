/*
 * Immutable record of one logged world action: position, actor, target and before/after data, plus
 * forensic fields (cause, source plugin, chunk, material/entity/item keys, case and rollback
 * batch) and optional reconstruction evidence. The 15-argument constructor infers the forensic
 * fields from the basic ones, and the 30-argument one adds empty reconstruction defaults. Both
 * delegate to the canonical constructor, whose compact body normalizes the fields so that no
 * String component is null afterwards. The with-methods copy every component and replace a few, so
 * each copy passes through the same normalization.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Locale;
import java.util.UUID;

/**
 * The components group into basic event data (id through rolledBack), forensic fields (actorType
 * through structuredMetadata) and reconstruction evidence (the last six). The canonical
 * constructor stores chunkX and chunkZ as given; only the 15-argument constructor derives them.
 */
public record LedgerEntry(long id, long timestampMillis, ActionType action, UUID userId, String userName, String worldName,
                          int x, int y, int z, String targetType, String targetData, String beforeData,
                          String afterData, String metadata, boolean rolledBack,
                          String actorType, String causeType, String sourcePlugin, String worldUuid, int chunkX, int chunkZ,
                          String materialKey, String entityKey, String itemKey, String sessionId, String caseId,
                          String rollbackBatchId, boolean reversible, boolean redacted, String structuredMetadata,
                          int reconstructionVersion, boolean reconstructionExact, String reconstructionBeforeData,
                          String reconstructionAfterData, String reconstructionActorData,
                          String reconstructionPlaybackHints) {

    /**
     * Fills every forensic field by inference. The actor is 'system' without a user id and
     * 'player' otherwise, and the chunk is the block coordinate shifted right by 4, so x = 37
     * gives chunk 2 and x = -1 gives chunk -1. Session, case, batch and world UUID start empty,
     * redacted is false and the reconstruction version is 0. Because it switches on action and
     * calls action.blockRollbackCapable(), action must not be null here.
     */
    public LedgerEntry(long id, long timestampMillis, ActionType action, UUID userId, String userName, String worldName,
                       int x, int y, int z, String targetType, String targetData, String beforeData,
                       String afterData, String metadata, boolean rolledBack) {
        this(id, timestampMillis, action, userId, userName, worldName, x, y, z, targetType, targetData, beforeData,
                afterData, metadata, rolledBack,
                userId == null ? "system" : "player",
                inferCauseType(action, normalizeName(userName), metadata),
                inferSourcePlugin(metadata),
                "",
                x >> 4,
                z >> 4,
                inferMaterialKey(action, targetType),
                inferEntityKey(action, targetType),
                inferItemKey(action, targetType),
                "",
                "",
                "",
                action.blockRollbackCapable(),
                false,
                "",
                0,
                false,
                "",
                "",
                "",
                "");
    }

    /**
     * The form without reconstruction evidence: version 0, not exact, and the four reconstruction
     * strings empty.
     */
    public LedgerEntry(long id, long timestampMillis, ActionType action, UUID userId, String userName, String worldName,
                       int x, int y, int z, String targetType, String targetData, String beforeData,
                       String afterData, String metadata, boolean rolledBack,
                       String actorType, String causeType, String sourcePlugin, String worldUuid, int chunkX, int chunkZ,
                       String materialKey, String entityKey, String itemKey, String sessionId, String caseId,
                       String rollbackBatchId, boolean reversible, boolean redacted, String structuredMetadata) {
        this(id, timestampMillis, action, userId, userName, worldName, x, y, z, targetType, targetData, beforeData,
                afterData, metadata, rolledBack, actorType, causeType, sourcePlugin, worldUuid, chunkX, chunkZ,
                materialKey, entityKey, itemKey, sessionId, caseId, rollbackBatchId, reversible, redacted,
                structuredMetadata, 0, false, "", "", "", "");
    }

    /**
     * Every path that creates an entry runs this body. Order matters: userName and metadata are
     * normalized before they feed the causeType fallback, and userId decides the actorType
     * fallback. Required text fields get a default when null or blank and are otherwise trimmed
     * and lowercased, so worldName ' World ' becomes 'world'. Optional keys become '' when blank.
     * Free-form data is only turned from null into empty and keeps its case. userName is trimmed
     * but keeps its case.
     */
    public LedgerEntry {
        userName = normalizeName(userName);
        worldName = normalizeValue(worldName, "unknown");
        targetType = normalizeValue(targetType, "unknown");
        targetData = nullToEmpty(targetData);
        beforeData = nullToEmpty(beforeData);
        afterData = nullToEmpty(afterData);
        metadata = nullToEmpty(metadata);
        actorType = normalizeValue(actorType, userId == null ? "system" : "player");
        causeType = normalizeValue(causeType, inferCauseType(action, userName, metadata));
        sourcePlugin = normalizeValue(sourcePlugin, inferSourcePlugin(metadata));
        worldUuid = nullToEmpty(worldUuid);
        materialKey = normalizeOptional(materialKey);
        entityKey = normalizeOptional(entityKey);
        itemKey = normalizeOptional(itemKey);
        sessionId = nullToEmpty(sessionId);
        caseId = nullToEmpty(caseId);
        rollbackBatchId = nullToEmpty(rollbackBatchId);
        structuredMetadata = nullToEmpty(structuredMetadata);
        // A negative version is clamped, so -3 is stored as 0, the same value the shorter
        // constructors use for 'no reconstruction'.
        reconstructionVersion = Math.max(0, reconstructionVersion);
        reconstructionBeforeData = nullToEmpty(reconstructionBeforeData);
        reconstructionAfterData = nullToEmpty(reconstructionAfterData);
        reconstructionActorData = nullToEmpty(reconstructionActorData);
        reconstructionPlaybackHints = nullToEmpty(reconstructionPlaybackHints);
    }

    /**
     * Copy that differs only in id; every other component, including the reconstruction fields, is
     * carried over unchanged.
     */
    public LedgerEntry withId(long newId) {
        return new LedgerEntry(newId, timestampMillis, action, userId, userName, worldName, x, y, z,
                targetType, targetData, beforeData, afterData, metadata, rolledBack, actorType, causeType,
                sourcePlugin, worldUuid, chunkX, chunkZ, materialKey, entityKey, itemKey, sessionId, caseId,
                rollbackBatchId, reversible, redacted, structuredMetadata, reconstructionVersion,
                reconstructionExact, reconstructionBeforeData, reconstructionAfterData, reconstructionActorData,
                reconstructionPlaybackHints);
    }

    /**
     * causeType and sourcePlugin are passed through, so once they are non-blank they are kept
     * rather than re-inferred from the new metadata; a null newMetadata is stored as ''.
     */
    public LedgerEntry withMetadata(String newMetadata) {
        return new LedgerEntry(id, timestampMillis, action, userId, userName, worldName, x, y, z,
                targetType, targetData, beforeData, afterData, newMetadata, rolledBack, actorType, causeType,
                sourcePlugin, worldUuid, chunkX, chunkZ, materialKey, entityKey, itemKey, sessionId, caseId,
                rollbackBatchId, reversible, redacted, structuredMetadata, reconstructionVersion,
                reconstructionExact, reconstructionBeforeData, reconstructionAfterData, reconstructionActorData,
                reconstructionPlaybackHints);
    }

    /**
     * Replaces the forensic fields in one step and keeps the event data, chunk coordinates and
     * reconstruction evidence. A null or blank actor, cause or plugin argument is refilled by the
     * compact constructor's inference rather than stored empty.
     */
    public LedgerEntry withForensics(String newActorType, String newCauseType, String newSourcePlugin,
                                     String newWorldUuid, String newMaterialKey, String newEntityKey,
                                     String newItemKey, String newSessionId, String newCaseId,
                                     String newRollbackBatchId, boolean newReversible, boolean newRedacted,
                                     String newStructuredMetadata) {
        return new LedgerEntry(id, timestampMillis, action, userId, userName, worldName, x, y, z,
                targetType, targetData, beforeData, afterData, metadata, rolledBack, newActorType, newCauseType,
                newSourcePlugin, newWorldUuid, chunkX, chunkZ, newMaterialKey, newEntityKey, newItemKey,
                newSessionId, newCaseId, newRollbackBatchId, newReversible, newRedacted, newStructuredMetadata,
                reconstructionVersion, reconstructionExact, reconstructionBeforeData, reconstructionAfterData,
                reconstructionActorData, reconstructionPlaybackHints);
    }

    /**
     * Sets the rollback batch id and the rolled-back flag together; a null batchId is stored as
     * ''.
     */
    public LedgerEntry withRollbackBatch(String batchId, boolean newRolledBack) {
        return new LedgerEntry(id, timestampMillis, action, userId, userName, worldName, x, y, z,
                targetType, targetData, beforeData, afterData, metadata, newRolledBack, actorType, causeType,
                sourcePlugin, worldUuid, chunkX, chunkZ, materialKey, entityKey, itemKey, sessionId, caseId,
                batchId, reversible, redacted, structuredMetadata, reconstructionVersion, reconstructionExact,
                reconstructionBeforeData, reconstructionAfterData, reconstructionActorData,
                reconstructionPlaybackHints);
    }

    /**
     * The compact constructor clamps the version to at least 0 and turns null strings into ''.
     */
    public LedgerEntry withReconstruction(int version, boolean exact, String beforeData, String afterData,
                                          String actorData, String playbackHints) {
        // The record's own before/after data are kept; the parameters only fill the reconstruction fields.
        return new LedgerEntry(id, timestampMillis, action, userId, userName, worldName, x, y, z,
                targetType, targetData, beforeData(), afterData(), metadata, rolledBack, actorType, causeType,
                sourcePlugin, worldUuid, chunkX, chunkZ, materialKey, entityKey, itemKey, sessionId, caseId,
                rollbackBatchId, reversible, redacted, structuredMetadata, version, exact,
                beforeData, afterData, actorData, playbackHints);
    }

    /**
     * Derives a cause in priority order. A '#'-prefixed name wins ('#Fire' gives 'fire'), then the
     * first keyword found in the lowercased metadata in the order checked below, then
     * action-specific causes, then player or environment. Keywords are plain substring matches, so
     * metadata mentioning both 'creeper' and 'tnt' yields 'tnt', and 'waterlogged' matches
     * 'water'.
     */
    private static String inferCauseType(ActionType action, String userName, String metadata) {
        String user = nullToEmpty(userName).toLowerCase(Locale.ROOT);
        if (user.startsWith("#")) {
            return user.substring(1);
        }
        String lowerMetadata = nullToEmpty(metadata).toLowerCase(Locale.ROOT);
        if (lowerMetadata.contains("tnt")) return "tnt";
        if (lowerMetadata.contains("creeper")) return "creeper";
        if (lowerMetadata.contains("lava")) return "lava";
        if (lowerMetadata.contains("water")) return "water";
        if (lowerMetadata.contains("dispenser")) return "dispenser";
        if (lowerMetadata.contains("hopper")) return "hopper";
        if (action == ActionType.FIRE_IGNITE || action == ActionType.FIRE_BURN) return "fire";
        if (action == ActionType.LIQUID_FLOW) return "fluid";
        if (action == ActionType.PROJECTILE_LAUNCH || action == ActionType.PROJECTILE_HIT) return "projectile";
        if (action == ActionType.EXPLOSION) return "explosion";
        if (action == ActionType.ENTITY_CHANGE) return "entity";
        // The short constructor also normalizes the name before calling here. The compact constructor
        // always passes a normalized, non-null name.
        return userName != null && !userName.startsWith("#") ? "player" : "environment";
    }

    /**
     * Takes the value after the first 'source_plugin=' marker, up to the next ';' or the end. The
     * search runs on lowercased metadata, so 'Source_Plugin=WorldEdit;x=1' yields 'worldedit'. A
     * missing marker or a blank value gives 'minecraft'.
     */
    private static String inferSourcePlugin(String metadata) {
        String lowerMetadata = nullToEmpty(metadata).toLowerCase(Locale.ROOT);
        String marker = "source_plugin=";
        int index = lowerMetadata.indexOf(marker);
        if (index < 0) {
            return "minecraft";
        }
        int start = index + marker.length();
        int end = lowerMetadata.indexOf(';', start);
        return normalizeValue(end < 0 ? lowerMetadata.substring(start) : lowerMetadata.substring(start, end), "minecraft");
    }

    /**
     * Each key helper returns the normalized targetType only for its own group of actions and ''
     * otherwise. A BLOCK_PLACE of 'STONE' sets materialKey 'stone' and leaves entityKey and
     * itemKey empty, and an action in none of the lists gets three empty keys.
     */
    private static String inferMaterialKey(ActionType action, String targetType) {
        return switch (action) {
            case BLOCK_PLACE, BLOCK_BREAK, BLOCK_NATURAL_BREAK, BUCKET_EMPTY, BUCKET_FILL, LIQUID_FLOW, TREE_GROW,
                    MUSHROOM_GROW, BLOCK_GROW, BLOCK_FORM, BLOCK_FADE, BLOCK_SPREAD, BLOCK_HARVEST, BONE_MEAL,
                    BRUSH, SPONGE_ABSORB, MOISTURE_CHANGE, CAULDRON_CHANGE, EXPLOSION, FIRE_IGNITE, FIRE_BURN,
                    TNT_PRIME, ENTITY_CHANGE, PHYSICS_CHANGE, PISTON, FALLING_BLOCK_LAND, FALLING_BLOCK_BREAK,
                    SCULK_CHANGE, BLOCK_ENTITY_CHANGE, LEAF_DECAY, PORTAL_CREATE, CROP_TRAMPLE, SIGN_CHANGE ->
                    normalizeOptional(targetType);
            default -> "";
        };
    }

    private static String inferEntityKey(ActionType action, String targetType) {
        return switch (action) {
            case PROJECTILE_LAUNCH, PROJECTILE_HIT, ENTITY_KILL, ENTITY_DEATH, ENTITY_PLACE, ENTITY_DESTROY, ENTITY_SNAPSHOT_CHANGE, ENTITY_TRANSFORM, ENTITY_RIDE, ENTITY_EXIT, ENTITY_BUCKET, ENTITY_SHEAR, HANGING_PLACE, HANGING_BREAK, ITEM_FRAME_ROTATE, LIGHTNING, RAID_TRIGGER ->
                    normalizeOptional(targetType);
            default -> "";
        };
    }

    private static String inferItemKey(ActionType action, String targetType) {
        return switch (action) {
            case CONTAINER_ADD, CONTAINER_REMOVE, INVENTORY_ADD, INVENTORY_REMOVE, ITEM_DROP, ITEM_PICKUP, ITEM_THROW, ITEM_USE, CRAFT, TRADE ->
                    normalizeOptional(targetType);
            default -> "";
        };
    }

    /**
     * A missing or blank name becomes '#environment', which inferCauseType then turns into the
     * cause 'environment'.
     */
    private static String normalizeName(String value) {
        return value == null || value.isBlank() ? "#environment" : value.trim();
    }

    private static String normalizeValue(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Same as normalizeValue with '' as the fallback.
     */
    private static String normalizeOptional(String value) {
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike the helpers above, keeps case and whitespace, so payloads such as before/after data
     * are stored exactly as passed.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
