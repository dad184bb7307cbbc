/*
 * Immutable outcome of one web action: the action's id, a success flag and a message, built
 * through the ok or fail factories.
 */
package dev.thunder.minecraftplugins.thunderperms;

record ThunderPermsWebActionResult(String id, boolean success, String message) {
    static ThunderPermsWebActionResult ok(ThunderPermsWebAction action, String message) {
        return new ThunderPermsWebActionResult(action.id(), true, message);
    }

    static ThunderPermsWebActionResult fail(ThunderPermsWebAction action, String message) {
        return new ThunderPermsWebActionResult(action.id(), false, message);
    }
}
