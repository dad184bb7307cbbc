/*
 * Ties the permission system to the server lifecycle. Enable reads config into settings, builds
 * the service with its storage and calculator, and publishes the API through the services manager.
 * It then registers the listener and the command, reapplies permissions to online players and
 * starts a repeating expiry cleanup. Disable stops the timer, saves and detaches, then unregisters
 * services. Reload rebuilds the settings, reloads data and restarts the timer so a changed
 * interval takes effect.
 */
package dev.thunder.minecraftplugins.thunderperms;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ThunderPermsPlugin extends JavaPlugin {
    private ThunderPermsSettings settings;
    private PermissionService service;
    private ThunderPermsApi api;
    private AuditLogger auditLogger;
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = ThunderPermsSettings.fromConfig(getConfig(), getLogger());

        service = new PermissionService(this, settings, new PermissionStorage(this), new PermissionCalculator());
        api = new ThunderPermsApi(service);
        auditLogger = new AuditLogger(this);
        getServer().getServicesManager().register(ThunderPermsApi.class, api, this, ServicePriority.Highest);

        getServer().getPluginManager().registerEvents(new ThunderPermsListener(this), this);
        registerCommand();
        service.applyAllOnline();
        startCleanupTask();

        getLogger().info("ThunderPerms enabled.");
    }

    @Override
    public void onDisable() {
        stopCleanupTask();
        // Guards against onEnable having failed before the service was created.
        if (service != null) {
            service.save();
            service.detachAll();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("ThunderPerms disabled.");
    }

    public ThunderPermsSettings settings() {
        return settings;
    }

    public PermissionService service() {
        return service;
    }

    public ThunderPermsApi api() {
        return api;
    }

    public AuditLogger auditLogger() {
        return auditLogger;
    }

    public void reloadThunderPerms() {
        reloadConfig();
        settings = ThunderPermsSettings.fromConfig(getConfig(), getLogger());
        service.updateSettings(settings);
        service.load();
        // startCleanupTask overwrites the field without cancelling anything, so the old timer is
        // cancelled first; otherwise two cleanup timers would run.
        stopCleanupTask();
        startCleanupTask();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("thunderperms");
        if (command == null) {
            throw new IllegalStateException("Command 'thunderperms' is missing from plugin.yml.");
        }
        ThunderPermsCommand executor = new ThunderPermsCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void startCleanupTask() {
        // The first run waits one interval, and so does each later run. With the default of 1200
        // ticks that is about one minute at 20 ticks per second.
        cleanupTask = PluginSchedulers.runTimer(this, () -> service.cleanupExpired(),
                settings.cleanupIntervalTicks(), settings.cleanupIntervalTicks());
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }
}
