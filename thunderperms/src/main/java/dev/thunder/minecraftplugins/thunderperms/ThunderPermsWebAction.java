/*
 * Turns one URL-encoded line of key=value pairs into an immutable action record: decode builds the
 * map, and parse lifts the id, actor and action type from it while keeping every pair in fields.
 * The accessors treat a missing key as an empty string, so bad values yield fallbacks rather than
 * exceptions.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

record ThunderPermsWebAction(
        String id,
        UUID actorId,
        String actorName,
        String type,
        Map<String, String> fields
) {
    /**
     * Missing keys become empty strings, and a repeated key keeps its last value.
     */
    static ThunderPermsWebAction parse(String line) {
        Map<String, String> values = decode(line);
        return new ThunderPermsWebAction(
                values.getOrDefault("id", ""),
                ThunderPermsWebSnapshot.parseUuid(values.getOrDefault("actor_uuid", "")),
                values.getOrDefault("actor_name", ""),
                values.getOrDefault("action", ""),
                Map.copyOf(values)
        );
    }

    String value(String key) {
        return fields.getOrDefault(key, "");
    }

    boolean booleanValue(String key) {
        return Boolean.parseBoolean(value(key));
    }

    long longValue(String key) {
        try {
            // Negative values clamp to zero, and "x" or a missing key also gives 0.
            return Math.max(0L, Long.parseLong(value(key)));
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    int intValue(String key, int fallback) {
        try {
            return Integer.parseInt(value(key));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static Map<String, String> decode(String line) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String part : line.split("&")) {
            int split = part.indexOf('=');
            // Skips parts that lack '=' or have an empty key like "=x"; only the first '=' splits,
            // so "a=b=c" maps a to "b=c".
            if (split <= 0) {
                continue;
            }
            values.put(
                    URLDecoder.decode(part.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(split + 1), StandardCharsets.UTF_8)
            );
        }
        return values;
    }
}
