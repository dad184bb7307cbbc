/*
 * An immutable invitation record whose expired check counts the expiry instant itself as already
 * expired.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

public record PartyInvite(UUID partyId, UUID invitedId, String invitedName, UUID inviterId, String inviterName, long expiresMillis) {
    public boolean expired(long nowMillis) {
        return expiresMillis <= nowMillis;
    }
}
