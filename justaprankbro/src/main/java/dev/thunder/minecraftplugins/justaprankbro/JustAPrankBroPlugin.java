/*
 * Bukkit entry point. On enable it writes the default config and merges missing keys, starts the
 * PrankService, registers the ProtectedVictimGuard listener and binds the prank command. On
 * disable it stops the service.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class JustAPrankBroPlugin extends JavaPlugin {

    private PrankService service;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();

        service = new PrankService(this);
        service.start();

        getServer().getPluginManager().registerEvents(new ProtectedVictimGuard(service), this);
        registerCommand();

        getLogger().info("JustAPrankBro enabled.");
    }

    @Override
    public void onDisable() {
        // service stays null if enabling failed before it was created.
        if (service != null) {
            service.stop();
        }
        getLogger().info("JustAPrankBro disabled.");
    }

    public PrankService service() {
        return service;
    }

    public void reloadJustAPrankBro() {
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        // The config is reloaded again after saving so the in-memory copy matches the merged file
        // before the service reloads.
        reloadConfig();
        service.reload();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("prank");
        if (command == null) {
            // Throwing here aborts onEnable after the service has already started.
            throw new IllegalStateException("Command 'prank' is missing from plugin.yml.");
        }

        PrankCommand executor = new PrankCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }
}
