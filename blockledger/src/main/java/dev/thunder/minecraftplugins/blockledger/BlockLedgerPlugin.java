/*
 * Bukkit entry point that builds the settings, the storage-backed service and the helper managers.
 * Listeners, service registrations, the command and a periodic flush are wired only after storage
 * initializes. The service is exposed to other plugins as BlockLedgerApi, and the permission
 * bridge under its own interface. Shutdown reverses this: services are unregistered, lookup
 * sessions and reconstructions cleared, the timer stopped, and queued data flushed before storage
 * closes. Reload swaps the settings object and restarts the flush timer without rebuilding the
 * service.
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
    private ReconstructionService reconstructionService;
    private InspectorManager inspectorManager;
    private LookupSessionManager lookupSessionManager;
    /**
     * Handle of the repeating async flush; null when no timer is running.
     */
    private BukkitTask flushTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = BlockLedgerSettings.fromConfig(getConfig(), getLogger());
        permissionBridge = new ThunderPermsBlockLedgerBridge();
        entryFactory = new LedgerEntryFactory();
        reconstructionService = new ReconstructionService(this);
        service = new BlockLedgerService(this, new SqlLedgerStorage(settings.storage(), getDataFolder(), getLogger()));
        inspectorManager = new InspectorManager();
        lookupSessionManager = new LookupSessionManager();

        // If initialize fails, the method returns before any listener, service, command or timer
        // is registered, so nothing runs against storage that failed to start.
        try {
            service.initialize();
        } catch (SQLException exception) {
            getLogger().log(Level.SEVERE, "Unable to initialize BlockLedger storage. Disabling plugin.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getServer().getPluginManager().registerEvents(new BlockLedgerListener(this), this);
        getServer().getPluginManager().registerEvents(new ReconstructionWorldGuard(this), this);
        getServer().getServicesManager().register(BlockLedgerApi.class, service, this, ServicePriority.Highest);
        getServer().getServicesManager().register(BlockLedgerPermissionBridge.class, permissionBridge, this,
                ServicePriority.Highest);
        registerCommand();
        startFlushTask();
        getLogger().info("BlockLedger enabled with " + service.databaseDescription() + ".");
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);
        // Null checks let shutdown proceed when enabling stopped before these fields were
        // assigned.
        if (lookupSessionManager != null) {
            lookupSessionManager.clear();
        }
        if (reconstructionService != null) {
            reconstructionService.cleanupAll();
        }
        // Cancelling the timer first means no new scheduled flush starts during or after the final
        // flushAll and close.
        stopFlushTask();
        if (service != null) {
            // Forces the consumer on before the last flushAll, whatever the configured consumer
            // setting is.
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

    public ReconstructionService reconstructionService() {
        return reconstructionService;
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
     * Only the settings field, the consumer switch and the flush interval are refreshed; the
     * service and its storage keep the objects built in onEnable.
     */
    public void reloadBlockLedger() {
        reloadConfig();
        settings = BlockLedgerSettings.fromConfig(getConfig(), getLogger());
        service.setConsumerEnabled(settings.consumer().enabled());
        // Stopping before starting keeps exactly one timer and applies a changed
        // flushIntervalTicks.
        stopFlushTask();
        startFlushTask();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("blockledger");
        if (command == null) {
            throw new IllegalStateException("Command 'blockledger' is missing from plugin.yml.");
        }

        // One instance serves as both executor and tab completer.
        BlockLedgerCommand executor = new BlockLedgerCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void startFlushTask() {
        // Initial delay and period are both flushIntervalTicks. For example, 100 ticks at 20 ticks
        // per second waits about five seconds before the first flush, then repeats every five
        // seconds.
        flushTask = PluginSchedulers.runAsyncTimer(this, service::flush, settings.storage().flushIntervalTicks(),
                settings.storage().flushIntervalTicks());
    }

    private void stopFlushTask() {
        if (flushTask != null) {
            // Nulling after cancel makes repeated stops harmless.
            flushTask.cancel();
            flushTask = null;
        }
    }
}
