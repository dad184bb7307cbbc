/*
 * Holds one recorded world change plus the forensic fields used to filter, explain and roll it
 * back. Every construction path ends in the compact constructor, which trims and lower-cases
 * labels, turns nulls into empty strings and fills a blank actor, cause or source plugin from the
 * user name and metadata. The fifteen-argument constructor serves callers that know only the basic
 * change and derives the rest: chunk coordinates, a material, entity or item key chosen by action,
 * and reversibility from the action. The with-methods copy every other component, swap in the
 * given ones and so pass through the same normalization.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Locale;
import java.util.UUID;

/**
 * One immutable logged change.
 */
public record LedgerEntry(
		long id,
		long timestampMillis,
		ActionType action,
		UUID userId,
		String userName,
		String worldName,
		int x,
		int y,
		int z,
		String targetType,
		String targetData,
		String beforeData,
		String afterData,
		String metadata,
		boolean rolledBack,
		String actorType,
		String causeType,
		String sourcePlugin,
		String worldUuid,
		int chunkX,
		int chunkZ,
		String materialKey,
		String entityKey,
		String itemKey,
		String sessionId,
		String caseId,
		String rollbackBatchId,
		boolean reversible,
		boolean redacted,
		String structuredMetadata
) {
	/**
	 * Shorthand for entries that carry only the basic change. The action must be non-null because
	 * it is switched on and asked for blockRollbackCapable(). A null user id marks the actor as
	 * "system", any other as "player".
	 */
	public LedgerEntry(
			long id,
			long timestampMillis,
			ActionType action,
			UUID userId,
			String userName,
			String worldName,
			int x,
			int y,
			int z,
			String targetType,
			String targetData,
			String beforeData,
			String afterData,
			String metadata,
			boolean rolledBack
	) {
		// The cause is inferred from the normalized name, so a blank name becomes "#environment"
		// and yields cause "environment". The compact constructor keeps these non-blank values
		// instead of inferring again. The shift x >> 4 floors, so x = 17 gives chunk 1 and x = -1
		// gives chunk -1.
		this(
				id,
				timestampMillis,
				action,
				userId,
				userName,
				worldName,
				x,
				y,
				z,
				targetType,
				targetData,
				beforeData,
				afterData,
				metadata,
				rolledBack,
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
				""
		);
	}

	/**
	 * userName is reassigned first so the cause inference below sees the normalized name.
	 * targetData, beforeData, afterData and metadata keep their case and spacing; only null
	 * becomes empty.
	 */
	public LedgerEntry {
		userName = normalizeName(userName);
		worldName = normalizeValue(worldName, "unknown");
		targetType = normalizeValue(targetType, "unknown");
		targetData = nullToEmpty(targetData);
		beforeData = nullToEmpty(beforeData);
		afterData = nullToEmpty(afterData);
		metadata = nullToEmpty(metadata);
		// A blank actor or cause falls back to a derived value; a supplied one is trimmed and
		// lower-cased, so "TNT " is stored as "tnt".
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
	}

	/**
	 * Copies every component except the id; chunk coordinates are carried over, not recomputed.
	 */
	public LedgerEntry withId(long newId) {
		return new LedgerEntry(
				newId,
				timestampMillis,
				action,
				userId,
				userName,
				worldName,
				x,
				y,
				z,
				targetType,
				targetData,
				beforeData,
				afterData,
				metadata,
				rolledBack,
				actorType,
				causeType,
				sourcePlugin,
				worldUuid,
				chunkX,
				chunkZ,
				materialKey,
				entityKey,
				itemKey,
				sessionId,
				caseId,
				rollbackBatchId,
				reversible,
				redacted,
				structuredMetadata
		);
	}

	/**
	 * Cause and source plugin are not re-derived from the new metadata, because they are already
	 * non-blank and the compact constructor infers only when blank.
	 */
	public LedgerEntry withMetadata(String newMetadata) {
		return new LedgerEntry(
				id,
				timestampMillis,
				action,
				userId,
				userName,
				worldName,
				x,
				y,
				z,
				targetType,
				targetData,
				beforeData,
				afterData,
				newMetadata,
				rolledBack,
				actorType,
				causeType,
				sourcePlugin,
				worldUuid,
				chunkX,
				chunkZ,
				materialKey,
				entityKey,
				itemKey,
				sessionId,
				caseId,
				rollbackBatchId,
				reversible,
				redacted,
				structuredMetadata
		);
	}

	/**
	 * Replaces every forensic field at once while keeping the recorded change and chunk
	 * coordinates. A blank actor, cause or plugin is derived again by the compact constructor;
	 * null keys and ids become empty strings.
	 */
	public LedgerEntry withForensics(
			String newActorType,
			String newCauseType,
			String newSourcePlugin,
			String newWorldUuid,
			String newMaterialKey,
			String newEntityKey,
			String newItemKey,
			String newSessionId,
			String newCaseId,
			String newRollbackBatchId,
			boolean newReversible,
			boolean newRedacted,
			String newStructuredMetadata
	) {
		return new LedgerEntry(
				id,
				timestampMillis,
				action,
				userId,
				userName,
				worldName,
				x,
				y,
				z,
				targetType,
				targetData,
				beforeData,
				afterData,
				metadata,
				rolledBack,
				newActorType,
				newCauseType,
				newSourcePlugin,
				newWorldUuid,
				chunkX,
				chunkZ,
				newMaterialKey,
				newEntityKey,
				newItemKey,
				newSessionId,
				newCaseId,
				newRollbackBatchId,
				newReversible,
				newRedacted,
				newStructuredMetadata
		);
	}

	public LedgerEntry withRollbackBatch(String batchId, boolean newRolledBack) {
		return new LedgerEntry(
				id,
				timestampMillis,
				action,
				userId,
				userName,
				worldName,
				x,
				y,
				z,
				targetType,
				targetData,
				beforeData,
				afterData,
				metadata,
				newRolledBack,
				actorType,
				causeType,
				sourcePlugin,
				worldUuid,
				chunkX,
				chunkZ,
				materialKey,
				entityKey,
				itemKey,
				sessionId,
				caseId,
				batchId,
				reversible,
				redacted,
				structuredMetadata
		);
	}

	/**
	 * Resolves a cause in priority order: a name starting with "#", then the first keyword found
	 * in the lower-cased metadata, then the action, and last the name. "#Lava" gives "lava";
	 * metadata "ignited by TNT near water" gives "tnt", since tnt is checked before water.
	 */
	private static String inferCauseType(ActionType action, String userName, String metadata) {
		String user = nullToEmpty(userName).toLowerCase(Locale.ROOT);
		if (user.startsWith("#")) {
			return user.substring(1);
		}
		String lowerMetadata = nullToEmpty(metadata).toLowerCase(Locale.ROOT);
		if (lowerMetadata.contains("tnt")) {
			return "tnt";
		}
		if (lowerMetadata.contains("creeper")) {
			return "creeper";
		}
		if (lowerMetadata.contains("lava")) {
			return "lava";
		}
		if (lowerMetadata.contains("water")) {
			return "water";
		}
		if (lowerMetadata.contains("dispenser")) {
			return "dispenser";
		}
		if (lowerMetadata.contains("hopper")) {
			return "hopper";
		}
		if (action == ActionType.FIRE_IGNITE || action == ActionType.FIRE_BURN) {
			return "fire";
		}
		if (action == ActionType.LIQUID_FLOW) {
			return "fluid";
		}
		if (action == ActionType.PROJECTILE_LAUNCH || action == ActionType.PROJECTILE_HIT) {
			return "projectile";
		}
		if (action == ActionType.EXPLOSION) {
			return "explosion";
		}
		if (action == ActionType.ENTITY_CHANGE) {
			return "entity";
		}
		return userName != null && !userName.startsWith("#") ? "player" : "environment";
	}

	/**
	 * Reads the text after "source_plugin=" up to the next ";" or the end.
	 * "Source_Plugin=WorldEdit; x=1" gives "worldedit" because the search runs on a lower-cased
	 * copy; a missing marker or blank value gives "minecraft".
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
	 * Each action fills at most one of the material, entity and item keys, since the three
	 * helpers' action lists do not overlap; the key is the normalized target type.
	 */
	private static String inferMaterialKey(ActionType action, String targetType) {
		return switch (action) {
			case BLOCK_BREAK, BLOCK_NATURAL_BREAK, BLOCK_PLACE, BLOCK_FADE, BLOCK_FORM,
					BLOCK_SPREAD, BLOCK_GROW, TREE_GROW, MUSHROOM_GROW, FIRE_BURN,
					FALLING_BLOCK_BREAK, FALLING_BLOCK_LAND, LEAF_DECAY, PORTAL_CREATE,
					FIRE_IGNITE, CAULDRON_CHANGE, LIQUID_FLOW, SPONGE_ABSORB, CROP_TRAMPLE,
					BLOCK_HARVEST, MOISTURE_CHANGE, SCULK_CHANGE, PISTON, BUCKET_FILL,
					BUCKET_EMPTY, BONE_MEAL, BRUSH, EXPLOSION, ENTITY_CHANGE,
					BLOCK_ENTITY_CHANGE, PHYSICS_CHANGE, SIGN_CHANGE -> normalizeOptional(targetType);
			default -> "";
		};
	}

	private static String inferEntityKey(ActionType action, String targetType) {
		return switch (action) {
			case ENTITY_KILL, ENTITY_DEATH, HANGING_PLACE, HANGING_BREAK, ITEM_FRAME_ROTATE,
					ENTITY_PLACE, ENTITY_DESTROY, ENTITY_SNAPSHOT_CHANGE, ENTITY_TRANSFORM,
					ENTITY_RIDE, ENTITY_EXIT, ENTITY_BUCKET, ENTITY_SHEAR, LIGHTNING,
					RAID_TRIGGER, PROJECTILE_LAUNCH, PROJECTILE_HIT ->
					normalizeOptional(targetType);
			default -> "";
		};
	}

	private static String inferItemKey(ActionType action, String targetType) {
		return switch (action) {
			case CONTAINER_ADD, CONTAINER_REMOVE, INVENTORY_ADD, INVENTORY_REMOVE,
					ITEM_DROP, ITEM_PICKUP, ITEM_THROW, ITEM_USE, CRAFT, TRADE ->
					normalizeOptional(targetType);
			default -> "";
		};
	}

	/**
	 * A missing name becomes "#environment"; the leading "#" is what marks a non-player name here
	 * and in the inspector summary.
	 */
	private static String normalizeName(String value) {
		return value == null || value.isBlank() ? "#environment" : value.trim();
	}

	private static String normalizeValue(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
	}

	private static String normalizeOptional(String value) {
		return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
