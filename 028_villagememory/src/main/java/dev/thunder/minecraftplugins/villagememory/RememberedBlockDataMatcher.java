/*
 * Decides whether block data read from the world still counts as the block a village remembered,
 * and rewrites block data into a canonical form for storage. Both paths parse 'id[key=value,...]'
 * text into an id and a property map. They then drop properties that change with neighbours or
 * use, such as open, powered, stair shape, and fence, pane, bar and wall connections. Matching
 * also ignores waterlogged=false, and stored output lists properties in key order.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

public final class RememberedBlockDataMatcher {
    private static final Set<String> VOLATILE_PROPERTIES = Set.of("open", "powered");
    private static final Set<String> HORIZONTAL_CONNECTION_PROPERTIES = Set.of("east", "north", "south", "west");

    private RememberedBlockDataMatcher() {
    }

    /**
     * Exact string equality is checked first, so even text the parser rejects matches itself;
     * otherwise, if either side is unparseable or blank, there is no match. Example: remembered
     * minecraft:oak_door[open=false,half=lower] and current
     * minecraft:oak_door[half=lower,open=true] both reduce to half=lower and match.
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
        return remembered.orElseThrow().matches(current.orElseThrow());
    }

    /**
     * Unparseable input is returned unchanged. Example:
     * minecraft:oak_fence[west=true,waterlogged=false,east=false] becomes
     * minecraft:oak_fence[waterlogged=false], because connections are dropped but
     * waterlogged=false is kept here.
     */
    public static String normalizedForStorage(String blockData) {
        return ParsedBlockData.parse(blockData)
                .map(ParsedBlockData::withoutDerivedProperties)
                .map(ParsedBlockData::asString)
                .orElse(blockData);
    }

    private record ParsedBlockData(String id, Map<String, String> properties) {
        /**
         * Accepts 'id' or 'id[k=v,...]'. The id is everything before the first '[', the properties
         * run to the last ']', and any text after that ']' is ignored. A property with no key or
         * no value rejects the whole string, and a repeated key keeps its last value.
         */
        private static Optional<ParsedBlockData> parse(String rawBlockData) {
            if (rawBlockData == null || rawBlockData.isBlank()) {
                return Optional.empty();
            }
            int bracketStart = rawBlockData.indexOf('[');
            if (bracketStart < 0) {
                return Optional.of(new ParsedBlockData(rawBlockData, Map.of()));
            }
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
                    if (equalsIndex <= 0 || equalsIndex == rawProperty.length() - 1) {
                        return Optional.empty();
                    }
                    properties.put(rawProperty.substring(0, equalsIndex), rawProperty.substring(equalsIndex + 1));
                }
            }
            return Optional.of(new ParsedBlockData(id, Map.copyOf(properties)));
        }

        private boolean matches(ParsedBlockData other) {
            if (!id.equals(other.id)) {
                return false;
            }
            return comparableProperties().equals(other.comparableProperties());
        }

        private Map<String, String> comparableProperties() {
            // Starts from the map with derived properties removed, so comparison ignores
            // everything storage normalization strips. Dropping an explicit waterlogged=false also
            // lets such a map equal one that omits waterlogged.
            Map<String, String> comparable = new LinkedHashMap<>(withoutDerivedProperties().properties());
            if ("false".equals(comparable.get("waterlogged"))) {
                comparable.remove("waterlogged");
            }
            return Map.copyOf(comparable);
        }

        private ParsedBlockData withoutDerivedProperties() {
            Map<String, String> filtered = new LinkedHashMap<>(properties);
            VOLATILE_PROPERTIES.forEach(filtered::remove);
            // These are suffix checks on the full id, so every *_stairs, *_pane, *_bars, *_fence
            // or *_wall block is affected, while fence gates end in _gate and keep their
            // properties.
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
            return new ParsedBlockData(id, Map.copyOf(filtered));
        }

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

        /**
         * Sorting by key makes the output independent of the order the properties were written in,
         * so equal states are stored as equal strings.
         */
        private String asString() {
            if (properties.isEmpty()) {
                return id;
            }
            StringJoiner joiner = new StringJoiner(",", id + "[", "]");
            properties.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> joiner.add(entry.getKey() + "=" + entry.getValue()));
            return joiner.toString();
        }
    }
}
