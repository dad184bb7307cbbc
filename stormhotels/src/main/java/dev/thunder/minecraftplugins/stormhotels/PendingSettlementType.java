/*
 * Kinds of money transfer that can be held as a pending settlement.
 */
package dev.thunder.minecraftplugins.stormhotels;

public enum PendingSettlementType {
	HOTEL_TAX,
	REFUND,
	STAFF_PAYOUT
}
