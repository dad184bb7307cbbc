// Stand-in of Alignments, another project's plug-in.
package com.thunder.alignments;

import java.util.UUID;

public interface AlignmentsApi
{
    boolean recordAction(UUID playerId, String playerName, AlignmentAction action, UUID targetId, String targetName,
                         String worldName, String detail, boolean useCooldown);
}
