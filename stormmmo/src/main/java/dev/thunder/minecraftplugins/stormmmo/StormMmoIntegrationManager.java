/*
 * Detects which companion plugins are loaded and enabled, and looks up two optional service APIs
 * by class name at runtime so StormMMO runs without them on the classpath. `refresh` rebuilds all
 * state in one pass, gated by the settings flags, and the command layer reads the results through
 * `thunderPermsAvailable` and `pluginStatuses`. The BlockLedger lookup is also retried lazily
 * whenever an inspector check finds it missing, and the cached `Method` is invoked reflectively on
 * the provider.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional soft dependency discovery and inspector compatibility helpers. */
public final class StormMmoIntegrationManager {
    private final StormMmoPlugin plugin;
    /**
     * Held as Object because the API type is only resolved reflectively; non-null means a provider
     * was registered at the last refresh.
     */
    private Object thunderPermsApi;
    private Object blockLedgerApi;
    private Method blockLedgerInspectorEnabledMethod;
    /**
     * Replaced wholesale on each refresh; insertion order follows the dependency array, which the
     * integrations report relies on for stable output.
     */
    private Map<String, Boolean> pluginStatuses = new LinkedHashMap<>();

    private static final String[] SOFT_DEPENDENCIES = {
            "ThunderPerms", "BlockLedger", "Teamwork", "ThreatMeter", "Alignments",
            "Accolades", "NPCs", "Bodyguard", "TestLab"
    };

    public StormMmoIntegrationManager(StormMmoPlugin plugin) {
        this.plugin = plugin;
    }

    public void refresh() {
        pluginStatuses = new LinkedHashMap<>();
        for (String name : SOFT_DEPENDENCIES) {
            Plugin candidate = Bukkit.getPluginManager().getPlugin(name);
            // A plugin that is installed but disabled counts as false, the same as absent.
            pluginStatuses.put(name, candidate != null && candidate.isEnabled());
        }
        // Cleared before the conditional lookup so turning the setting off also drops a previously
        // found provider.
        thunderPermsApi = null;
        if (plugin.settings().thunderPermsIntegration()) {
            thunderPermsApi = lookupThunderPermsApi();
        }
        blockLedgerApi = null;
        blockLedgerInspectorEnabledMethod = null;
        if (plugin.settings().detectSoftDependencies()) {
            lookupBlockLedgerApi();
        }
    }

    public boolean thunderPermsAvailable() {
        return thunderPermsApi != null;
    }

    public Map<String, Boolean> pluginStatuses() {
        // Returns a read-only copy, so callers do not see later refreshes change the map under
        // them.
        return Collections.unmodifiableMap(new LinkedHashMap<>(pluginStatuses));
    }

    public boolean blockLedgerInspectorEnabled(Player player) {
        if (!plugin.settings().detectSoftDependencies()) {
            return false;
        }
        if (blockLedgerApi == null || blockLedgerInspectorEnabledMethod == null) {
            // Retries the lookup when the API is missing, covering a BlockLedger that registered
            // its service after the last refresh.
            lookupBlockLedgerApi();
        }
        if (blockLedgerApi == null || blockLedgerInspectorEnabledMethod == null) {
            return false;
        }
        try {
            Object result = blockLedgerInspectorEnabledMethod.invoke(blockLedgerApi, player.getUniqueId());
            // Any non-Boolean result, including null, counts as not enabled, as do reflection
            // failures.
            return result instanceof Boolean enabled && enabled;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            return false;
        }
    }

    private Object lookupThunderPermsApi() {
        try {
            Class<?> api = Class.forName("dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(api);
            // A class that exists but has no registered provider yields null, the same as the
            // class being absent.
            return registration == null ? null : registration.getProvider();
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    private void lookupBlockLedgerApi() {
        try {
            Class<?> api = Class.forName("dev.thunder.minecraftplugins.blockledger.BlockLedgerApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(api);
            blockLedgerApi = registration == null ? null : registration.getProvider();
            // The method is resolved on the API type but invoked on the provider, and only looked
            // up when a provider exists.
            blockLedgerInspectorEnabledMethod = blockLedgerApi == null
                    ? null
                    : api.getMethod("inspectorEnabled", UUID.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Both fields are reset together, so the pair is either fully usable or both null.
            blockLedgerApi = null;
            blockLedgerInspectorEnabledMethod = null;
        }
    }
}
