/*
 * Immutable, package-private value pairing an identifier and message with a success flag.
 */
package dev.thunder.minecraftplugins.thunderbans;

record ThunderBansWebActionResult(String id, boolean success, String message) {
}
