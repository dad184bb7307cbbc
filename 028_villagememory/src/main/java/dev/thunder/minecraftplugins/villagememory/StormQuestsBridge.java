/*
 * Mirrors each village as a rebuild quest in the StormQuests plugin and credits player progress
 * toward it, without a compile-time dependency. The API class is loaded by name, its provider is
 * fetched from Bukkit's services manager, and each method is looked up and invoked reflectively.
 * Every public method first checks the config flag and that StormQuests is enabled, then does
 * nothing if no provider is registered. Upsert, credit and remove all derive the same quest id
 * from the village id, so they address one quest.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormQuestsBridge {

    private static final String API_CLASS = "dev.thunder.minecraftplugins.stormquests.StormQuestsApi";
    private static final String OWNER = "villagememory";

    private final VillageMemoryPlugin plugin;

    public StormQuestsBridge(VillageMemoryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates or refreshes the quest using the configured objective id and default amount; the
     * objective target is the configured prefix plus the village id and ':rebuild'.
     */
    public void upsertVillageQuest(VillageRecord village) {
        if (!enabled()) {
            return;
        }

        try {
            Object api = api();
            if (api == null) {
                return;
            }
            VillageMemorySettings.StormQuestsIntegration settings = plugin.settings().integrations().stormQuests();
            Method method = api.getClass().getMethod(
                    "upsertExternalQuest",
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    double.class
            );
            method.invoke(
                    api,
                    OWNER,
                    questId(village.id()),
                    "Rebuild " + village.name(),
                    "Bring supplies and repair remembered structures for " + village.name() + ".",
                    settings.objectiveId(),
                    objectiveTarget(village.id()),
                    settings.defaultObjectiveAmount()
            );
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Exceptions thrown inside the StormQuests method arrive wrapped in
            // InvocationTargetException, which is a ReflectiveOperationException, so they are
            // logged here rather than rethrown.
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not upsert a StormQuests rebuild quest.", exception);
        }
    }

    /**
     * Zero or negative amounts are ignored before any lookup.
     */
    public void credit(Player player, VillageRecord village, double amount) {
        if (!enabled() || amount <= 0.0D) {
            return;
        }

        try {
            Object api = api();
            if (api == null) {
                return;
            }
            Method method = api.getClass().getMethod(
                    "creditExternalProgress",
                    Player.class,
                    String.class,
                    String.class,
                    String.class,
                    double.class
            );
            method.invoke(
                    api,
                    player,
                    OWNER,
                    questId(village.id()),
                    plugin.settings().integrations().stormQuests().objectiveId(),
                    amount
            );
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not credit StormQuests progress.", exception);
        }
    }

    public void removeVillageQuest(String villageId) {
        if (!enabled()) {
            return;
        }

        try {
            Object api = api();
            if (api == null) {
                return;
            }
            Method method = api.getClass().getMethod("removeExternalQuest", String.class, String.class);
            method.invoke(api, OWNER, questId(villageId));
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not remove a StormQuests rebuild quest.", exception);
        }
    }

    private boolean enabled() {
        return plugin.settings().integrations().stormQuests().enabled()
                && Bukkit.getPluginManager().isPluginEnabled("StormQuests");
    }

    private Object api() throws ReflectiveOperationException {
        Class<?> apiClass = Class.forName(API_CLASS);
        RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
        return registration == null ? null : registration.getProvider();
    }

    /**
     * Builds prefix-village-hash, capped at 48 characters. The hash is the village id's hashCode
     * in unsigned base 36, and the village part is cut to fit. Example: prefix 'vm' and a
     * 5-character hash leave 48-2-5-2 = 39 characters for the village, giving 48 in total. The
     * hash keeps ids apart when long village names trim to the same text. If the prefix is very
     * long, the village part still keeps at least one character and the total passes 48.
     */
    private String questId(String villageId) {
        String prefix = plugin.settings().integrations().stormQuests().questPrefix();
        String safeVillage = VillageMemorySettings.safeId(villageId, "village");
        String hash = Integer.toUnsignedString(villageId.hashCode(), 36);
        int maxVillageLength = Math.max(1, 48 - prefix.length() - hash.length() - 2);
        String trimmedVillage = safeVillage.length() <= maxVillageLength
                ? safeVillage
                : safeVillage.substring(0, maxVillageLength);
        return prefix + "-" + trimmedVillage + "-" + hash;
    }

    private String objectiveTarget(String villageId) {
        return plugin.settings().integrations().stormQuests().objectiveTargetPrefix() + villageId + ":rebuild";
    }
}
