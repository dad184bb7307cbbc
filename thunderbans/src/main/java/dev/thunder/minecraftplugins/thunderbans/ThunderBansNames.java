package dev.thunder.minecraftplugins.thunderbans;

/** Minecraft player names: the checks the commands, bans and web actions share. */
final class ThunderBansNames {
    private ThunderBansNames() {
    }

    /** 3-16 letters, digits or underscores; null is not a name. */
    static boolean validUsername(String name) {
        return name != null && name.matches("^[A-Za-z0-9_]{3,16}$");
    }

    /** Names compare without case; null equals only null. */
    static boolean sameName(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
