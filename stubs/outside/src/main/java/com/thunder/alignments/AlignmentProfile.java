// Stand-in of Alignments, another project's plug-in.
package com.thunder.alignments;

import java.util.UUID;

/** The player whose alignment changed. */
public record AlignmentProfile(UUID playerUuid, String playerName)
{
}
