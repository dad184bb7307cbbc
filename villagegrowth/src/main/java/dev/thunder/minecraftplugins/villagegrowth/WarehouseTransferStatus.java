/*
 * Lists the three states a warehouse transfer can be in.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum WarehouseTransferStatus {
  IN_TRANSIT,
  COMPLETED,
  REFUNDED
}
