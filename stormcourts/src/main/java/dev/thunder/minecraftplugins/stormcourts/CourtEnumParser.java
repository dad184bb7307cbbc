package dev.thunder.minecraftplugins.stormcourts;

import java.util.Locale;
import java.util.Optional;

/** Lenient enum lookup for command words and stored names. */
final class CourtEnumParser {
    private CourtEnumParser() {
    }

    /** Trims, upper-cases and turns '-' and spaces into '_'; null, blank or unknown gives empty. */
    static <E extends Enum<E>> Optional<E> parseOptional(Class<E> type, String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String key = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        try {
            return Optional.of(Enum.valueOf(type, key));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    static <E extends Enum<E>> E parse(Class<E> type, String raw, E fallback) {
        return parseOptional(type, raw).orElse(fallback);
    }
}
