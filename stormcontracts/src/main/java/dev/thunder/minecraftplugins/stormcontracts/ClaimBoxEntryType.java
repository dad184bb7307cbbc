/*
 * Three kinds of claim-box entry: reward, refund and delivered items.
 */
package dev.thunder.minecraftplugins.stormcontracts;

public enum ClaimBoxEntryType {
    REWARD_ITEM,
    REFUND_ITEM,
    DELIVERED_ITEM
}
