/*
 * Builds the set of world names the plugin treats as managed, and tests names against it. The
 * built set always starts from the four built-in names. StormCourts and JustAPrankBro names are
 * added only when their detection flags are on, followed by the configured extra worlds. Every
 * name passes through normalizeWorldName, so blocksWorld trims and lower-cases the queried name
 * the same way before looking it up. The result is read-only and keeps insertion order.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small, pure world filter.
 */
final class ManagedWorldRegistry {
    private static final Set<String> FALLBACK_WORLD_NAMES = Set.of(
            "stormcourts_court",
            "stormcourts_jail",
            "crimereconstruction",
            "justaprankbro_scenes");

    private ManagedWorldRegistry() {
    }

    static Set<String> fallbackWorldNames() {
        return FALLBACK_WORLD_NAMES;
    }

    static Set<String> build(VillageMemorySettings.ManagedWorlds settings, Collection<String> stormCourtsWorldNames,
            Collection<String> prankWorldNames) {
        Set<String> worlds = new LinkedHashSet<>();
        FALLBACK_WORLD_NAMES.forEach(world -> add(worlds, world));
        if (settings.detectStormCourts()) {
            stormCourtsWorldNames.forEach(world -> add(worlds, world));
        }
        if (settings.detectJustAPrankBro()) {
            prankWorldNames.forEach(world -> add(worlds, world));
        }
        settings.extraBlockedWorlds().forEach(world -> add(worlds, world));
        return Collections.unmodifiableSet(worlds);
    }

    static boolean blocksWorld(Set<String> managedWorldNames, String worldName) {
        return managedWorldNames.contains(normalizeWorldName(worldName));
    }

    /**
     * Null becomes the empty string, and "  Court_A " becomes "court_a". Because add skips blank
     * names, a null or blank world name never matches a set built here.
     */
    static String normalizeWorldName(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private static void add(Set<String> worlds, String worldName) {
        String normalized = normalizeWorldName(worldName);
        if (!normalized.isBlank()) {
            worlds.add(normalized);
        }
    }
}
