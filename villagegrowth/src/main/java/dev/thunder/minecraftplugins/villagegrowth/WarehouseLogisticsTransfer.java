/*
 * A record with no mutable state. Each change returns a new copy that keeps the id, endpoints,
 * group, amount and creation time, and stamps updatedMillis with the caller's time.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.UUID;

/**
 * A timed move of stock between two village warehouses; villagerId is null until a villager carries it.
 */
public record WarehouseLogisticsTransfer(String id, String sourceVillageId, String destinationVillageId,
        String materialGroup, int amount, WarehouseTransferStatus status, UUID villagerId, long createdMillis,
        long updatedMillis) {
    /**
     * Moves the status on and stamps the update time; the villager stays as it was.
     */
    public WarehouseLogisticsTransfer withStatus(WarehouseTransferStatus newStatus, long nowMillis) {
        return new WarehouseLogisticsTransfer(id, sourceVillageId, destinationVillageId, materialGroup, amount,
                newStatus, villagerId, createdMillis, nowMillis);
    }

    /**
     * Assigns or replaces the carrying villager and stamps the update time; the status stays as it
     * was.
     */
    public WarehouseLogisticsTransfer withVillager(UUID newVillagerId, long nowMillis) {
        return new WarehouseLogisticsTransfer(id, sourceVillageId, destinationVillageId, materialGroup, amount,
                status, newVillagerId, createdMillis, nowMillis);
    }
}
