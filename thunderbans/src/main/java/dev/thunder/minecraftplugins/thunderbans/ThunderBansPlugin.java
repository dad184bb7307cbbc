/*
 * Sets up the ban system at server start. It makes sure the config holds a web server id and
 * secret, parses settings, and builds the bridges, storage, service and web sync. It then loads
 * saved bans, registers the command, the pre-login listener and a service API, and starts the
 * snapshot and poll timers when web sync is on. Other classes reach the shared settings, service
 * and web sync through the package-private getters. reloadThunderBans rereads the config and
 * restarts the timers, and onDisable cancels them and saves the service's data.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ThunderBansPlugin extends JavaPlugin {
    private ThunderBansSettings settings;
    private ThunderBansStorage storage;
    private ThunderBansService service;
    private ThunderBansWebSync webSync;
    private ThunderPermsBridge thunderPermsBridge;
    private BlockLedgerBridge blockLedgerBridge;
    private StormAntiCheatBridge stormAntiCheatBridge;
    private BukkitTask snapshotTask;
    private BukkitTask pollTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // ensureWebIdentity may write a generated id or secret, so the config is reloaded and
        // settings are parsed from the saved values.
        ensureWebIdentity();
        reloadConfig();
        settings = ThunderBansSettings.fromConfig(getConfig(), getLogger());
        thunderPermsBridge = new ThunderPermsBridge(this);
        blockLedgerBridge = new BlockLedgerBridge(this);
        stormAntiCheatBridge = new StormAntiCheatBridge(this);
        storage = new ThunderBansStorage(this);
        service = new ThunderBansService(this, storage);
        webSync = new ThunderBansWebSync(this);
        // Bans are loaded before the listener is registered, so the first pre-login check already
        // sees stored bans.
        service.load();
        if (!onlineMode()) {
            getLogger().warning("Server is running in offline mode. ThunderBans will reject global bans from this server.");
        }
        registerCommand();
        getServer().getPluginManager().registerEvents(new ThunderBansListener(this), this);
        getServer().getServicesManager().register(ThunderBansApi.class, new ThunderBansApi(this), this, ServicePriority.Normal);
        startWebTasks();
        getLogger().info("ThunderBans enabled.");
    }

    @Override
    public void onDisable() {
        stopWebTasks();
        // service is still null if onEnable failed before creating it; saving is skipped in that
        // case.
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("ThunderBans disabled.");
    }

    ThunderBansSettings settings() {
        return settings;
    }

    ThunderBansService service() {
        return service;
    }

    ThunderBansWebSync webSync() {
        return webSync;
    }

    /**
     * Uses the first non-blank of the display name and the network id, and otherwise the web
     * server id, which ensureWebIdentity fills when it is blank.
     */
    String effectiveServerName() {
        if (!settings.serverDisplayName().isBlank()) {
            return settings.serverDisplayName();
        }
        if (!settings.networkId().isBlank()) {
            return settings.networkId();
        }
        return settings.web().serverId();
    }

    boolean onlineMode() {
        return getServer().getOnlineMode();
    }

    /**
     * Throws IllegalArgumentException in offline mode; callers use it as a precondition before
     * creating a global ban.
     */
    void requireGlobalBanAllowed() {
        if (!onlineMode()) {
            throw new IllegalArgumentException("Global bans require online-mode=true so player identity is verified.");
        }
    }

    /**
     * The name is cleaned by safeDisplayName and a blank result is rejected. Otherwise it is saved
     * and the settings are rebuilt from the reloaded file, so effectiveServerName returns the new
     * name at once.
     */
    void setServerDisplayName(String displayName) {
        String clean = ThunderBansSettings.safeDisplayName(displayName);
        if (clean.isBlank()) {
            throw new IllegalArgumentException("Use a server name with 1-64 letters, numbers, spaces, or safe punctuation.");
        }
        getConfig().set("server.display-name", clean);
        saveConfig();
        reloadConfig();
        settings = ThunderBansSettings.fromConfig(getConfig(), getLogger());
    }

    ThunderPermsBridge thunderPermsBridge() {
        return thunderPermsBridge;
    }

    BlockLedgerBridge blockLedgerBridge() {
        return blockLedgerBridge;
    }

    StormAntiCheatBridge stormAntiCheatBridge() {
        return stormAntiCheatBridge;
    }

    /**
     * The first reload lets ensureWebIdentity inspect the file as it is now, and the second picks
     * up anything it saved. The timers are then restarted with the new intervals, and a snapshot
     * push is requested straight away.
     */
    void reloadThunderBans() {
        reloadConfig();
        ensureWebIdentity();
        reloadConfig();
        settings = ThunderBansSettings.fromConfig(getConfig(), getLogger());
        stopWebTasks();
        startWebTasks();
        webSync.pushSnapshotAsync();
    }

    /**
     * A server id that is blank, or that safeIdentifier reduces to blank, is replaced by "server-"
     * plus a lowercase random UUID. A secret shorter than 32 characters is replaced by a new one,
     * and the file is written only when something changed.
     */
    private void ensureWebIdentity() {
        boolean changed = false;
        String serverId = getConfig().getString("web.server-id", "");
        if (serverId == null || serverId.isBlank() || ThunderBansSettings.safeIdentifier(serverId).isBlank()) {
            getConfig().set("web.server-id", "server-" + UUID.randomUUID().toString().toLowerCase(java.util.Locale.ROOT));
            changed = true;
        }
        String secret = getConfig().getString("web.server-secret", "");
        if (secret == null || secret.isBlank() || secret.length() < 32) {
            getConfig().set("web.server-secret", ThunderBansSettings.WebSettings.newSecret(48));
            changed = true;
        }
        if (changed) {
            saveConfig();
        }
    }

    private void registerCommand() {
        // getCommand returns null when plugin.yml lacks the command, and enabling then fails with
        // IllegalStateException.
        PluginCommand command = getCommand("thunderbans");
        if (command == null) {
            throw new IllegalStateException("Command 'thunderbans' is missing from plugin.yml.");
        }
        ThunderBansCommand executor = new ThunderBansCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void startWebTasks() {
        // Both the web switch and the sync switch must be on; otherwise no timer starts and both
        // task fields stay null.
        if (!settings.web().enabled() || !settings.web().syncEnabled()) {
            return;
        }
        // The snapshot push first runs after 40 ticks and then every snapshot interval. The poll
        // waits at least 20 ticks, so a 10-tick interval still starts after 20 ticks and then
        // repeats every 10.
        snapshotTask = PluginSchedulers.runTimer(this, () -> webSync.pushSnapshotAsync(), 40L, settings.web().snapshotIntervalTicks());
        pollTask = PluginSchedulers.runTimer(this, () -> webSync.pollActionsAsync(), Math.max(20L, settings.web().pollIntervalTicks()), settings.web().pollIntervalTicks());
    }

    /**
     * Each task is cancelled and its field cleared, so a second call finds nothing left to cancel.
     */
    private void stopWebTasks() {
        if (snapshotTask != null) {
            snapshotTask.cancel();
            snapshotTask = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }
}
