/*
 * Plugin entry point. On enable it wires settings, registry, service, API, command, GUI and
 * listeners, loads persisted NPCs, and starts two repeating tasks: one calls service.tick, the
 * other saves dirty data. On disable it stops both tasks, saves, cancels boat crossings and
 * temporary blocks, then detaches or removes NPCs depending on whether the runtime is regionized.
 * reloadNpcs saves first and aborts if that fails, then rebuilds the settings-dependent parts.
 */
package dev.thunder.minecraftplugins.npcs;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class NPCsPlugin extends JavaPlugin {

    private NpcSettings settings;
    private NpcRegistry registry;
    private NpcService service;
    private NpcsApi api;
    private NpcCommand npcCommand;
    private NpcManagementGui managementGui;
    private BukkitTask tickTask;
    private BukkitTask saveTask;

    @Override
    public void onEnable() {
        // The default config is written before it is read, so fromConfig always has a file to
        // parse.
        this.saveDefaultConfig();
        this.settings = NpcSettings.fromConfig(this.getConfig(), this.getLogger());
        this.registry = new NpcRegistry();
        // The adapter and storage are built from the current settings; reloadNpcs swaps in new
        // ones rather than recreating the service.
        this.service = new NpcService(
                this,
                this.registry,
                new NpcNameSanitizer(),
                new NmsFakePlayerAdapter(this.getLogger(), this.settings),
                new NpcStorage(this, this.settings.storage())
        );
        this.api = new NpcsApi(this.service);
        this.managementGui = new NpcManagementGui(this);

        this.getServer().getServicesManager().register(NpcsApi.class, this.api, this, ServicePriority.Highest);
        this.registerCommand();
        this.getServer().getPluginManager().registerEvents(new NpcListener(this), this);
        this.getServer().getPluginManager().registerEvents(this.managementGui, this);
        // Loading happens after listeners are registered and before the tick task starts, so the
        // first tick already sees the persisted NPCs.
        this.service.loadPersisted();
        this.startTickTask();
        this.startSaveTask();

        if (!this.service.nmsAvailable()) {
            this.getLogger().warning("NPCs enabled, but NMS fake-player spawning is unavailable.");
        }
        this.getLogger().info("NPCs enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are stopped first, so no scheduled tick or save runs during the shutdown save and
        // removal.
        this.stopTickTask();
        this.stopSaveTask();
        // Either field may be null if onEnable stopped early, for example if fromConfig threw.
        if (this.settings != null && this.service != null) {
            // A failed save is logged, but cleanup still goes on.
            if (!this.service.savePersistent()) {
                this.getLogger().severe("NPCs could not save standalone NPC data during shutdown. Check storage settings before stopping again.");
            }
            this.service.boatCrossings().cancelAll();
            this.service.temporaryBlocks().shutdownCleanup();
            // Regionized runtimes detach NPCs, the others remove them; both use the same two
            // cleanup flags from the settings.
            if (PluginSchedulers.regionizedRuntime()) {
                this.service.detachAll(
                        this.settings.cleanupLinkedOnDisable(),
                        this.settings.cleanupStandaloneOnDisable()
                );
            } else {
                this.service.removeAll(
                        this.settings.cleanupLinkedOnDisable(),
                        this.settings.cleanupStandaloneOnDisable()
                );
            }
        }
        if (this.registry != null) {
            this.registry.clear();
        }
        // This removes every service this plugin registered, including the NpcsApi entry.
        this.getServer().getServicesManager().unregisterAll(this);
        this.getLogger().info("NPCs disabled.");
    }

    public NpcSettings settings() {
        return this.settings;
    }

    public NpcService service() {
        return this.service;
    }

    public NpcsApi api() {
        return this.api;
    }

    public NpcCommand npcCommand() {
        return this.npcCommand;
    }

    public NpcManagementGui managementGui() {
        return this.managementGui;
    }

    public boolean reloadNpcs() {
        // Saving runs with the old storage before the config is reloaded; on failure nothing has
        // changed yet and false is returned.
        if (!this.service.savePersistent()) {
            this.getLogger().severe("NPCs reload aborted because standalone NPC data could not be saved.");
            return false;
        }
        this.reloadConfig();
        this.settings = NpcSettings.fromConfig(this.getConfig(), this.getLogger());
        this.service.setNmsAdapter(new NmsFakePlayerAdapter(this.getLogger(), this.settings));
        this.service.setStorage(new NpcStorage(this, this.settings.storage()));
        // Both tasks are restarted so that changed intervals take effect.
        this.stopTickTask();
        this.stopSaveTask();
        this.startTickTask();
        this.startSaveTask();
        return true;
    }

    private void registerCommand() {
        PluginCommand command = this.getCommand("npcs");
        if (command == null) {
            // Throwing here stops onEnable before the listeners, loading and tasks are set up.
            throw new IllegalStateException("Command 'npcs' is missing from plugin.yml.");
        }
        this.npcCommand = new NpcCommand(this);
        command.setExecutor(this.npcCommand);
        command.setTabCompleter(this.npcCommand);
    }

    private void startTickTask() {
        // One timer runs at the smaller interval: with tick 20 and movement 5, service.tick runs
        // every 5 ticks, and first after 5.
        long behaviorIntervalTicks = Math.min(
                this.settings.tickIntervalTicks(),
                this.settings.movementIntervalTicks()
        );
        this.tickTask = PluginSchedulers.runTimer(
                this,
                () -> this.service.tick(),
                behaviorIntervalTicks,
                behaviorIntervalTicks
        );
    }

    private void startSaveTask() {
        this.saveTask = PluginSchedulers.runTimer(this, () -> {
            // A failed save only warns; the timer keeps running and tries again at the next
            // interval.
            if (!this.service.saveIfDirty()) {
                this.getLogger().warning("NPCs standalone data save failed; the next scheduled save will retry.");
            }
        }, this.settings.saveIntervalTicks(), this.settings.saveIntervalTicks());
    }

    private void stopTickTask() {
        if (this.tickTask != null) {
            this.tickTask.cancel();
            // Setting the field to null after cancelling makes a second stop a no-op, which
            // onDisable and reloadNpcs rely on.
            this.tickTask = null;
        }
    }

    private void stopSaveTask() {
        if (this.saveTask != null) {
            this.saveTask.cancel();
            this.saveTask = null;
        }
    }
}
