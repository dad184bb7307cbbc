/*
 * Compares and normalises Bukkit block-data strings of the form id[key=value,...]. matches first
 * tries exact string equality, then parses both sides and compares ids and properties after
 * dropping volatile and neighbour-derived keys. Input that fails to parse only matches when the
 * two strings are identical. normalizedForStorage applies the same dropping and sorts the keys,
 * and returns input it cannot parse unchanged.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Compares stored Bukkit block-data snapshots while tolerating volatile and
 * derived block-state properties.
 */
public final class RememberedBlockDataMatcher {
    /**
     * Removed from every block before comparing, so a door remembered closed still matches the
     * same door when it is open.
     */
    private static final Set<String> VOLATILE_PROPERTIES = Set.of("open", "powered");
    /**
     * Stripped only from ids ending in _pane, _bars, _fence or _wall; walls also lose "up".
     */
    private static final Set<String> HORIZONTAL_CONNECTION_PROPERTIES = Set.of("east", "north", "south", "west");

    private RememberedBlockDataMatcher() {
    }

    /**
     * rememberedBlockData must be non-null, because equals is called on it before any parsing.
     */
    public static boolean matches(String rememberedBlockData, String currentBlockData) {
        if (rememberedBlockData.equals(currentBlockData)) {
            return true;
        }

        Optional<ParsedBlockData> remembered = ParsedBlockData.parse(rememberedBlockData);
        Optional<ParsedBlockData> current = ParsedBlockData.parse(currentBlockData);
        if (remembered.isEmpty() || current.isEmpty()) {
            return false;
        }

        // The comparison is one-directional. Every remembered property must appear in current with
        // the same value, but extra current properties are ignored, except waterlogged=true.
        return remembered.orElseThrow().matches(current.orElseThrow());
    }

    /**
     * Example: "minecraft:oak_fence[west=true,waterlogged=false,north=false]" becomes
     * "minecraft:oak_fence[waterlogged=false]". Here waterlogged=false survives, since only
     * comparableProperties drops it.
     */
    public static String normalizedForStorage(String blockData) {
        return ParsedBlockData.parse(blockData)
                .map(ParsedBlockData::withoutDerivedProperties)
                .map(ParsedBlockData::asString)
                .orElse(blockData);
    }

    private record ParsedBlockData(String id, Map<String, String> properties) {
        private static Optional<ParsedBlockData> parse(String rawBlockData) {
            if (rawBlockData == null || rawBlockData.isBlank()) {
                return Optional.empty();
            }

            // A string with no bracket is a bare id with no properties, such as "minecraft:stone".
            int bracketStart = rawBlockData.indexOf('[');
            if (bracketStart < 0) {
                return Optional.of(new ParsedBlockData(rawBlockData, Map.of()));
            }

            // The last closing bracket ends the property list, and any text after it is ignored.
            int bracketEnd = rawBlockData.lastIndexOf(']');
            if (bracketEnd <= bracketStart) {
                return Optional.empty();
            }

            String id = rawBlockData.substring(0, bracketStart);
            if (id.isBlank()) {
                return Optional.empty();
            }

            Map<String, String> properties = new LinkedHashMap<>();
            String rawProperties = rawBlockData.substring(bracketStart + 1, bracketEnd);
            if (!rawProperties.isBlank()) {
                for (String rawProperty : rawProperties.split(",")) {
                    int equalsIndex = rawProperty.indexOf('=');
                    // Rejects a property with no '=', an empty key ("=x") or an empty value
                    // ("k="). A single bad property makes the whole string unparseable, and so
                    // does an empty element from ",,".
                    if (equalsIndex <= 0 || equalsIndex == rawProperty.length() - 1) {
                        return Optional.empty();
                    }
                    // A repeated key keeps its last value.
                    properties.put(rawProperty.substring(0, equalsIndex), rawProperty.substring(equalsIndex + 1));
                }
            }

            return Optional.of(new ParsedBlockData(id, Map.copyOf(properties)));
        }

        private boolean matches(ParsedBlockData other) {
            if (!matchesId(other)) {
                return false;
            }

            Map<String, String> expected = comparableProperties();
            Map<String, String> actual = other.comparableProperties();
            // A block remembered without waterlogging (no key, or false, which
            // comparableProperties removes) fails against a current waterlogged=true. A remembered
            // waterlogged=true is enforced by the loop below.
            if (!expected.containsKey("waterlogged") && "true".equals(actual.get("waterlogged"))) {
                return false;
            }

            for (Map.Entry<String, String> entry : expected.entrySet()) {
                if (!entry.getValue().equals(actual.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        private boolean matchesId(ParsedBlockData other) {
            // Because && binds tighter than ||, any two beds match by id, for example red and blue
            // beds.
            return id.equals(other.id) || bed() && other.bed();
        }

        private Map<String, String> comparableProperties() {
            Map<String, String> comparable = new LinkedHashMap<>(withoutDerivedProperties().properties());
            // Dropping waterlogged=false makes it equivalent to having no waterlogged key at all.
            if ("false".equals(comparable.get("waterlogged"))) {
                comparable.remove("waterlogged");
            }
            return Map.copyOf(comparable);
        }

        private ParsedBlockData withoutDerivedProperties() {
            Map<String, String> filtered = new LinkedHashMap<>(properties);
            VOLATILE_PROPERTIES.forEach(filtered::remove);

            if (stair()) {
                filtered.remove("shape");
            }
            if (pane() || bars() || fence()) {
                HORIZONTAL_CONNECTION_PROPERTIES.forEach(filtered::remove);
            }
            if (wall()) {
                HORIZONTAL_CONNECTION_PROPERTIES.forEach(filtered::remove);
                filtered.remove("up");
            }
            if (bed()) {
                filtered.remove("occupied");
            }

            return new ParsedBlockData(id, Map.copyOf(filtered));
        }

        /**
         * Type checks use only the id suffix, so the namespace prefix plays no part.
         */
        private boolean stair() {
            return id.endsWith("_stairs");
        }

        private boolean pane() {
            return id.endsWith("_pane");
        }

        private boolean bars() {
            return id.endsWith("_bars");
        }

        private boolean fence() {
            return id.endsWith("_fence");
        }

        private boolean wall() {
            return id.endsWith("_wall");
        }

        private boolean bed() {
            return id.endsWith("_bed");
        }

        /**
         * Keys are sorted alphabetically, so the same properties in any input order produce the
         * same string.
         */
        private String asString() {
            if (properties.isEmpty()) {
                return id;
            }
            StringJoiner joiner = new StringJoiner(",", id + "[", "]");
            properties.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> joiner.add(entry.getKey() + "=" + entry.getValue()));
            return joiner.toString();
        }
    }
}
