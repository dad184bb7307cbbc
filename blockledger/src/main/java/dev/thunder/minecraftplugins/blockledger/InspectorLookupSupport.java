/*
 * Builds the queries and the ranking used when an inspector looks up a block: an exact query at
 * the block and a wider fallback query around it. Fallback rows are optionally narrowed to
 * destructive evidence, then sorted nearest first, newest next and highest id last, so the
 * closest, most recent change leads.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Selects inspector-visible fallback evidence.
 */
final class InspectorLookupSupport {
	/**
	 * Every action whose blockRollbackCapable() is true, computed once when the class loads.
	 */
	static final Set<ActionType> FALLBACK_CANDIDATE_ACTIONS = fallbackCandidateActions();

	static final Set<ActionType> DESTRUCTIVE_FALLBACK_ACTIONS = Set.copyOf(EnumSet.of(
			ActionType.BLOCK_BREAK,
			ActionType.BLOCK_NATURAL_BREAK,
			ActionType.BLOCK_FADE,
			ActionType.EXPLOSION,
			ActionType.FIRE_BURN,
			ActionType.LIQUID_FLOW,
			ActionType.ENTITY_CHANGE,
			ActionType.PHYSICS_CHANGE
	));

	private InspectorLookupSupport() {
	}

	/**
	 * Looks back the configured default time from now with no upper time bound, an empty action
	 * set and a radius of 0, starting at page 1.
	 */
	static QueryParameters exactParameters(BlockLedgerSettings settings, String worldName, int x, int y, int z) {
		return new QueryParameters(
				Set.of(),
				System.currentTimeMillis() - settings.lookup().defaultLookupTimeMillis(),
				Long.MAX_VALUE,
				RadiusFilter.nearby(worldName, x, y, z, 0),
				EnumSet.noneOf(ActionType.class),
				Set.of(),
				Set.of(),
				Set.of(),
				1,
				settings.lookup().defaultLinesPerPage()
		);
	}

	/**
	 * Differs from the exact query only in the configured nearby radius and, when destructive-only
	 * is set, the rollback-capable action set; fallbackEntries then applies the stricter
	 * destructive test.
	 */
	static QueryParameters fallbackParameters(BlockLedgerSettings settings, String worldName, int x, int y, int z) {
		return new QueryParameters(
				Set.of(),
				System.currentTimeMillis() - settings.lookup().defaultLookupTimeMillis(),
				Long.MAX_VALUE,
				RadiusFilter.nearby(worldName, x, y, z, settings.lookup().inspectorNearbyFallbackRadiusBlocks()),
				settings.lookup().inspectorDestructiveFallbackOnly()
						? FALLBACK_CANDIDATE_ACTIONS
						: EnumSet.noneOf(ActionType.class),
				Set.of(),
				Set.of(),
				Set.of(),
				1,
				settings.lookup().defaultLinesPerPage()
		);
	}

	/**
	 * A maxResults below 1 still keeps up to one row.
	 */
	static List<LedgerEntry> fallbackEntries(List<LedgerEntry> rows, int centerX, int centerY, int centerZ, int maxResults, boolean destructiveOnly) {
		return rows.stream()
				.filter(entry -> !destructiveOnly || isDestructiveEvidence(entry))
				.sorted(Comparator
						.comparingLong((LedgerEntry entry) -> distanceSquared(entry, centerX, centerY, centerZ))
						.thenComparing(Comparator.comparingLong(LedgerEntry::timestampMillis).reversed())
						.thenComparing(Comparator.comparingLong(LedgerEntry::id).reversed()))
				.limit(Math.max(1, maxResults))
				.toList();
	}

	static boolean isDestructiveEvidence(LedgerEntry entry) {
		return DESTRUCTIVE_FALLBACK_ACTIONS.contains(entry.action()) || afterIsAir(entry);
	}

	/**
	 * A blank after-state counts only for explosions, because && binds tighter than ||.
	 */
	private static boolean afterIsAir(LedgerEntry entry) {
		String after = entry.afterData().toLowerCase(Locale.ROOT);
		return after.equals("minecraft:air") || after.equals("minecraft:cave_air")
				|| after.equals("minecraft:void_air") || after.endsWith(":air")
				|| after.isBlank() && entry.action() == ActionType.EXPLOSION;
	}

	private static Set<ActionType> fallbackCandidateActions() {
		EnumSet<ActionType> actions = EnumSet.noneOf(ActionType.class);
		for (ActionType action : ActionType.values()) {
			if (action.blockRollbackCapable()) {
				actions.add(action);
			}
		}
		return Set.copyOf(actions);
	}

	/**
	 * Widens to long before subtracting and squaring so large coordinates cannot overflow int;
	 * offsets 3, 0 and 4 give 25.
	 */
	private static long distanceSquared(LedgerEntry entry, int centerX, int centerY, int centerZ) {
		long dx = (long) entry.x() - centerX;
		long dy = (long) entry.y() - centerY;
		long dz = (long) entry.z() - centerZ;
		return dx * dx + dy * dy + dz * dz;
	}
}
