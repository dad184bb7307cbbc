/*
 * Rebuilds a build project's steps after its custom template changes, returning empty when the
 * project doesn't use that custom template, when the new steps are empty or when nothing changed.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.List;
import java.util.Optional;

final class CustomTemplateProjectRefresh {
    private CustomTemplateProjectRefresh() {
    }

    static Optional<BuildProject> refreshedProject(
            BuildProject project,
            GrowthTemplate template,
            List<BuildStep> updatedSteps,
            long nowMillis
    ) {
        if (!template.custom() || !project.templateId().equals(template.id()) || updatedSteps.isEmpty()) {
            return Optional.empty();
        }
        if (project.steps().equals(updatedSteps)) {
            return Optional.empty();
        }
        // floorMod keeps the cursor inside the new step list; e.g. cursor 7 with 5 steps gives 2,
        // and -1 gives 4. The empty-steps check above rules out a modulo by zero.
        return Optional.of(project.withSteps(
                updatedSteps,
                Math.floorMod(project.cursor(), updatedSteps.size()),
                nowMillis
        ));
    }
}
