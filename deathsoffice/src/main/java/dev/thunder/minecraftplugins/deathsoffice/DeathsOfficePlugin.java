/*
 * Wires the plugin together on enable: settings, storage, integrations, office world, grave
 * markers, service and GUI. It then loads data, publishes the service as DeathOfficeApi, and
 * starts a one-second tick task and an async autosave task. Reload and autosave share one lock, so
 * a save never runs while the storage is being swapped. On disable, tasks stop before the final
 * save.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit entry point for Death's Office. */
public final class DeathsOfficePlugin extends JavaPlugin {
    private DeathsOfficeSettings settings;
    private DeathsOfficeStorage storage;
    private DeathsOfficeIntegrations integrations;
    private DeathsOfficeWorld officeWorld;
    private GraveMarkerManager graveMarkers;
    private DeathsOfficeService service;
    private DeathsOfficeGui gui;
    private BukkitTask tickTask;
    private BukkitTask saveTask;
    /**
     * Serialises the async autosave with reloadDeathsOffice, so a snapshot is never written while
     * settings and storage are being replaced.
     */
    private final Object saveLock = new Object();

    /**
     * Settings must exist before storage is created from them, and the service is built after all
     * its collaborators. Data is loaded before the API, commands and listener are registered.
     */
    @Override public void onEnable() {
        saveDefaultConfig();
        settings = DeathsOfficeSettings.fromConfig(getConfig(), getLogger());
        storage = DeathsOfficeStorageFactory.create(settings, getDataFolder(), getLogger());
        integrations = new DeathsOfficeIntegrations(this);
        officeWorld = new DeathsOfficeWorld(this, settings.office());
        graveMarkers = new GraveMarkerManager(this);
        service = new DeathsOfficeService(this, settings, storage, graveMarkers, officeWorld,
                integrations);
        gui = new DeathsOfficeGui(this);
        service.load();

        getServer().getServicesManager().register(DeathOfficeApi.class, service, this,
                ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new DeathsOfficeListener(this), this);
        startTasks();
        getLogger().info("Death's Office enabled with " + service.storageDescription()
                + " storage.");
    }

    /**
     * Each field is checked for null because onEnable may have stopped partway, for example when a
     * command is missing. Tasks are cancelled first so no autosave runs alongside the final save.
     */
    @Override public void onDisable() {
        stopTasks();
        if (service != null) service.save();
        if (graveMarkers != null) graveMarkers.cleanupLoadedMarkers();
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Death's Office disabled.");
    }

    public DeathsOfficeSettings settings() { return settings; }
    public DeathsOfficeService service() { return service; }
    public DeathsOfficeGui gui() { return gui; }
    public GraveMarkerManager graveMarkers() { return graveMarkers; }

    public boolean reloadDeathsOffice() {
        synchronized (saveLock) {
            // Current data is written to the old storage before the settings and storage are
            // replaced, so nothing held in memory is lost across the switch. If that write fails,
            // nothing is replaced.
            DeathOfficeData snapshot = service.snapshot();
            if (!service.saveSnapshot(snapshot)) {
                getLogger().warning("Reload aborted: current data could not be saved to storage.");
                return false;
            }
            reloadConfig();
            settings = DeathsOfficeSettings.fromConfig(getConfig(), getLogger());
            storage = DeathsOfficeStorageFactory.create(settings, getDataFolder(), getLogger());
            service.updateSettings(settings, storage);
            service.load();
            // Tasks are restarted so a changed autosave interval takes effect.
            stopTasks();
            startTasks();
            return true;
        }
    }

    /**
     * A command missing from plugin.yml throws, which aborts enabling instead of leaving that
     * command unhandled.
     */
    private void registerCommands() {
        DeathsOfficeCommand executor = new DeathsOfficeCommand(this);
        for (String commandName : DeathsOfficeCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                throw new IllegalStateException("Command '" + commandName
                        + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void startTasks() {
        // The service ticks on the server thread every 20 ticks, about once a second at 20 TPS,
        // starting after 20 ticks.
        tickTask = PluginSchedulers.runTimer(this, () -> service.tick(), 20L, 20L);
        // Writes only when storageSnapshot offers a snapshot. The revision is marked saved only if
        // the write succeeds, so a failed write leaves that revision unmarked.
        saveTask = PluginSchedulers.runAsyncTimer(this, () -> {
                    synchronized (saveLock) {
                        service.storageSnapshot().ifPresent(snapshot -> {
                            if (service.saveSnapshot(snapshot.data())) {
                                service.markSnapshotSaved(snapshot.revision());
                            }
                        });
                    }
                },
                settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
    }

    private void stopTasks() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }
}
