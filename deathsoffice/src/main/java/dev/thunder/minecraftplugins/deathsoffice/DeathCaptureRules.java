/*
 * Decides whether a death is captured by running checks in a fixed order: the global switch, the
 * NPC flag, the world filter, keepInventory and PvP. The first check that fails declines capture.
 */
package dev.thunder.minecraftplugins.deathsoffice;

public final class DeathCaptureRules {
    private DeathCaptureRules() {
    }

    public static boolean shouldCapture(DeathCaptureContext context, DeathsOfficeSettings settings) {
        if (!settings.enabled()) {
            return false;
        }
        if (context.fakePlayerNpc()) {
            return false;
        }
        if (!settings.worlds().enabled(context.worldName())) {
            return false;
        }
        // A keepInventory death is still captured when the settings say not to respect
        // keepInventory.
        if (context.keepInventory() && settings.capture().respectKeepInventory()) {
            return false;
        }
        if (context.playerCaused() && !settings.capture().pvpDeaths()) {
            return false;
        }
        // A death that passes every check is still declined when the inventory is empty.
        return !context.inventoryEmpty();
    }
}
