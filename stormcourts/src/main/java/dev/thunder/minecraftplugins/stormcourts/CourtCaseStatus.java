/*
 * Case states; CourtCase.active() counts DISMISSED, NOT_GUILTY and REVERSED as closed.
 */
package dev.thunder.minecraftplugins.stormcourts;

enum CourtCaseStatus {
    OPEN,
    AWAITING_TRIAL,
    IN_TRIAL,
    GUILTY,
    NOT_GUILTY,
    SENTENCED,
    DISMISSED,
    APPEAL_OPEN,
    REVERSED
}
