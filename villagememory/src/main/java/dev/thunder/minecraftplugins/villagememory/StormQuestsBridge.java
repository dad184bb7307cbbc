/*
 * Reaches the StormQuests plugin only through reflection and the Bukkit services manager, so there
 * is no compile-time reference to its API type. Each public call checks the integration setting
 * and that StormQuests is enabled, fetches the registered API provider, and invokes a named method
 * on it. Reflective and linkage failures are logged as warnings rather than thrown. Upserts are
 * throttled per village by remembering the last signature sent and a next-sync time, and removal
 * forgets that state.
 */
package dev.thunder.minecraftplugins.villagememory;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormQuestsBridge {
    private static final String API_CLASS = "dev.thunder.minecraftplugins.stormquests.StormQuestsApi";
    private static final String OWNER = "villagememory";

    private final VillageMemoryPlugin plugin;
    /**
     * Keyed by village id. An entry is written after a successful upsert and deleted after a
     * successful removal.
     */
    private final Map<String, VillageQuestSyncState> questSyncStates = new LinkedHashMap<>();

    public StormQuestsBridge(VillageMemoryPlugin plugin) {
        this.plugin = plugin;
    }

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
            VillageQuestSignature signature = questSignature(village, settings);
            long now = System.currentTimeMillis();
            // Skips the call when the same signature was already sent and its TTL has not run out.
            // A changed name or setting, or an expired TTL, sends it again.
            if (!questSyncRequired(questSyncStates.get(village.id()), signature, now)) {
                return;
            }
            // The lookup must match this exact parameter list of six Strings and a primitive
            // double. Any other signature on the provider throws NoSuchMethodException, which is
            // logged.
            Method method = api.getClass().getMethod(
                    "upsertExternalQuest",
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    double.class);
            method.invoke(api,
                    OWNER,
                    signature.questId(),
                    signature.displayName(),
                    signature.description(),
                    signature.objectiveId(),
                    signature.objectiveTarget(),
                    signature.objectiveAmount());
            // State is recorded only after invoke returns normally, so a failed upsert is
            // attempted again on the next call.
            questSyncStates.put(village.id(), new VillageQuestSyncState(signature,
                    now + settings.questSyncTtlMillis()));
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not upsert a StormQuests rebuild quest.", exception);
        }
    }

    public void credit(Player player, VillageRecord village, double amount) {
        // Zero and negative amounts return before any reflection is done.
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
                    double.class);
            // The quest id is computed from the current settings, not read from the cached
            // signature.
            method.invoke(api, player, OWNER, questId(village.id()), plugin.settings().integrations().stormQuests()
                    .objectiveId(), amount);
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
            // The cached state is removed only after the remote removal succeeds; if it throws,
            // the state stays.
            questSyncStates.remove(villageId);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().log(Level.WARNING, "VillageMemory could not remove a StormQuests rebuild quest.", exception);
        }
    }

    private boolean enabled() {
        // Requires both the configured flag and an enabled plugin named exactly "StormQuests".
        return plugin.settings().integrations().stormQuests().enabled()
                && Bukkit.getPluginManager().isPluginEnabled("StormQuests");
    }

    private Object api() throws ReflectiveOperationException {
        // Throws ClassNotFoundException when the API class is not visible, which callers catch. A
        // missing registration returns null, and the caller then does nothing.
        Class<?> apiClass = Class.forName(API_CLASS);
        RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
        return registration == null ? null : registration.getProvider();
    }

    /**
     * Builds ids of the form prefix-village-hash, trimming the village part so the total fits in
     * 48 characters when the prefix allows it. Example: prefix "vm" and a 6-character hash leave
     * 48-2-6-2 = 38 characters for the village. The base-36 hash of the raw id keeps the suffix
     * tied to the untrimmed id. Because the minimum is one character, a long prefix can push the
     * id past 48.
     */
    private String questId(String villageId) {
        String prefix = plugin.settings().integrations().stormQuests().questPrefix();
        String safeVillage = VillageMemorySettings.safeId(villageId, "village");
        String hash = Integer.toUnsignedString(villageId.hashCode(), 36);
        int maxVillageLength = Math.max(1, 48 - prefix.length() - hash.length() - 2);
        String trimmedVillage = safeVillage.length() <= maxVillageLength ? safeVillage
                : safeVillage.substring(0, maxVillageLength);
        return prefix + "-" + trimmedVillage + "-" + hash;
    }

    private String objectiveTarget(String villageId) {
        return plugin.settings().integrations().stormQuests().objectiveTargetPrefix() + villageId + ":rebuild";
    }

    private VillageQuestSignature questSignature(VillageRecord village,
            VillageMemorySettings.StormQuestsIntegration settings) {
        return new VillageQuestSignature(
                questId(village.id()),
                "Rebuild " + village.name(),
                "Bring supplies and repair remembered structures for " + village.name() + ".",
                settings.objectiveId(),
                objectiveTarget(village.id()),
                settings.defaultObjectiveAmount());
    }

    /**
     * True when nothing was sent yet, when the signature differs (record equality over all six
     * fields), or when now has reached nextSyncMillis. Example: sent at 1000 with a TTL of 500,
     * the same signature is resent from 1500.
     */
    static boolean questSyncRequired(VillageQuestSyncState previous, VillageQuestSignature next, long nowMillis) {
        return previous == null || !previous.signature().equals(next) || nowMillis >= previous.nextSyncMillis();
    }

    record VillageQuestSignature(String questId, String displayName, String description, String objectiveId,
            String objectiveTarget, double objectiveAmount) {
    }

    record VillageQuestSyncState(VillageQuestSignature signature, long nextSyncMillis) {
    }
}
