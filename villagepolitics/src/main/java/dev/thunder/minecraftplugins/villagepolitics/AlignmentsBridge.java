/*
 * Forwards village politics actions to an optional Alignments service by reflection. bind resolves
 * the action enum class and the eight-parameter recordAction method. record maps the
 * PoliticsAction to an alignment action name, looks up the matching enum constant and invokes the
 * method with player, village and description details. A missing handle, an unmapped action or an
 * unknown constant makes record return without doing anything, and failed invocations are logged
 * as warnings.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

final class AlignmentsBridge extends OptionalServiceBridge {
    private Method recordAction;
    private Class<?> actionClass;

    AlignmentsBridge(Logger logger) {
        super("Alignments", "com.thunder.alignments.AlignmentsApi", logger);
    }

    @Override
    protected void bind(Class<?> apiClass, Object provider) throws ReflectiveOperationException {
        actionClass = Class.forName("com.thunder.alignments.AlignmentAction");
        recordAction = apiClass.getMethod("recordAction", UUID.class, String.class, actionClass, UUID.class, String.class,
                String.class, String.class, boolean.class);
    }

    void record(Player player, PoliticsAction action, PoliticsVillageState village, String description) {
        if (!available() || recordAction == null || actionClass == null) {
            return;
        }
        // This switch covers every PoliticsAction with no default, so a new constant causes a
        // compile error here until it is mapped. QUEST, DIPLOMACY and BOUNTY share one name, and
        // ADMIN maps to blank so admin changes are not reported.
        String alignmentAction = switch (action) {
            case DEFENSE -> "PROTECTED_VILLAGE";
            case REPAIR -> "VILLAGE_REPAIR";
            case SUPPLY -> "VILLAGE_SUPPLY";
            case QUEST, DIPLOMACY, BOUNTY -> "COOPERATION";
            case BLOCK_DAMAGE -> "VILLAGE_DAMAGE";
            case VILLAGER_ATTACK -> "ATTACKED_VILLAGER";
            case GOLEM_ATTACK -> "DAMAGED_VILLAGE_GOLEM";
            case THEFT -> "VILLAGE_THEFT";
            case ADMIN -> "";
        };
        if (alignmentAction.isBlank()) {
            return;
        }
        try {
            Object enumValue = enumConstant(actionClass, alignmentAction);
            if (enumValue == null) {
                return;
            }
            // The arguments follow the parameter order from bind: the player's id and name, the
            // action constant, a null UUID, the village name, the world name, the description and
            // true.
            recordAction.invoke(provider().orElseThrow(), player.getUniqueId(), player.getName(), enumValue, null,
                    village.name(), village.worldName(), description, true);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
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
