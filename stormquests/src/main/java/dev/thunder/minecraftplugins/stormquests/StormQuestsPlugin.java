/*
 * Wires the quest plugin into the server. onEnable reads config into settings and picks a storage
 * backend, then builds the service and the GUI, journal, runtime, NPC and intro managers around
 * this plugin instance. It then loads data, publishes the service as the StormQuestsApi provider,
 * and hooks up commands, listeners and three repeating timers. Each task field is the only handle
 * on its running timer, and reloadStormQuests rebuilds settings, storage and data in place while
 * keeping the same service and manager objects.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormQuestsPlugin extends JavaPlugin {

    private StormQuestsSettings settings;
    private StormQuestsStorage storage;
    private StormQuestsService service;
    private StormQuestsGui gui;
    private QuestJournalManager journal;
    private QuestRuntimeManager runtime;
    private StormQuestsNpcBridge npcBridge;
    private NewPlayerIntroManager newPlayerIntro;
    private BukkitTask autosaveTask;
    private BukkitTask npcTask;
    private BukkitTask trackingTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = StormQuestsSettings.fromConfig(getConfig(), getLogger());
        storage = StormQuestsStorageFactory.create(settings, getDataFolder(), getLogger());
        service = new StormQuestsService(this, settings, storage);
        gui = new StormQuestsGui(this);
        journal = new QuestJournalManager(this);
        runtime = new QuestRuntimeManager(this);
        npcBridge = new StormQuestsNpcBridge(this);
        newPlayerIntro = new NewPlayerIntroManager(this);
        // Data is loaded before the NPC check, the API registration and any listener or timer, so
        // none of them can act before load() has returned.
        service.load();
        npcBridge.ensurePremadeNpcs();
        // With Highest priority, a services-manager lookup of StormQuestsApi prefers this provider
        // over lower-priority ones.
        getServer().getServicesManager().register(StormQuestsApi.class, service, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormQuestsListener(this), this);
        registerIntegrationListeners();
        startAutosave();
        startNpcTask();
        startTrackingTask();
        getLogger().info("StormQuests enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        // The timers are cancelled before the final save, so no scheduled autosave, NPC tick or
        // tracking update starts after this point.
        stopAutosave();
        stopNpcTask();
        stopTrackingTask();
        // service stays null if onEnable stopped before creating it, and this check lets disable
        // run without it.
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormQuests disabled.");
    }

    public StormQuestsSettings settings() {
        return settings;
    }

    public StormQuestsService service() {
        return service;
    }

    public StormQuestsGui gui() {
        return gui;
    }

    public QuestJournalManager journal() {
        return journal;
    }

    public QuestRuntimeManager runtime() {
        return runtime;
    }

    public StormQuestsNpcBridge npcBridge() {
        return npcBridge;
    }

    public NewPlayerIntroManager newPlayerIntro() {
        return newPlayerIntro;
    }

    /**
     * Saves first so that pending changes reach the current storage before a newly created storage
     * object replaces it. The service keeps its identity and only swaps settings and storage
     * before reloading. Command and listener registrations made at enable are left unchanged.
     */
    public void reloadStormQuests() {
        service.save();
        reloadConfig();
        settings = StormQuestsSettings.fromConfig(getConfig(), getLogger());
        storage = StormQuestsStorageFactory.create(settings, getDataFolder(), getLogger());
        service.updateSettings(settings, storage);
        service.load();
        // Clearing the village cache first means ensurePremadeNpcs runs without entries cached
        // before the reload.
        npcBridge.clearVillageCache();
        npcBridge.ensurePremadeNpcs();
        journal.updateAllOnline();
        // Each timer is stopped and then started again, and restarting autosave is what applies a
        // changed autosave interval.
        stopAutosave();
        startAutosave();
        stopNpcTask();
        startNpcTask();
        stopTrackingTask();
        startTrackingTask();
    }

    private void registerCommands() {
        StormQuestsCommand executor = new StormQuestsCommand(this);
        // One executor instance serves every name in COMMAND_NAMES as both executor and tab
        // completer. A name absent from plugin.yml makes getCommand return null, and enabling then
        // fails with IllegalStateException.
        for (String commandName : StormQuestsCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    /**
     * Each of the ten listeners is registered only when its config flag is on and the named plugin
     * is enabled at that moment. This runs once from onEnable, so a plugin that enables later is
     * not picked up.
     */
    private void registerIntegrationListeners() {
        if (settings.integrations().stormMmo() && getServer().getPluginManager().isPluginEnabled("StormMMO")) {
            getServer().getPluginManager().registerEvents(new StormQuestsStormMmoListener(this), this);
        }
        if (settings.integrations().stormEconomy() && getServer().getPluginManager().isPluginEnabled("StormEconomy")) {
            getServer().getPluginManager().registerEvents(new StormQuestsStormEconomyListener(this), this);
        }
        if (settings.integrations().stormDisguises() && getServer().getPluginManager().isPluginEnabled("StormDisguises")) {
            getServer().getPluginManager().registerEvents(new StormQuestsStormDisguisesListener(this), this);
        }
        if (settings.integrations().teamwork() && getServer().getPluginManager().isPluginEnabled("Teamwork")) {
            getServer().getPluginManager().registerEvents(new StormQuestsTeamworkListener(this), this);
        }
        if (settings.integrations().accolades() && getServer().getPluginManager().isPluginEnabled("Accolades")) {
            getServer().getPluginManager().registerEvents(new StormQuestsAccoladesListener(this), this);
        }
        if (settings.integrations().alignments() && getServer().getPluginManager().isPluginEnabled("Alignments")) {
            getServer().getPluginManager().registerEvents(new StormQuestsAlignmentsListener(this), this);
        }
        if (settings.integrations().stormFactions() && getServer().getPluginManager().isPluginEnabled("StormFactions")) {
            getServer().getPluginManager().registerEvents(new StormQuestsStormFactionsListener(this), this);
        }
        if (settings.integrations().blockLedger() && getServer().getPluginManager().isPluginEnabled("BlockLedger")) {
            getServer().getPluginManager().registerEvents(new StormQuestsBlockLedgerListener(this), this);
        }
        if (settings.integrations().threatMeter() && getServer().getPluginManager().isPluginEnabled("ThreatMeter")) {
            getServer().getPluginManager().registerEvents(new StormQuestsThreatMeterListener(this), this);
        }
        if (settings.integrations().commandFoundry() && getServer().getPluginManager().isPluginEnabled("CommandFoundry")) {
            getServer().getPluginManager().registerEvents(new StormQuestsCommandFoundryListener(this), this);
        }
    }

    private void startAutosave() {
        // The configured interval is passed as both tick arguments; at 20 ticks per second, an
        // interval of 6000 ticks is five minutes.
        autosaveTask = PluginSchedulers.runTimer(this, () -> service.saveIfDirty(),
                settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
    }

    private void startNpcTask() {
        // The timing is fixed at 40 and 20 ticks, which at 20 ticks per second is two seconds and
        // one second.
        npcTask = PluginSchedulers.runTimer(this, () -> npcBridge.tick(), 40L, 20L);
    }

    private void startTrackingTask() {
        // The tracked-quest refresh for online players uses 40 ticks for both values, which is two
        // seconds at 20 ticks per second.
        trackingTask = PluginSchedulers.runTimer(this, () -> journal.updateTrackedOnline(), 40L, 40L);
    }

    private void stopAutosave() {
        // A null field means the timer is not running, so calling a stop method again does
        // nothing, and a start must follow a stop so that no earlier task is left uncancelled.
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }

    private void stopNpcTask() {
        if (npcTask != null) {
            npcTask.cancel();
            npcTask = null;
        }
    }

    private void stopTrackingTask() {
        if (trackingTask != null) {
            trackingTask.cancel();
            trackingTask = null;
        }
    }
}
