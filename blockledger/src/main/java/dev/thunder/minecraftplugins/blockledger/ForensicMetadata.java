/*
 * Reads "key=value" pairs from an entry's plain and structured metadata and turns them into short
 * display text. Both strings are parsed into one map, plain first, and the first value for a key
 * is kept, so a plain value wins over a structured one. The inspector summary is produced only for
 * destructive actions or causes other than environment, player or entity; the verbose view shows
 * the raw text.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared display helpers for structured forensic metadata.
 */
final class ForensicMetadata {
	/**
	 * Actions whose inspector lines get a cause summary regardless of their recorded cause.
	 */
	private static final Set<ActionType> DESTRUCTIVE_ACTIONS = EnumSet.of(
			ActionType.EXPLOSION,
			ActionType.FIRE_IGNITE,
			ActionType.FIRE_BURN,
			ActionType.LIQUID_FLOW,
			ActionType.ENTITY_CHANGE,
			ActionType.PHYSICS_CHANGE,
			ActionType.PROJECTILE_LAUNCH,
			ActionType.PROJECTILE_HIT
	);

	private ForensicMetadata() {
	}

	/**
	 * Line breaks become spaces and ends are trimmed, so merge(" a=1\n", "b=2") gives "a=1; b=2";
	 * a blank side returns the other.
	 */
	static String merge(String first, String second) {
		String cleanFirst = clean(first);
		String cleanSecond = clean(second);
		if (cleanFirst.isBlank()) {
			return cleanSecond;
		}
		if (cleanSecond.isBlank()) {
			return cleanFirst;
		}
		return cleanFirst + "; " + cleanSecond;
	}

	/**
	 * Starts with a space so it can be appended to an existing line. Metadata
	 * "cause=tnt;responsible=builder1;mechanism=dispenser" gives " cause=tnt by=builder1
	 * method=dispenser". The cause falls back to the entry's cause type, and the responsible name
	 * to responsible_name, then the user name.
	 */
	static String inspectorSummary(LedgerEntry entry) {
		Map<String, String> values = parsed(entry);
		if (!shouldSummarize(entry, values)) {
			return "";
		}

		String cause = first(values, "cause", entry.causeType());
		String mechanism = first(values, "mechanism", "");
		String confidence = first(values, "confidence", "");
		String responsible = first(values, "responsible", "responsible_name", entry.userName());
		StringBuilder summary = new StringBuilder(" cause=").append(cause);
		// Names beginning with "#", such as the default "#environment", are left out.
		if (!responsible.isBlank() && !responsible.startsWith("#")) {
			summary.append(" by=").append(responsible);
		}
		if (!mechanism.isBlank()) {
			summary.append(" method=").append(mechanism);
		}
		String chainDepth = first(values, "chain_depth", "");
		if (!chainDepth.isBlank()) {
			summary.append(" chain_depth=").append(chainDepth);
		}
		if (!confidence.isBlank()) {
			summary.append(" confidence=").append(confidence);
		}
		return summary.toString();
	}

	/**
	 * The value of one key from the plain or structured metadata, or "".
	 */
	static String value(LedgerEntry entry, String key) {
		return first(parsed(entry), key, "");
	}

	static String verboseSummary(LedgerEntry entry) {
		String structured = entry.structuredMetadata();
		if (!structured.isBlank()) {
			return structured;
		}
		return entry.metadata();
	}

	private static boolean shouldSummarize(LedgerEntry entry, Map<String, String> values) {
		if (DESTRUCTIVE_ACTIONS.contains(entry.action())) {
			return true;
		}
		String cause = entry.causeType().toLowerCase(Locale.ROOT);
		return !cause.equals("environment")
				&& !cause.equals("player")
				&& !cause.equals("entity");
	}

	private static Map<String, String> parsed(LedgerEntry entry) {
		Map<String, String> values = new LinkedHashMap<>();
		parse(values, entry.metadata());
		parse(values, entry.structuredMetadata());
		return values;
	}

	/**
	 * Splits on ";" and then at the first "="; pieces with no key, no "=" or an empty value are
	 * skipped, and "a=b=c" stores a as "b=c".
	 */
	private static void parse(Map<String, String> values, String metadata) {
		if (metadata == null || metadata.isBlank()) {
			return;
		}
		for (String piece : metadata.split(";")) {
			int equals = piece.indexOf('=');
			if (equals <= 0) {
				continue;
			}
			String key = piece.substring(0, equals).trim().toLowerCase(Locale.ROOT);
			String value = piece.substring(equals + 1).trim();
			if (!key.isBlank() && !value.isBlank()) {
				values.putIfAbsent(key, value);
			}
		}
	}

	private static String first(Map<String, String> values, String firstKey, String secondKey, String fallback) {
		String first = first(values, firstKey, "");
		if (!first.isBlank()) {
			return first;
		}
		return first(values, secondKey, fallback);
	}

	private static String first(Map<String, String> values, String key, String fallback) {
		String value = values.get(key);
		return value == null || value.isBlank() ? fallback : value;
	}

	private static String clean(String value) {
		return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
	}
}
