/*
 * Writes village politics actions as entries to an optional BlockLedger service through
 * reflection. bind resolves the entry class, its fifteen-parameter constructor, the action type
 * enum and the record method. record builds one entry for the action at a location and passes it
 * to that method. The player may be null, in which case the entry has no UUID and is attributed to
 * the name VillagePolitics. Missing handles or enum constants skip the write, and reflective
 * failures are logged.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class BlockLedgerBridge extends OptionalServiceBridge {
    private Method record;
    private Constructor<?> ledgerEntryConstructor;
    private Class<?> actionTypeClass;

    BlockLedgerBridge(Logger logger) {
        super("BlockLedger", "dev.thunder.minecraftplugins.blockledger.BlockLedgerApi", logger);
    }

    @Override
    protected void bind(Class<?> apiClass, Object provider) throws ReflectiveOperationException {
        Class<?> ledgerEntryClass = Class.forName("dev.thunder.minecraftplugins.blockledger.LedgerEntry");
        actionTypeClass = Class.forName("dev.thunder.minecraftplugins.blockledger.ActionType");
        ledgerEntryConstructor = ledgerEntryClass.getConstructor(long.class, long.class, actionTypeClass, UUID.class,
                String.class, String.class, int.class, int.class, int.class, String.class, String.class, String.class,
                String.class, String.class, boolean.class);
        record = apiClass.getMethod("record", ledgerEntryClass);
    }

    void record(Player player, Location location, PoliticsAction action, String metadata) {
        if (!available() || record == null || ledgerEntryConstructor == null || actionTypeClass == null) {
            return;
        }
        try {
            World world = location.getWorld();
            // BLOCK_DAMAGE is recorded as BLOCK_BREAK and every other action as COMMAND. If the
            // service lacks the chosen constant, nothing is written.
            Object actionType = enumConstant(actionTypeClass,
                    action == PoliticsAction.BLOCK_DAMAGE ? "BLOCK_BREAK" : "COMMAND");
            if (actionType == null) {
                return;
            }
            // The arguments match the constructor order from bind: 0, the current time, the action
            // type, the player id and name, the world name (or "unknown" when the location has no
            // world), the block coordinates, the literal "village-politics", the action key, two
            // empty strings, the metadata and false.
            Object entry = ledgerEntryConstructor.newInstance(0L, System.currentTimeMillis(), actionType,
                    player == null ? null : player.getUniqueId(),
                    player == null ? "VillagePolitics" : player.getName(),
                    world == null ? "unknown" : world.getName(), location.getBlockX(), location.getBlockY(),
                    location.getBlockZ(), "village-politics", action.key(), "", "", metadata, false);
            record.invoke(provider().orElseThrow(), entry);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
    }

    private static Object enumConstant(Class<?> enumClass, String name) {
        Object[] constants = enumClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant instanceof Enum<?> enumConstant && enumConstant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }
}
