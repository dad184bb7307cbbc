/*
 * Mirrors village politics events as external quests in StormQuests through three reflective
 * service calls: upsert, credit progress and remove. All three pass the same owner key and the
 * quest id from eventQuestId, so for a given event they address the same quest. Each reports
 * success only when the service returns Boolean true. Unavailability, an unbound method or a
 * thrown exception give false, and a thrown exception is also logged.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

final class StormQuestsBridge extends OptionalServiceBridge {
    /**
     * Passed as the first argument of every service call, alongside the quest id.
     */
    private static final String OWNER_KEY = "villagepolitics";
    private Method upsertExternalQuest;
    private Method creditExternalProgress;
    private Method removeExternalQuest;

    StormQuestsBridge(Logger logger) {
        super("StormQuests", "dev.thunder.minecraftplugins.stormquests.StormQuestsApi", logger);
    }

    @Override
    protected void bind(Class<?> serviceClass, Object provider) throws ReflectiveOperationException {
        upsertExternalQuest = serviceClass.getMethod(
                "upsertExternalQuest",
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                double.class
        );
        creditExternalProgress = serviceClass.getMethod(
                "creditExternalProgress",
                Player.class,
                String.class,
                String.class,
                String.class,
                double.class
        );
        removeExternalQuest = serviceClass.getMethod("removeExternalQuest", String.class, String.class);
    }

    boolean upsertEventQuest(PoliticsEvent event, PoliticsVillageState village) {
        if (!available()) {
            return false;
        }
        // Example: village "Oakvale" and an event type displayed as "Harvest Festival" give the
        // title "Oakvale: Harvest Festival" and the description "Help Oakvale with harvest
        // festival.". The type key and village id follow, and the event target fills the final
        // double parameter.
        String questId = eventQuestId(event);
        String title = village.name() + ": " + event.type().displayName();
        String description = "Help " + village.name() + " with " + event.type().displayName().toLowerCase(Locale.ROOT) + ".";
        return invokeBoolean(
                upsertExternalQuest,
                OWNER_KEY,
                questId,
                title,
                description,
                event.type().key(),
                event.villageId(),
                event.target()
        );
    }

    /**
     * Credits progress against the same quest id and type key that upsertEventQuest registered,
     * and short-circuits to false when the service is unavailable.
     */
    boolean credit(Player player, PoliticsEvent event, double amount) {
        return available() && invokeBoolean(
                creditExternalProgress,
                player,
                OWNER_KEY,
                eventQuestId(event),
                event.type().key(),
                amount
        );
    }

    boolean remove(PoliticsEvent event) {
        return available() && invokeBoolean(removeExternalQuest, OWNER_KEY, eventQuestId(event));
    }

    /**
     * Prefixes the event id, without its dashes, with "villagepolitics-": 48 characters, within
     * StormQuests' id limit. Events with equal ids therefore map to the same quest.
     */
    String eventQuestId(PoliticsEvent event) {
        return "villagepolitics-" + event.id().toString().replace("-", "");
    }

    /**
     * A null method returns false, and any non-Boolean result also counts as false.
     */
    private boolean invokeBoolean(Method method, Object... arguments) {
        if (method == null) {
            return false;
        }
        try {
            Object result = method.invoke(provider().orElseThrow(), arguments);
            return result instanceof Boolean value && value;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            logger().log(Level.WARNING, displayName() + " bridge call failed.", exception);
            return false;
        }
    }
}
