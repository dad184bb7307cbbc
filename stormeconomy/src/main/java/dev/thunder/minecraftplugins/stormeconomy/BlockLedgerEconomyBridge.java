/*
 * Writes each economy transaction to the BlockLedger audit API using reflection. The BlockLedger
 * classes are looked up by name at runtime, and nothing here links against them at compile time.
 * record first checks the soft-dependency toggle and that BlockLedger is installed and enabled. It
 * then finds the API's registered provider, builds a LedgerEntry from the transaction with entry,
 * and invokes the API's record method on it. Reflection and linkage failures are reported through
 * warn, which logs only the first failure per bridge instance.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

final class BlockLedgerEconomyBridge {
    private static final String BLOCKLEDGER_PLUGIN = "BlockLedger";

    private static final String API_CLASS = "dev.thunder.minecraftplugins.blockledger.BlockLedgerApi";

    private static final String ACTION_CLASS = "dev.thunder.minecraftplugins.blockledger.ActionType";

    private static final String ENTRY_CLASS = "dev.thunder.minecraftplugins.blockledger.LedgerEntry";

    private final StormEconomyPlugin plugin;

    /**
     * Set on the first failure and never cleared, so later failures in this instance are silent.
     * The plugin creates this bridge only in onEnable, so a config reload does not reset the flag.
     */
    private boolean warned;

    BlockLedgerEconomyBridge(StormEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    void record(TransactionRecord transaction) {
        if (!plugin.settings().detectSoftDependencies()
                || plugin.getServer().getPluginManager().getPlugin(BLOCKLEDGER_PLUGIN) == null
                || !plugin.getServer().getPluginManager().isPluginEnabled(BLOCKLEDGER_PLUGIN)) {
            return;
        }

        // Missing classes, changed method or constructor signatures, access errors and exceptions
        // thrown inside BlockLedger (wrapped in InvocationTargetException) all end in a single
        // warning.
        try {
            Class<?> apiClass = Class.forName(API_CLASS);
            Class<?> entryClass = Class.forName(ENTRY_CLASS);
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            // BlockLedger can be enabled without having registered its API; the transaction is
            // then skipped with no warning.
            if (registration == null) {
                return;
            }

            Object entry = entry(entryClass, Class.forName(ACTION_CLASS), transaction);
            Method record = apiClass.getMethod("record", entryClass);
            record.invoke(registration.getProvider(), entry);
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | InvocationTargetException
                | NoSuchMethodException
                | LinkageError exception) {
            warn(exception);
        }
    }

    private Object entry(Class<?> entryClass, Class<?> actionClass, TransactionRecord transaction)
            throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // An explicit actor id wins. Otherwise a player UUID is taken from the target ref, then
        // from the source ref, and the result may still be null.
        UUID userId = transaction.actorId() == null ? actorFromRefs(transaction) : transaction.actorId();
        Player actor = userId == null ? null : Bukkit.getPlayer(userId);
        // Only an online actor supplies a location and a name. A known but offline actor keeps its
        // UUID, but is logged as "#stormeconomy" at the fallback location.
        Location location = actor == null ? fallbackLocation() : actor.getLocation();
        String actorName = actor == null ? "#stormeconomy" : actor.getName();
        String targetType = "stormeconomy:" + transaction.type().name().toLowerCase(Locale.ROOT);
        String targetData = "transaction=" + transaction.id();
        String beforeData = transaction.sourceRef();
        // For example, target ref "player:<uuid>" and a balance of 1500 give
        // "player:<uuid>;balance_after_minor=1500".
        String afterData = transaction.targetRef() + ";balance_after_minor=" + transaction.balanceAfterMinor();
        // Metadata is semicolon-separated key=value pairs. safe() turns semicolons into commas, so
        // a reason or message cannot inject extra fields.
        String metadata = "source_plugin=stormeconomy" +
                ";reason=" + safe(transaction.reason()) +
                ";success=" + transaction.success() +
                ";amount_minor=" + transaction.amountMinor() +
                ";message=" + safe(transaction.message());

        // The 15 parameter types must match LedgerEntry's constructor exactly; any difference
        // throws NoSuchMethodException, which record catches.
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
                boolean.class);
        // The leading 0L and trailing false are the same for every economy entry. The coordinates
        // are the block coordinates of the actor or of the fallback location.
        return constructor.newInstance(
                0L,
                transaction.createdMillis(),
                commandAction(actionClass),
                userId,
                actorName,
                location.getWorld() == null ? "unknown" : location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                targetType,
                targetData,
                beforeData,
                afterData,
                metadata,
                false);
    }

    private Object commandAction(Class<?> actionClass) {
        return Enum.valueOf(actionClass.asSubclass(Enum.class), "COMMAND");
    }

    private UUID actorFromRefs(TransactionRecord transaction) {
        // The target ref is checked before the source ref, so the receiving player is preferred
        // when both refs name players.
        UUID target = parsePlayerRef(transaction.targetRef());
        if (target != null) {
            return target;
        }
        return parsePlayerRef(transaction.sourceRef());
    }

    private UUID parsePlayerRef(String ref) {
        // Only refs of the form "player:<uuid>" yield an id; any other prefix, or null, gives
        // null.
        if (ref == null || !ref.startsWith("player:")) {
            return null;
        }
        try {
            return UUID.fromString(ref.substring("player:".length()));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private Location fallbackLocation() {
        // With no worlds loaded, the location has a null world, so the entry records world
        // "unknown" at 0, 0, 0.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        return world == null ? new Location(null, 0.0D, 0.0D, 0.0D) : world.getSpawnLocation();
    }

    private String safe(String value) {
        // Null or blank text becomes empty, and line breaks become spaces, so each value stays on
        // one line of the metadata string.
        return value == null || value.isBlank() ? "" : value.replace(';', ',').replace('\n', ' ').replace('\r', ' ');
    }

    private void warn(Throwable exception) {
        if (warned) {
            return;
        }
        warned = true;
        plugin.getLogger().log(Level.WARNING,
                "BlockLedger audit integration failed; continuing without economy ledger writes.",
                exception);
    }
}
