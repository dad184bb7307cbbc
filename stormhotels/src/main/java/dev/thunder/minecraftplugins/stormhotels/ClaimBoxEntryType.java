/*
 * Reasons an item can be placed in a claim box: taken from an evicted container, returned at
 * checkout, or refunded.
 */
package dev.thunder.minecraftplugins.stormhotels;

public enum ClaimBoxEntryType {
	EVICTED_CONTAINER_ITEM,
	CHECKOUT_ITEM,
	REFUND_ITEM
}
