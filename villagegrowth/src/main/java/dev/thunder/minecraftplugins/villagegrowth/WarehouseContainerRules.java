package dev.thunder.minecraftplugins.villagegrowth;

import org.bukkit.Material;

/**
 * Conversions of owned warehouse containers and which containers a village's warehouse accepts.
 */
final class WarehouseContainerRules {
    private WarehouseContainerRules() {
    }

    static boolean shouldConvertOwnedBarrelToChest(boolean enabled, boolean owned, Material material) {
        return enabled && owned && material == Material.BARREL;
    }

    static boolean shouldConvertEmptyOwnedChestToBarrel(boolean enabled, boolean owned, boolean empty,
                                                        Material material) {
        return enabled && owned && empty && material == Material.CHEST;
    }

    // An untagged container, or one tagged for this village.
    static boolean acceptsContainer(boolean storageEnabled, boolean containerMaterial, boolean tagged,
                                    String taggedVillageId, String villageId) {
        return storageEnabled && containerMaterial && (!tagged || villageId.equals(taggedVillageId));
    }
}
