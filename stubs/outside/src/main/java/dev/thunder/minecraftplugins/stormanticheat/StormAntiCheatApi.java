// Stand-in of StormAntiCheat, another project's plug-in.
package dev.thunder.minecraftplugins.stormanticheat;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface StormAntiCheatApi
{
    List<CaseRecord> cases(UUID playerId);

    Optional<CaseRecord> caseById(UUID id);

    String healthLine();
}
