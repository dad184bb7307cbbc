/*
 * Kinds of discipline action, which storage writes and reads by constant name.
 */
package dev.thunder.minecraftplugins.commandfoundry;

public enum PunishmentType {
    MUTE,
    WARN,
    JAIL,
    FREEZE,
    KICK,
    BAN
}
