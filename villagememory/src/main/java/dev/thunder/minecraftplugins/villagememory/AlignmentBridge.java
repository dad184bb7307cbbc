/*
 * Reports a player's action on a village to the Alignments plugin through reflection. The API
 * class and the action enum are loaded by name, the provider comes from Bukkit's services manager,
 * and recordAction is invoked with the player, action, village and detail. The method returns true
 * only when that call returns Boolean true. Disabled settings, a missing plugin or provider, the
 * bypass permission, or a reflection or linkage failure all yield false.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class AlignmentBridge {

    private static final String API_CLASS = "com.thunder.alignments.AlignmentsApi";
    private static final String ACTION_CLASS = "com.thunder.alignments.AlignmentAction";

    private final VillageMemoryPlugin plugin;

    public AlignmentBridge(VillageMemoryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * actionName must equal an AlignmentAction constant exactly; an unknown name makes
     * Enum.valueOf throw IllegalArgumentException, which the catch below does not cover.
     */
    public boolean record(Player player, String actionName, VillageRecord village, String detail, boolean useCooldown) {
        if (!plugin.settings().integrations().alignments()
                || !plugin.settings().alignment().enabled()
                || !Bukkit.getPluginManager().isPluginEnabled("Alignments")
                || player.hasPermission("villagememory.bypass-alignment")) {
            return false;
        }

        try {
            Class<?> apiClass = Class.forName(API_CLASS);
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return false;
            }

            Class<?> alignmentActionClass = Class.forName(ACTION_CLASS);
            Object action = enumConstant(alignmentActionClass, actionName);
            Method recordAction = apiClass.getMethod(
                    "recordAction",
                    UUID.class,
                    String.class,
                    alignmentActionClass,
                    UUID.class,
                    String.class,
                    String.class,
                    String.class,
                    boolean.class
            );
            // A name-based UUID derived from the village id, so each village gets the same target
            // id on every call and across restarts without storing one.
            UUID villageTargetId = UUID.nameUUIDFromBytes(("villagememory:" + village.id()).getBytes(StandardCharsets.UTF_8));
            Object result = recordAction.invoke(
                    registration.getProvider(),
                    player.getUniqueId(),
                    player.getName(),
                    action,
                    villageTargetId,
                    village.name(),
                    village.worldName(),
                    detail,
                    useCooldown
            );
            // Any non-Boolean result, including null, counts as not applied.
            return result instanceof Boolean applied && applied;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not record Alignments action " + actionName + ".", exception);
            return false;
        }
    }

    private Object enumConstant(Class<?> enumClass, String actionName) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        Enum value = Enum.valueOf(enumClass.asSubclass(Enum.class), actionName);
        return value;
    }
}
