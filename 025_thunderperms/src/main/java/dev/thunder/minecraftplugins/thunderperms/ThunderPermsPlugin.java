/*
 * Wires the permission system together when the server enables the plugin and takes it apart on
 * disable. onEnable builds the settings, then a service over storage and a calculator, then the
 * API on top of that service. It publishes the API through the services manager, registers the
 * listener and command, applies permissions to players already online and starts a repeating task
 * that drops expired entries. reloadThunderPerms rereads the config, hands the new settings to the
 * service, reloads data and restarts the cleanup task. onDisable stops the task, saves and
 * detaches players before unregistering the API.
 */
package dev.thunder.minecraftplugins.thunderperms;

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
        getServer().getServicesManager().register(
                ThunderPermsApi.class,
                api,
                this,
                ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new ThunderPermsListener(this), this);
        registerCommand();
        // Players already online when the plugin enables fire no join event, so they are applied
        // here.
        service.applyAllOnline();
        startCleanupTask();
        getLogger().info("ThunderPerms enabled.");
    }

    @Override
    public void onDisable() {
        stopCleanupTask();
        // Null when onEnable threw before the service was created; saving or detaching would then
        // fail.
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
        // Stop before start so the old timer is cancelled rather than running alongside the new
        // one, and the new timer uses the interval from the fresh settings.
        stopCleanupTask();
        startCleanupTask();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("thunderperms");
        // getCommand returns null when the command is not declared in plugin.yml; throwing here
        // aborts enabling instead of leaving the plugin without its command.
        if (command == null) {
            throw new IllegalStateException("Command 'thunderperms' is missing from plugin.yml.");
        }

        ThunderPermsCommand executor = new ThunderPermsCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void startCleanupTask() {
        // Delay and period are both the configured interval. With the default 1200 ticks at 20
        // ticks per second, the first sweep comes after one minute and the sweeps repeat every
        // minute.
        cleanupTask = getServer().getScheduler().runTaskTimer(
                this,
                () -> service.cleanupExpired(),
                settings.cleanupIntervalTicks(),
                settings.cleanupIntervalTicks());
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }
}
