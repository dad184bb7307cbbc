/*
 * Reports whether traversal assistance is off in a world, either because the settings block that
 * world or because one of two specific plugins, when installed and enabled, names it at one of the
 * listed config paths.
 */
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class NpcTraversalWorldRules {

    private NpcTraversalWorldRules() {
    }

    static boolean blockedWorld(NpcSettings.TraversalAssist settings, String worldName) {
        return settings.blockedWorld(worldName)
                || configuredWorld("StormCourts", worldName, "court-world.world-name", "jail.world-name")
                || configuredWorld("JustAPrankBro", worldName, "scene-world.name");
    }

    /**
     * Returns false for a null world name or a missing or disabled plugin. Otherwise it compares
     * each configured value case-insensitively, looking the plugin up again on every call.
     */
    private static boolean configuredWorld(String pluginName, String worldName, String... paths) {
        if (worldName == null) {
            return false;
        }
        Plugin detectedPlugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (detectedPlugin == null || !detectedPlugin.isEnabled()) {
            return false;
        }
        for (String path : paths) {
            String configured = detectedPlugin.getConfig().getString(path);
            if (configured != null && configured.equalsIgnoreCase(worldName)) {
                return true;
            }
        }
        return false;
    }
}
