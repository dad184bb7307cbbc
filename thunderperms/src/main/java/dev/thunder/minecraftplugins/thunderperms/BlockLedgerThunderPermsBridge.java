/*
 * Forwards ThunderPerms audit records to the BlockLedger plugin, when it is installed and enabled,
 * by building a ledger entry through reflection and handing it to the API that BlockLedger
 * registers with Bukkit's services manager. AuditLogger.write calls record after its own file
 * write. record checks that BlockLedger is available, resolves its classes by name, builds the
 * entry with entry, and invokes the provider's record method. warn reports a failure at most once
 * per bridge instance and stays silent after that.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

final class BlockLedgerThunderPermsBridge {
    private static final String BLOCKLEDGER_PLUGIN = "BlockLedger";
    /**
     * These names must match BlockLedger's classes exactly; a mismatch surfaces as
     * ClassNotFoundException and goes to warn.
     */
    private static final String API_CLASS = "dev.thunder.minecraftplugins.blockledger.BlockLedgerApi";
    private static final String ACTION_CLASS = "dev.thunder.minecraftplugins.blockledger.ActionType";
    private static final String ENTRY_CLASS = "dev.thunder.minecraftplugins.blockledger.LedgerEntry";

    private final ThunderPermsPlugin plugin;
    /**
     * Set by the first reported failure and never reset, so later failures are not logged.
     */
    private boolean warned;

    BlockLedgerThunderPermsBridge(ThunderPermsPlugin plugin) {
        this.plugin = plugin;
    }

    void record(CommandSender actor, String action, Map<String, String> fields) {
        // Both checks run on every call, so BlockLedger loading or enabling after this plugin is
        // picked up without extra setup.
        if (plugin.getServer().getPluginManager().getPlugin(BLOCKLEDGER_PLUGIN) == null
                || !plugin.getServer().getPluginManager().isPluginEnabled(BLOCKLEDGER_PLUGIN)) {
            return;
        }

        // BlockLedger is an optional dependency, so its API is accessed reflectively.
        try {
            // Classes and methods are looked up on each call; nothing is cached.
            Class<?> apiClass = Class.forName(API_CLASS);
            Class<?> entryClass = Class.forName(ENTRY_CLASS);
            // With no registered provider, BlockLedger has no API available, and the record is
            // dropped without a warning.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return;
            }

            Object entry = entry(entryClass, Class.forName(ACTION_CLASS), actor, action, fields);
            Method record = apiClass.getMethod("record", entryClass);
            // Exceptions thrown inside BlockLedger's constructor or record method arrive wrapped
            // in InvocationTargetException and go to warn like a lookup failure.
            record.invoke(registration.getProvider(), entry);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException
                 | InvocationTargetException | NoSuchMethodException | LinkageError exception) {
            warn(exception);
        }
    }

    private Object entry(Class<?> entryClass, Class<?> actionClass, CommandSender actor, String action,
                         Map<String, String> fields)
            throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // Only a player supplies a UUID and a location; the console and other senders get a null
        // user id and the fallback location.
        Player player = actor instanceof Player online ? online : null;
        UUID userId = player == null ? null : player.getUniqueId();
        Location location = player == null ? fallbackLocation() : player.getLocation();
        // A location without a world yields the world name "unknown" and an empty world UUID.
        String worldName = location.getWorld() == null ? "unknown" : location.getWorld().getName();
        String worldUuid = location.getWorld() == null ? "" : location.getWorld().getUID().toString();
        String metadata = metadata(action, fields);

        // The constructor is matched by its exact 30-parameter signature, so any change to those
        // parameter types makes this throw NoSuchMethodException, which warn reports.
        Constructor<?> constructor = entryClass.getConstructor(
                long.class,
                long.class,
                actionClass,
                UUID.class,
                String.class,
                String.class,
                int.class,
                int.class,
                int.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                boolean.class,
                String.class,
                String.class,
                String.class,
                String.class,
                int.class,
                int.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                boolean.class,
                boolean.class,
                String.class
        );

        // Arguments are positional and must line up one for one with the types listed above.
        return constructor.newInstance(
                0L,
                System.currentTimeMillis(),
                commandAction(actionClass),
                userId,
                player == null ? "#thunderperms" : player.getName(),
                worldName,
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                "thunderperms:" + action.toLowerCase(Locale.ROOT),
                fields.getOrDefault("target", ""),
                fields.getOrDefault("before", ""),
                fields.getOrDefault("after", fields.getOrDefault("result", "")),
                metadata,
                false,
                userId == null ? "system" : "player",
                "permissions",
                "thunderperms",
                worldUuid,
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4,
                "",
                "",
                "",
                "",
                "",
                "",
                false,
                false,
                metadata
        );
    }

    private Object commandAction(Class<?> actionClass) {
        // The action class must be an enum with a COMMAND constant; otherwise asSubclass throws
        // ClassCastException or Enum.valueOf throws IllegalArgumentException.
        return Enum.valueOf(actionClass.asSubclass(Enum.class), "COMMAND");
    }

    private String metadata(String action, Map<String, String> fields) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("source_plugin", "thunderperms");
        values.put("action", action);
        // Fields are added after the two fixed keys, so a field named action or source_plugin
        // replaces the fixed value but keeps its position.
        values.putAll(fields);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!builder.isEmpty()) {
                builder.append(';');
            }
            // Example: action "grant" with target=Steve gives
            // "source_plugin=thunderperms;action=grant;target=Steve"; safe turns ';' into ',' so
            // no value can add extra pairs.
            builder.append(safe(entry.getKey())).append('=').append(safe(entry.getValue()));
        }
        return builder.toString();
    }

    private Location fallbackLocation() {
        // With no worlds loaded, a world-less Location at 0,0,0 is used, which entry reports as
        // world "unknown".
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
        return world == null ? new Location(null, 0, 0, 0) : world.getSpawnLocation();
    }

    private String safe(String value) {
        // Null or blank becomes "", and line breaks become spaces.
        return value == null || value.isBlank() ? "" : value.replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }

    private void warn(Throwable exception) {
        // Only the first failure is logged, with its stack trace.
        if (warned) {
            return;
        }
        warned = true;
        plugin.getLogger().log(Level.WARNING, "BlockLedger audit integration failed; continuing without permission ledger writes.", exception);
    }
}
