/*
 * Turns command arguments into mob entity types. parse normalizes one string into an EntityType
 * constant name, and parseAll applies it to each argument from startIndex on, rejects any type
 * missing from the Kidnap allow list, and widens a single choice to the configured mob count.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.EntityType;

final class MobTypeParser {
    private MobTypeParser() {
    }

    static Optional<EntityType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        // Case, spaces and hyphens are folded into the constant form, so " cave spider" and
        // "Cave-Spider" both become CAVE_SPIDER; unknown names give an empty result instead of an
        // exception.
        String key = raw.trim()
                .toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');
        try {
            return Optional.of(EntityType.valueOf(key));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    static List<EntityType> parseAll(String[] args, int startIndex, PrankSettings settings) {
        List<EntityType> types = new ArrayList<>();
        for (int index = startIndex; index < args.length; index++) {
            String raw = args[index];
            EntityType type = parse(raw)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown mob type: " + raw));
            if (!settings.kidnap().allowedMobs().contains(type)) {
                throw new IllegalArgumentException("Mob is not allowed for Kidnap: " + raw);
            }
            types.add(type);
        }

        // A lone type fills every slot, so with maxMobs 3 and the argument "zombie" the list holds
        // three ZOMBIE entries; no arguments give an empty list, and several are kept as listed.
        if (types.size() == 1) {
            return List.copyOf(Collections.nCopies(settings.kidnap().maxMobs(), types.getFirst()));
        }
        return List.copyOf(types);
    }
}
