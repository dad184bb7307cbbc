/*
 * Awards StormMMO skill XP for politics actions by calling the service's addXp method by
 * reflection. award maps each PoliticsAction to a skill constant name, using an empty name for
 * actions that earn nothing. It skips the call when the name or constant is missing or the change
 * is not positive. XP is twice the changed value and is tagged with the action key.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

final class StormMmoBridge extends OptionalServiceBridge {
    private Method addXp;
    private Class<?> skillClass;

    StormMmoBridge(Logger logger) {
        super("StormMMO", "dev.thunder.minecraftplugins.stormmmo.StormMmoApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        skillClass = Class.forName("dev.thunder.minecraftplugins.stormmmo.MmoSkill");
        addXp = serviceClass.getMethod("addXp", Player.class, skillClass, double.class, String.class);
    }

    void award(Player player, PoliticsAction action, int changedValue) {
        if (!available() || addXp == null || skillClass == null || changedValue <= 0) {
            return;
        }
        // This switch expression has no default, so a new PoliticsAction constant must be added
        // here before the code compiles.
        String skillName = switch (action) {
            case DEFENSE, BOUNTY -> "SWORDS";
            case SUPPLY -> "HERBALISM";
            case REPAIR -> "REPAIR";
            case QUEST, DIPLOMACY -> "ACROBATICS";
            case BLOCK_DAMAGE, VILLAGER_ATTACK, GOLEM_ATTACK, THEFT, ADMIN -> "";
        };
        if (skillName.isBlank()) {
            return;
        }
        // Null when the loaded class has no constant with that name, so a skill absent on the
        // StormMMO side silently awards nothing.
        Object skill = enumConstant(skillClass, skillName);
        if (skill == null) {
            return;
        }
        try {
            // Example: changedValue 5 gives 10.0 XP with the source "villagepolitics:" followed by
            // the action's key.
            double xp = Math.max(1.0D, changedValue * 2.0D);
            addXp.invoke(provider().orElseThrow(), player, skill, xp, "villagepolitics:" + action.key());
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
        }
    }

    /**
     * getEnumConstants returns null for a non-enum class, and that case is treated the same as a
     * missing name.
     */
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
