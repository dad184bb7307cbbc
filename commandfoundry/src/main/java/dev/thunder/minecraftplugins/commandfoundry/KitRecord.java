/*
 * Mutable kit definition: the name is fixed, while display name, cooldown in milliseconds,
 * permission and the one-time flag can be edited. Item payload strings and commands live in lists
 * owned by the kit.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class KitRecord {

    private final String name;
    private String displayName;
    private long cooldownMillis;
    private String permission;
    private boolean oneTime;
    /**
     * Both lists are returned directly by their accessors, so callers add and remove entries in
     * place; no setter replaces either list.
     */
    private final List<String> itemPayloads = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    public KitRecord(String name, String displayName, long cooldownMillis, String permission, boolean oneTime) {
        this.name = name;
        this.displayName = displayName;
        this.cooldownMillis = cooldownMillis;
        this.permission = permission;
        this.oneTime = oneTime;
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long cooldownMillis() {
        return cooldownMillis;
    }

    public void setCooldownMillis(long cooldownMillis) {
        this.cooldownMillis = cooldownMillis;
    }

    public String permission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean oneTime() {
        return oneTime;
    }

    public void setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
    }

    public List<String> itemPayloads() {
        return itemPayloads;
    }

    public List<String> commands() {
        return commands;
    }

    /**
     * Lowercased, so kit names differing only in case share one key; the name is final, so a kit's
     * key never changes.
     */
    public String key() {
        return name.toLowerCase(Locale.ROOT);
    }
}
