/*
 * Lists the reasons that can be recorded for starting a build project.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum BuildReason {
    NEED_BEDS,
    LOW_JOB_COVERAGE,
    MISSING_PROFESSION,
    WAREHOUSE,
    PATH_LIGHTING,
    CUSTOM_TEMPLATE,
    MANUAL
}
