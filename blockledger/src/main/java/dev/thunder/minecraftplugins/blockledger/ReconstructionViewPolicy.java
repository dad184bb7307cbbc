/*
 * Admins may always view; anyone else needs a non-null id that appears in a non-null authorized
 * set.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Set;
import java.util.UUID;

/**
 * Access rule for reconstruction views.
 */
final class ReconstructionViewPolicy
{
    private ReconstructionViewPolicy()
    {
    }

    static boolean canView(UUID viewerId, Set<UUID> authorizedViewers, boolean admin)
    {
        return admin || viewerId != null && authorizedViewers != null
                && authorizedViewers.contains(viewerId);
    }
}
