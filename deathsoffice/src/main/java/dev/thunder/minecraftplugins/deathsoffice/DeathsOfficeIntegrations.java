/*
 * Looks up the economy, NPC and village-memory APIs that other plugins publish through the Bukkit
 * services manager. Each accessor returns an empty Optional when the integration is off in
 * settings, the plugin is not enabled, or no provider is registered.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional soft integrations with other plugins, resolved through the services manager. */
public final class DeathsOfficeIntegrations {
    private final DeathsOfficePlugin plugin;

    public DeathsOfficeIntegrations(DeathsOfficePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Nothing is cached: each call checks the settings, the plugin state and the registration
     * again, so a plugin enabled or disabled later, or a reload that changes settings, shows up on
     * the next call.
     */
    public Optional<StormEconomyApi> economy() {
        if (!plugin.settings().integrations().stormEconomy()
                || !Bukkit.getPluginManager().isPluginEnabled("StormEconomy")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormEconomyApi> provider = Bukkit.getServicesManager()
                .getRegistration(StormEconomyApi.class);
        return provider == null ? Optional.empty() : Optional.ofNullable(provider.getProvider());
    }

    public Optional<NpcsApi> npcs() {
        if (!plugin.settings().integrations().npcs()
                || !Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager()
                .getRegistration(NpcsApi.class);
        return provider == null ? Optional.empty() : Optional.ofNullable(provider.getProvider());
    }

    public Optional<VillageMemoryApi> villageMemory() {
        if (!plugin.settings().integrations().villageMemory()
                || !Bukkit.getPluginManager().isPluginEnabled("VillageMemory")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<VillageMemoryApi> provider = Bukkit.getServicesManager()
                .getRegistration(VillageMemoryApi.class);
        return provider == null ? Optional.empty() : Optional.ofNullable(provider.getProvider());
    }
}
