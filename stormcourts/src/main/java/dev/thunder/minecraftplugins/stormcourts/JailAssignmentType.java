package dev.thunder.minecraftplugins.stormcourts;

/**
 * Custody target of a jail assignment.
 */
enum JailAssignmentType {
    /** Holding room in the court. */
    COURT_HOLDING,
    /** Assigned jail cell. */
    CELL,
    /** Holding location. */
    HOLDING
}
