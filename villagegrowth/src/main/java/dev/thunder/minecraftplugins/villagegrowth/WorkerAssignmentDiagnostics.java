/*
 * Carries a blocker reason, using the shared NONE instance with "-" when there is no reason.
 */
package dev.thunder.minecraftplugins.villagegrowth;

record WorkerAssignmentDiagnostics(String reason) {
  static final WorkerAssignmentDiagnostics NONE = new WorkerAssignmentDiagnostics("-");

  static WorkerAssignmentDiagnostics blocked(String reason) {
    // A null, blank or "-" reason collapses to NONE.
    if (reason == null || reason.isBlank() || "-".equals(reason)) {
      return NONE;
    }
    return new WorkerAssignmentDiagnostics(reason);
  }
}
