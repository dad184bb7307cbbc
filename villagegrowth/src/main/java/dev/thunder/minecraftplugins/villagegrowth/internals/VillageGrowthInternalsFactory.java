/*
 * Chooses the logistics implementation at startup from the building logistics settings. When the
 * native option is off it returns the Bukkit fallback directly. Otherwise it builds the native
 * version with its inventory and brain-control flags, keeps it only if it reports available, and
 * logs the active mode.
 */
package dev.thunder.minecraftplugins.villagegrowth.internals;

import dev.thunder.minecraftplugins.villagegrowth.VillageGrowthPlugin;
import dev.thunder.minecraftplugins.villagegrowth.VillageGrowthSettings;
import dev.thunder.minecraftplugins.villagegrowth.internals.v26_1_2.NmsVillageGrowthInternals;

import java.util.logging.Level;

public final class VillageGrowthInternalsFactory {
    private VillageGrowthInternalsFactory() {
    }

    public static VillageGrowthInternals create(
            VillageGrowthPlugin plugin,
            VillageGrowthSettings settings
    ) {
        if (!settings.building().logistics().nmsEnabled()) {
            return new PaperVillageGrowthInternals();
        }

        // Linkage errors from missing or mismatched server classes, and state and cast exceptions,
        // are caught and logged as a warning, and the fallback is used instead.
        try {
            VillageGrowthInternals internals = new NmsVillageGrowthInternals(
                    settings.building().logistics().nmsVillagerInventoryEnabled(),
                    settings.building().logistics().nmsBrainControlEnabled()
            );
            if (internals.available()) {
                plugin.getLogger().info("VillageGrowth logistics internals active: " + internals.mode());
                return internals;
            }
        } catch (LinkageError | IllegalStateException | ClassCastException exception) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "VillageGrowth NMS logistics internals are unavailable; using Paper fallback.",
                    exception
            );
        }
        // Reached both when the native version reports unavailable and after a caught failure.
        return new PaperVillageGrowthInternals();
    }
}
