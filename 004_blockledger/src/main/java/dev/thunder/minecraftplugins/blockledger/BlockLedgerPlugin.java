/*
 * Wires the plugin together when it is enabled: it loads settings, builds the SQL-backed service
 * and initializes storage. It then registers the listener, the API and permission-bridge services,
 * the command and a repeating flush task. If storage initialization fails, the plugin disables
 * itself before any of that registration happens. On disable it unregisters its services, clears
 * lookup sessions, stops the flush timer and runs a final flush before closing storage. The
 * accessors hand the shared components to the listener and command, which receive this plugin
 * instance.
 */
package dev.thunder.minecraftplugins.blockledger;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class BlockLedgerPlugin extends JavaPlugin {
    private BlockLedgerSettings settings;
    private BlockLedgerService service;
    private BlockLedgerPermissionBridge permissionBridge;
    private LedgerEntryFactory entryFactory;
    private InspectorManager inspectorManager;
    private LookupSessionManager lookupSessionManager;

    private BukkitTask flushTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = BlockLedgerSettings.fromConfig(getConfig(), getLogger());
        permissionBridge = new ThunderPermsBlockLedgerBridge();
        entryFactory = new LedgerEntryFactory();
        service = new BlockLedgerService(this, new SqlLedgerStorage(settings.storage(), getDataFolder(), getLogger()));
        inspectorManager = new InspectorManager();
        lookupSessionManager = new LookupSessionManager();

        // Storage must be ready before anything can record into it, so a failure returns here and
        // skips every registration below.
        try {
            service.initialize();
        } catch (SQLException exception) {
            getLogger().log(Level.SEVERE, "Unable to initialize BlockLedger storage. Disabling plugin.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(new BlockLedgerListener(this), this);
        getServer().getServicesManager().register(BlockLedgerApi.class, service, this, ServicePriority.Highest);
        getServer().getServicesManager().register(BlockLedgerPermissionBridge.class, permissionBridge, this, ServicePriority.Highest);
        registerCommand();
        startFlushTask();

        getLogger().info("BlockLedger enabled with " + service.databaseDescription() + ".");
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);
        // Fields can still be null here if onEnable returned early or never finished, hence these
        // guards.
        if (lookupSessionManager != null) {
            lookupSessionManager.clear();
        }
        stopFlushTask();
        if (service != null) {
            // The consumer is switched on unconditionally before the final flushAll, whatever
            // value reloadBlockLedger last applied from the settings.
            service.setConsumerEnabled(true);
            service.flushAll();
            try {
                service.close();
            } catch (SQLException exception) {
                getLogger().log(Level.WARNING, "Unable to close BlockLedger storage cleanly.", exception);
            }
        }
        getLogger().info("BlockLedger disabled.");
    }

    public BlockLedgerSettings settings() {
        return settings;
    }

    public BlockLedgerService service() {
        return service;
    }

    public LedgerEntryFactory entryFactory() {
        return entryFactory;
    }

    public BlockLedgerPermissionBridge permissionBridge() {
        return permissionBridge;
    }

    public InspectorManager inspectorManager() {
        return inspectorManager;
    }

    public LookupSessionManager lookupSessionManager() {
        return lookupSessionManager;
    }

    /**
     * Replaces the settings object and restarts the flush timer so a changed flushIntervalTicks
     * takes effect. The storage object itself is not rebuilt, so other storage settings keep the
     * values read at enable time.
     */
    public void reloadBlockLedger() {
        reloadConfig();
        settings = BlockLedgerSettings.fromConfig(getConfig(), getLogger());
        service.setConsumerEnabled(settings.consumer().enabled());
        stopFlushTask();
        startFlushTask();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("blockledger");
        // Fails fast when plugin.yml has no entry for the command.
        if (command == null) {
            throw new IllegalStateException("Command 'blockledger' is missing from plugin.yml.");
        }
        BlockLedgerCommand blockLedgerCommand = new BlockLedgerCommand(this);
        command.setExecutor(blockLedgerCommand);
        command.setTabCompleter(blockLedgerCommand);
    }

    private void startFlushTask() {
        // The configured flushIntervalTicks is passed as both timing arguments, so the first delay
        // and the repeat period are the same.
        flushTask = PluginSchedulers.runAsyncTimer(
                this,
                service::flush,
                settings.storage().flushIntervalTicks(),
                settings.storage().flushIntervalTicks()
        );
    }

    private void stopFlushTask() {
        // Nulling the field makes repeat calls do nothing, which lets reload and disable both call
        // this in any order.
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
    }
}
